/*
 * Keeps a registry of installed plugin apks, installs bundled plugin versions when they are newer,
 * and splices loaded plugins into the running app's class loading and resources. The installed
 * list is read lazily from a JSON file under the plugin root into a static map, and every change
 * rewrites that file. Loading adds each plugin apk to a PluginClassLoader, records it in the
 * loaded map, clears framework caches that hold old constructors or styled values, and then
 * rebuilds one global Resources from the host asset paths plus every loaded plugin apk. init must
 * run first, because it captures the package info, the base class loader and the host asset paths
 * that later steps rely on.
 */
package com.torbedor.iReader.plugin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.hotfix.HotfixClassLoader;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.hotfix.PluginPaths;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared across threads; loadLock serializes class-loader swaps,
 * installedLock serializes edits to the installed list, and loadedLock serializes edits to the
 * loaded maps.
 */
public class PluginManager {
    /**
     * Both keys name the fields of each entry in the array that getDefaultPluginJson builds.
     */
    public static final String PLUGIN_ID = "id";
    public static final String PLUGIN_VERSION = "version";
    /**
     * Set by init to the application's base context, whose class loader and resources become the
     * starting point for plugin loading.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context mBaseContext;
    /**
     * Held while loading, reloading or unloading plugins, so two threads never swap the class
     * loader or rebuild resources at the same time; it also guards pluginsLoaded.
     */
    private static final Object loadLock = new Object();
    /**
     * The host's original loader, captured in init. It is restored everywhere once the last plugin
     * is unloaded, and hot-fix loaders are inserted as its parent.
     */
    public static ClassLoader mBaseClassLoader = null;
    /**
     * Read by reflection from the base context's mPackageInfo field; its mClassLoader and
     * mResources fields are overwritten whenever a new plugin loader or new resources are
     * installed.
     */
    public static Object mPackageInfo = null;
    /**
     * Maps plugin id to manifest. It stays null until the first getInstalledPlugin call, which
     * replaces it with a map read from disk.
     */
    private static ConcurrentHashMap<String, Plug_Manifest> installedPlugins = null;
    /**
     * Maps plugin id to the manifest of a plugin that is currently loaded. It is created lazily by
     * recordLoadedPlugin, so every reader must tolerate null.
     */
    private static HashMap<String, Plug_Manifest> loadedDiffPlugins = null;
    /**
     * Path info for each loaded plugin, stored beside loadedDiffPlugins and used by
     * replaceResources to locate that plugin's apk.
     */
    private static HashMap<String, String> pluginPathInfos = null;
    private static final Object installedLock = new Object();
    /**
     * Guards only the lazy creation and writes done in recordLoadedPlugin.
     */
    private static Object loadedLock = new Object();
    /**
     * Bundled version for each plugin id. An installed version below the bundled one counts as
     * stale: the install methods reinstall it and readInstalledPlugins drops it from the installed
     * list.
     */
    private static HashMap<String, Double> defaultPlugins = new HashMap<>();

    /**
     * Asset paths of the host's own AssetManager, collected once in init, so rebuilt resources
     * start from exactly what the host had loaded.
     */
    private static ArrayList<String> hostAssetPaths = new ArrayList<>();
    static {
        // Values are compared numerically against Plug_Manifest.getVersion(), so raising a number
        // here makes the next startup reinstall that plugin from assets.
        defaultPlugins.put("pluginweb_search", (68.0));
        defaultPlugins.put("pluginwebdiff_bookdetail", (74.0));
        defaultPlugins.put("pluginwebdiff_config", (53.0));
        defaultPlugins.put("pluginwebdiff_bookstore", (71.0));
        defaultPlugins.put("pluginwebdiff_bookstore2", (22.0));
        defaultPlugins.put("pluginwebdiff_bookshelfcard", (75.0));
        defaultPlugins.put("pluginwebdiff_common", (21.0));
        defaultPlugins.put("pluginwebdiff_mine", (29.0));
        defaultPlugins.put("pluginwebdiff_personal", (13.0));
        defaultPlugins.put("pluginwebdiff_ad", (9.0));

        //视频
        defaultPlugins.put("pluginwebdiff_video", (2.0));
        defaultPlugins.put("pluginwebdiff_business",(1.0));
    }

    /**
     * Set once under the PluginManager class monitor, so initHotFixPlugins runs its install pass
     * at most once per process.
     */
    private static boolean hotFixInitialized = false;
    /**
     * Becomes true only after loadInstalledPlugins has actually installed a loader and rebuilt
     * resources.
     */
    private static boolean pluginsLoaded = false;

    /**
     * 包含即时热修
     */
    public static void initHotFixPlugins(){
        // The check and the set happen together under the class monitor, so only the first caller
        // goes on. The install loop itself runs outside the lock, and a second caller returns at
        // once even if the first is still installing.
        synchronized (PluginManager.class) {
            if(hotFixInitialized) {
                return ;
            }
            hotFixInitialized = true;
        }
        ConcurrentHashMap<String, Plug_Manifest> installedList = PluginManager.getInstalledPlugin();
        HashMap<String, Double> defaultList = PluginManager.getDefaultPlugin();
        for (String key : defaultList.keySet()) {
            if( PluginUtil.isHotFix(key) ) {
                // The -1.0 sentinel means "not installed", so any bundled version, such as 2.0, is
                // greater and causes an install.
                Double installVersion = -1.0;
                Double defaultVersion = defaultList.get(key);
                if (installedList.containsKey(key)) {
                    installVersion = installedList.get(key).getVersion();
                }
                // The comparison is strict: a bundled 68.0 against an installed 68.0 skips the
                // install, and a bundled 68.0 against an installed 67.0 installs.
                AssetPlugin web = (AssetPlugin) PluginFactory.createPlugin(key);
                if (defaultVersion > installVersion) {
                    web.install();
                }
            }
        }

    }

    public static void preLoadDexFile(){
        // Does nothing until plugin loading has replaced the application's loader with a
        // PluginClassLoader.
        if (IreaderApplication.getInstance().mClassLoader != null) {
            if( IreaderApplication.getInstance().mClassLoader instanceof PluginClassLoader) {
                PreloadDex[] cls = ((PluginClassLoader)IreaderApplication.getInstance().mClassLoader).getPreloadDexes();
                if(cls != null) {
                    // The loop bound stops one short of the array length, so for three entries
                    // only indices 0 and 1 are preloaded.
                    for (int i = 0 ; i < cls.length - 1 ;i ++){
                        cls[i].preload();
                    }
                }
            }
        }
    }

    /**
     * Uses the same version rule as installInitPlugins, but only for the ad plugin, which
     * installInitPlugins skips so that it can be installed on its own schedule through this
     * method.
     */
    public static void installAdPlugin(){
        ConcurrentHashMap<String, Plug_Manifest> installedList = PluginManager.getInstalledPlugin();
        Double installVersion = -1.0;
        Double defaultVersion = PluginManager.getDefaultPlugin().get("pluginwebdiff_ad");
        if (installedList.get("pluginwebdiff_ad") != null) {
            installVersion = installedList.get("pluginwebdiff_ad").getVersion();
        }
        AssetPlugin web = (AssetPlugin) PluginFactory.createPlugin("pluginwebdiff_ad");
        if (web != null && defaultVersion > installVersion) {
            web.install();
        }
    }

    /**
     * Installs each bundled plugin from assets when its bundled version is greater than the
     * installed one, leaving out hot-fix plugins and the ad plugin.
     */
    public static void installInitPlugins() {
        ConcurrentHashMap<String, Plug_Manifest> installedList = PluginManager.getInstalledPlugin();
        HashMap<String, Double> defaultList = PluginManager.getDefaultPlugin();
        for (String key : defaultList.keySet()) {
            // Hot-fix plugins are handled by initHotFixPlugins and the ad plugin by
            // installAdPlugin, so neither is installed twice from this loop.
            if (PluginUtil.isHotFix(key)) {
                continue;
            }
            if("pluginwebdiff_ad".equals(key)){
                continue;
            }
            Double installVersion = -1.0;
            Double defaultVersion = defaultList.get(key);
            if (installedList.get(key) != null) {
                installVersion = installedList.get(key).getVersion();
            }
            AssetPlugin web = (AssetPlugin) PluginFactory.createPlugin(key);
            // Checking web for null covers ids that the factory does not turn into a plugin; only
            // a successful install goes on to the dex step.
            if (web != null && defaultVersion > installVersion) {
                if (web.install()) {
                    try {
                        // 安装后立即为 bookdetail 生成 dex 缓存
                        if ("pluginwebdiff_bookdetail".equals(key)) {
                            // Building a DexClassLoader over the fresh apk with the plugin's dex
                            // cache directory makes the runtime prepare the dex output there now,
                            // and the loader itself is discarded. Its parent is the app loader's
                            // parent, so host classes are not mixed in. Any Throwable is caught
                            // here, so a failure in this step cannot undo the install that just
                            // succeeded.
                            new DexClassLoader(PluginUtil.getAPKPath(key),
                                    PluginUtil.getDexCacheParentDirectPath(key),
                                    null, IreaderApplication.getInstance()
                                    .getClassLoader().getParent());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The map is read once and cached. readInstalledPlugins returns an empty map rather than null,
     * so after this call installedPlugins is non-null.
     */
    public static ConcurrentHashMap<String, Plug_Manifest> getInstalledPlugin() {
        if (installedPlugins != null) {
            return installedPlugins;
        } else {
            installedPlugins = readInstalledPlugins();
            return installedPlugins;
        }
    }

    /**
     * Loads the installed list if needed, then checks whether the id is present in it.
     */
    public static boolean isInstall(String pluginId) {
        getInstalledPlugin();
        if (installedPlugins == null) {
            return false;
        } else
            return installedPlugins.containsKey(pluginId);
    }

    /**
     * Returns the live map, which is null until the first plugin has been recorded.
     */
    public static HashMap<String, Plug_Manifest> getLoadedDiffPlugin() {
        return loadedDiffPlugins;
    }

    public static boolean isLoaded(String pluginId) {
        if (loadedDiffPlugins == null)
            return false;

        return loadedDiffPlugins.containsKey(pluginId);
    }

    /**
     * True only when the loaded manifest is at least the requested version: a loaded 74.0
     * satisfies 70.0 but not 75.0.
     */
    public static boolean isLoaded(String pluginId, Double version) {
        return loadedDiffPlugins != null
                && loadedDiffPlugins.get(pluginId) != null
                && loadedDiffPlugins.get(pluginId).getVersion() >= version;
    }

    private static void recordLoadedPlugin(String pluginId,
                                           Plug_Manifest meta, String pathinfo) {
        // Both maps are created and written under one lock, so each loaded id always has its path
        // info stored beside its manifest.
        synchronized (loadedLock) {
            if (loadedDiffPlugins == null)
                loadedDiffPlugins = new HashMap<>();
            if (pluginPathInfos == null)
                pluginPathInfos = new HashMap<>();
            loadedDiffPlugins.put(pluginId, meta);
            pluginPathInfos.put(pluginId, pathinfo);
        }
    }

    public static HashMap<String, Double> getDefaultPlugin() {
        return defaultPlugins;
    }

    /**
     * Builds an object holding one array of {id, version} entries taken from the bundled defaults,
     * leaving out the config plugin. Since defaultPlugins is never null, the result is a non-null
     * object, and it stays empty when the array has no entries.
     */
    public static JSONObject getDefaultPluginJson() {
        HashMap<String, Double> map = defaultPlugins;
        JSONObject data = null;
        if (map != null) {
            data = new JSONObject();
            JSONArray dataArray = new JSONArray();
            for (String key : map.keySet()) {
                if ("pluginwebdiff_config".equals(key)) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                try {
                    obj.put(PLUGIN_ID, key);
                    obj.put(PLUGIN_VERSION, map.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataArray.put(obj);
            }
            if (dataArray.length() > 0) {
                try {
                    // The array is stored under the string key "17" and is left out entirely when
                    // it has no entries.
                    data.put(String.valueOf(17),dataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return data;
    }

    /**
     * Parses the installed-list file, a JSON array of {id, meta} objects, into a map, keeping only
     * entries that pass the version and compatibility checks. A missing file gives an empty map.
     */
    private static ConcurrentHashMap<String, Plug_Manifest> readInstalledPlugins() {
        long time = System.currentTimeMillis();
        ConcurrentHashMap<String, Plug_Manifest> pluginList = new ConcurrentHashMap<>();
        String path = getInstalledListPath();
        File file = new File(path);
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int count = 0;
                int length;
                // Reads in chunks of 512 bytes until read returns 0 or -1; count records the
                // total, so an empty file is skipped without parsing.
                while ((length = inputStream.read(buffer, 0, 512)) > 0) {
                    bos.write(buffer, 0, length);
                    count += length;
                }
                inputStream.close();
                bos.close();
                if (count > 0) {
                    String result = new String(bos.toByteArray(), "UTF-8");
                    JSONArray jObject = new JSONArray(result);
                    if (jObject != null) {
                        int jLength = jObject.length();
                        for (int i = 0; i < jLength; i++) {
                            JSONObject f = jObject.getJSONObject(i);
                            String id = f.optString("id", "");
                            String metaString = f.optString("meta");
                            // The stored meta string is used when present; otherwise the manifest
                            // is taken from the plugin's own files through resolveManifest.
                            Plug_Manifest meta = null;
                            if (!TextUtils.isEmpty(metaString)) {
                                meta = new Plug_Manifest(metaString);
                            }
                            // Creates the plugin object before the id is checked, because
                            // setManifest and checkCompatible are both needed on it.
                            AssetPlugin pluginWeb = (AssetPlugin) PluginFactory
                                    .createPlugin(id);
                            if (meta == null) {
                                meta = pluginWeb.resolveManifest();
                            } else {
                                pluginWeb.setManifest(meta);
                            }
                            if (!TextUtils.isEmpty(id)) {
                                // A search plugin entry below version 25 matches the empty branch
                                // and is dropped. Any other entry is kept only if it is compatible
                                // and its bundled version is missing or not higher. For example,
                                // bookstore recorded at 70.0 with a bundled 71.0 is dropped, so
                                // installInitPlugins sees -1.0 and reinstalls it.
                                if (id.equals("pluginweb_search")
                                        && meta.getVersion() < 25) {
                                } else if (pluginWeb.checkCompatible()
                                        && (PluginManager.getDefaultPlugin()
                                        .get(id) == null || !(PluginManager
                                        .getDefaultPlugin().get(id) > meta
                                        .getVersion()))) {
                                    pluginList.put(id, meta);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // On any parse or read failure, the entries gathered so far are returned, so a
                // corrupt file leaves a partial or empty list rather than an error.
                e.printStackTrace();
                return pluginList;
            }
        }
        // Logs how many milliseconds the read took.
        LOG.E("splash", "readinstall " + (System.currentTimeMillis() - time));
        return pluginList;
    }

    /**
     * Updates the in-memory map under installedLock, then rewrites the whole file. It returns true
     * even if the save fails, because saveInstalledPlugins' result is not checked.
     */
    public static boolean addInstalledPlugin(String id, Plug_Manifest meta) {
        boolean ret = false;
        if (getInstalledPlugin() != null) {
            synchronized (installedLock) {
                installedPlugins.put(id, meta);
            }
            saveInstalledPlugins();
            ret = true;
        }
        return ret;
    }

    /**
     * Writes every installed entry as {id, meta string}, the same shape readInstalledPlugins
     * parses. It returns true when there is no map to save, and false only when building or
     * writing the file throws.
     */
    private static boolean saveInstalledPlugins() {
        synchronized (installedLock) {
            if (installedPlugins != null) {
                FileOutputStream out = null;
                try {
                    JSONArray array = new JSONArray();
                    for (String key : installedPlugins.keySet()) {
                        Plug_Manifest meta = installedPlugins.get(key);
                        JSONObject obj = new JSONObject();
                        obj.put("id", key);
                        obj.put("meta", meta.toString());
                        array.put(obj);
                    }
                    String result = array.toString();
                    String path = getInstalledListPath();
                    File file = new File(path);
                    // FileOutputStream truncates an existing file, so the file holds only the new
                    // array and nothing from before.
                    if (!file.exists())
                        file.createNewFile();
                    out = new FileOutputStream(file);
                    out.write(result.getBytes());
                    // Returning from inside try still runs the finally block, so the stream is
                    // closed on success as well as on failure.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
            return true;
        }

    }

    /**
     * Every installed plugin shares this one list file under the plugin root.
     */
    private static String getInstalledListPath() {
        return PluginPaths.getPluginRoot() + "installedlist.plugin";
    }

    public static boolean loadDiffPlugin(String pluingId) {
        return loadLastVersionDiffPlugin(pluingId);
    }

    /**
     * The required version is the larger of the version in the plugin's resolved manifest and the
     * bundled version. For example, a manifest at 70.0 with a bundled 74.0 loads only if 74.0 or
     * later is available.
     */
    public static boolean loadLastVersionDiffPlugin(String pluingId) {
        AssetPlugin plugin = (AssetPlugin) PluginFactory.createPlugin(pluingId);
        Plug_Manifest assetMeta = plugin.resolveManifest();
        double version = -1;
        if (assetMeta != null) {
            version = assetMeta.getVersion();
        }
        Double defaultVersion = PluginManager.getDefaultPlugin().get(pluingId);
        if (defaultVersion != null) {
            version = Math.max(version, defaultVersion);
        }
        return loadDiffPlugin(pluingId, version);
    }

    /**
     * Makes sure the plugin is loaded at no less than the given version, installing or
     * reinstalling from assets when needed, then swaps it into the class loader and rebuilds
     * resources. It returns true when the plugin was already loaded at that version or the load
     * succeeded.
     */
    public static boolean loadDiffPlugin(String pluginId, double version) {
        boolean ret = false;
        synchronized (loadLock) {
            // Fast path: a plugin already loaded at the required version needs no class loader
            // change and no resource rebuild.
            if (getLoadedDiffPlugin() != null
                    && getLoadedDiffPlugin().containsKey(pluginId)
                    && getLoadedDiffPlugin().get(pluginId).getVersion() >= version) {
                ret = true;
            } else {
                AssetPlugin plugin = (AssetPlugin) PluginFactory.createPlugin(pluginId);
                String pluginApkPath = PluginUtil.getAPKPath(pluginId);
                // If the apk is absent, an id with no bundled default is reported through
                // CrashHandler and fails; a bundled id is installed from assets first.
                if (!FILE.isExist(pluginApkPath)) {
                    if (!getDefaultPlugin().containsKey(pluginId)) {
                        CrashHandler.throwCustomCrash(new Exception(
                                "have no this plugin id: " + pluginId));
                        return false;
                    } else {
                        boolean result = plugin.install();
                        if (!result)
                            return false;
                        pluginApkPath = PluginUtil.getAPKPath(pluginId);
                    }
                }
                Plug_Manifest meta = plugin.resolveManifest();
                // && binds tighter than ||, so this reinstalls when the manifest is missing, or
                // when the bundled version beats both the installed manifest and the requested
                // version. Manifest 70, bundled 74, requested 74 reinstalls; requested 75 does not
                // reinstall and then fails the check below.
                if (meta == null
                        || getDefaultPlugin().get(pluginId) != null
                        && getDefaultPlugin().get(pluginId) > meta.getVersion()
                        && getDefaultPlugin().get(pluginId) >= version) {
                    // 重新安装一次插件，更新插件版本
                    plugin.install();
                    meta = plugin.resolveManifest();
                    pluginApkPath = PluginUtil.getAPKPath(pluginId);
                }
                // Checked again after any reinstall, because the reinstall can still leave a
                // manifest below the requested version.
                if (meta == null || meta.getVersion() < version) {
                    return false;
                }
                ClassLoader cl = IreaderApplication.getInstance().mClassLoader;
                // For a plugin that is already loaded, the old entry is removed from the loader
                // before the apk is added again, so the newer apk takes over its classes.
                if (getLoadedDiffPlugin() != null
                        && getLoadedDiffPlugin().containsKey(pluginId)) {
                    if (cl instanceof PluginClassLoader) {
                        PluginClassLoader classLoader = (PluginClassLoader) cl;
                        classLoader.unloadPlugin(pluginId);
                        classLoader.addPlugin(pluginId, pluginApkPath,
                                PluginUtil.getLibFileInside(pluginId),
                                PluginUtil.getPathInfo(pluginId));
                    }
                } else {
                    if (cl instanceof PluginClassLoader) {
                        PluginClassLoader classLoader = (PluginClassLoader) cl;
                        classLoader.addPlugin(pluginId, pluginApkPath,
                                PluginUtil.getLibFileInside(pluginId),
                                PluginUtil.getPathInfo(pluginId));
                    } else {
                        // The first plugin load wraps the host code path in a new
                        // PluginClassLoader whose parent is the current loader, and installs it in
                        // three places: the package info, the thread context and the application.
                        PluginClassLoader classLoader = new PluginClassLoader(
                                IreaderApplication.getInstance()
                                        .getPackageCodePath(), cl);
                        classLoader.addPlugin(pluginId, pluginApkPath,
                                PluginUtil.getLibFileInside(pluginId),
                                PluginUtil.getPathInfo(pluginId));
                        // Overwriting mClassLoader on the package info sends class lookups that go
                        // through that object to the plugin-aware loader.
                        Util.setField(mPackageInfo, "mClassLoader",
                                classLoader);
                        Thread.currentThread().setContextClassLoader(classLoader);
                        IreaderApplication.getInstance().mClassLoader = classLoader;
                    }
                }
                // Caches are cleared and the plugin recorded before resources are rebuilt, because
                // replaceResources builds its path list from loadedDiffPlugins.
                clearFrameworkCaches();
                recordLoadedPlugin(pluginId, meta,
                        PluginUtil.getPathInfo(pluginId));
                replaceResources();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Empties caches that keep constructors or wrapped contexts across a class loader swap:
     * LayoutInflater's static constructor map, FragmentClient's cache, and the support library's
     * TintContextWrapper cache. Reflection failures are logged or ignored.
     */
    private static void clearFrameworkCaches() {
        try {
            // sConstructorMap maps view class names to constructors; if it were left filled, views
            // would still be built from classes of the previous loader.
            Field field = LayoutInflater.class.getDeclaredField("sConstructorMap");
            field.setAccessible(true);
            @SuppressWarnings("rawtypes")
            Map constructorMap = (Map) field.get(null);
            // 清除Android 框架层反射构造函数的缓存
            constructorMap.clear();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        }

        FragmentClient.clearCache();
        //清除v7包里的缓存
        try {
            ClassLoader cl = IreaderApplication.getInstance()
                    .getClassLoader();
            // Loaded through the app loader. If the support class is absent, the lookup throws and
            // the catch below ignores it.
            Class tintContextWrapperClass = cl.loadClass("android.support.v7.widget.TintContextWrapper");
            Field sCacheField = tintContextWrapperClass.getDeclaredField("sCache");
            Field lockField = tintContextWrapperClass.getDeclaredField("CACHE_LOCK");
            // When CACHE_LOCK is present, the list is cleared while holding that lock, the same
            // object TintContextWrapper uses for its own cache access.
            if (lockField != null) {
                lockField.setAccessible(true);
                Object obj = lockField.get(null);
                synchronized (obj) {
                    sCacheField.setAccessible(true);
                    @SuppressWarnings("rawtypes")
                    List sCacheArray = (List) sCacheField.get(null);
                    sCacheArray.clear();
                }
            } else {
                sCacheField.setAccessible(true);
                @SuppressWarnings("rawtypes")
                List sCacheArray = (List) sCacheField.get(null);
                sCacheArray.clear();
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Calls a no-argument clear() on the cache object when it has one, then does the same for its
     * mThemedEntries field. Objects lacking these members are skipped, and errors from invoke are
     * swallowed.
     */
    private static void clearDrawableCache(Object drawableCache) {
        if (drawableCache != null) {
            Method getMethod = Util.getMethod(drawableCache.getClass(), "clear");
            if (getMethod != null) {
                try {
                    getMethod.invoke(drawableCache);
                } catch (Exception ignore) {
                }
            }
            Object mThemedEntries = Util.getField(drawableCache, "mThemedEntries");
            if (mThemedEntries != null) {
                getMethod = Util.getMethod(mThemedEntries.getClass(), "clear");
                if (getMethod != null) {
                    try {
                        getMethod.invoke(mThemedEntries);
                    } catch (Exception ignore) {

                    }
                }
            }
        }
    }

    /**
     * 清除原来的drawable 缓存
     */
    public static void clearResoucesDrawableCache(Object mResources) {
        // Flushes the layout cache, then clears each named cache field of the resources object by
        // reflection; fields that are absent come back as null and clearDrawableCache skips them.
        if (mResources != null) {
            Method getMethod = Util.getMethod(mResources.getClass(), "flushLayoutCache");
            if (getMethod != null) {
                try {
                    getMethod.invoke(mResources);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            Object mDrawableCache = Util.getField(mResources, "mDrawableCache");
            clearDrawableCache(mDrawableCache);

            clearDrawableCache(Util.getField(mResources, "mColorDrawableCache"));

            clearDrawableCache(Util.getField(mResources, "mColorStateListCache"));

            clearDrawableCache(Util.getField(mResources, "mAnimatorCache"));

            clearDrawableCache(Util.getField(mResources, "mStateListAnimatorCache"));

            Object mTypedArrayPool = Util.getField(mResources, "mTypedArrayPool");
            if (mTypedArrayPool != null) {
                // Drains the typed-array pool by calling acquire until it returns null. The
                // acquired objects are dropped, so the pool ends empty and holds no arrays styled
                // by the old resources.
                Method acquireMethod = Util.getMethod(mTypedArrayPool.getClass(), "acquire");
                while (true) {
                    try {
                        //都返回null，从缓存取出来
                        Object object = acquireMethod.invoke(mTypedArrayPool);
                        if (object != null) {

                        } else {
                            break;
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        break;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        break;
                    }

                }
            }

        }
    }

    /**
     * Change the global resources
     */
    private static void replaceResources() {
        try {
            // Create a new resources object
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath",
                    String.class);

            // If init could not collect host paths, it falls back to the package resource path, so
            // the host's own resources are still present.
            if (hostAssetPaths.size() != 0) {
                for (final String orgAssetPath : hostAssetPaths) {
                    addAssetPath.invoke(assetManager, orgAssetPath);
                }
            } else {
                addAssetPath.invoke(assetManager, IreaderApplication.getInstance()
                        .getPackageResourcePath());
            }

            addSharedLibraryAssets(IreaderApplication.getInstance()
                    .getResources(), assetManager);

            if (loadedDiffPlugins != null && loadedDiffPlugins.size() != 0) {
                for (String id : loadedDiffPlugins.keySet()) {
                    // The config plugin is kept out of the resource paths, just as it is kept out
                    // of getDefaultPluginJson.
                    if (id.equalsIgnoreCase("pluginwebdiff_config"))
                        continue;
                    addAssetPath.invoke(assetManager, PluginUtil.getAPKPath(id,
                            pluginPathInfos.get(id)));
                }
            }
            // PluginResources wraps the combined asset manager with the current display metrics
            // and configuration, so screen-dependent resource selection is unchanged.
            Resources newResources = new PluginResources(assetManager,
                    IreaderApplication.getInstance().getResources()
                            .getDisplayMetrics(), IreaderApplication
                    .getInstance().getResources().getConfiguration());

            // The new resources are installed on the base context, on the package info and on the
            // application. Clearing mTheme makes the context build its next theme from the new
            // resources instead of the old ones.
            Util.setFieldAllClass(IreaderApplication.getInstance().getBaseContext(),
                    "mResources", newResources);
            Util.setField(mPackageInfo, "mResources", newResources);
            IreaderApplication.getInstance().setNowResources(newResources);
            Util.setField(IreaderApplication.getInstance().getBaseContext(), "mTheme", null);
        } catch (Throwable e) {
            // Any failure is reported through CrashHandler, and the previous resources stay in
            // place.
            CrashHandler.throwCustomCrash(e);
        }
    }

    /**
     * Removes a loaded plugin and clears the framework caches. When none remain, the base loader
     * is restored everywhere; otherwise the plugin is dropped from the PluginClassLoader.
     * Resources are then rebuilt, except when the current loader is not a PluginClassLoader, where
     * the method returns early.
     */
    private static void unloadLoadedPlugin(String pluginId) {
        synchronized (loadLock) {
            if (isLoaded(pluginId) && loadedDiffPlugins != null) {
                loadedDiffPlugins.remove(pluginId);
                clearFrameworkCaches();
                if (loadedDiffPlugins.size() == 0) {
                    Util.setField(mPackageInfo, "mClassLoader",
                            mBaseClassLoader);
                    Thread.currentThread().setContextClassLoader(mBaseClassLoader);
                    IreaderApplication.getInstance().mClassLoader = mBaseClassLoader;
                    Thread.currentThread().setContextClassLoader(mBaseClassLoader);
                } else {
                    ClassLoader cl = IreaderApplication.getInstance().mClassLoader;
                    if (cl instanceof PluginClassLoader) {
                        PluginClassLoader classLoader = (PluginClassLoader) cl;
                        classLoader.unloadPlugin(pluginId);
                    } else {
                        return;
                    }
                }
                replaceResources();
            }
        }
    }

    /**
     * Unloads the plugin first so its classes and resources leave the running app, then removes it
     * from the installed list and saves. It returns true whenever the installed list is available.
     */
    public static boolean unInstalledPlugin(String id) {
        unloadLoadedPlugin(id);
        boolean ret = false;
        if (getInstalledPlugin() != null) {
            synchronized (installedLock) {
                installedPlugins.remove(id);
            }
            saveInstalledPlugins();
            ret = true;
        }
        return ret;
    }

    /**
     * Must run before any plugin loading: it captures the package info, the base context and
     * loader, and the original resources, and collects the host asset paths. It loads installed
     * plugins only when PluginCompat is enabled.
     */
    public static void init(Application application) {
        mPackageInfo = Util.getField(application.getBaseContext(), "mPackageInfo");
        mBaseContext = application.getBaseContext();
        IreaderApplication.getInstance().mClassLoader = mBaseContext.getClassLoader();
        mBaseClassLoader = mBaseContext.getClassLoader();
        IreaderApplication.getInstance().setNowResources(mBaseContext.getResources());
        IreaderApplication.getInstance().mOrgResources = mBaseContext.getResources();
        collectHostAssetPaths(mBaseContext);

        if (PluginCompat.isEnabled()) {
            loadInstalledPlugins();
        }

    }

    /**
     * Reads the host's asset paths through the hidden getStringBlockCount and getCookieName
     * methods. Cookies are numbered from 1, so the loop runs 1 through num inclusive, and
     * duplicates are skipped. On failure the error is logged and the list stays empty, which makes
     * replaceResources fall back to the package resource path.
     */
    @SuppressLint("PrivateApi")
    private static void collectHostAssetPaths(final Context context) {
        try {
            hostAssetPaths.clear();

            AssetManager assetManager = context.getAssets();
            Method getStringBlockCount = Util.getMethod(assetManager.getClass(), "getStringBlockCount");
            Method getCookieName = Util.getMethod(assetManager.getClass(), "getCookieName", int.class);

            int num = (Integer) getStringBlockCount.invoke(assetManager);

            for (int i = 1; i <= num; i++) {
                String str = (String) getCookieName.invoke(assetManager, i);
                if (!hostAssetPaths.contains(str)) {
                    hostAssetPaths.add(str);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * On API 21 to 27, copies every non-empty asset path of the current resources that is not a
     * host path and not a plugin or hot-fix apk into the new manager. It uses
     * addAssetPathAsSharedLibrary when that method exists and addAssetPath otherwise.
     */
    @SuppressLint("PrivateApi")
    private static void addSharedLibraryAssets(final Resources res,
                                               final AssetManager orgAssetManger) {
        if(Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 28 ) {
            try {
                ArrayList<String> orgShareLibPaths = new ArrayList<>();

                AssetManager assetManager = res.getAssets();
                Method getStringBlockCount = Util.getMethod(assetManager.getClass(), "getStringBlockCount");
                Method getCookieName = Util.getMethod(assetManager.getClass(), "getCookieName", int.class);
                Method addAssetPathAsSharedLibrary = Util.getMethod(assetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);

                int num = (Integer) getStringBlockCount.invoke(assetManager);

                for (int i = 1; i <= num; i++) {
                    String str = (String) getCookieName.invoke(assetManager, i);
                    if (!TextUtils.isEmpty(str)) {
                        if (hostAssetPaths.contains(str)) {
                            continue;
                        }
                        // Plugin and hot-fix apks are matched by substring and skipped, because
                        // replaceResources adds the loaded plugins itself from loadedDiffPlugins.
                        if (str.contains("pluginweb") || str.contains("hotfix")) {
                            continue;
                        }
                        orgShareLibPaths.add(str);
                    }
                }
                if ((orgShareLibPaths.size() > 0)) {
                    if (addAssetPathAsSharedLibrary != null) {
                        for (final String orgAssetPath : orgShareLibPaths) {
                            addAssetPathAsSharedLibrary.invoke(orgAssetManger, orgAssetPath);
                        }
                    } else {
                        Method addAssetPath = Util.getMethod(assetManager.getClass(), "addAssetPath", String.class);
                        for (final String orgAssetPath : orgShareLibPaths) {
                            addAssetPath.invoke(orgAssetManger, orgAssetPath);
                        }
                    }
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else if( Build.VERSION.SDK_INT >= 28){
            try {
                Class<?> clazz = (Class<?>)mBaseClassLoader.loadClass("android.webkit.WebViewFactory");
                Method getLoadedPackageInfo = clazz.getDeclaredMethod("getLoadedPackageInfo");
                PackageInfo info = (PackageInfo)getLoadedPackageInfo.invoke(null);
                String webviewApk;
                if(info != null && info.applicationInfo != null ) {
                    webviewApk = info.applicationInfo.sourceDir;
                    AssetManager assetManager = res.getAssets();
                    Method addAssetPathAsSharedLibrary = Util.getMethod(assetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);

                    if (addAssetPathAsSharedLibrary != null) {
                        addAssetPathAsSharedLibrary.invoke(orgAssetManger, webviewApk);
                    } else {
                        Method addAssetPath = Util.getMethod(assetManager.getClass(), "addAssetPath", String.class);
                        addAssetPath.invoke(orgAssetManger, webviewApk);
                    }
                }
            } catch (Throwable e){
                // If that reflection throws, it reads the assigned package identifiers instead,
                // maps two known WebView package names to fixed system apk paths, and adds each
                // path that exists on disk.
                try {
                    // 按已分配的包标识查找系统 WebView apk
                    AssetManager assetManager = res.getAssets();
                    Method method = Util.getMethod(assetManager.getClass(),
                            "addAssetPathAsSharedLibrary", String.class);
                    Method getAssignedPackageIdentifiers = Util.getMethod(
                            assetManager.getClass(), "getAssignedPackageIdentifiers");
                    String apkPath = null;
                    if (getAssignedPackageIdentifiers != null) {
                        SparseArray<String> packageIdentifiers = (SparseArray<String>) getAssignedPackageIdentifiers
                                .invoke(assetManager);
                        if (packageIdentifiers != null) {
                            HashMap<String, String> webViewApks = new HashMap<>();
                            webViewApks.put("com.google.android.webview", "/system/app/WebViewGoogle/WebViewGoogle.apk");
                            webViewApks.put("com.android.webview",
                                    "/system/app/webview/webview.apk");
                            if(webViewApks.size() > 0) {
                                for (int i = 0; i < packageIdentifiers.size(); i++) {
                                    if (webViewApks.containsKey(packageIdentifiers.valueAt(i))) {
                                        apkPath = webViewApks.get(packageIdentifiers.valueAt(i));
                                        if (FILE.isExist(apkPath)) {
                                            if (method != null) {
                                                method.invoke(orgAssetManger, apkPath);
                                            } else {
                                                Method addAssetPath = Util
                                                        .getMethod(
                                                                assetManager.getClass(),
                                                                "addAssetPath", String.class);
                                                addAssetPath.invoke(orgAssetManger, apkPath);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }catch (Throwable throwable){
                    LOG.e(throwable);
                }
            }

        }
    }

    /**
     * 加载已安装的热更插件
     */
    private synchronized static void loadHotFixPlugin(String pluginId) {
        // Only acts for hot-fix ids. Under normal parent-first delegation, a HotfixClassLoader set
        // as the base loader's parent is consulted before the base loader, so its classes win. A
        // later hot-fix plugin is added to the existing loader instead of stacking a new one.
        if (!PluginUtil.isHotFix(pluginId)) {
            return;
        }
        ConcurrentHashMap<String, Plug_Manifest> installedPluginMaps = getInstalledPlugin();
        ClassLoader appClassLoader = IreaderApplication.getInstance().getBaseContext().getClassLoader();
        ClassLoader parent = appClassLoader.getParent();

        if(parent instanceof HotfixClassLoader){
            HotfixClassLoader classLoader = (HotfixClassLoader) parent;
            classLoader.addPlugin(PluginUtil.getAPKPath(pluginId), PluginUtil.getLibFileInside(pluginId),PluginUtil.getPathInfo(pluginId));
        }else{
            ArrayList<String> infos = new ArrayList<>();
            infos.add(PluginUtil.getPathInfo(pluginId));
            HotfixClassLoader cl = new HotfixClassLoader(
                    PluginUtil.getAPKPath(pluginId),
                    PluginUtil.getDexCacheParentDirectPath(pluginId),
                    PluginUtil.getLibFileInside(pluginId),
                    infos,
                    mBaseClassLoader.getParent());
            cl.setBaseClassLoader(mBaseClassLoader);
            // The new loader takes the base loader's old parent as its own, then is written into
            // the base loader's parent field, so framework classes still resolve through the
            // chain.
            Util.setField(mBaseClassLoader, "parent", cl);
        }
        // Recorded with the manifest from the installed list, which is null for an id that was
        // never installed.
        recordLoadedPlugin(pluginId, installedPluginMaps.get(pluginId),
                PluginUtil.getPathInfo(pluginId));
    }

    /**
     * Loads every installed web plugin at once into a single new PluginClassLoader, records each
     * one, installs the loader and rebuilds resources. pluginsLoaded becomes true only when at
     * least one web plugin was found, so a later call tries again if none were.
     */
    public static void loadInstalledPlugins() {
        synchronized (loadLock) {
            if(pluginsLoaded) {
                return ;
            }
            ConcurrentHashMap<String, Plug_Manifest> installedPluginMaps = getInstalledPlugin();
            if (!installedPluginMaps.isEmpty()) {
                PluginClassLoader classLoader = null;
                boolean isNeedLoadResource = false;
                for (String pluginId : installedPluginMaps.keySet()) {
                    if (!PluginUtil.isWebPlugin(pluginId)) {
                        continue;
                    }
                    if (classLoader == null) {
                        classLoader = new PluginClassLoader(IreaderApplication.getInstance().getPackageCodePath(),
                                IreaderApplication.getInstance().getBaseContext().getClassLoader());
                    }
                    classLoader
                            .addPlugin(pluginId, PluginUtil.getAPKPath(pluginId),
                                    PluginUtil.getLibFileInside(pluginId),
                                    PluginUtil.getPathInfo(pluginId));
                    recordLoadedPlugin(pluginId, installedPluginMaps.get(pluginId),
                            PluginUtil.getPathInfo(pluginId));
                    isNeedLoadResource = true;

                }
                // The caches are cleared even when no web plugin was found.
                clearFrameworkCaches();
                if (isNeedLoadResource) {
                    if (classLoader != null) {
                        Util.setField(mPackageInfo, "mClassLoader", classLoader);
                        Thread.currentThread().setContextClassLoader(classLoader);
                        IreaderApplication.getInstance().mClassLoader = classLoader;
                    }
                    replaceResources();
                    pluginsLoaded = true;
                }
            }
        }
    }

    /**
     * Returns the installed manifest's version, or 0.0 when the plugin is absent or its version is
     * null.
     */
    public static double getPluginVersion(String pluginId) {
        getInstalledPlugin();
        Plug_Manifest manifest = installedPlugins.get(pluginId);
        double d = 0.0;
        if (manifest != null) {
            Double version = installedPlugins.get(pluginId).getVersion();
            d = version != null ? version : 0;
        }
        return d;
    }
    //检测热修插件的崩溃，短时间内再次崩溃则卸载
    /**
     * 1. 期望的时间间隔是120秒以内 2 . 相对时差要大于零
     */
    public static void onCrash(Context context) {
        // Only tracked while the hot-fix class plugin is installed. A crash within 120000 ms after
        // the recorded one uninstalls it. For example, a recorded time of 1000 and a current time
        // of 50000 give 49000 and uninstall it; a gap of 200000 just stores the new time. A zero
        // or negative gap also stores the new time, and after an uninstall the stored time is left
        // unchanged.
        if( getInstalledPlugin().get("hotfix_class") != null ){ //导入热修类加载库
            long nowTime = System.currentTimeMillis();
            String crashTimeString = Util.readString(PluginUtil.getCrashTimeFilePath(context));

            if(!TextUtils.isEmpty(crashTimeString)) {
                long crashTime = Long.valueOf(crashTimeString);
                long delTime = (nowTime - crashTime);
                if( delTime > 0 && delTime < 120000) {
                    PluginFactory.createPlugin("hotfix_class").uninstall();
                }else{
                    Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(nowTime));
                }
            }else{
                Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(nowTime));
            }
        }
    }

    /**
     * Returns the bundled bookstore version from the defaults, not the installed one.
     */
    public static Double getBookStoreVersion() {
        return defaultPlugins.get("pluginwebdiff_bookstore");
    }
}
