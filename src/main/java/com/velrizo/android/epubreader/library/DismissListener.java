/*
 * Dialog button listener that takes no action on click; the AlertDialog's own button handling
 * dismisses it.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    DismissListener(AboutMessageHandler aboutMessageHandler) {
        messageHandler = aboutMessageHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    final AboutMessageHandler messageHandler;
}
