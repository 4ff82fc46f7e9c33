/*
 * Handles the confirm button of the login dialog: it reads the typed user name and password and
 * stores them under the site root of the activity's current catalog URL. It then asks the activity
 * to show the loading state again.
 */
package com.velrizo.onlinecatalog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.model.CatalogStore;

class AddCatalogListener implements DialogInterface.OnClickListener {
	final OnlineCatalogActivity activity;
	private final EditText userNameField;
    private final EditText passwordField;

    AddCatalogListener(OnlineCatalogActivity a, EditText userName, EditText password) {
    	this.activity = a;
        this.userNameField = userName;
        this.passwordField = password;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String userName = userNameField.getText().toString();
        String password = passwordField.getText().toString();
        CatalogStore csta = CatalogStore.getInstance();
        // When no credential store exists, nothing is saved and loading is not restarted, so the
        // click only closes the dialog.
        if(null != csta) {
        	csta.saveCredentials(ReaderFileUtils.getSiteRoot(activity.catalogUrl),userName, password);
            activity.showLoading();
        }
        
    }
}
