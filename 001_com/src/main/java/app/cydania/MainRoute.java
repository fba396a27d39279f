/*
 * Routes under the plugin id "main", reading the URI path without its leading slash. match returns
 * 0 in every case, so the case-1 branches here run only when a caller passes 1 itself. For that
 * code they name a web fragment page and fill the bundle with a page URL and a hidden title.
 */
package app.cydania;

import android.net.Uri;
import android.os.Bundle;

public class MainRoute extends PluginRoute {

    @Override
    public int match(String url, Uri uri) {
        String fragmentPath = uri.getPath();
        // Dropping the first character turns a path such as "/a.B" into "a.B".
        if (fragmentPath.length() > 0) {
            fragmentPath = fragmentPath.substring(1, fragmentPath.length());
        }
        if (fragmentPath.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")) {
        }
        return 0;
    }

    @Override
    public String getPluginId() {
        return "main";
    }

    @Override
    public String[] buildPluginInfo(String url, Uri uri, int resultCode) {
        String[] info;
        switch (resultCode) {
            default:
                info = null;
                break;
            case 1:
                info = new String[]{getPluginId(), getPluginVersion(), "com.torbedor.iReader.ui.fragment.WebFragment", ""};
                break;
        }
        return info;
    }

    @Override
    public Bundle prepareBundle(String url, Uri uri, Bundle bundle, int resultCode) {
        // A null bundle is replaced so that case 1 has somewhere to write. Any other result code
        // returns null instead.
        if (bundle == null) {
            bundle = new Bundle();
        }
        switch (resultCode) {
            default:
                bundle = null;
                break;
            case 1:
                bundle.putString("url", "http://www.baidu.com");
                bundle.putBoolean("isShowTitle", false);
                break;
        }
        return bundle;
    }
}
