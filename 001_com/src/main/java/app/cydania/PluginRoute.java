/*
 * Base contract for URL routes. match scores a URL, and buildPluginInfo maps that score to four
 * strings: plugin id, version, page name and extra. createHolder copies those strings, plus the
 * result of prepareBundle, into a PluginHolder.
 */
package app.cydania;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.plugin.dync.UrlPluginParser;

public abstract class PluginRoute {

    public abstract int match(String url, Uri uri);

    public abstract String getPluginId();

    /**
     * 不支持的返回null
     */
    public abstract String[] buildPluginInfo(String url, Uri uri, int resultCode);

    public String getPluginVersion() {
        int sdk = UrlPluginParser.getSdkVersion();
        // Below SDK 700 the required version is "0"; from 700 on it is Integer.MAX_VALUE as text.
        return sdk < 700 ? String.valueOf(0) : String.valueOf(Integer.MAX_VALUE);
    }

    public Bundle prepareBundle(String url, Uri uri, Bundle bundle, int resultCode) {
        return bundle;
    }

    public PluginHolder createHolder(String url, Uri uri, Bundle bundle, int resultCode) {
        PluginHolder holder = null;
        String[] pluginDetail = buildPluginInfo(url, uri, resultCode);
        // A null record, or one not exactly four long, gives no holder. The version string must
        // parse as a double.
        if (pluginDetail != null && pluginDetail.length == 4) {
            holder = new PluginHolder();
            holder.mPluginId = pluginDetail[0];
            holder.mPluginVersion = Double.parseDouble(pluginDetail[1]);
            holder.mPageName = pluginDetail[2];
            holder.mExtra = pluginDetail[3];
            holder.bundle = prepareBundle(url, uri, bundle, resultCode);
        }
        return holder;
    }

    public boolean isEnabled() {
        return true;
    }
}
