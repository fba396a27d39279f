/*
 * DexClassLoader for one plugin that records the plugin id and can look up classes in the plugin's
 * own dex without asking the parent first.
 */
package com.torbedor.iReader.plugin;

import dalvik.system.DexClassLoader;

/**
 * Class loader of one installed plugin's dex, named by the plugin id and the installation (path
 * info) it comes from.
 */
public class PreloadDex extends DexClassLoader {

    private final String pluginId;

    public PreloadDex(String pluginId, String dexPath, String optimizedDirectory, String libraryPath,
                      String pathInfo, ClassLoader parent) {
        super(dexPath, optimizedDirectory, libraryPath, parent);
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }

    /**
     * Looks in this plugin's dex only, not in the parent.
     */
    public Class<?> findPluginClass(String className) throws ClassNotFoundException {
        // Reusing a class already loaded here keeps the loader from defining the same class a
        // second time, which it would refuse.
        Class<?> clazz = findLoadedClass(className);
        return clazz != null ? clazz : findClass(className);
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Overridden only to widen access to public; the lookup itself is the platform's.
        return super.findClass(name);
    }

    /**
     * Opens the plugin archive ahead of its first use, so the first page it shows loads faster.
     */
    public void preload() {
        // The returned resource is discarded; only the side effect of the lookup is wanted.
        getResource("assets/plugin.meta");
    }
}
