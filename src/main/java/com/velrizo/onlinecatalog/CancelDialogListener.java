/*
 * Cancel button of the login dialog: it clears the activity's authRequired flag and closes the
 * catalog screen.
 */
package com.velrizo.onlinecatalog;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final OnlineCatalogActivity activity;
	
	CancelDialogListener(OnlineCatalogActivity a) {
		this.activity=a;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.authRequired = false;
        activity.finish();
    }
}
