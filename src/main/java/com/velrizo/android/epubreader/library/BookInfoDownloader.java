/*
 * Fetches a catalog book's cover and thumbnail images over HTTP on a background thread and writes
 * them to the local paths the activity worked out. The cover comes first. A message with what 257
 * is then sent to the activity's handler before the thumbnail request starts, so the page can
 * react without waiting for the second image.
 */
package com.velrizo.android.epubreader.library;

import android.os.Message;

import com.velrizo.epubreader.EpubReaderConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class BookInfoDownloader implements Runnable {

    final MyBookInfoActivity activity;

    BookInfoDownloader(MyBookInfoActivity a) {
        activity = a;
    }

    private void downloadFile(String uri, String localFile) {
        HttpURLConnection conn = null;
        FileOutputStream outputStream = null;
        try {
            // An empty URL means the entry has no image, so nothing is requested and any old local
            // file is left in place.
            if (uri.equals("")) {
				return;
			}
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            // Any status other than 200 returns here, before the local file is touched.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
            InputStream inputStream = conn.getInputStream();
            // The temp directory is created first, since the image paths are expected to lie under
            // it.
            File tmpDir = new File(EpubReaderConstants.tempDir);
            if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
            File resultFile = new File(localFile);
            if (resultFile.exists()) {
				resultFile.delete();
			}
            outputStream = new FileOutputStream(resultFile);
            int length = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop; each pass copies up to 1024
            // bytes.
            while((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();                    
        } catch (IOException e) {
            // A cut-off download leaves no partial file behind.
            new File(localFile).delete();
        } finally {
            // The stream may already be closed by the normal path; this close matters when an
            // exception skipped it.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public void run() {
        this.downloadFile(activity.coverUrl, activity.coverPath);
        Message msg = new Message();
        // Sent whether or not the cover download succeeded.
        msg.what = 257;
        activity.handler.sendMessage(msg);    
        this.downloadFile(activity.thumbnailUrl, activity.thumbnailPath);
    }

}
