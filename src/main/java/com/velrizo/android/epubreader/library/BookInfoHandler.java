/*
 * Receives messages for the book-info screen on the handler's thread and, when the cover arrives,
 * clears that screen's web cache.
 */
package com.velrizo.android.epubreader.library;

import android.os.Handler;
import android.os.Message;

class BookInfoHandler extends Handler {
    BookInfoHandler(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void handleMessage(Message msg) {
        // 257: the cover has been fetched
        if (msg.what == 257) {
            activity.clearWebCache();
        }
    }

    final MyBookInfoActivity activity;
}
