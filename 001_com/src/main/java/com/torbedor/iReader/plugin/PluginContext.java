/*
 * Presents one plugin's package to code running in the host: assets, resources, theme and classes
 * come from the plugin APK, everything else from the wrapped host context. initPlugin must run
 * first, because it sets the APK path, lib path, pathInfo and manifest that the lazy getters read.
 * Each getter builds its object once and caches it; on failure getAssets and getResources return
 * the host's object without caching, while getClassLoader returns null.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.torbedor.iReader.hotfix.Plug_Manifest;

import java.lang.reflect.Method;

public class PluginContext extends ContextWrapper {
	public String pluginName;
	public String pathInfo;
	public Plug_Manifest manifest;
	private String apkPath;
	private String libPathInside;
	private AssetManager assetManager = null;
	private Resources resources = null;
	private Resources.Theme theme = null;
	private PreloadDex pluginClassLoader = null;
	private ClassLoader classLoader = null;
	private Context hostContext;

	public PluginContext(Context base) {
		super(base);
		hostContext = base;
	}

	/**
	 * The plugin created by PluginFactory is cast to PluginBase to resolve its manifest, so any
	 * other type throws ClassCastException.
	 */
	public void initPlugin(String mPluginName) {
		pluginName = mPluginName;
		apkPath = PluginUtil.getAPKPath(mPluginName);
		libPathInside = PluginUtil.getLibFileInside(mPluginName);
		pathInfo = PluginUtil.getPathInfo(mPluginName);
		manifest = ((PluginBase) PluginFactory.createPlugin(mPluginName)).resolveManifest();
	}

	@Override
	public AssetManager getAssets() {
		if (assetManager == null) {
			try {
				// The AssetManager is created reflectively and the plugin APK is added through
				// addAssetPath, also called reflectively.
				AssetManager assetManager = AssetManager.class.newInstance();
				Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
				addAssetPath.invoke(assetManager, apkPath);
				this.assetManager = assetManager;
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing is cached on failure, so the next call tries again.
				return hostContext.getAssets();
			}

		}
		return assetManager;
	}

	@Override
	public Resources getResources() {
		if (resources == null) {
			try {
				// Plugin resources take the host's display metrics and configuration.
				resources = new Resources(getAssets(), hostContext.getResources().getDisplayMetrics(), hostContext.getResources().getConfiguration());
			} catch (Exception e) {
				e.printStackTrace();
				return hostContext.getResources();
			}
		} else if (hostContext.getResources().getConfiguration() != null && !hostContext.getResources().getConfiguration().equals(resources.getConfiguration())) {
			try {
				resources.updateConfiguration(hostContext.getResources().getConfiguration(), hostContext.getResources().getDisplayMetrics());
			} catch (Exception e) {

				e.printStackTrace();
				return hostContext.getResources();
			}
		}
		return resources;
	}

	@Override
	public Resources.Theme getTheme() {
		if (theme == null) {
			theme = getResources().newTheme();
			// The plugin theme starts as a copy of the host theme, applied on the plugin's
			// resources.
			theme.setTo(hostContext.getTheme());
		}
		return theme;
	}

	@Override
	public ClassLoader getClassLoader() {
		if (classLoader == null) {
			try {
				String pathSep = System.getProperty("path.separator", ":");
				// Native libraries are searched in the plugin's inside lib directory first, then
				// in the host's private lib directory, joined by the platform path separator.
				String libPath = libPathInside + pathSep + hostContext.getDir("lib", Context.MODE_PRIVATE);
				pluginClassLoader = new PreloadDex(pluginName, apkPath, PluginUtil.getDexCacheParentDirectPath(pluginName), libPath, pathInfo, hostContext.getClassLoader());
				classLoader = new ClassLoader(hostContext.getClassLoader()) {
					@Override
					public Class<?> loadClass(String className) throws ClassNotFoundException {
						// The plugin loader is asked first and the host loader only when it
						// returns null; a ClassNotFoundException from the plugin loader propagates
						// without trying the host.
						Class<?> clazz = pluginClassLoader.loadClass(className);
						if (clazz == null)
							clazz = getParent().loadClass(className);
						if (clazz == null) {
							throw new ClassNotFoundException(className);
						}
						return clazz;
					}
				};
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return classLoader;
	}
	
	/**
	 * Unlike getClassLoader, builds a fresh pair of loaders on each call and replaces both cached
	 * fields, so later getClassLoader calls return this new one.
	 */
	public ClassLoader createPluginClassLoader()
	{
		try {
			String pathSep = System.getProperty("path.separator", ":");
			String libPath = libPathInside + pathSep + hostContext.getDir("lib", Context.MODE_PRIVATE);
			pluginClassLoader = new PreloadDex(pluginName, apkPath, PluginUtil.getDexCacheParentDirectPath(pluginName), libPath, pathInfo, hostContext.getClassLoader());
			classLoader = new ClassLoader(hostContext.getClassLoader()) {
				@Override
				public Class<?> loadClass(String className) throws ClassNotFoundException {
					Class<?> clazz = pluginClassLoader.loadClass(className);
					if (clazz == null)
						clazz = getParent().loadClass(className);
					if (clazz == null) {
						throw new ClassNotFoundException(className);
					}
					return clazz;
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return classLoader;
	}
}
