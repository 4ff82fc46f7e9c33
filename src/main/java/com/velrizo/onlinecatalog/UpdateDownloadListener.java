/*
 * WebView download listener for the browser screen. Each download the page starts is passed by URL
 * to ReaderFileUtils.startDownload with fixed label and number arguments; the user agent, content
 * disposition, MIME type and length are ignored.
 */
package com.velrizo.onlinecatalog;

import android.webkit.DownloadListener;

import com.velrizo.epubreader.ReaderFileUtils;

 class UpdateDownloadListener implements DownloadListener{
	final WebBrowserActivity activity;
	
	UpdateDownloadListener(WebBrowserActivity a){
		this.activity=a;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		ReaderFileUtils.startDownload(this.activity, url, "epubReader更新", "", 4);
		
	}
	
}
