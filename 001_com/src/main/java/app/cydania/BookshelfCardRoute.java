/*
 * Never matches a URL, but if asked for plugin info it names its plugin's DigestFragment page with
 * an empty extra.
 */
package app.cydania;

import android.net.Uri;

public class BookshelfCardRoute extends PluginRoute {

    public static final String PLUGIN_ID = "pluginwebdiff_bookshelfcard";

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
        return new String[]{PLUGIN_ID, getPluginVersion(), "DigestFragment", ""};
    }
}
