/*
 * Handles the backup and restore buttons of the settings screen; the flag chosen at construction
 * picks the direction of the copy.
 */
package com.velrizo.android.epubreader.preferences;

import android.preference.Preference;
import android.widget.Toast;

import com.velrizo.android.epubreader.library.LibraryDatabaseHelper;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.resources.Localizer;

/**
 * Backs up or restores books.db and config.db.
 */
class BackupClickListener implements Preference.OnPreferenceClickListener {
    BackupClickListener(PreferenceActivity a, boolean isBackup) {
        activity = a;
        backup = isBackup;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (!backup) {
            // The settings database is closed before a restore copies over its file.
            PreferenceKey.closeDatabase();
        }
        boolean done = ReaderFileUtils.copyDatabases(activity, backup);
        if (done && !backup) {
            // reopen the restored books database
            new LibraryDatabaseHelper(activity, "LIBRARY");
            // Rebuilds the settings screen so it shows the restored values.
            activity.showOptions();
        }
        Toast.makeText(activity, Localizer.resource("preferences").getResource(done ? "done" : "failed").getValue(),
                Toast.LENGTH_SHORT).show();
        // Runs after either action, since a backup may create the files the restore button needs.
        activity.updateRestore();
        return true;
    }

    final PreferenceActivity activity;
    private final boolean backup;
}
