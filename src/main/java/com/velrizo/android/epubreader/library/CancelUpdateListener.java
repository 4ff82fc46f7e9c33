/*
 * Dialog button listener with an empty click body; pressing the button just lets the AlertDialog
 * close itself, with no other effect.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

class CancelUpdateListener implements DialogInterface.OnClickListener {
    CancelUpdateListener(LibraryActivity libraryActivity)
    {
        activity = libraryActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    final LibraryActivity activity;
}
