/*
 * Copies the debug preferences into static fields, first when the class is initialized and again
 * on each call to reload. The host is built in layers: the system property or the default first,
 * then the saved custom host over it.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Debug settings written by DgConfigPresenter into the "com.torbedor.iReader.dg.SP" preferences.
 * The server host is the one setting all of URL's bases are built on: the saved custom host, else
 * the system property "ireader.host", else http://127.0.0.1:8480 (this machine).
 */
public class AppSettings {

    public static final String DEFAULT_HOST = "http://127.0.0.1:8480";

    public static int urlType = 3;
    public static int configure = 0;
    public static int topicType = -1;
    public static boolean developerMode = false;
    public static String channel = "";
    public static String innerVersion = "";
    public static String host = DEFAULT_HOST;

    static {
        reload();
    }

    public static void reload() {
        // Reset before the preferences are read, so a custom host cleared since the last load
        // falls back instead of lingering.
        host = System.getProperty("ireader.host", DEFAULT_HOST);
        Context context = IreaderApplication.getInstance();
        // With no application context yet, only the host is set. The other fields keep their
        // current values, which are the initializers on the first load.
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE);
        urlType = sp.getInt("com.torbedor.iReader.UrlType", 3);
        configure = sp.getInt("com.torbedor.iReader.configure", 0);
        topicType = sp.getInt("com.torbedor.iReader.topic", -1);
        channel = sp.getString("com.torbedor.iReader.channel", "");
        innerVersion = sp.getString("com.torbedor.iReader.innerversion", "");
        String custom = sp.getString("com.torbedor.iReader.custom_host", "");
        if (!TextUtils.isEmpty(custom)) {
            host = custom.endsWith("/") ? custom.substring(0, custom.length() - 1) : custom;
        }
    }
}
