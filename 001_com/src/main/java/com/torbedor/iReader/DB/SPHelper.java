/*
 * Lazily creates one PrefsStore on the application context under a fixed preferences name; its set
 * methods forward to the matching put calls.
 */
package com.torbedor.iReader.DB;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * The app's main preferences, read and written by key.
 */
public class SPHelper extends PrefsStore {

    public static final String PREFS_NAME = "com.torbedor.iReader.SharedPreferences";
    private static final String KEY_IDEA_SWITCH = "idea_switch";

    private static SPHelper instance;

    private SPHelper(String prefsName) {
        super(IreaderApplication.getInstance(), prefsName);
    }

    /**
     * synchronized keeps two threads from each building an instance on first use.
     */
    public static synchronized SPHelper getInstance() {
        if (instance == null) {
            instance = new SPHelper(PREFS_NAME);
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

    /** Whether other readers' ideas are shown in books; on until the user turns it off. */
    public boolean isIdeaSwitchOn() {
        // An absent key reads as true, so the switch stays on until setIdeaSwitch(false) is
        // stored.
        return getBoolean(KEY_IDEA_SWITCH, true);
    }

    public void setIdeaSwitch(boolean on) {
        putBoolean(KEY_IDEA_SWITCH, on);
    }
}
