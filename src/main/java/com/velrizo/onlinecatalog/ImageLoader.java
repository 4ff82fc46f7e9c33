/*
 * Runnable that the handler starts after each catalog load or page fetch. It walks the activity's
 * bitmap cache, whose keys are image URLs, and tries to download every key whose value is still
 * null and whose URL does not end in a slash. Each decoded image is scaled by
 * ReaderFileUtils.fitBitmap, stored back under its URL, and followed by message 257 so the list
 * redraws with that cover.
 */
package com.velrizo.onlinecatalog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.velrizo.epubreader.ReaderFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Downloads the cover images whose cache entries are still empty
 */
 class ImageLoader implements Runnable {
	final OnlineCatalogActivity activity;
	
	ImageLoader(OnlineCatalogActivity a) {
		this.activity = a;
	}
	
    @Override
    public void run() {
    	HttpURLConnection conn = null;
        String url = null;
        Bitmap mImageBitmap = null;
    	Map.Entry mapEntry = null;
    	
    	// The whole pass holds the cache's lock, so any other code synchronized on the cache waits
    	// until every download has finished.
    	synchronized (activity.bitmapCache) {
            if (activity.bitmapCache == null || activity.bitmapCache.size() == 0)
                return;
            
            Iterator it = activity.bitmapCache.entrySet().iterator();
                    
            if(it != null){
                while(it.hasNext()){
                    mapEntry = (Map.Entry) it.next();
                    if(mapEntry == null)
                        continue;
                    
                    url = mapEntry.getKey().toString();
                    // Keys ending in a slash are skipped without a request, and a non-null value
                    // means the image is already loaded.
                    if(!url.endsWith("/")) {
                        if(mapEntry.getValue() != null)
                            continue;
                        try {
                            conn = (HttpURLConnection) new URL(url).openConnection();
                            // Only a 200 response is decoded. Any other status code or an I/O
                            // error leaves the value null, so a later run tries that URL again.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream in = conn.getInputStream();
                                mImageBitmap = BitmapFactory.decodeStream(in);                                
                                activity.bitmapCache.put(url, ReaderFileUtils.fitBitmap(mImageBitmap));
                                in.close();
                                            
                                // Let the list show each image as soon as it is loaded
                                Message m = new Message();                        
                                m.what = 257;
                                activity.handler.sendMessage(m);
                            }
                        } catch (IOException e) {
                        } finally {
                            // The connection is closed whether or not the download succeeded.
                            if (conn != null)
                                conn.disconnect();
                        }                           
                    }
                }                        
            }
	    }                  
    }
}
