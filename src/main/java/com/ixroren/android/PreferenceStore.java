/*
 * Wraps a SharedPreferences handed in by the caller. Reads go straight to it with the caller's
 * default, and writes go through the returned editor. Nothing is cached here, so two stores over
 * the same file see each other's applied changes.
 */
package com.ixroren.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to one preference file for the account, lock and integration settings. Values are
 * stored and returned as the callers give them.
 */
public class PreferenceStore {
    private final SharedPreferences prefs;

    public PreferenceStore(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Changes made through the editor are written with apply() or commit(), as with
     * SharedPreferences.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
