/*
 * Builds a settings screen in code for one book record, with a text field for the title and lists
 * of ISO language codes and known encodings. Each change is written straight into the record and
 * saved, and the screen reports RESULT_OK to its caller.
 */
package com.velrizo.android.epubreader.preferences;

import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.txt.EncodingDetector;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.resources.Localizer;

import java.util.Locale;

/**
 * Edits the title, language and encoding of the book given by the extra "CurrentBookPath".
 */
public class EditBookInfoActivity extends android.preference.PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private ReadProgress record;
    private PreferenceScreen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        record = ReadProgress.fromFile(MediaSource.fromPath(getIntent().getStringExtra("CurrentBookPath")));
        screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        EditTextPreference title = new EditTextPreference(this);
        // add only presets lists, so the text field gets its starting text here.
        title.setText(record.getTitle());
        add("title", title, record.getTitle());
        add("language", list(Locale.getISOLanguages()), record.getLanguage());
        add("encoding", list(EncodingDetector.ENCODINGS), record.getEncoding());
    }

    private ListPreference list(String[] values) {
        ListPreference list = new ListPreference(this);
        // The same strings serve as both labels and stored values.
        list.setEntries(values);
        list.setEntryValues(values);
        return list;
    }

    private void add(String key, DialogPreference preference, String value) {
        String title = Localizer.resource("editBookInfo").getResource(key).getValue();
        // The key picks the record field in onPreferenceChange.
        preference.setKey(key);
        // Not persistent, so the value lives only in the book record and not in shared
        // preferences.
        preference.setPersistent(false);
        preference.setTitle(title);
        preference.setDialogTitle(title);
        preference.setSummary(value);
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        }
        preference.setOnPreferenceChangeListener(this);
        screen.addPreference(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = (String) newValue;
        if (preference.getKey().equals("title")) {
            record.setTitle(value);
        } else if (preference.getKey().equals("language")) {
            record.setLanguage(value);
        } else {
            record.setEncoding(value);
        }
        record.save();
        preference.setSummary(value);
        // Set on every change, so the caller sees RESULT_OK even if the user later leaves with
        // back.
        setResult(RESULT_OK);
        return true;
    }
}
