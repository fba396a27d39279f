/*
 * Declares the config web-diff plugin by name. getPlugin returns null for every address and type,
 * match always returns 0, and the entry name and extra are null, so no address maps to this plugin
 * here.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

public class ConfigPlugin extends Plugin {

    public static final String PLUGIN_CONFIG = "pluginwebdiff_config";

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {
        return null;
    }

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_CONFIG;
    }

    @Override
    protected String getExtra(String url, Uri uri, int type) {
        return null;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int type) {
        return null;
    }

}
