/*
 * Declares the common web-diff plugin by name. It reports version "0" and returns true from
 * autoDownload, while match always returns 0 and both the entry name and the extra are null, so no
 * address is routed to it here.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

public class CommonPlugin extends Plugin {

    public static final String PLUGIN_COMMON = "pluginwebdiff_common";

    @Override
    public String getVersion() {
        return String.valueOf(0);
    }

    @Override
    public boolean autoDownload() {
        return true;
    }

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_COMMON;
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
