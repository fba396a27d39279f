/*
 * Base class for routing plugins. A subclass reports through match whether a schema hits it.
 * getHolder then builds a PluginHolder from a four-element array of id, version, entry page and
 * extra, which getPlugin assembles. The from argument carries a source code like the one match
 * returns, and it is passed on to the subclass hooks.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.plugin.dync.PluginHolder;

public abstract class Plugin {

    public static final String ENABLE_ROUTER = "enableRouter";
    public static final String FALSE = "0";

    public abstract String getName();

    public String getVersion() {
        // Gives "0" below 700 and otherwise "2147483647", which getHolder parses to 2.147483647E9.
        return PluginConfig.getVersionCode() < 700 ? String.valueOf(0) : String.valueOf(Integer.MAX_VALUE);
    }

    protected abstract String getEntryName(String schema, Uri uri, int from);

    protected abstract String getExtra(String schema, Uri uri, int from);

    /**
     * 检测schema是否命中当前插件
     *
     * @return 返回命中后的来源类型, > 0为命中，0未命中
     */
    public abstract int match(String schema, Uri uri, Bundle bundle);

    /**
     * 获取插件信息,id,version
     */
    public String[] getPlugin(String schema, Uri uri, int from) {
        // The order of elements is fixed, and getHolder reads the array back by index.
        return new String[]{
                getName(),
                getVersion(),
                getEntryName(schema, uri, from),
                getExtra(schema, uri, from)};
    }

    public Bundle getBundle(String schema, Uri uri, Bundle bundle, int from) {
        return bundle;
    }

    public PluginHolder getHolder(String schema, Uri uri, Bundle bundle, int from) {
        PluginHolder holder = null;
        String[] plugin = getPlugin(schema, uri, from);
        // A null or differently sized array, as SearchPlugin returns, makes getHolder return null.
        if (plugin != null && plugin.length == 4) {
            holder = new PluginHolder();
            holder.mPluginId = plugin[0];
            // The version string is parsed as a double, so getVersion must return a numeric
            // string.
            holder.mPluginVersion = Double.parseDouble(plugin[1]);
            holder.mPageName = plugin[2];
            holder.mExtra = plugin[3];
            // By default getBundle hands back the caller's bundle unchanged, and subclasses may
            // replace it.
            holder.bundle = getBundle(schema, uri, bundle, from);
        }
        return holder;
    }

    public boolean autoDownload() {
        return true;
    }
}
