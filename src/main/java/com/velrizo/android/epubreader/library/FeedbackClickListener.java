/*
 * Dialog "yes" handler on the About screen that starts a download via ReaderFileUtils, using
 * infoLines[2] and a name built from "epubReader" plus infoLines[1].
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

import com.velrizo.epubreader.ReaderFileUtils;

class FeedbackClickListener implements DialogInterface.OnClickListener {
    FeedbackClickListener(AboutMessageHandler aboutMessageHandler) {
        handler = aboutMessageHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Indexes 1 and 2 exist only if the update reply had at least three fields.
        ReaderFileUtils.startDownload(handler.activity, handler.activity.infoLines[2], "epubReader" + handler.activity.infoLines[1], "", 4);
    }

    final AboutMessageHandler handler;
}
