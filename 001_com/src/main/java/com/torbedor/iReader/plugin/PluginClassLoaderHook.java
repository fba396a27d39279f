/*
 * Splices itself into an existing class loader chain by reflection: it takes the base loader's
 * parent as its own and becomes the base loader's parent. Lookups that the base loader passes
 * upward therefore reach this loader, whose findClass falls back to the PreloadDex loaders added
 * through addPlugin.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

/***
 * Plugin's class loader class, just its instance be created while the context
 * has been created.
 */
public class PluginClassLoaderHook extends ClassLoader {

	private PreloadDex[] pluginClassLoaders;

	public PluginClassLoaderHook(ClassLoader baseClassLoader) {
		// The old parent must be copied before the base loader's parent field is replaced, or the
		// original chain would be lost.
		Util.setField(this, "parent", baseClassLoader.getParent());
		Util.setField(baseClassLoader, "parent", this);
	}

	/**
	 * depends is not read; each call appends one loader, parented to this loader's parent, which
	 * is the base loader's original parent.
	 */
	public void addPlugin(String pluginId, String dexPath, String libPath, String pathInfo, HashMap<String, Double> depends) {
		// add preload dex class loader , maybe multi
		if (pluginClassLoaders == null)
			pluginClassLoaders = new PreloadDex[1];
		else {
			int oldLenght = pluginClassLoaders.length;
			Object[] old = pluginClassLoaders;
			pluginClassLoaders = new PreloadDex[oldLenght + 1];
			System.arraycopy(old, 0, pluginClassLoaders, 0, oldLenght);
		}

		PreloadDex pluginClassLoader = new PreloadDex(pluginId, dexPath, PluginUtil.getDexCacheParentDirectPath(pluginId), libPath, pathInfo, getParent());
		pluginClassLoaders[pluginClassLoaders.length - 1] = pluginClassLoader;
	}

	// CN: 该函数被parent的loadClass调用，即parent加载不到再从当前类中加载

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {

		Class clz = null;
		try {
			// The default ClassLoader.findClass throws ClassNotFoundException, so this leads
			// straight into the plugin search.
			clz = super.findClass(name);
		} catch (ClassNotFoundException e) {
		}
		if (clz == null && pluginClassLoaders != null) {
			for (int i = 0; i < pluginClassLoaders.length; i++) {
				try {
					// Loaders are tried in insertion order and the first class found is returned.
					clz = pluginClassLoaders[i].findClass(name);
				} catch (ClassNotFoundException e) {
				}
				if (clz != null)
					return clz;
			}
		}
		if (clz == null)
			throw new ClassNotFoundException(name);
		return clz;
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {

		// Normal delegation runs first and reaches findClass above when the parent misses.
		Class clz = super.loadClass(name);
		if (clz == null) {
			for (int i = 0; i < pluginClassLoaders.length; i++) {
				clz = pluginClassLoaders[i].loadClass(name);
				if (clz != null)
					return clz;
			}
		}

		return clz;
	}
}
