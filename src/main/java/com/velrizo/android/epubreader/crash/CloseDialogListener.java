/*
 * Click listener that finishes the fix-directory screen it was given, closing it without any other
 * action.
 */
package com.velrizo.android.epubreader.crash;

import android.view.View;

class CloseDialogListener implements View.OnClickListener {
    final FixBooksDirectoryActivity activity;

    CloseDialogListener(FixBooksDirectoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
