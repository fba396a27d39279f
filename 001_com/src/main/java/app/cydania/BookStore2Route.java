/*
 * Supplies a bookstore plugin id that matches no URL and builds no plugin record, yet reports
 * itself enabled.
 */
package app.cydania;

import android.net.Uri;

public class BookStore2Route extends PluginRoute {

    public static final String PLUGIN_ID = "pluginwebdiff_bookstore2";

    @Override
    public int match(String url, Uri uri) {
        return 0;
    }

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public String[] buildPluginInfo(String url, Uri uri, int resultCode) {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
