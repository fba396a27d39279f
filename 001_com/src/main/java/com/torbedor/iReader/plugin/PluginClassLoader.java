/*
 * Class loader that asks its parent first and, only when the parent misses, searches a list of
 * PreloadDex loaders in the order they were added. addPlugin appends one loader per call and
 * unloadPlugin removes the first loader whose id matches, rebuilding the array each time so it
 * holds no empty slots.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import dalvik.system.PathClassLoader;

public class PluginClassLoader extends PathClassLoader {
	private PreloadDex[] pluginClassLoaders = null;

	public PluginClassLoader(String dexPath, ClassLoader parent) {
		super(dexPath, parent);
	}

	public PreloadDex[] getPreloadDexes() {
		return pluginClassLoaders;
	}

	/**
	 * Grows the array by one and copies the existing entries, so earlier plugins keep precedence;
	 * the same id added twice gets two loaders.
	 */
	public void addPlugin(String pluginId, String dexPath, String libPath, String pathInfo) {
		if (pluginClassLoaders == null)
			pluginClassLoaders = new PreloadDex[1];
		else {
			int oldLenght = pluginClassLoaders.length;
			Object[] old = pluginClassLoaders;
			pluginClassLoaders = new PreloadDex[oldLenght + 1];
			System.arraycopy(old, 0, pluginClassLoaders, 0, oldLenght);
		}

		// The new loader is parented to this loader's parent, not to this loader.
		PreloadDex pluginClassLoader = new PreloadDex(pluginId, dexPath, PluginUtil.getDexCacheParentDirectPath(pluginId), libPath, pathInfo, getParent());
		pluginClassLoaders[pluginClassLoaders.length - 1] = pluginClassLoader;
	}

	public void unloadPlugin(String pluginId) {
		if (pluginClassLoaders == null || TextUtils.isEmpty(pluginId))
			return;

		// Only the first match is removed; with [a, b, c] and id b, a is copied to slot 0 and c to
		// slot 1, leaving [a, c].
		for (int i = 0; i < pluginClassLoaders.length; i++) {
			PreloadDex loader = pluginClassLoaders[i];
			if (pluginId.equals(loader.getPluginId())) {
				if (pluginClassLoaders.length == 1) {
					// Removing the only loader returns the array to null, the state addPlugin
					// starts from.
					pluginClassLoaders = null;
					break;
				} else {
					int oldLength = pluginClassLoaders.length;
					Object[] old = pluginClassLoaders;
					pluginClassLoaders = new PreloadDex[oldLength - 1];
					if (i != 0)
						System.arraycopy(old, 0, pluginClassLoaders, 0, i);
					if (i != oldLength - 1)
						System.arraycopy(old, i + 1, pluginClassLoaders, i, oldLength - i - 1);
					break;
				}
			}
		}
	}

	@Override
	protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
		Class<?> clazz = null;
		try {
			// A miss in the parent throws; the exception is ignored so the plugin loaders get a
			// turn. The resolve flag is not used.
			clazz = getParent().loadClass(className);
		} catch (ClassNotFoundException e) {
		}

		if (clazz == null) {
			if (pluginClassLoaders != null) {
				for (int i = 0; i < pluginClassLoaders.length; i++) {
					if (pluginClassLoaders[i] != null) {
						PreloadDex loader = pluginClassLoaders[i];
						try {
							clazz = loader.findPluginClass(className);
							if (clazz != null)
								return clazz;
						} catch (ClassNotFoundException e) {
						}
					}

				}
			}
			// Reached when no plugin loader finds the class, including when none are registered.
			throw new ClassNotFoundException(className + " in loader " + this);
		}
		return clazz;
	}
}
