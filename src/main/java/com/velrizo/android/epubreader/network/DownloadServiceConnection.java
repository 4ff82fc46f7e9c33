/*
 * Keeps the bound download service when it runs in this process, so screens can ask whether a URL
 * is being downloaded.
 */
package com.velrizo.android.epubreader.network;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadServiceConnection implements ServiceConnection {
    private BookDownloaderService service;

    public void onServiceConnected(ComponentName name, IBinder binder) {
        // a service in another process hands a proxy: its downloads are not known here
        service = binder instanceof BookDownloaderService.LocalBinder ? ((BookDownloaderService.LocalBinder) binder).getService() : null;
    }

    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * Returns false while unbound, or when the service is reached only through a proxy.
     */
    public boolean isDownloading(String url) {
        return service != null && service.isDownloading(url);
    }
}
