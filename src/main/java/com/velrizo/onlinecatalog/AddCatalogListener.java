package com.velrizo.onlinecatalog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.model.CatalogStore;

class AddCatalogListener implements DialogInterface.OnClickListener {
	final OnlineCatalogActivity activity;
	private final EditText titleField;
    private final EditText urlField;

    AddCatalogListener(OnlineCatalogActivity a, EditText title, EditText url) {
    	this.activity = a;
        this.titleField = title;
        this.urlField = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String title = titleField.getText().toString();
        String url = urlField.getText().toString();
        CatalogStore csta = CatalogStore.getInstance();
        if(null != csta) {
        	csta.saveCredentials(ReaderFileUtils.getSiteRoot(activity.catalogUrl),title, url);
            activity.showLoading();
        }
        
    }
}
