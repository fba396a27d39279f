/*
 * Same shape as SPHelper but with its own preferences name; its set methods and seFloat forward to
 * the matching PrefsStore put calls.
 */
package com.torbedor.iReader.DB;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * The app's preferences for run-time state (counters, dates, flags, versions), read and written
 * by key.
 */
public class SPHelperTemp extends PrefsStore {

    public static final String PREFS_NAME = "com.torbedor.iReader.SharedPreferences.temp";

    private static SPHelperTemp instance;

    private SPHelperTemp(String prefsName) {
        super(IreaderApplication.getInstance(), prefsName);
    }

    /**
     * Built on the first call, under the lock, and shared from then on.
     */
    public static synchronized SPHelperTemp getInstance() {
        if (instance == null) {
            instance = new SPHelperTemp(PREFS_NAME);
        }
        return instance;
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public void setInt(String key, int value) {
        putInt(key, value);
    }

    public void setLong(String key, long value) {
        putLong(key, value);
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public void seFloat(String key, float value) {
        putFloat(key, value);
    }
}
