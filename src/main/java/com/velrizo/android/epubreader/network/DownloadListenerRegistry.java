package com.velrizo.android.epubreader.network;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tells the registered screens, on the main thread, that a download has finished.
 */
public final class DownloadListenerRegistry {
    private static final DownloadListenerRegistry instance = new DownloadListenerRegistry();
    private final List listeners = new ArrayList();

    public static DownloadListenerRegistry getInstance() {
        return instance;
    }

    public synchronized void addListener(BookDownloadListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(BookDownloadListener listener) {
        listeners.remove(listener);
    }

    public void fireBookDownloaded(final String url, final String path) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List copy;
                synchronized (DownloadListenerRegistry.this) {
                    copy = new ArrayList(listeners);
                }
                for (Iterator it = copy.iterator(); it.hasNext(); ) {
                    ((BookDownloadListener) it.next()).onBookDownloaded(url, path);
                }
            }
        });
    }
}
