/*
 * Runs on the handler's thread and turns the background workers' numeric messages into UI work.
 * Message 258, sent after the first catalog load, hides the loading dialog, redraws the view and
 * starts cover downloads. Message 259, sent after a further page, starts cover downloads,
 * repopulates the list and hides the dialog. Message 257 follows each downloaded cover and
 * refreshes the list, and 260 shows the login dialog.
 */
package com.velrizo.onlinecatalog;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;

class CatalogHandler extends Handler {
	final OnlineCatalogActivity activity;
	
	CatalogHandler(OnlineCatalogActivity a) {
		this.activity =a;
	}
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 258:
            // catalog loaded
        	activity.loadingDialog.hide();
        	activity.updateView();
            
            // Covers download on a separate thread, so the list appears before any image arrives.
            new Thread(new ImageLoader(activity)).start();
            
            break;
        case 259:
            // further entries fetched
        	new Thread(new ImageLoader(activity)).start();
        	
            activity.populateList(activity.catalog);
            activity.catalogAdapter.refresh();
            activity.loadingDialog.hide();
            break;
        case 257:
        	//Cover images were loaded in to cache and adapter can be updated here
        	activity.catalogAdapter.refresh();
        	break;            
        case 260:
            // authentication required
            String prompt = "";
            // The prompt comes from the Stanza-Authentication-Prompt response header of the
            // activity's last connection. When there is no connection or no such header, the
            // dialog gets an empty prompt.
            if (activity.connection != null && activity.connection.getHeaderField("Stanza-Authentication-Prompt") != null) {
                prompt = activity.connection.getHeaderField("Stanza-Authentication-Prompt");
                try {
                    // The header string is turned back into its ISO-8859-1 bytes and decoded as
                    // UTF-8, so a UTF-8 prompt shows correctly. If that fails, the undecoded value
                    // from the line above is kept.
                    prompt = new String(activity.connection.getHeaderField("Stanza-Authentication-Prompt").getBytes("ISO-8859-1"),"utf8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            activity.showLoginDialog(prompt);
            break;
        default:
            break;
        }

        super.handleMessage(msg);
    }
}
