/*
 * Stand-in for the Alipay security SDK's ConfigStore: the token lifetime and the time each client
 * key's token was stored, from the SDK's preference file. Nothing is stored here, so a token is
 * never fresh (time 0) and the default lifetime applies (-1).
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;

public class ConfigStore {

    private static final String FILE = "apdid_config";

    public static long getTtl(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong("ttl", -1);
    }

    public static long getTokenTime(Context context, String clientKey) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong("token_time" + clientKey, 0);
    }
}
