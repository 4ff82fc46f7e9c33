/*
 * OK handler for the storage error dialog shown before a download; it does nothing beyond letting
 * the dialog close.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener {

    final MyBookInfoActivity activity;

    EmptyDialogListener(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        
    }

}
