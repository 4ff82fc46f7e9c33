/*
 * Builds the whole settings screen in code, category by category, binding each preference to the
 * option object it shows and edits. add picks the widget from the option's type, and
 * OptionChangeListener writes edits back. Tap-zone maps are saved through ZoneMap instead, and the
 * library category holds the backup and restore buttons. Every add or button call lands in the
 * category that group opened last, so group must come first.
 */
package com.velrizo.android.epubreader.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.StoragePaths;
import com.velrizo.epubreader.gesture.ActionSet;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.gesture.EnumOption;
import com.velrizo.epubreader.gesture.Settings;
import com.velrizo.epubreader.gesture.ZoneMap;
import com.velrizo.mylibrary.core.options.BooleanPreferenceKey;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

/**
 * Tab "2": the settings, each shown by a preference bound to the option the code reads.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
    private final Localizer strings = Localizer.resource("preferences");
    /**
     * screen and group are replaced on each showOptions call; group is where add and button
     * append.
     */
    private PreferenceScreen screen;
    private PreferenceCategory group;
    /**
     * Set by showOptions, which must run before updateRestore.
     */
    private Preference restore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All preferences come from showOptions, which a restore calls again.
        showOptions();
    }

    /** Shows the options' current values, as after a restore. */
    void showOptions() {
        // A fresh screen replaces the old one, so calling this again re-reads every option's
        // value.
        screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        MyAndroidApplication app = MyAndroidApplication.getInstance();
        Settings settings = Settings.getInstance();
        // Colour options belong to the profile chosen at build time; switching profiles shows the
        // other set only once showOptions runs again.
        ActionSet colors = ActionSet.get(BookState.colorProfileOption.getValue());

        group("directories");
        // With no values passed, these show as text fields unless an option is boolean or an enum.
        add("booksDirectory", StoragePaths.getBooksDirectory(), null);
        add("fontsDirectory", StoragePaths.getFontsDirectory(), null);
        add("wallpapersDirectory", StoragePaths.getWallpapersDirectory(), null);
        add("updatesDirectory", StoragePaths.getUpdatesDirectory(), null);
        add("defaultCatalogUrl", app.defaultCatalogUrl, null);
        group("display");
        add("showStatusBar", app.showStatusBarOption, null);
        add("showStatusBarWithMenu", app.showStatusBarWithMenuOption, null);
        add("autoOrientation", app.autoOrientationOption, null);
        add("horizontal", settings.horizontalOption, null);
        add("animationSpeed", settings.animationSpeedOption, null);
        add("touchMode", settings.touchModeOption, null);
        add("enableDoubleTap", BookState.enableDoubleTapOption, null);
        add("navigateWords", BookState.navigateWordsOption, null);
        add("brightnessAdjustment", BookState.brightnessAdjustmentOption, null);
        add("wordTappingAction", BookState.wordTappingActionOption, null);
        add("imageTappingAction", BookState.imageTappingActionOption, null);
        add("audioTappingAction", BookState.audioTappingActionOption, null);
        add("videoTappingAction", BookState.videoTappingActionOption, null);
        // Each default is nine comma-separated actions.
        zoneMap("horizontalZoneMap", "right_to_left",
                "previousPage,previousPage,previousPage,menu,menu,menu,nextPage,nextPage,nextPage");
        zoneMap("verticalZoneMap", "up",
                "previousPage,menu,nextPage,previousPage,menu,nextPage,previousPage,menu,nextPage");
        group("page");
        add("leftMargin", BookState.leftMarginOption, null);
        add("rightMargin", BookState.rightMarginOption, null);
        add("topMargin", BookState.topMarginOption, null);
        add("bottomMargin", BookState.bottomMarginOption, null);
        add("footerHeight", BookState.footerHeightOption, null);
        add("scrollbarType", BookState.scrollbarTypeOption, null);
        add("showPageNumber", BookState.showPageNumberOption, null);
        add("footerFont", BookState.footerFontOption, null);
        group("colors");
        // Profile options are lists over ActionSet.NAMES.
        add("colorProfile", BookState.colorProfileOption, ActionSet.NAMES);
        add("dayColorProfile", BookState.dayColorProfileOption, ActionSet.NAMES);
        add("wallpaper", colors.wallpaperOption, null);
        add("backgroundColor", colors.backgroundColorOption, null);
        add("regularText", colors.regularTextOption, null);
        add("hyperlinkText", colors.hyperlinkTextOption, null);
        add("visitedHyperlinkText", colors.visitedHyperlinkTextOption, null);
        add("selectionBackground", colors.selectionBackgroundOption, null);
        add("selectionForeground", colors.selectionForegroundOption, null);
        add("highlighting", colors.highlightingOption, null);
        add("progressFill", colors.progressFillOption, null);
        group("library");
        button("backup", true);
        // Kept so its enabled state can follow whether backups exist.
        restore = button("restore", false);
        updateRestore();
    }

    void updateRestore() {
        // Checks for the backup files each time, so the button follows every backup or restore.
        restore.setEnabled(ReaderFileUtils.hasDatabaseBackups());
    }

    private void group(String name) {
        // Later add and button calls put their preferences under this category.
        group = new PreferenceCategory(this);
        group.setTitle(strings.getResource(name).getValue());
        screen.addPreference(group);
    }

    private Preference button(String name, boolean backup) {
        Preference preference = new Preference(this);
        preference.setTitle(strings.getResource(name).getValue());
        // true makes a backup button, and false makes a restore button.
        preference.setOnPreferenceClickListener(new BackupClickListener(this, backup));
        group.addPreference(preference);
        return preference;
    }

    /** A tap-zone map, shown from the option GestureHandler reads and saved through ZoneMap. */
    private void zoneMap(String name, final String direction, String defaultMap) {
        add(name, new PreferenceKey("Options", name, defaultMap), null);
        // add appends to the current category, so the last preference is the one just made. Its
        // OptionChangeListener is replaced here, and edits go to ZoneMap rather than to the
        // option.
        group.getPreference(group.getPreferenceCount() - 1).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        new ZoneMap(direction).saveZoneMap(direction, (String) value);
                        preference.setSummary((String) value);
                        return true;
                    }
                });
    }

    /** Adds a preference for the option; values, or an enum option's constants, make it a list. */
    private void add(String name, Object option, String[] values) {
        Preference preference;
        // Booleans become checkboxes. All other options show their text form: as a list when names
        // are given or the option is an enum, and otherwise as a text field.
        if (option instanceof BooleanPreferenceKey) {
            CheckBoxPreference check = new CheckBoxPreference(this);
            check.setChecked(((BooleanPreferenceKey) option).getValue());
            preference = check;
        } else {
            String value = OptionChangeListener.text(option);
            if (option instanceof EnumOption) {
                // An enum option's list is built from all constants of its type, replacing any
                // values passed in.
                Object[] constants = ((Enum) ((EnumOption) option).getValue()).getDeclaringClass().getEnumConstants();
                values = new String[constants.length];
                for (int i = 0; i < constants.length; i++) {
                    values[i] = ((Enum) constants[i]).name();
                }
            }
            if (values != null) {
                ListPreference list = new ListPreference(this);
                list.setEntries(values);
                list.setEntryValues(values);
                // Marks the current value as the chosen entry in the list.
                list.setValue(value);
                preference = list;
            } else {
                EditTextPreference edit = new EditTextPreference(this);
                edit.setText(value);
                preference = edit;
            }
            // Only dialog preferences get a summary and a dialog title; checkboxes show their
            // state by the box.
            preference.setSummary(value);
            ((android.preference.DialogPreference) preference).setDialogTitle(strings.getResource(name).getValue());
        }
        // Not persistent, so shared preferences are left untouched and the option objects hold the
        // values.
        preference.setPersistent(false);
        preference.setTitle(strings.getResource(name).getValue());
        // Set for every widget, including checkboxes, whose Boolean OptionChangeListener handles
        // first.
        preference.setOnPreferenceChangeListener(new OptionChangeListener(option));
        group.addPreference(preference);
    }
}
