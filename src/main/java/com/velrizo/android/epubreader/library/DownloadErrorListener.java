/*
 * OK handler for the download error dialog; it does nothing, so the dialog just closes and the
 * re-enabled download button allows another try.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class DownloadErrorListener implements DialogInterface.OnClickListener {

    final MyBookInfoActivity activity;

    DownloadErrorListener(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
