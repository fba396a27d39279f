/*
 * Installs a plugin package either from a downloaded zip or, for web plugins, from an apk bundled
 * in the app's assets, and records the active copy by a timestamp tag. install and
 * installFromAssets both stamp cachedPathInfo with the current time, validate the manifest and CPU
 * architecture, persist the tag, then register the manifest with PluginManager. Any failure
 * restores cachedPathInfo from the stored tag. The installing and defaultInstallActive flags, set
 * under the object lock, keep cleanOldVersions from deleting files while an install runs.
 * loadPlugin and prepareAsync install from assets on demand before checking version compatibility.
 */
package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * apk中assets + config 读取插件
 */
public class AssetPlugin extends ZipPlugin {

	/**
	 * True for the duration of install(); cleanOldVersions does nothing while it is set.
	 */
	private boolean installing = false;
	/**
	 * True while installFromAssets copies and validates under the lock; it also blocks
	 * cleanOldVersions.
	 */
	private boolean defaultInstallActive = false;
	/**
	 * Cached manifest returned by resolveManifest; volatile so getManifest sees writes made
	 * through the synchronized setter on other threads.
	 */
	protected volatile Plug_Manifest manifest;
	/**
	 * Keeps prepareAsync from starting another worker thread while one is still running.
	 */
	private boolean loadingAsync = false;

	public AssetPlugin(String pluginId) {
		super(pluginId);
	}

	@Override
	public synchronized boolean install() {
		installing = true;
		boolean result = false;
		PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
		// A fresh timestamp becomes the tag for this install; on any failure below it is reset to
		// the previously stored tag via readPathInfo.
		cachedPathInfo = String.valueOf(System.currentTimeMillis());
		String path = PluginUtil.getZipPath(pluginId);
		if (FILE.isExist(path)) { // 用于更新文本替换旧文本
			// The downloaded zip is moved, not copied, into the install location; if the move
			// fails the method gives up and keeps the old tag.
			boolean renamed = renameZipToInstallDir();
			// 处理完毕删除zip 和 差分zip
			FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginId), true, false);
			FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginId), true, false);
			if (!renamed) {
				installing = false;
				cachedPathInfo = readPathInfo();
				return result;
			}
			// Calls the parent resolver directly because this class's override would return the
			// already cached, older manifest instead of reading the newly installed file.
			Plug_Manifest meta = super.resolveManifest();
			if (meta == null) {
				// An unreadable manifest means the installed file is unusable, so it is deleted
				// before returning false.
				File end = new File(getInstallDir(pluginId));
				FILE.deleteFileSafe(end);
				cachedPathInfo = readPathInfo();
				installing = false;
				return result;
			}
			// 如果开启了这个渠道包所包含多项渠道的开关那么插件名字部位pluginweb开头的
			// 并且没有加载这个插件配置文件的渠道号在补丁插件渠道列表中
			// 配置了所适用的渠道,判断是否能加载
			//需要注意开启了多渠道功能但是没有配置所适用渠道的特殊渠道
			if (meta.name.startsWith("pluginweb")
					&& ("com.oppo.reader com.huawei.hwireader".contains("com.vellelor.xincao.kuaidiankanshu")
					&& !meta.getPackageNames().contains("com.vellelor.xincao.kuaidiankanshu")
					|| !meta.getPackageNames().isEmpty()
					&& !meta.getPackageNames().contains("com.vellelor.xincao.kuaidiankanshu"))) {
				// Reached for a pluginweb manifest whose package-name list does not admit this
				// app; the install directory is deleted and a custom crash is reported through
				// CrashHandler.
				File end = new File(getInstallDir(pluginId));
				FILE.deleteFileSafe(end);
				installing = false;
				CrashHandler.getInstance().throwCustomCrash(new Throwable("Plugin configuration error, the plugin does not belong to this project!!!"));
			}
			// Rejects a package built for a different CPU architecture; the stored tag is not
			// advanced.
			if (!checkArchitecture(cachedPathInfo, PluginUtil.getCpuArchitecture())) {
				installing = false;
				cachedPathInfo = readPathInfo();
				return result;
			}
			// The tag is persisted only after every check passes, so readPathInfo keeps pointing
			// at the last good install until this succeeds.
			if (!savePathInfo(cachedPathInfo)) {
				installing = false;
				cachedPathInfo = readPathInfo();
				return result;
			}
			// isInstall first requires an entry in PluginManager's installed map, so registration
			// follows the successful save.
			PluginManager.addInstalledPlugin(pluginId, meta);
			installing = false;
			setManifest(meta);
			result = true;

		} else {
			// With no zip, a web plugin falls back to the copy bundled in the app's assets.
			FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginId), true); // 无法找到对应的zip 包 ，尝试取消
			FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginId), true);
			// Non-web plugins have no bundled fallback and simply report false.
			if (!PluginUtil.isWebPlugin(pluginId)) {
				installing = false;
				cachedPathInfo = readPathInfo();
			} else {
				result = installFromAssets();
				installing = false;
			}
		}
		return result;
	}

	/**
	 * Overridable hook that moves the downloaded zip to the install path; returns false if the
	 * rename fails.
	 */
	protected boolean renameZipToInstallDir() {
		return FILE.rename(PluginUtil.getZipPath(pluginId), getInstallDir(pluginId));
	}

	private synchronized boolean savePathInfo(String tag) {
		// Returns false for an empty plugin id, an empty tag or a failed write, so callers can
		// roll back cachedPathInfo.
		if (StringUtil.isEmpty(pluginId) || StringUtil.isEmpty(tag) || !PluginUtil.writePathInfo(pluginId, tag)) {
			return false;
		}
		return true;
	}

	public synchronized void setManifest(Plug_Manifest mMeta) {
		manifest = mMeta;
	}

	public Plug_Manifest getManifest() {
		return manifest;
	}

	public boolean installFromAssets() {
		// Plugins without an entry in PluginManager's default map have no bundled copy to fall
		// back to.
		if (PluginManager.getDefaultPlugin().get(pluginId) == null) {
			return false;
		}
		Plug_Manifest meta;
		synchronized (this) {
			defaultInstallActive = true;
			// Already installed at the bundled default version, so no copy is needed.
			if (isInstall(PluginManager.getDefaultPlugin().get(pluginId), false)) {
				defaultInstallActive = false;
				return true;
			}
			PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
			cachedPathInfo = String.valueOf(System.currentTimeMillis());
			InputStream in = null;
			FileOutputStream out = null;
			StringBuilder errorString = new StringBuilder();
			try {
				errorString.append(" getAssets ");
				AssetManager am = IreaderApplication.getInstance().getAssets();
				errorString.append(" am.open ");
				in = am.open(pluginId + ".apk");
				errorString.append(" createDirWithFile ");
				FILE.createDirWithFile(getInstallDir(pluginId));
				errorString.append(" new FileOutputStream ");
				out = new FileOutputStream(getInstallDir(pluginId), false);
				errorString.append(" in.read ");
				byte[] temp = new byte[2048];
				int len = -1;
				errorString.append(" read ");
				while ((len = in.read(temp)) > 0) {
					out.write(temp, 0, len);
				}
			} catch (Exception e) {
				// Any read or write failure aborts with the old tag restored; the finally block
				// still closes both streams.
				e.printStackTrace();
				cachedPathInfo = readPathInfo();
				defaultInstallActive = false;
				return false;
			} finally {
				Util.close(in);
				Util.close(out);
			}
			// These five bundled plugin ids skip the CPU architecture check; every other id must
			// match the device architecture.
			if (!"pluginwebdiff_bookdetail".equals(pluginId) && !"pluginwebdiff_movie".equals(pluginId) && !"pluginweb_search".equals(pluginId) && !"pluginwebdiff_zxing".equals(pluginId)
					&& !"pluginwebdiff_config".equals(pluginId) && !checkArchitecture(cachedPathInfo, PluginUtil.getCpuArchitecture())) {
				defaultInstallActive = false;
				cachedPathInfo = readPathInfo();
				return false;
			}
			meta = super.resolveManifest();
			if (meta == null) {
				File end = new File(getInstallDir(pluginId));
				FILE.deleteFileSafe(end);
				defaultInstallActive = false;
				cachedPathInfo = readPathInfo();
				return false;
			}
			if (!savePathInfo(cachedPathInfo)) {
				defaultInstallActive = false;
				cachedPathInfo = readPathInfo();
				return false;
			}
			defaultInstallActive = false;
		}
		// Registration and caching happen outside the lock, after defaultInstallActive has been
		// cleared.
		PluginManager.addInstalledPlugin(pluginId, meta);
		setManifest(meta);
		return true;
	}

	/**
	 * Deletes each .jar or .apk in the plugin directory whose base name differs from the stored
	 * tag, with its same-named extracted directory and dex cache files. With tag 1700, for
	 * example, 1600.apk and the 1600 folder go while 1700.apk stays. Skipped while either install
	 * flag is set or no tag exists.
	 */
	public synchronized void cleanOldVersions() {
		if (getPathInfo() != null && !defaultInstallActive && !installing) {
			File pluginDir = new File(PluginUtil.getPlugDir(pluginId));
			String pathinfo = readPathInfo();
			if (!TextUtils.isEmpty(pathinfo)) {
				if (pluginDir.exists() && pluginDir.isDirectory()) {
					File[] list = pluginDir.listFiles();
					if (list != null) {
						for (File f : list) {
							String fileFullName = f.getName();
							if (fileFullName.endsWith(".jar") || fileFullName.endsWith(".apk")) {
								String fileName = fileFullName.substring(0, fileFullName.lastIndexOf("."));
								if (!fileName.equalsIgnoreCase(pathinfo)) {
									f.delete();
									File dir = new File(f.getParent() + "/" + fileName);
									FILE.deleteDirectory(dir);
									File cacheFile = new File(PluginUtil.getDexCacheFilePath(pluginId, fileName));
									if (cacheFile.exists()) {
										cacheFile.delete();
									}
									// The dex cache is also checked under an empty plugin id, the
									// second location a stale cache file may sit in.
									File cacheFile1 = new File(PluginUtil.getDexCacheFilePath("", fileName));
									if (cacheFile1.exists()) {
										cacheFile1.delete();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public synchronized String readPathInfo() {
		return PluginUtil.getPathInfo(pluginId);
	}

	@Override
	public void loadPlugin(final PlatForm plat, final PluginCallback callback) {
		// Runs on a new thread with every callback posted to the main-thread handler. When a
		// bundled default exists, a missing install triggers installFromAssets and loading
		// continues even if that copy fails; otherwise an uninstalled plugin ends with
		// onNotInstalled.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (callback != null) {
					IreaderApplication.getInstance().getHandler().post(new Runnable() {

						@Override
						public void run() {
							callback.onLoadStart();
						}
					});
				}
				Double mDefaultVersion = PluginManager.getDefaultPlugin().get(pluginId);
				if (mDefaultVersion != null) {
					if (!isInstall(mDefaultVersion, false)) {
						installFromAssets();
					}
				} else {
					if (!isInstall(0, false)) {
						if (callback != null) {
							IreaderApplication.getInstance().getHandler().post(new Runnable() {

								@Override
								public void run() {
									callback.onLoadEnd();
									callback.onNotInstalled();
								}
							});
						}
						return;
					}
				}
				if (!checkCompatible()) {
					if (callback != null) {
						IreaderApplication.getInstance().getHandler().post(new Runnable() {

							@Override
							public void run() {
								callback.onLoadEnd();
								callback.onVersionIncompatible();
							}
						});
					}
					return;
				}
				try {
					// Loads the manifest's main class through the platform context's class loader;
					// a ClassNotFoundException ends with onLoadFailed.
					final Class<?> cl = plat.getAPPContext().getClassLoader().loadClass(resolveManifest().mainClass);

					if (callback != null) {
						IreaderApplication.getInstance().getHandler().post(new Runnable() {

							@Override
							public void run() {
								callback.onLoaded(cl);
							}
						});
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();

					if (callback != null) {
						IreaderApplication.getInstance().getHandler().post(new Runnable() {

							@Override
							public void run() {
								callback.onLoadEnd();
								callback.onLoadFailed();
							}
						});
					}
				}
			}
		}).start();
	}

	public void prepareAsync(final PluginCallback callback) {
		// Same install and compatibility steps as loadPlugin, skipped when the platform already
		// reports the plugin ready, but callbacks run directly on the worker thread and success
		// passes null instead of a class.
		if (loadingAsync) {
			return;
		}
		loadingAsync = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!PlatForm.isReadyLoad(pluginId)) {
					Double mDefaultVersion = PluginManager.getDefaultPlugin().get(pluginId);
					if (mDefaultVersion != null) {
						if (!isInstall(mDefaultVersion, false)) {
							installFromAssets();
						}
					} else {
						if (!isInstall(0, false)) {
							if (callback != null) {
								callback.onLoadFailed();
							}
							loadingAsync = false;
							return;
						}
					}
					if (!checkCompatible()) {
						if (callback != null) {
							callback.onVersionIncompatible();
						}
						loadingAsync = false;
						return;
					}
				}
				if (callback != null) {
					callback.onLoaded(null);
				}
				loadingAsync = false;
			}
		}).start();
	}

	@Override
	public boolean uninstall() {
		// Drops the PluginManager record, deletes the plugin directory and clears the cached
		// manifest; the plugin context is cleared even when deletion throws.
		try {
			PluginManager.unInstalledPlugin(pluginId);
			File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
			PluginUtil.deleteDirectory(baseModulePathF);
			setManifest(null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			PlatForm.clearPluginContext(pluginId);
		}
		return true;
	}

	@Override
	protected String readMetaText(String cfgName) {
		// Reads the assets/plugin.meta entry as text from the installed package at
		// getInstallDir(cfgName).
		return ZipUtil.readEntryAsString(getInstallDir(cfgName), "assets/plugin.meta");
	}

	@Override
	public synchronized Plug_Manifest resolveManifest() {
		// The cached manifest wins; otherwise it is read from the installed file through the
		// parent.
		return manifest != null ? manifest : super.resolveManifest();
	}

	@Override
	public boolean isInstall(double version, boolean checkMd5) {
		// Reports not installed unless PluginManager has a record for this id, before applying the
		// parent's version and optional MD5 check.
		return PluginManager.getInstalledPlugin().get(pluginId) == null ?
				false : super.isInstall(version, checkMd5);
	}
}
