/*
 * Click handler for the about screen's connection-error OK button; it keeps the handler but does
 * nothing, so the dialog simply closes.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class AboutDialogListener implements DialogInterface.OnClickListener {

    final AboutMessageHandler handler;

    AboutDialogListener(AboutMessageHandler h) {
        handler = h;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
