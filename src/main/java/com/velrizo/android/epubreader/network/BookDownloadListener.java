/*
 * Callback for a finished download, given its URL and the path of the saved file.
 */
package com.velrizo.android.epubreader.network;

public interface BookDownloadListener {
    void onBookDownloaded(String downloadUrl, String localPath);
}
