/*
 * Handles the login dialog's OK button. It reads the typed username and password, stores them for
 * the catalog site, and then asks the activity to try the download again.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.model.CatalogStore;

class LoginDialogListener implements DialogInterface.OnClickListener {

    final MyBookInfoActivity activity;

    private final EditText usernameField;

    private final EditText passwordField;

    LoginDialogListener(MyBookInfoActivity a, EditText etUsername, 
        EditText etPassword) {
        activity = a;
        usernameField = etUsername;
        passwordField = etPassword;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Text is read when the button is clicked, not when the listener is built.
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        CatalogStore store = CatalogStore.getInstance();
        // Without a CatalogStore instance the credentials are dropped and no retry happens.
        if (store != null) {
          // Credentials are keyed by the site root of baseUrl, and startDownload looks them up
          // again with getSiteRoot.
          store.saveCredentials(
              ReaderFileUtils.getSiteRoot(activity.baseUrl), username, password);
          // Try to start downloading again.
          activity.startDownload();
        }
    }

}
