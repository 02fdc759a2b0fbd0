/*
 * Bus event that carries a SharedPreferences instance to subscribers and returns it unchanged from
 * getSettings().
 */
package com.obdaro.android.mln.bus.services;

import android.content.SharedPreferences;

public class SettingsUpdatedEvent {
    SharedPreferences mPrefs;

    public SettingsUpdatedEvent(SharedPreferences prefs) {
        mPrefs = prefs;
    }
    public SharedPreferences getSettings() {
        return mPrefs;
    }
}
