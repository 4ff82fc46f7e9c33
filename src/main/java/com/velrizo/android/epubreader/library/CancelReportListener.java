/*
 * Dialog button listener whose click runs no code of its own, so pressing it only closes the
 * dialog through the standard AlertDialog button handling.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class CancelReportListener implements DialogInterface.OnClickListener {
    CancelReportListener(LibraryTabHandler libraryTabHandler) {
        handler = libraryTabHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    final LibraryTabHandler handler;
}
