package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

import com.velrizo.epubreader.ReaderFileUtils;

class FeedbackClickListener implements DialogInterface.OnClickListener {
    FeedbackClickListener(AboutMessageHandler aboutMessageHandler) {
        activity = aboutMessageHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ReaderFileUtils.startDownload(activity.activity, activity.activity.infoLines[2], new StringBuilder("epubReader").append(activity.activity.infoLines[1]).toString(), "", 4);
    }

    final AboutMessageHandler activity;
}
