/*
 * Registers the business web-diff plugin by name only. match always returns 0, so no address maps
 * to it, and getEntryName and getExtra return null.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

public class BusinessPlugin extends Plugin {

    private static final String PLUGIN = "pluginwebdiff_business";

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN;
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
