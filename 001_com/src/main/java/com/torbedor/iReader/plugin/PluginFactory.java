/*
 * Maps plugin names to AbsPlugin subclasses and caches one instance per name, so repeated calls
 * with a name return the same object. It also opens the pluginweb_search plugin page through
 * UrlRouter, passing launch parameters in a Bundle.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.UrlRouter;

/**
 * 插件工厂方法
 *
 */
public class PluginFactory {

    /**
     * Cache keyed by plugin name; only createPlugin adds entries, and nothing here removes them.
     */
    private static volatile ArrayMap<String, AbsPlugin> plugins = new ArrayMap<String, AbsPlugin>();

    /**
     * 通过插件名实例化插件，实例会被缓存
     *
     * @param path
     *            插件名
     * @return AbsPlugin
     */
    public static AbsPlugin createPlugin(String path) {
        AbsPlugin zPlugin = null;
        try {
            zPlugin = plugins.get(path);
            if (zPlugin == null) {
                // Six names get dedicated classes and every other name becomes an AssetPlugin. For
                // example, "plugin_office" yields an ApkPlugin and "pluginweb_search" yields an
                // AssetPlugin.
                if ("plugin_pdf".equals(path)) {
                    zPlugin = new PdfPlugin(path);
                } else if ("plugin_tts".equals(path)) {
                    zPlugin = new ZipPlugin(path);
                } else if ("plugin_dict2".equals(path)) {
                    zPlugin = new DictEnginePlugin(path);
                } else if ("plugin_office".equals(path)) {
                    zPlugin = new ApkPlugin(path);
                } else if ("plugin_dict".equals(path)) {
                    zPlugin = new DictPlugin(path);
                } else if ("pluginwebdiff_common".equals(path)) {
                    zPlugin = new CydaNiaCommonPlugin(path);
                } else {
                    zPlugin = new AssetPlugin(path);
                }
                // Only a plugin that was constructed is cached. If a constructor throws, the
                // exception is printed and null is returned, so the next call for that name tries
                // again.
                plugins.put(path, zPlugin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zPlugin;
    }

    /**
     * None of the launch overloads reads the context argument. Each routes through the current
     * activity, cast to ActivityBase, to the pluginweb_search plugin URL.
     */
    public static void launchSearchPlugin(Context context, int jumpSource) {
        launchSearchPlugin(context, "", jumpSource);
    }

    public static void launchSearchPlugin(Context context, int jumpSource, String defaultShowKey) {
        launchSearchPlugin(context, "", jumpSource, defaultShowKey);
    }

    public static void launchSearchPlugin(Context context, String keyWord, int jumpSource) {
        Bundle bundle = new Bundle();
        bundle.putInt("jumpSource", jumpSource);
        bundle.putString("search_key", keyWord);
        UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), UrlRouter.buildPluginUrl("pluginweb_search"), bundle);
    }

    public static void launchSearchPlugin(Context context, String keyWord, int jumpSource, String defaultShowKey) {
        Bundle bundle = new Bundle();
        bundle.putInt("jumpSource", jumpSource);
        bundle.putString("search_key", keyWord);
        bundle.putString("def_show_key", defaultShowKey);
        UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), UrlRouter.buildPluginUrl("pluginweb_search"), bundle);
    }

    /**
     * The caller's bundle is used as given, or created if null, and its jumpSource entry is
     * overwritten with the argument.
     */
    public static void launchSearchPlugin(Context context, Bundle bundle, int jumpSource) {
        startSearchPlugin(context, bundle, jumpSource);
    }

    private static void startSearchPlugin(Context context, Bundle bundle, int jumpSource) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("jumpSource", jumpSource);
        UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), UrlRouter.buildPluginUrl("pluginweb_search"), bundle);
    }

}
