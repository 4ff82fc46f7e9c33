/*
 * Background thread that loads the catalog at the activity's catalogUrl and stores the returned
 * code in errorCode. It then posts message 258 so the handler hides the loading dialog and draws
 * the view.
 */
package com.velrizo.onlinecatalog;

import android.os.Message;

class CatalogLoadThread extends Thread {
	final OnlineCatalogActivity activity;
	
	CatalogLoadThread(OnlineCatalogActivity a) {
		this.activity=a;
	}

	@Override
	public void run() {
	    try {
	        activity.errorCode = activity.loadCatalog(activity.catalogUrl);
	        Message m = new Message();
	        // catalog loaded
	        m.what = 258;
	        activity.handler.sendMessage(m);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
