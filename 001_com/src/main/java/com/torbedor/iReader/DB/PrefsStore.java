/*
 * Wraps one named SharedPreferences file, opened on first access with the app's preference mode
 * together with a single shared editor. The typed get and put methods are synchronized, and each
 * put commits at once. putStringNoCommit queues a value on the same editor and returns this for
 * chaining until commit writes it; neither of those two is synchronized.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

public class PrefsStore {

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String prefsName;

    public PrefsStore(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    /**
     * The editor is kept for later commits instead of being committed here, which the suppressed
     * lint check would flag.
     */
    @SuppressLint("CommitPrefEdits")
    private void ensureInit() {
        if (prefs == null) {
            // Deferring this means the constructor never touches the file; the first get or put
            // opens it.
            prefs = context.getSharedPreferences(prefsName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public synchronized String getString(String key, String defValue) {
        ensureInit();
        return prefs.getString(key, defValue);
    }

    public synchronized void putString(String key, String value) {
        ensureInit();
        editor.putString(key, value);
        // commit writes synchronously, and because the editor is shared it also writes any values
        // queued earlier by putStringNoCommit.
        editor.commit();
    }

    public synchronized int getInt(String key, int defValue) {
        ensureInit();
        return prefs.getInt(key, defValue);
    }

    public synchronized void putInt(String key, int value) {
        ensureInit();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized long getLong(String key, long defValue) {
        ensureInit();
        return prefs.getLong(key, defValue);
    }

    public synchronized void putLong(String key, long value) {
        ensureInit();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized float getFloat(String key, float defValue) {
        ensureInit();
        return prefs.getFloat(key, defValue);
    }

    public synchronized void putFloat(String key, float value) {
        ensureInit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        ensureInit();
        return prefs.getBoolean(key, defValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        ensureInit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public PrefsStore putStringNoCommit(String key, String value) {
        ensureInit();
        editor.putString(key, value);
        return this;
    }

    /**
     * Assumes an earlier call has created the editor; if this is called first, editor is still
     * null.
     */
    public void commit() {
        editor.commit();
    }
}
