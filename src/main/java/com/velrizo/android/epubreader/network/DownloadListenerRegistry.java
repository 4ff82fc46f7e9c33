package com.velrizo.android.epubreader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tells the registered screens, on the main thread, that a download has finished. The notice is a
 * broadcast inside the app, so it reaches the screens of every process, each once: every process's
 * application registers its registry for it.
 */
public final class DownloadListenerRegistry extends BroadcastReceiver {
    public static final String ACTION = "com.velrizo.epubreader.action.BOOK_DOWNLOADED";
    /**
     * One registry per process, shared by every screen in that process.
     */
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

    public void fireBookDownloaded(String url, String path) {
        Context app = MyAndroidApplication.getInstance();
        // setPackage keeps the broadcast inside this app's package.
        app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName()).putExtra("url", url).putExtra("path", path));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List copy;
        synchronized (this) {
            // Listeners are copied under the lock, so a listener can unregister during
            // notification without altering the list being walked.
            copy = new ArrayList(listeners);
        }
        for (Iterator it = copy.iterator(); it.hasNext(); ) {
            ((BookDownloadListener) it.next()).onBookDownloaded(intent.getStringExtra("url"), intent.getStringExtra("path"));
        }
    }
}
