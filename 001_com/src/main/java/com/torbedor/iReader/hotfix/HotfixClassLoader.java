/*
 * Resolves classes that its parent cannot supply from a list of per-plugin DexClassLoaders,
 * searched in the order the plugins were added; the constructor adds the first plugin.
 */
package com.torbedor.iReader.hotfix;

import java.util.ArrayList;

import dalvik.system.DexClassLoader;

/**
 * Loader of the installed hot-fix plugins, put in front of the app's class loader (as its parent):
 * a class is looked for in the app's original parent first, then in each hot-fix dex in the order
 * added.
 */
public class HotfixClassLoader extends ClassLoader {

    private final String dexCacheDir;
    private final ArrayList<DexClassLoader> dexLoaders = new ArrayList<DexClassLoader>();
    private ClassLoader baseClassLoader;

    /**
     * pathInfos names the installation of the first plugin; only its first entry is used.
     */
    public HotfixClassLoader(String apkPath, String dexCacheDir, String libDir, ArrayList<String> pathInfos,
                             ClassLoader parent) {
        super(parent);
        this.dexCacheDir = dexCacheDir;
        addPlugin(apkPath, libDir, pathInfos == null || pathInfos.isEmpty() ? null : pathInfos.get(0));
    }

    public synchronized void addPlugin(String apkPath, String libDir, String pathInfo) {
        // Each plugin loader gets this loader's parent, not this loader, as its own parent, so
        // plugin classes resolve their references through that parent and cannot see each other.
        dexLoaders.add(new DexClassLoader(apkPath, dexCacheDir, libDir, getParent()));
    }

    /**
     * The app class loader this one stands in front of.
     */
    public void setBaseClassLoader(ClassLoader baseClassLoader) {
        this.baseClassLoader = baseClassLoader;
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        // Reached only after the parent has failed, since ClassLoader.loadClass asks the parent
        // before findClass. An earlier plugin's class shadows a later one with the same name, and
        // synchronized with addPlugin keeps the list from changing mid-search.
        for (DexClassLoader loader : dexLoaders) {
            try {
                return loader.loadClass(name);
            } catch (ClassNotFoundException e) {
                // not in this plugin
            }
        }
        throw new ClassNotFoundException(name);
    }
}
