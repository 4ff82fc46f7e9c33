package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

import com.velrizo.epubreader.ReaderFileUtils;

import java.io.File;

/**
 * Opens the downloaded book, which lives at the URL-based localFilePath.
 */
class OpenBookListener implements DialogInterface.OnClickListener {

    final MyBookInfoActivity activity;

    OpenBookListener(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Open the book activity to display the content of this book.
        File file = new File(activity.localFilePath);
        // If the file is not there yet, the click does nothing.
        if (file.exists()) {
            ReaderFileUtils.openBookFile(activity, file);
        }
    }

}
