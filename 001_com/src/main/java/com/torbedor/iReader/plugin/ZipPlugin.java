/*
 * Installs a plugin by unzipping a downloaded package into a timestamp-tagged location and loads
 * its main class on a worker thread, asking the user first when the network type is not one of the
 * allowed ones. install wipes both plugin locations, clears the platform context, unzips, checks
 * CPU architecture and stores the tag. loadPlugin stops on downloads still in progress, checks
 * installation and version compatibility, then hands off to loadMainClass. Both share the
 * notReadyAtStart flag, which decides whether an onLoadEnd must pair with an earlier onLoadStart.
 */
package com.torbedor.iReader.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;

/**
 * zip + config插件
 */
public class ZipPlugin extends PluginBase {

	/**
	 * Set by loadPlugin when the platform was not ready and onLoadStart was posted; loadMainClass
	 * reads it to close that start with onLoadEnd.
	 */
	private boolean notReadyAtStart = false;

	public ZipPlugin(String pluginId) {
		super(pluginId);
	}

	@Override
	public boolean install() {
		// The parent install runs first and its result is ignored.
		super.install();
		boolean result = false;
		try {
			// Both the inside plugin path and the plugin directory are removed, whether each is a
			// file or a directory, so the unzip starts from nothing.
			String modulePath = PATH.getInsidePluginPath() + pluginId + "/";
			File libF = new File(modulePath);
			if (!libF.isDirectory()) {
				PluginUtil.deleteFile(libF);
			} else {
				PluginUtil.deleteDirectory(libF);
			}

			File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
			if (!baseModulePathF.isDirectory()) {
				PluginUtil.deleteFile(baseModulePathF);
			} else {
				PluginUtil.deleteDirectory(baseModulePathF);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			PlatForm.clearPluginContext(pluginId);
		}
		PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
		// The timestamp is written as the stored tag only after unzip and the architecture check
		// pass; the result is then the MD5-checked install state, and stays false if the zip is
		// missing.
		cachedPathInfo = String.valueOf(System.currentTimeMillis());
		String path = PluginUtil.getZipPath(pluginId);
		if (FILE.isExist(path)) {
			// 解压到解压目录 
			if (!PluginUtil.unZipPlugin(pluginId, cachedPathInfo)) {
				// 解压失败
			} else {
				// 解压成功
				if (checkArchitecture(cachedPathInfo, PluginUtil.getCpuArchitecture())) {
					PluginUtil.writePathInfo(pluginId, cachedPathInfo);
					result = isInstall(0, true);
				}
			}
		}
		return result;
	}

	public void loadPlugin(final PlatForm plat, final PluginCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				notReadyAtStart = false;
				Plug_Manifest plugMeta = resolveManifest();
				boolean plugDownloading = false;
				if (plugMeta != null && plugMeta.cfgName != null) {
					FileDownload task = FileDownloadManager.getInstance().getTask(FileDownloadConfig.getDownloadFullPath(plugMeta.cfgName));
					// A download task for the manifest's config in any status other than 4, 0 or 3
					// counts as in progress, and loading stops with onNotInstalled.
					if (task != null && task.mFileProperty.mDownload_INFO != null && task.mFileProperty.mDownload_INFO.downloadStatus != 4
							&& task.mFileProperty.mDownload_INFO.downloadStatus != 0
							&& task.mFileProperty.mDownload_INFO.downloadStatus != 3) {
						plugDownloading = true;
					}
				}
				if (plugDownloading) {
					if (callback != null) {
						IreaderApplication.getInstance().getHandler().post(new Runnable() {

							@Override
							public void run() {
								callback.onNotInstalled();
							}
						});
					}
					return;
				}
				// Only an unprepared platform needs the install and compatibility checks; a ready
				// one goes straight to the network check.
				if (!plat.isReadyLoad()) {
					notReadyAtStart = true;
					if (callback != null) {
						IreaderApplication.getInstance().getHandler().post(new Runnable() {

							@Override
							public void run() {
								callback.onLoadStart();
							}
						});
					}
					if (!isInstall(0, true)) {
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
				}
				// Net types -1 and 3, or an earlier confirmation stored in APP.mIsWifiPlay, load
				// directly; any other type shows a confirmation dialog on the main thread.
				if (Device.getNetType() == -1 || Device.getNetType() == 3 || APP.mIsWifiPlay) {
					loadMainClass(plat, callback);
				} else {
					IreaderApplication.getInstance().getHandler().post(new Runnable() {

						@Override
						public void run() {
							APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tts_tip), new IDefaultFooterListener() {

								@Override
								public void onEvent(int eventCode, Object object) {
									// Events 1 and 12 only end loading; event 11 stores the
									// confirmation so later loads skip the dialog, then loads the
									// class.
									if (eventCode == 1 || eventCode == 12) {
										if (callback != null) {
											callback.onLoadEnd();
										}
									} else if (eventCode == 11) {
										APP.mIsWifiPlay = true;
										if (!loadMainClass(plat, callback)) {

										}
									}
								}
							}, null);
						}
					});
				}
			}
		}).start();
	}

	private boolean loadMainClass(final PlatForm plat, final PluginCallback callback) {
		// Returns false only when the main class cannot be found; the outcome callback is posted
		// to the main handler either way.
		boolean isSuccess = true;
		try {
			final Class<?> cl = plat.getAPPContext().getClassLoader().loadClass(resolveManifest().mainClass);

			if (callback != null) {
				IreaderApplication.getInstance().getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (notReadyAtStart) {
							callback.onLoadEnd();
						}
						callback.onLoaded(cl);
					}
				});
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			isSuccess = false;

			if (callback != null) {
				IreaderApplication.getInstance().getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (notReadyAtStart) {
							callback.onLoadEnd();
						}
						callback.onLoadFailed();
					}
				});
			}
		}
		return isSuccess;
	}

	/**
	 * 判断主框架是否在插件要求的最低版本与最高版本之间
	 */
	protected boolean isVersionCompatible(Plug_Manifest mainfest) {
		boolean isCompatible = false;
		if (mainfest != null) {
			try {
				String[] dotArrayMin = mainfest.minVersion.split("\\.");
				String[] dotArrayMax = mainfest.maxVersion.split("\\.");
				String dstVersion = "7.10.0";
				String[] dotArrayCur = dstVersion.split("\\.");
				int length = 0;
				boolean isAllEqual = true;
				if (!isZeroVersion(dotArrayMin)) {
					length = (dotArrayMin.length < dotArrayCur.length) ? dotArrayMin.length : dotArrayCur.length;
					for (int k = 0; k < length; k++) {
						if (Integer.valueOf(dotArrayMin[k]) > Integer.valueOf(dotArrayCur[k])) {
							return isCompatible;
						} else if (Integer.valueOf(dotArrayMin[k]) < Integer.valueOf(dotArrayCur[k])) {
							isAllEqual = false;
							break;
						}
					}
					if (isAllEqual && dotArrayMin.length > dotArrayCur.length) {
						return isCompatible;
					}
				}

				if (!isZeroVersion(dotArrayMax)) {
					length = (dotArrayMax.length < dotArrayCur.length) ? dotArrayMax.length : dotArrayCur.length;
					isAllEqual = true;
					for (int i = 0; i < length; i++) {
						if (Integer.valueOf(dotArrayMax[i]) < Integer.valueOf(dotArrayCur[i])) {
							return isCompatible;
						} else if (Integer.valueOf(dotArrayMax[i]) > Integer.valueOf(dotArrayCur[i])) {
							isAllEqual = false;
							break;
						}
					}

					if (isAllEqual && dotArrayMax.length < dotArrayCur.length) {
						return isCompatible;
					}
				}
				isCompatible = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isCompatible;
	}

	protected boolean checkCompatible() {
		return isVersionCompatible(resolveManifest());
	}

	/**
	 * 所有的版本位都为0,则直接兼容
	 * @param arr 一串版本号
	 * @return 所有的版本位都为0则返回true,否则返回false
	 */
	private boolean isZeroVersion(String[] arr) {
		// Null or empty arrays count as zero and empty segments are skipped, so only a non-zero
		// number marks a real bound.
		if (arr == null || arr.length == 0) {
			return true;
		}
		boolean result = true;
		for (String s : arr) {
			if (!TextUtils.isEmpty(s)) {
				if (Integer.valueOf(s) != 0) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	private String getAppVersionName() {
		// Stays null if the package lookup fails.
		String versionName = null;
		try {
			PackageManager packageManager = APP.getAppContext().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(APP.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

}
