/*
 * Stores version strings under "version_<slot>" in a preferences file named "SpConfig", opened
 * with APP.getPreferenceMode(); putString does the same as saveVersion.
 */
package com.torbedor.iReader.app;

import android.content.SharedPreferences;

/**
 * The older version records, one per slot (2: the version whose first-run guide was shown), kept
 * in their own preferences file.
 */
public class SpConfig {

    private static SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences("SpConfig", APP.getPreferenceMode());
    }

    public static void saveVersion(int slot, String version) {
        prefs().edit().putString("version_" + slot, version).apply();
    }

    public static void putString(int slot, String version) {
        saveVersion(slot, version);
    }

    public static String getVersion(int slot) {
        return prefs().getString("version_" + slot, "");
    }

    /**
     * Tells an unset slot apart from a stored empty string, which getVersion returns alike.
     */
    public static boolean hasVersion(int slot) {
        return prefs().contains("version_" + slot);
    }
}
