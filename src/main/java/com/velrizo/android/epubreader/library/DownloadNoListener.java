/*
 * No handler for the download success dialog; it does nothing, so the book stays unopened and the
 * dialog closes.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class DownloadNoListener implements DialogInterface.OnClickListener {

    final MyBookInfoActivity activity;

    DownloadNoListener(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }  

}
