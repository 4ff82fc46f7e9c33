/*
 * Background thread that fetches one more page of a catalog from the given URL. It then posts
 * message 259 to the activity's handler, which redraws the list on the handler's thread.
 */
package com.velrizo.onlinecatalog;

import android.os.Message;

class CatalogFetchThread extends Thread {
	final OnlineCatalogActivity activity;
    private final String url;
    
    CatalogFetchThread(OnlineCatalogActivity a, String url) {
    	this.activity = a;
    	this.url = url;
    }

    @Override
    public void run() {
        try {
            activity.fetchCatalog(url);
            Message m = new Message();
            // further entries fetched
            m.what = 259;
            activity.handler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
