/*
 * Writes a preference's new value into the option object it was made for, converting the string
 * the preference gives into the option's own type. It also supplies the matching string for
 * display.
 */
package com.velrizo.android.epubreader.preferences;

import android.preference.Preference;

import com.velrizo.epubreader.gesture.ActionSet;
import com.velrizo.epubreader.gesture.EnumOption;
import com.velrizo.mylibrary.core.options.BooleanPreferenceKey;
import com.velrizo.mylibrary.core.options.IntPreferenceKey;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.util.Color;

/**
 * Stores a changed preference into the option it shows.
 */
class OptionChangeListener implements Preference.OnPreferenceChangeListener {
    OptionChangeListener(Object o) {
        option = o;
    }

    /** The option's value as the preference shows it; colours as RRGGBB in hex. */
    static String text(Object option) {
        if (option instanceof IntPreferenceKey) {
            return String.valueOf(((IntPreferenceKey) option).getValue());
        } else if (option instanceof ActionSet.ColorOption) {
            // Drops the top byte and pads to six digits; e.g. 0xFF336699 becomes 336699.
            return String.format("%06X", ((ActionSet.ColorOption) option).getValue().intValue() & 0xFFFFFF);
        } else if (option instanceof EnumOption) {
            return ((Enum) ((EnumOption) option).getValue()).name();
        }
        return ((PreferenceKey) option).getValue();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        try {
            if (option instanceof BooleanPreferenceKey) {
                ((BooleanPreferenceKey) option).setValue(((Boolean) value).booleanValue());
                // A checkbox passes a Boolean, so this branch returns before the summary line,
                // which casts to String.
                return true;
            } else if (option instanceof IntPreferenceKey) {
                ((IntPreferenceKey) option).setValue(Integer.parseInt((String) value));
            } else if (option instanceof ActionSet.ColorOption) {
                ((ActionSet.ColorOption) option).setValue(new Color(Integer.parseInt((String) value, 16)));
            } else if (option instanceof EnumOption) {
                // Parses the name with the current constant's declaring class, so the list's names
                // map back to constants.
                Enum current = (Enum) ((EnumOption) option).getValue();
                ((EnumOption) option).setValue(Enum.valueOf(current.getDeclaringClass(), (String) value));
            } else {
                ((PreferenceKey) option).setValue((String) value);
            }
        } catch (NumberFormatException e) {
            // Rejects the change, e.g. 12a for an integer, leaving the option and the summary as
            // they were.
            return false;
        }
        // The summary shows the raw string, so a colour stays in its hex form.
        preference.setSummary((String) value);
        return true;
    }

    private final Object option;
}
