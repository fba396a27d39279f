/*
 * Installs hotfix plugins into the running application's class loading at startup. install records
 * the Application first, because every PluginPaths path helper reaches the app through
 * getApplication. loadPlugins then reads the installed-plugin list through scanInstalledPlugins
 * and gathers the accepted plugins' APKs and native library folders into a single
 * HotfixClassLoader. Finally it splices that loader in by reflection as the parent of the app's
 * class loader.
 */
package com.torbedor.iReader.hotfix;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginLoader {
    /**
     * Set only by install; PluginPaths reads it for the package name, data directory and package
     * info, so it must be assigned before any path helper runs.
     */
    public static Application application;

    public static void install(Application app) {
        application = app;
        loadPlugins(app);
    }

    public static Application getApplication() {
        return application;
    }


    /**
     * 把插件加入到程序的ClassLoader当中
     *
     * @param application
     */
    private synchronized static void loadPlugins(Application application) {
        // 1.获取所有的file插件包
        HashMap<String , Plug_Manifest> installedPlugins = scanInstalledPlugins(application);
        // The method is synchronized on the class, so concurrent installs cannot interleave their
        // splicing; with nothing accepted, the class-loader chain is left untouched.
        if (installedPlugins == null || installedPlugins.size() == 0) {
            return;
        }
        // 2.为每个插件创建或追加插件类加载器
        ClassLoader parent = application.getClassLoader().getParent();
        // The original parent is kept so the new loader delegates to it; HashMap key order is
        // unspecified, so which plugin creates the loader is not fixed.
        Iterator<String> pluginNames = installedPlugins.keySet().iterator();
        HotfixClassLoader loader = null;
        while (pluginNames.hasNext()) {
            String pluginName = pluginNames.next();
            // When the app loader's parent is already a HotfixClassLoader, or a loader was built
            // earlier in this loop, each plugin's paths are added to that one loader.
            if(loader != null || parent instanceof HotfixClassLoader){
                if(loader == null){
                    loader = (HotfixClassLoader)parent;
                }
                loader.addPlugin(PluginPaths.getPluginApkPath(pluginName),
                        PluginPaths.getPluginLibDir(pluginName),
                        PluginPaths.readPathInfo(pluginName));
            }else{
                ArrayList<String> urls = new ArrayList<String>();
                String pathinfo = PluginPaths.readPathInfo(pluginName);
                urls.add(pathinfo);
                // Otherwise a new loader is built over the original parent for the first plugin;
                // later plugins are added to it.
                loader = new HotfixClassLoader(PluginPaths.getApkPath(pluginName, pathinfo),
                        PluginPaths.getDalvikCacheDir(),
                        PluginPaths.getPluginLibDir(pluginName),
                        urls, parent);
            }
        }
        if(loader != null){
            // The app's own loader is handed to HotfixClassLoader as its base before the splice.
            // Afterwards ClassLoader.loadClass asks the new parent before searching the app's own
            // path, so classes present in a plugin take precedence. When the parent already was a
            // HotfixClassLoader, this reassigns the same loader.
            loader.setBaseClassLoader(application.getClassLoader());
            // 3.通过反射把插件类加载器设为程序ClassLoader的parent
            PluginPaths.setFieldValue(application.getClassLoader(), "parent", loader);
        }
    }

    /**
     * 扫描数据文件中记录的、当前可用的插件列表。
     */
    private static HashMap<String , Plug_Manifest> scanInstalledPlugins(Context context) {
        // Never returns null; a missing or empty list file, or any read or parse error, yields the
        // entries accepted up to that point, possibly none.
        HashMap<String , Plug_Manifest> hashMap = new HashMap<String, Plug_Manifest>();
        String xmlPath = PluginPaths.getInstalledListPath();
        File xmlFile = new File(xmlPath);
        if (xmlFile.exists()) {
            try {
                InputStream inputStream = new FileInputStream(xmlFile);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                String xmlStrBuilder = null;
                int len;
                int filesize = 0;
                // The list file is read whole into memory and decoded as UTF-8; it must be a JSON
                // array of objects with an "id" and an optional "meta" JSON string.
                while ((len = inputStream.read(buffer, 0, 512)) > 0) {
                    bos.write(buffer, 0, len);
                    filesize += len;
                }
                inputStream.close();
                bos.close();
                if (filesize > 0) {
                    xmlStrBuilder = new String(bos.toByteArray(), "UTF-8");
                    JSONArray jObject = new JSONArray(xmlStrBuilder);
                    if (jObject != null) {
                        int count = jObject.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject objItem = jObject.getJSONObject(i);
                            String name = objItem.optString("id", "");
                            String meta = objItem.optString("meta");
                            Plug_Manifest plug_Manifest;
                            if (!TextUtils.isEmpty(meta)) {
                                plug_Manifest = new Plug_Manifest(meta);
                            } else {
                                plug_Manifest = null;
                            }
                            // Without inline meta text, the manifest is read from
                            // assets/plugin.meta inside the plugin APK, whose path comes from the
                            // plugin's pathinfo file.
                            if (plug_Manifest == null) {
                                meta = PluginPaths.readZipEntry(PluginPaths.getPluginApkPath(name), PluginPaths.META_PATH);
                                plug_Manifest = new Plug_Manifest(meta);
                            }
                            // A plugin is accepted only if its id starts with "hotfix", its
                            // min/max versions admit the app's versionName, and its packageNames
                            // list names this app's package; an empty list rejects it.
                            if (!TextUtils.isEmpty(name) && name.startsWith("hotfix")) {
                                // 版本支持
                                if (PluginPaths.isVersionCompatible(plug_Manifest)) {
                                    try {
                                        String packageName = context.getPackageName();
                                        ArrayList<String> packages = plug_Manifest.getPackageNames();
                                        if (packages != null && packageName.length() > 0) {
                                            if (packages.contains(packageName)) {
                                                hashMap.put(name, plug_Manifest);
                                            }
                                        }
                                    } catch (Throwable ignore) {
                                        // If the package check itself throws, the plugin is
                                        // accepted anyway.
                                        hashMap.put(name, plug_Manifest);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hashMap;
    }
}
