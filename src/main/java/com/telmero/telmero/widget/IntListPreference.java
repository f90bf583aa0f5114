/*
 * Stores a list preference's chosen entry value as an int, and reads it back as a string so the
 * list can still show the matching entry.
 */
package com.telmero.telmero.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose value is kept as a number, for the settings that are read as one.
 */
public class IntListPreference extends ListPreference {
    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        // Entry values must parse as integers: "2" is stored as 2, and text throws
        // NumberFormatException.
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultValue) {
        // A null default reads back as 0.
        return String.valueOf(getPersistedInt(defaultValue == null ? 0 : Integer.parseInt(defaultValue)));
    }
}
