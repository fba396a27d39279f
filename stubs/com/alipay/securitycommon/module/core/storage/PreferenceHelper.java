/*
 * Stand-in for Alipay securitycommon's PreferenceHelper: reads a value from a named
 * SharedPreferences file.
 */
package com.alipay.securitycommon.module.core.storage;

import android.content.Context;

public class PreferenceHelper {
    public static String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
