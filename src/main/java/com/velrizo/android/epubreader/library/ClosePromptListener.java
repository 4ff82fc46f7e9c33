/*
 * Dialog button listener with an empty click body, so the button only closes the prompt through
 * the standard AlertDialog behavior.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class ClosePromptListener implements DialogInterface.OnClickListener {
    ClosePromptListener(AboutMessageHandler aboutMessageHandler) {
        handler = aboutMessageHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    final AboutMessageHandler handler;
}
