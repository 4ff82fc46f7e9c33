/*
 * Click handler for the catalog screen's toolbar. The search button opens the activity's search.
 * In root mode the home button reloads the default catalog URL from the application settings;
 * otherwise it sets LibraryTabActivity.exiting and closes this screen.
 */
package com.velrizo.onlinecatalog;

import android.view.View;

import com.velrizo.android.epubreader.library.LibraryTabActivity;
import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

class NavClickListener implements View.OnClickListener {
	final OnlineCatalogActivity activity;
	
	NavClickListener(OnlineCatalogActivity a) {
		this.activity= a;
	}
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.searchButton:
            activity.onSearchRequested();
            break;
        case R.id.homeButton:
            if (activity.rootMode) {
            	MyAndroidApplication app=MyAndroidApplication.getInstance();
            	activity.catalogUrl = app.defaultCatalogUrl.getValue();
                activity.showLoading();
            } else {
            	LibraryTabActivity.exiting = true;
                activity.finish();
            }
            break;
        default:
            break;
        }
    }
}
