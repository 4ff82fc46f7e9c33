/*
 * "Yes" handler for the update prompt on the library tabs that starts a download, using
 * infoLines[2] and the name "epubReader" plus infoLines[1].
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

import com.velrizo.epubreader.ReaderFileUtils;

class FeedbackOnUpdateListener implements DialogInterface.OnClickListener {
    FeedbackOnUpdateListener(LibraryTabHandler libraryTabHandler) {
        handler = libraryTabHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // LibraryTabHandler opens this dialog only on code 516, which TabLoaderTask sends only
        // when the reply had three or more fields.
        ReaderFileUtils.startDownload(handler.activity, handler.activity.infoLines[2], "epubReader" + handler.activity.infoLines[1], "", 4);
    }

    final LibraryTabHandler handler;
}
