/*
 * Routes channel, subscription, topic and activity URLs to pages of the bookshelf card plugin on
 * hosts at version 700 or later. match first unwraps the nested WebFragment page, whose real
 * address the bundle carries under url. It then returns type 1, 2, 5 or 6, or 0 for no match, and
 * getEntryName turns that type into a page name. A static field caches the loaded plugin's
 * version, read from PluginManager.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.DB.SPHelper;

import org.json.JSONObject;

public class BookShelfCardPlugin extends Plugin {
    public static final String PLUGIN_BOOKSHELFCARD = "pluginwebdiff_bookshelfcard";
    /**
     * Stays 0.0 until a loaded version is found, so the lookup in match repeats on every call
     * until then.
     */
    private static Double mBookShelfCardPluginVersion = 0.0;
    // 嵌套的WebFragment，要支持降级成H5
    public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        if (INTERNAL_WEBFRAGMENT.equals(url)) {
            // For the nested WebFragment, the bundle's url entry replaces both url and uri for all
            // the checks below.
            url = bundle.getString("url");
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String ca = "";
        if (uri != null) {
            ca = uri.getQueryParameter("ca");
        }
        if (mBookShelfCardPluginVersion == 0.0) {
            // The loaded-plugin map may hold the version either as a Double or as JSON text with a
            // version field. Both forms are converted to a Double, and parse errors are ignored.
            Object plugionVersionObj = PluginManager.getLoadedDiffPlugin().get(PLUGIN_BOOKSHELFCARD);
            if (plugionVersionObj != null) {
                if (plugionVersionObj instanceof Double) {
                    mBookShelfCardPluginVersion = (Double) plugionVersionObj;
                } else {
                    try {
                        String verObj = plugionVersionObj.toString();
                        JSONObject json = new JSONObject(verObj);
                        String version = json.optString("version");
                        if (version != null) {
                            mBookShelfCardPluginVersion = Double.valueOf(version);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }

        // Below host version 700, or when uri is null, nothing matches.
        if (PluginConfig.getVersionCode() >= 700 && uri != null) {
            int result = 0;

            String pageUrl = uri.getPath();
            String pageName = pageUrl;

            if (pageUrl.length() > 0) {
                // Strips the leading slash, e.g.
                // "/com.torbedor.iReader.ui.fragment.DiscoverFragment" becomes the fragment class
                // name compared below.
                pageName = pageUrl.substring(1, pageUrl.length());
            }

            // The Discover tab is taken over only while the H5 fallback flag is off.
            boolean mainTabIntercept = pageName.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")
                                    && !SPHelper.getInstance().getBoolean(PluginConfig.REDUCE_PLUGINS_H5, false);
            // Since && binds tighter than ||, type 1 means either the Discover page on host 730 or
            // later, or a URL containing &key=FDA together with one of the two channel index
            // paths.
            if (PluginConfig.getVersionCode() >= 730 && mainTabIntercept ||
                !TextUtils.isEmpty(url) && url.contains("&key=FDA") && 
                    (url.contains("zybook3/app/app.php?ca=Channel.Index") 
                            || url.contains("zybk/channel/index?ca=Channel.Index"))) {
                result = 1;
            } else if (!TextUtils.isEmpty(url) && url.contains("zybk/subscribe/detail?")) {
                result = 2;
            } else if (!TextUtils.isEmpty(url) && (url.contains("zybk/subscribe/talk?") 
                            || url.contains("/zysns/app/app.php") && "Talk.Index".equals(ca))) {
                // isNative=false declines the match with 0, while true or an absent value gives 5.
                // Any other value also leaves 0.
                String isNative = uri.getQueryParameter("isNative");
                if ("false".equals(isNative)) {
                    result = 0;
                } else if ("true".equals(isNative) || TextUtils.isEmpty(isNative)) {
                    result = 5;
                }
            } else if (!TextUtils.isEmpty(url) && url.contains("zybk/sns/activity")) {
                result = 6;
            } else {
                result = 0;
            }

            return result;
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_BOOKSHELFCARD;
    }

    @Override
    public String getVersion() {
        return super.getVersion();
    }

    @Override
    protected String getExtra(String url, Uri uri, int type) {
        return null;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int type) {
        String name;
        switch (type) {
            case 1:
                name = "DiscoverContainerFragment";
                break;
            case 2:
                name = "DetailFragment";
                break;
            case 5: 
                name = "TopicDetailFragment";
                break;
            case 6:
                name = "ActivityFragment";
                break;
            default:
                // Any other type, including 0, maps to DigestFragment.
                name = "DigestFragment";
                break;
        }

        return name;
    }
}
