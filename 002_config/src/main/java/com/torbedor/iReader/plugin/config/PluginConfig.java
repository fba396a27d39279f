/*
 * Resolves a URL to the plugin page that should open it, either as a PluginHolder carrying a
 * Bundle or as a String array of id, version, page name and a fourth slot. An ordered list of
 * Plugin instances is tried in turn, and the first whose match returns a positive type builds the
 * result. Plugin-scheme URLs can instead be decoded straight from their authority, port and path.
 * A stored preference flag makes http, https and the nested WebFragment page skip plugin matching.
 * The host version code is read by reflection or from the package info, cached, and used to gate
 * several routes.
 */
package com.torbedor.iReader.plugin.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.config.plugin.AdPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookDetailPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookShelfCardPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin2;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin3;
import com.torbedor.iReader.plugin.config.plugin.BusinessPlugin;
import com.torbedor.iReader.plugin.config.plugin.CommonPlugin;
import com.torbedor.iReader.plugin.config.plugin.ConfigPlugin;
import com.torbedor.iReader.plugin.config.plugin.GamePlugin;
import com.torbedor.iReader.plugin.config.plugin.GroupPlugin;
import com.torbedor.iReader.plugin.config.plugin.Main;
import com.torbedor.iReader.plugin.config.plugin.MinePlugin;
import com.torbedor.iReader.plugin.config.plugin.PersonalPlugin;
import com.torbedor.iReader.plugin.config.plugin.Plugin;
import com.torbedor.iReader.plugin.config.plugin.SearchPlugin;
import com.torbedor.iReader.plugin.config.plugin.VideoPlugin;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.plugin.dync.PluginHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public final class PluginConfig {
    /** 嵌套的WebFragment，要支持降级成H5*/
    public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";
    /** 提供一个配置给H5页面，可以将插件降级成H5*/
    public static final String REDUCE_PLUGINS_H5 = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";

    private static final String SCHEME_HTTP   = "http";
    private static final String SCHEME_HTTPS  = "https";
    private static final String SCHEME_PAGE   = "page";
    private static final String SCHEME_PLUGIN = "plugin";

    public static final int VERSION_NEWEST = Integer.MAX_VALUE;

    /**
     * Used as the fallback version 0 when a plugin URL has no port and names no registered plugin.
     */
    @Deprecated
    public static final int    VERSION_LOCAL_INSTALL = 0;

    /**
     * Order matters, because every lookup stops at the first plugin that matches, so earlier
     * entries win over later ones for the same URL.
     */
    private static final ArrayList<Plugin> PLUGINS = new ArrayList<Plugin>();

    /**
     * Cached host version. Zero or below means it is not resolved yet, so getVersionCode keeps
     * retrying on each call until it gets a positive value.
     */
    private static int mVersionCode;

    static {
        PLUGINS.add(new BookShelfCardPlugin());
        PLUGINS.add(new PersonalPlugin());
        PLUGINS.add(new BookDetailPlugin());
        PLUGINS.add(new GroupPlugin());
        PLUGINS.add(new BookStorePlugin());
        PLUGINS.add(new BookStorePlugin2());
        PLUGINS.add(new SearchPlugin());
        PLUGINS.add(new ConfigPlugin());
        PLUGINS.add(new BookStorePlugin3());
        PLUGINS.add(new MinePlugin());
        PLUGINS.add(new CommonPlugin());
        PLUGINS.add(new AdPlugin());
        PLUGINS.add(new GamePlugin());
        PLUGINS.add(new VideoPlugin());
        PLUGINS.add(new BusinessPlugin());
        PLUGINS.add(new Main());
    }

    public static PluginHolder queryPluginFromUrl(String url, Bundle bundle)
    {
        PluginHolder holder = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                holder = queryHttpSchme(url, uri, bundle);
                if (holder == null && SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
                    holder = queryPluginSchme(url, uri, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return holder;
    }

    /**
     * Unlike the Bundle variant, this one dispatches strictly on scheme: http and https go through
     * plugin matching, plugin URLs are decoded, page URLs go to queryPageSchme, and any other
     * scheme gives null.
     */
    public static String[] queryPluginFromUrl(String url)
    {
        String[] result = null;
        if (!TextUtils.isEmpty(url)) {
            Uri uri;
            String scheme;
            try {
                uri = Uri.parse(url);
                scheme = uri.getScheme();
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            if (SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
                result = queryHttpSchme(url, uri);
            } else if (SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
                result = queryPluginSchme(url, uri);
            } else if (SCHEME_PAGE.equalsIgnoreCase(scheme)) {
                result = queryPageSchme(url, uri);
            }
        }

        return result;
    }

    //判断被降级的Fragment条件
    private static PluginHolder queryHttpSchme(String url, Uri uri, Bundle bundle)
    {
        // The url is parsed again below, and that uriHttp, not the uri passed in, is what each
        // plugin receives.
        PluginHolder holder = null;
        if (!TextUtils.isEmpty(url) && uri != null) {
            boolean isChangeNativeToHttp = SPHelper.getInstance().getBoolean(REDUCE_PLUGINS_H5, false);
            Uri uriHttp;
            String scheme;
            try {
                uriHttp = Uri.parse(url);
                scheme = uriHttp.getScheme();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            //降级：H5页面直接走H5，内部的WebFragment也需要降级
            if (((SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme) 
                        || INTERNAL_WEBFRAGMENT.equals(url)) 
                    && isChangeNativeToHttp)) {
                // In queryPluginFromUrl a null here leads on only for plugin-scheme URLs, so http,
                // https and the nested WebFragment address end with no holder while the flag is
                // set.
                return null;
            }
            // 第一个匹配的插件决定结果
            for (Plugin plugin : PLUGINS) {
                // match returns 0 for no match and a positive, plugin-specific type otherwise; the
                // same type is handed to getHolder to choose the page.
                int type = plugin.match(url, uriHttp, bundle);
                if (type > 0) {
                    holder = plugin.getHolder(url, uriHttp, bundle, type);
                    break;
                }
            }
        }
        return holder;
    }

    private static String[] queryHttpSchme(String url, Uri uri)
    {
        String[] result = null;
        // The flag is checked without looking at the URL, so while it is set every http or https
        // URL passed here gets null. No bundle exists in this path, so plugins are matched with
        // null.
        boolean isChangeNativeToHttp = SPHelper.getInstance().getBoolean(REDUCE_PLUGINS_H5, false);
        if (!isChangeNativeToHttp) {
            // 第一个匹配的插件决定结果
            for (Plugin plugin : PLUGINS) {
                int type = plugin.match(url, uri, null);
                if (type > 0) {
                    result = plugin.getPlugin(url, uri, type);
                    break;
                }
            }
        }

        return result;
    }

    private static PluginHolder queryPluginSchme(String url, Uri uri, Bundle bundle)
    {
        PluginHolder holder = null;
        try {
            String pluginId = uri.getAuthority();
            // getPort returns -1 when the URL has no port, which selects the default version
            // below.
            int version = uri.getPort();
            String pageName = uri.getPath();
            String key = uri.getQueryParameter("key");
            if (pageName.length() > 0) {
                // Drops the leading slash, so "/BookDetailFragment" becomes "BookDetailFragment".
                pageName = pageName.substring(1, pageName.length());
            } else {
                pageName = "";
            }

            Plugin plugin = null;
            // Finds the registered plugin whose name equals the authority; plugin stays null when
            // none does.
            for (Plugin p : PLUGINS) {
                if (p.getName().equals(pluginId)) {
                    plugin = p;
                    break;
                }
            }

            String ver;
            if (version <= 0) {
                // Without an explicit port, the registered plugin's own version is used, or 0 when
                // the id is unknown.
                ver = (plugin != null) ? plugin.getVersion() : String.valueOf(VERSION_LOCAL_INSTALL);
            } else {
                ver = String.valueOf(version);
            }
            // A version string that isn't numeric throws here and, like any other exception in
            // this method, makes it return null.
            Double v = Double.parseDouble(ver);
            // On host version 660 or later, a key query value of ch_readClub_detail routes to
            // ClubDetailFragment whatever page the path names.
            if (getVersionCode() >= 660 && "ch_readClub_detail".equals(key)) {
                holder = new PluginHolder();
                holder.mPluginId = pluginId;
                holder.mPluginVersion = v;
                holder.mPageName = "ClubDetailFragment";
                holder.bundle = bundle;
            } else if (plugin != null && plugin.getName().equals("pluginwebdiff_bookstore") && "BookStoreFragment".equals(pageName)) {
                // For the bookstore plugin's BookStoreFragment page, the plugin's own match type
                // and getHolder decide the result instead of the decoded fields.
                int type = plugin.match(url, uri, bundle);
                holder = plugin.getHolder(url, uri, bundle, type);
            } else {
                holder = new PluginHolder();
                holder.mPluginId = pluginId;
                holder.mPluginVersion = v;
                holder.mPageName = pageName;
                holder.bundle = bundle;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return holder;
    }

    private static String[] queryPluginSchme(String url, Uri uri)
    {
        // Same decoding as the Bundle variant, but the version stays a string and is never parsed.
        // A non-numeric one is passed through, and any exception leaves the result null.
        String[] result = null;
        try {
            String pluginId = uri.getAuthority();
            int version = uri.getPort();
            String pageName = uri.getPath();
            String key = uri.getQueryParameter("key");
            if (pageName.length() > 0) {
                pageName = pageName.substring(1, pageName.length());
            } else {
                pageName = "";
            }

            Plugin plugin = null;
            for (Plugin p : PLUGINS) {
                if (p.getName().equals(pluginId)) {
                    plugin = p;
                    break;
                }
            }

            String ver;
            if (version <= 0) {
                ver = (plugin != null) ? plugin.getVersion() : String.valueOf(VERSION_LOCAL_INSTALL);
            } else {
                ver = String.valueOf(version);
            }
            if (getVersionCode() >= 660 && "ch_readClub_detail".equals(key)) {
                result = new String[4];
                result[0] = pluginId;
                result[1] = ver;
                result[2] = "ClubDetailFragment";
                // The club route sets the fourth slot to an empty string, while the generic route
                // below leaves it null.
                result[3] = "";
            } else if (plugin != null && plugin.getName().equals("pluginwebdiff_bookstore") && "BookStoreFragment".equals(pageName)) {
                int type = plugin.match(url, uri, null);
                result = plugin.getPlugin(url, uri, type);
            } else {
                result = new String[4];
                result[0] = pluginId;
                result[1] = ver;
                result[2] = pageName;
                result[3] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String[] queryPageSchme(String url, Uri uri)
    {
        String pageName = uri.getPath();
        if (pageName.length() > 0) {
            pageName.substring(1, pageName.length());
        }

        return null;
    }

    public static int getVersionCode() {
        // Resolution runs only while the cache is not positive. The first source is a static
        // getAPIVersion found on PluginRely or a superclass; the second is the app package's
        // versionCode.
        if (mVersionCode <= 0) {
            Method method = getMethod(PluginRely.class, "getAPIVersion");
            if (method != null) {
                try {
                    // invoke(null) needs a static method. Any failure, including a non-Integer
                    // result, is swallowed and the package fallback is tried. A value obtained
                    // here is returned at once, without the clamp below.
                    mVersionCode = (Integer) method.invoke(null);
                    return mVersionCode;
                } catch (Throwable e) {
                }
            }

            if (mVersionCode <= 0) {
                Context context = PluginRely.getAppContext();
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    mVersionCode = packageInfo.versionCode;
                } catch (Exception e) {
                }
            }

            // Reached only when getAPIVersion did not supply the value, e.g. a package versionCode
            // of 7400 becomes 730, while 720 is kept.
            if (mVersionCode > 1000) {
                mVersionCode = 730;
            }
        }

        return mVersionCode;
    }

    /**
     * Collects the names of plugins whose autoDownload() is true, in registration order; the list
     * is empty when none are.
     */
    public static ArrayList<String> getForceUpdatePlugins() {
        ArrayList<String> list = new ArrayList<String>();
        for (Plugin plugin : PLUGINS) {
            if (plugin.autoDownload()) {
                list.add(plugin.getName());
            }
        }
        return list;
    }

    /**
     * Searches cl and then each superclass for a declared method with that name and exact
     * parameter types, so private and inherited methods are found, and makes it accessible.
     * Returns null once the chain runs out past Object.
     */
    public static Method getMethod(Class cl, String methodName, Class... paramClass) {
        Method getMethod = null;
        while (getMethod == null && cl != null) {
            try {
                getMethod = cl.getDeclaredMethod(methodName, paramClass);
                if (getMethod != null)
                    getMethod.setAccessible(true);
            } catch (Exception e) {
            }
            if (getMethod == null) {
                cl = cl.getSuperclass();
            }
        }
        return getMethod;
    }
}
