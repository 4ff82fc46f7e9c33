/*
 * Keeps every link clicked in the browser page inside the same WebView and then moves focus back
 * to the activity's content view.
 */
package com.velrizo.onlinecatalog;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class BrowserViewClient extends WebViewClient {
	final WebBrowserActivity activity;
	BrowserViewClient(WebBrowserActivity a){
		this.activity=a;
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        view.requestFocusFromTouch();
        activity.contentView.requestFocus();
        // Returning true tells the WebView that the app has already loaded the URL itself.
        return true;
    }

}
