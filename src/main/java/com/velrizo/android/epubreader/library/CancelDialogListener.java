/*
 * Cancel handler for the login dialog; it does nothing, so pressing cancel only closes the dialog
 * without retrying the download.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final MyBookInfoActivity activity;

    CancelDialogListener(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

}
