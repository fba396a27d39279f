/*
 * Resolves module names to IModule instances and caches them per name, so "account" yields
 * driver.account.AccountModule and "main" yields driver.main.MainModule. getModule derives the
 * class name, loads it through the application's class loader and instantiates it reflectively.
 * bindModule builds on getModule and attaches the module before passing its binder to the
 * listener. The integration and download queries each test one bit of getIntegrateMode.
 */
package com.torbedor.iReader.module;

import android.text.TextUtils;
import android.util.Log;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.plugin.PluginManager;

import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {
    /**
     * Bit flags with the values 1, 2, 4, 8 and 16, so each query below tests exactly one bit of
     * the mode.
     */
    public static final int UN_INTEGRATE = 1;
    public static final int ENABLE_DYNC_DOWNLOAD = UN_INTEGRATE << 1;
    public static final int DOWNLOAD_SILENT = UN_INTEGRATE << 2;
    public static final int DOWNLOAD_LOADING = UN_INTEGRATE << 3;
    public static final int DOWNLOAD_PAGING = UN_INTEGRATE << 4;
    private static ModuleManager sInstance;
    private ConcurrentHashMap<String, IModule> mModules;
    private static final String PKG_NAME="com.torbedor.iReader.module.driver.";



    private ModuleManager() {
        mModules = new ConcurrentHashMap<String, IModule>();
    }

    /**
     * Lazily creates the single manager, checking again inside the class lock so two first callers
     * do not both construct one.
     */
    public static ModuleManager instance() {
        if (sInstance == null) {
            synchronized (ModuleManager.class) {
                if (sInstance == null) {
                    sInstance = new ModuleManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 同步绑定模块
     *
     */
    public <T extends IBinder> void bindModule(String pModuleName, IModuleListener<T> listener) {
        // attach runs on every bind, cached module or not, and always before getBinder.
        IModule module = getModule(pModuleName);
        if (module != null) {
            module.attach();
        }

        // An unresolved module triggers neither listener callback, so onUnbinded is never reached
        // from here; the cast to T is unchecked.
        if (listener != null && module != null) {
            T binder = (T) module.getBinder();
            listener.onBinded(binder);
        }
    }

    /**
     * 获取模块实体类
     * 功能：获取模块实体类，如果未缓存该实体类，则实例化并缓存。如果缓存了，则直接返回缓存的实体类
     *
     * @param pModuleName 模块名
     * @return module 实体类
     */
    public IModule getModule(String pModuleName) {
        IModule module = null;
        // An empty or null name returns null without touching the cache.
        if (TextUtils.isEmpty(pModuleName))
            return module;

        module = mModules.get(pModuleName);
        //缓存中未找到
        if (module == null) {
            // The conversion sits outside the try block, so an exception it throws reaches the
            // caller rather than being printed.
            String moduleClzName = getModuleClzName(pModuleName);
            try {
                if (pModuleName.startsWith("pluginweb")) {
                    PluginManager.loadDiffPlugin(pModuleName);
                }
                Log.v("Chw", "getModule " + moduleClzName);
                Class<?> clz = IreaderApplication.getInstance().getClassLoader().loadClass(moduleClzName);
                // newInstance needs an accessible no-argument constructor; any failure is caught
                // below and leaves module null, so the name stays uncached and is retried next
                // call.
                module = (IModule) clz.newInstance();

                if (module != null) {
                    mModules.put(pModuleName, module);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return module;
    }

    /**
     * Builds the class name from the module name, e.g. "pluginwebdiff_msg_center" gives
     * "com.torbedor.iReader.module.driver.msgcenter.MsgCenterModule".
     */
    private String getModuleClzName(String pModuleName) {
        if (TextUtils.isEmpty(pModuleName))
            return null;

        String moduleClzName = null;
        StringBuilder stringBuilder = new StringBuilder();
        String str = pModuleName.replace("pluginwebdiff_", "");
        String[] tokens = str.split("_");
        for (String token : tokens) {
            // Each token must be non-empty, since substring(0, 1) throws on an empty one, as a
            // leading or doubled underscore produces.
            stringBuilder.append(token.substring(0, 1).toUpperCase()).append(token.substring(1));
            //如果有"_"分割，那么对应的字母都变成大写
        }
        //eg. MsgCenter
        String clz = stringBuilder.toString();

        //获取模块类名,拼接类名，类名格式：com.torbedor.iReader.module.driver.module.ModuleClz
        moduleClzName = PKG_NAME + clz.toLowerCase() + "." + clz + "Module";
        return moduleClzName;
    }

    public boolean isIntegrate(String pModuleName) {
        // getIntegrateMode returns 1 for every name, so this is false, and the four download
        // queries, testing bits 2 to 16, are false too.
        return (getIntegrateMode(pModuleName) & UN_INTEGRATE) == 0;
    }

    public boolean enableDyncDownload(String pModuleName) {
        return (getIntegrateMode(pModuleName) & ENABLE_DYNC_DOWNLOAD) == ENABLE_DYNC_DOWNLOAD;
    }

    public boolean isDownloadSilent(String pModuleName) {
        return (getIntegrateMode(pModuleName) & DOWNLOAD_SILENT) == DOWNLOAD_SILENT;
    }

    public boolean isDownloadLoading(String pModuleName) {
        return (getIntegrateMode(pModuleName) & DOWNLOAD_LOADING) == DOWNLOAD_LOADING;
    }

    public boolean isDownloadPaging(String pModuleName) {
        return (getIntegrateMode(pModuleName) & DOWNLOAD_PAGING) == DOWNLOAD_PAGING;
    }

    int getIntegrateMode(String pModuleName) {
        return UN_INTEGRATE;
    }

    public boolean isModule(String pModuleName) {
        // Exact, case-sensitive match against three fixed names; null gives false.
        return "pluginwebdiff_ad".equals(pModuleName)|| "net".equals(pModuleName) || "main".equals(pModuleName);
    }

}
