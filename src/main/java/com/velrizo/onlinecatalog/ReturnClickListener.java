/*
 * Click handler for the browser screen that closes the screen when the clicked view is the return
 * button; clicks from any other view are ignored.
 */
package com.velrizo.onlinecatalog;

import android.view.View;

import com.velrizo.epubreader.R;

class ReturnClickListener implements View.OnClickListener {
	final WebBrowserActivity activity;
	ReturnClickListener(WebBrowserActivity a){
		this.activity=a;
	}
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.returnButton:
            activity.finish();
            break;
        default:
            break;
        }
    }
}
