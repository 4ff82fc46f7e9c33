/*
 * Dialog button listener for the browser screen that does nothing, so the dialog's own default
 * handling is the only thing that happens.
 */
package com.velrizo.onlinecatalog;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	final WebBrowserActivity activity;
	
	NoOpDialogListener(WebBrowserActivity a) {
		this.activity=a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		
	}

}
