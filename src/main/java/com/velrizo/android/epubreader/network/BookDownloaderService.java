/*
 * Runs each requested download on its own thread and keeps the set of URLs in progress, so a
 * second request for a URL already downloading is ignored. A finished file is announced through
 * DownloadListenerRegistry, and the service stops itself once no download is left. Bound clients
 * get the service object itself through LocalBinder.
 */
package com.velrizo.android.epubreader.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads books (type 3) into the epub directory and updates (type 4) into the updates directory.
 */
public class BookDownloaderService extends Service {
    /**
     * Guarded by the service's monitor, since both the download threads and the callers of
     * isDownloading touch it.
     */
    private final Set downloading = new HashSet();

    public class LocalBinder extends Binder {
        BookDownloaderService getService() {
            return BookDownloaderService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public synchronized boolean isDownloading(String url) {
        return downloading.contains(url);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getData().toString();
        final int type = intent.getIntExtra("com.velrizo.android.epubreader.network.BookFormat", 3);
        final String title = intent.getStringExtra("com.velrizo.android.epubreader.network.Title");
        final String auth = intent.getStringExtra("com.velrizo.network.authinfo");
        synchronized (this) {
            // add returns false for a URL that is already in the set.
            if (!downloading.add(url)) {
                return START_NOT_STICKY;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                // Books are named by the MD5 of their URL, so the same URL always maps to the same
                // file; updates are named by their title.
                String path = type == 4
                        ? StoragePaths.getUpdatesDirectory().getValue() + "/" + title + ".apk"
                        : EpubReaderConstants.epubDir + "/" + ReaderFileUtils.md5(url) + ".epub";
                if (download(url, auth, new File(path))) {
                    DownloadListenerRegistry.getInstance().fireBookDownloaded(url, path);
                }
                // Removal happens whether or not the download succeeded, so a failed URL can be
                // requested again.
                synchronized (BookDownloaderService.this) {
                    downloading.remove(url);
                    if (downloading.isEmpty()) {
                        stopSelf();
                    }
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    private static boolean download(String url, String auth, File file) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("User-Agent", ReaderFileUtils.buildUserAgent());
            if (auth != null && !auth.equals("")) {
                // The limit of -1 keeps empty fields: user;;; gives user and an empty password.
                String[] login = auth.split(";;;", -1);
                conn.setRequestProperty("Authorization", "Basic " + ReaderFileUtils.encodeBasicCredentials(login[0], login[1]));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Reached only on a 200 response, so other statuses create no file.
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes any partial file so that a failed download leaves nothing behind.
            file.delete();
            return false;
        }
    }
}
