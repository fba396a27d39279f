/*
 * Registers the ad plugin by name only: match always returns 0, so URL matching never selects it,
 * and it supplies no extra or entry page.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * 广告插件
 *
 */
public class AdPlugin extends Plugin {

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        return 0;
    }

    @Override
    public String getName() {
        return "pluginwebdiff_ad";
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
