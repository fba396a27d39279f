/*
 * Republishes PrefConfig.topCategoryNames as USER_PREFS; both names refer to the same array
 * object.
 */
package com.torbedor.iReader.app;

import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefConfig;

/**
 * The reading preferences a user picks from when the app starts for the first time.
 */
public class UserPrefsConfig {

    public static final String[] USER_PREFS = PrefConfig.topCategoryNames;
}
