/*
 * Wraps the iReaderServer.xml preferences file in a singleton that offers a read, a size-limited
 * write and a wipe. The preferences and their editor load from the application context on first
 * use. The size check reads the file's size on disk in the shared preferences directory.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public final class ServerPrefs {

    public static final String serverPrefsFileName = "iReaderServer.xml";

    private static ServerPrefs instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public static ServerPrefs getInstance() {
        synchronized (ServerPrefs.class) {
            if (instance == null)
                instance = new ServerPrefs();
            else
                return instance;
        }
        return instance;
    }

    public void initPrefs() {
        ensurePrefs();
    }

    @SuppressLint("ApplySharedPref")
    public void clearPrefs() {
        try {
            String spPath = PATH.getSharePrefsDir() + serverPrefsFileName;
            FILE.delete(spPath);
            prefs.edit().clear().commit();
        } catch (Exception e) {

        }
    }

    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(serverPrefsFileName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    /*
     * 直接使用如下方法
     */

    public synchronized String getString(String key, String defValue) {
        ensurePrefs();
        return prefs.getString(key, defValue);
    }

    /**
     * Writes and commits only when the file is at most 2048 bytes before this write, so one write
     * can take it past that: a 2000-byte file still accepts a 500-byte value. Otherwise returns
     * false and writes nothing.
     */
    public synchronized boolean putStringIfRoom(String key, String value) {
        ensurePrefs();
        String spPath = PATH.getSharePrefsDir() + serverPrefsFileName;
        if (FILE.getSize(spPath) > 2 * 1024) {
            return false;
        }
        editor.putString(key, value);
        editor.commit();
        return true;
    }

}
