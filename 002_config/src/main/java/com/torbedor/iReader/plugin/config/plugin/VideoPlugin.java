/*
 * Video plugin with a fixed id whose match always returns 0. If getHolder is still called, it
 * builds a holder with the inherited version and a null page name and extra.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

public class VideoPlugin extends Plugin {
    @Override
    public int match(String schema, Uri uri, Bundle bundle) {
        return 0;
    }

    @Override
    public String getName() {
        return "pluginwebdiff_video";
    }

    @Override
    protected String getEntryName(String schema, Uri uri, int from) {
        return null;
    }

    @Override
    protected String getExtra(String schema, Uri uri, int from) {
        return null;
    }

}
