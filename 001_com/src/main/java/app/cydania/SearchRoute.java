/*
 * Supplies only a search plugin id: match always returns 0 and buildPluginInfo always returns
 * null.
 */
package app.cydania;

import android.net.Uri;

public class SearchRoute extends PluginRoute {

    public static final String PLUGIN_ID = "pluginweb_search";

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
}
