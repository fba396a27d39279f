/*
 * Sends group-show URLs to the group plugin's CircleDetailFragment page once the SDK version is at
 * least 650, though isEnabled reports this route as disabled.
 */
package app.cydania;

import android.net.Uri;

import com.torbedor.iReader.plugin.dync.UrlPluginParser;

public class GroupRoute extends PluginRoute {

    public static final String PLUGIN_ID = "pluginwebdiff_group";

    @Override
    public int match(String url, Uri uri) {
        // Any URL containing "id=assn_", "Id=assn_" or "from=dtopic" anywhere, as a plain
        // case-sensitive substring, is rejected.
        if (UrlPluginParser.getSdkVersion() >= 650 &&
                (url.contains("ca=Group.Show") || url.contains("ca=Sns_Group.Show")) &&
                !url.contains("id=" + "assn_") &&
                !url.contains("Id=" + "assn_") &&
                !url.contains("from=dtopic")) {
            return 1;
        }
        return 0;
    }

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public String[] buildPluginInfo(String url, Uri uri, int resultCode) {
        return new String[]{PLUGIN_ID, getPluginVersion(), "CircleDetailFragment", ""};
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
