/*
 * Dialog button listener that closes the catalog screen unless the screen is in root mode, where
 * the click leaves it open.
 */
package com.velrizo.onlinecatalog;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final OnlineCatalogActivity activity;
	
	ExitDialogListener(OnlineCatalogActivity a) {
		this.activity=a;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!activity.rootMode) {
            activity.finish();
        }
    }
}
