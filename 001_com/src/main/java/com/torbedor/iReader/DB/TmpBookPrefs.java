/*
 * Stores typed values in the com.torbedor.iReader.SharedPreferences.tmpBook preferences file
 * through one shared instance. The preferences and one reused editor load on first use, either
 * from a context passed to initWithContext or, by default, from the application context. Whichever
 * path runs first wins, because both load only while nothing is loaded yet. Each typed getter and
 * setter is synchronized and loads the file if needed, and every write commits at once.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class TmpBookPrefs {

    private static TmpBookPrefs instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    public static final String prefsName = "com.torbedor.iReader.SharedPreferences.tmpBook";

    public static TmpBookPrefs getInstance() {
        if (instance == null) {
            instance = new TmpBookPrefs();
        }
        return instance;
    }

    /**
     * Returns the field without loading it, so it is null until init, initWithContext or any typed
     * accessor has run.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void init() {
        ensurePrefs();
    }

    public void initWithContext(Context ctx) {
        initFromContext(ctx);
    }

    @SuppressLint("CommitPrefEdits")
    private void initFromContext(Context ctx) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(prefsName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(prefsName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    /* 直接使用如下方法 */

    public synchronized String getString(String name, String defValue) {
        ensurePrefs();
        return prefs.getString(name, defValue);
    }

    /**
     * Writes go through the one editor made at load time and use commit, which writes
     * synchronously, so the value is on disk when the call returns.
     */
    public synchronized void putString(String name, String value) {
        ensurePrefs();
        editor.putString(name, value);
        editor.commit();
    }

    public synchronized int getInt(String name, int defValue) {
        ensurePrefs();
        return prefs.getInt(name, defValue);
    }

    public synchronized void putInt(String name, int value) {
        ensurePrefs();
        editor.putInt(name, value);
        editor.commit();
    }

    public synchronized long getLong(String name, long defValue) {
        ensurePrefs();
        return prefs.getLong(name, defValue);
    }

    public synchronized void putLong(String name, long value) {
        ensurePrefs();
        editor.putLong(name, value);
        editor.commit();
    }

    public synchronized float getFloat(String name, float defValue) {
        ensurePrefs();
        return prefs.getFloat(name, defValue);
    }

    public synchronized void putFloat(String name, float value) {
        ensurePrefs();
        editor.putFloat(name, value);
        editor.commit();
    }

    public synchronized boolean getBoolean(String name, boolean defValue) {
        ensurePrefs();
        prefs.getBoolean(name, defValue);
        return prefs.getBoolean(name, defValue);
    }

    public synchronized void putBoolean(String name, boolean value) {
        ensurePrefs();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public synchronized void remove(String name) {
        ensurePrefs();
        editor.remove(name);
        editor.commit();
    }

}
