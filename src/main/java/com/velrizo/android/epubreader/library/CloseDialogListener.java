/*
 * Dialog button listener whose click runs no code of its own; the AlertDialog closes itself when
 * the button is pressed.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
    CloseDialogListener(AboutMessageHandler aboutMessageHandler) {
        handler = aboutMessageHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    final AboutMessageHandler handler;
}
