/*
 * Keeps plugins current by fetching download records for newer plugin packages and installing
 * them, and reports each outcome as a broadcast. checkForceUpdate reads the installed versions and
 * takes the force-update ids from a PluginConfig class loaded from the pluginwebdiff_config
 * plugin. It posts all those ids in one request and queues each newer package that comes back.
 * updatePlugin does the same for a single id with a GET request. Queued FileDownloadInfor records
 * wait in pendingInfos until installDownloaded installs the file on disk, cancels the download or
 * starts it. The single instance shares installedVersions, pendingInfos and downloadingIds among
 * all callers, and its receiver updates them when an install broadcast arrives.
 */
package com.torbedor.iReader.plugin.dync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FileInforExt;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.DefaultJsonListener;
import com.torbedor.iReader.idea.HttpJsonChannel;
import com.torbedor.iReader.idea.JsonResponse;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.plugin.AssetPlugin;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件升级： 1. 强制升级插件列表，由配置文件决定需要强制升级的插件 2. 更新插件版本信息的缓存
 * 更新流程 1. 获取强制升级列表 2. 请求强制升级插件更新 3. 发送插件安装广播，删除更新缓存
 */
public class PluginUpdater {

	private static PluginUpdater instance;

	/**
	 * The install receiver stores this as an id's version after an action_plugin_install
	 * broadcast, so isVersionInstalled then returns true for any requested version.
	 */
	public static int invalidVersion = Integer.MAX_VALUE;
	/**
	 * Error code that updatePlugin answers with an installed broadcast rather than a failure
	 * broadcast.
	 */
	public static int ERROR_NO_PLUGIN = 1;

	// 插件是否正在下载
	private HashSet<String> downloadingIds;
	/**
	 * Download records waiting for installation, keyed by plugin id (the record's mFileName). They
	 * are filled from server replies and removed by markPluginFailed and by the install receiver.
	 */
	private ConcurrentHashMap<String, FileDownloadInfor> pendingInfos;
	/**
	 * Last known version per plugin id, filled from PluginManager and overwritten by the receiver
	 * and by markPluginFailed.
	 */
	private ConcurrentHashMap<String, Double> installedVersions;

	private PluginUpdater() {
		pendingInfos = new ConcurrentHashMap<String, FileDownloadInfor>();
		downloadingIds = new HashSet<String>();
		installedVersions = new ConcurrentHashMap<String, Double>();

		// Both actions are registered, but the receiver changes state only for
		// action_plugin_install.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_plugin_install");
		filter.addAction("action_plugin_download");

		ActionManager.registerBroadcastReceiver(installReceiver, filter);
	}

	public static PluginUpdater getInstance() {
		if (instance == null) {
			// The synchronized recheck stops two racing threads from each building an instance and
			// each registering a receiver.
			synchronized (PluginUpdater.class) {
				if (instance == null)
					instance = new PluginUpdater();
			}
		}
		return instance;
	}

	public void checkForceUpdate() {
		loadInstalledVersions();
		HashMap<String, Double> updateList = getForceUpdateList();
		// Returns null when no installed plugin is on the force list, and then no request is sent.
		byte[] data = buildUpdateRequest(updateList);

		if (data != null) {
			HttpChannel channel = new HttpChannel();

			channel.setEventListener(new HttpEventListener() {

				@Override
				public void onHttpEvent(HttpClientBase httpClient, int event, Object param) {
					// Event 6 carries the response bytes as param. Event 0 produces a failure
					// broadcast for every requested id, and all other events are ignored.
					if (event == 6) {
						try {
							String result = new String((byte[]) param, "UTF-8");
							JSONObject objRoot = new JSONObject(result);
							JSONArray objArray = objRoot.optJSONArray("data");

							int length = 0;
							if (objArray != null) {
								length = objArray.length();
							}

							for (int i = 0; i < length; i++) {
								JSONObject obj = objArray.getJSONObject(i);
								// Each element's data field holds a JSON array encoded as a
								// string, so it is parsed a second time.
								JSONArray pluginArray = new JSONArray(obj.optString("data"));

								for (int j = 0; j < pluginArray.length(); j++) {
									FileDownloadInfor info = parseDownloadInfo(pluginArray.optJSONObject(j));
									// Only packages newer than PluginManager's version are queued.
									// For example, installed 3 and offered 4 means the record is
									// queued and installDownloaded runs at once.
									if (info != null && PluginManager.getPluginVersion(info.mFileName) < info.mVersion) {
										pendingInfos.put(info.mFileName, info);
										installDownloaded(info.mFileName);
									}
								}
							}

							// Requested ids for which the server offered nothing newer are
							// announced as installed at their recorded version.
							for (String pluginId : updateList.keySet()) {
								if (!pendingInfos.containsKey(pluginId)) {
									broadcastInstalled(pluginId, installedVersions.get(pluginId));
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							// A parse error at any point sends a failure broadcast for every
							// requested id, including ids that were already queued.
							broadcastFailure(updateList);
						}
					} else if (event == 0) {
						broadcastFailure(updateList);
					}
				}
			});

			StringBuilder sb = new StringBuilder(URL.URL_INIT_MSG_TASK);
			String packageName = APP.getAppContext().getPackageName();

			if (packageName != null)
				sb.append("?package=" + packageName);
			else
				sb.append("?package=");

			channel.postBytesWithoutEncoding(URL.appendURLParam(sb.toString()), data);
		}
	}

	private void broadcastFailure(HashMap<String, Double> plugins) {
		for (String pluginId : plugins.keySet()) {
			Intent intent = new Intent("action_plugin_info");
			intent.putExtra("actionSuccess", false);
			intent.putExtra("pluginId", pluginId);
			intent.putExtra("noPlugin", false);
			ActionManager.sendBroadcast(intent);
		}
	}

	/**
	 * Returns false when no version is recorded. For example, a recorded 5.0 satisfies a request
	 * for 4.0 or 5.0 but not 5.1.
	 */
	public boolean isVersionInstalled(String pluginId, double version) {
		Double installVersion = installedVersions.get(pluginId);
		return (installVersion != null) && installVersion >= version;
	}

	/**
	 * Adds or overwrites entries only; ids that are no longer installed keep their old entries.
	 */
	private void loadInstalledVersions() {
		ConcurrentHashMap<String, Plug_Manifest> installedList = PluginManager.getInstalledPlugin();
		if (installedList != null) {
			for (String pluginId : installedList.keySet()) {
				Plug_Manifest meta = installedList.get(pluginId);
				if (meta != null) {
					double version = meta.getVersion();
					installedVersions.put(pluginId, version);
				}
			}
		}
	}

	public HashMap<String, Double> getForceUpdateList() {
		HashMap<String, Double> dataList = new HashMap<String, Double>();
		ArrayList<String> forceUpdateList = null;
		try {
			// The force list comes from a class inside a plugin, reached by reflection through the
			// application class loader. If loading or invoking fails, the list stays null and an
			// empty map is returned.
			if (PluginManager.loadDiffPlugin("pluginwebdiff_config")) {
				Class<?> c = IreaderApplication.getInstance().getClassLoader().loadClass(
						"com.torbedor.iReader.plugin.config.PluginConfig");
				Method method = c.getDeclaredMethod("getForceUpdatePlugins");
				forceUpdateList = (ArrayList<String>) method.invoke(null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only installed ids are kept, each paired with its installed version.
		for (String pluginId : installedVersions.keySet()) {
			if (forceUpdateList != null && forceUpdateList.contains(pluginId)) {
				dataList.put(pluginId, installedVersions.get(pluginId));
			}
		}
		return dataList;
	}

	/**
	 * Builds a form body, tasks=17&versions=0&data={"17":[{"id":...,"version":...},...]}, with the
	 * JSON key equal to the tasks value. It returns null for a null or empty map.
	 */
	private byte[] buildUpdateRequest(HashMap<String, Double> dataList) {
		byte[] resoult = null;
		if (dataList != null && dataList.size() > 0) {
			JSONObject pluginJson = new JSONObject();
			JSONArray array = new JSONArray();
			for (String k : dataList.keySet()) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("id", k);
					obj.put("version", dataList.get(k));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(obj);
			}

			try {
				pluginJson.put(String.valueOf(17), array);
				resoult = ("tasks=" + 17 + "&versions=" + 0 + "&data=" + pluginJson.toString()).getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return resoult;
	}

	public void updatePlugin(String pluginId, Double pluginVersion, boolean forceUpdate) {

		if (StringUtil.isEmpty(pluginId))
			return;

		// Loaded on demand, so a call made before checkForceUpdate still sees the installed
		// versions.
		if (installedVersions.size() == 0) {
			loadInstalledVersions();
		}

		Double innerVersion = installedVersions.get(pluginId);

		// Without forceUpdate, an installed version strictly higher than the requested one ends
		// the call. For example, installed 5 and requested 4 sends an installed broadcast. Equal
		// versions still go to the server.
		if ((!forceUpdate) && innerVersion != null && innerVersion > pluginVersion) {
			broadcastInstalled(pluginId, pluginVersion);
		} else {
			// A record that is already queued goes straight to installation without a new request.
			if (pendingInfos.containsKey(pluginId)) {
				installDownloaded(pluginId);
			} else {
				// Allows one request per id in flight; a repeated call returns silently and sends
				// no broadcast of its own.
				if (downloadingIds.contains(pluginId))
					return;
				downloadingIds.add(pluginId);

				HttpJsonChannel<FileDownloadInfor> channel = new HttpJsonChannel<FileDownloadInfor>() {

					@Override
					protected FileDownloadInfor parseBody(String s) throws JSONException {
						return parseJson(s);
					}

					// 解析返回的Json串，转化为实体bean
					protected FileDownloadInfor parseJson(String json) throws JSONException {
						return parseDownloadInfo(new JSONObject(json));
					}
				};
				channel.setListener(new DefaultJsonListener<FileDownloadInfor>() {

					@Override
					public void onSuccess(JsonResponse<FileDownloadInfor> resoult) {

						FileDownloadInfor info = resoult.body;

						// A reply with nothing newer than PluginManager's version is announced as
						// installed at the requested version.
						if (info != null && PluginManager.getPluginVersion(info.mFileName) < info.mVersion) {
							pendingInfos.put(info.mFileName, info);
							installDownloaded(info.mFileName);
						} else {
							broadcastInstalled(pluginId, pluginVersion);
						}

						// Cleared after success and after error, so later calls can request again.
						downloadingIds.remove(pluginId);

					};

					@Override
					public void onError(int errorCode, String msg) {
						if (errorCode == ERROR_NO_PLUGIN) {
							broadcastInstalled(pluginId, pluginVersion);
						} else {
							Intent intent = new Intent("action_plugin_info");
							intent.putExtra("actionSuccess", false);
							intent.putExtra("pluginId", pluginId);
							// Inside this branch, noPlugin is true for every code except 0.
							intent.putExtra("noPlugin", errorCode != 0);
							ActionManager.sendBroadcast(intent);
						}
						downloadingIds.remove(pluginId);
					};
				});

				String url = new StringBuilder(URL.URL_CLIENT_PLUGIN).append("?").append("plugin_id").append("=")
						.append(pluginId).append("&").append("plugin_version").append("=")
						.append((int) PluginManager.getPluginVersion(pluginId)).append("&").append("refresh").append("=")
						.append("1").append("&").append("package").append("=").append(APP.getPackageName()).toString();
				channel.get2(URL.appendURLParam(url));
			}

		}
	}

	// 安装已下载插件
	private void installDownloaded(String pluginId) {

		FileDownloadInfor info = pendingInfos.get(pluginId);

		// Does nothing when no record is queued or when the record's downloadStatus is 1.
		if (info == null || info.mDownload_INFO.downloadStatus == 1) {
			return;
		}

		// The record is added to FileDownloadManager first; the end of the method then either
		// cancels or starts that download.
		FileDownloadManager.getInstance().add(info);
		String filePath = info.getFilePath();
		// -1 marks an absent installed or bundled default copy, so any real version compares above
		// it.
		Double installVersion = -1d;
		Double defaultVersion = -1d;
		boolean isCancle = false;
		if (PluginManager.getInstalledPlugin().containsKey(info.mFileName)) {
			installVersion = PluginManager.getInstalledPlugin().get(info.mFileName).getVersion();
		}
		if (PluginManager.getDefaultPlugin().containsKey(info.mFileName)) {
			defaultVersion = PluginManager.getDefaultPlugin().get(info.mFileName);
		}

		// A file already at the download path is checked and installed if acceptable; without a
		// file, the method goes on to start the download.
		if (FILE.isExist(filePath)) {
			if (!TextUtils.isEmpty(info.mFileInforExt.getValue("isDiffUpdate"))) {// 增量升级
				// A diff package is applied to the current APK to produce the full zip, and the
				// diff file is then deleted. If no zip results, or the zip is not a readable
				// package archive, a full download is retried and the method ends.
				PatchUtil.patch(PluginUtil.getAPKPath(info.mFileName), PluginUtil.getZipPath(info.mFileName), filePath);
				FILE.deleteFileSafe(new File(info.getFilePath()));
				if (!FILE.isExist(PluginUtil.getZipPath(info.mFileName))) {
					FileDownloadApkManager.retryFullPluginDownload(info);
					return;
				}

				PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager()
						.getPackageArchiveInfo(PluginUtil.getZipPath(info.mFileName), PackageManager.GET_META_DATA);
				if (null == packageInfo || null == packageInfo.applicationInfo) {
					FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.mFileName)));
					FileDownloadApkManager.retryFullPluginDownload(info);
					return;
				}
				
				AssetPlugin plugin = (AssetPlugin) PluginFactory.createPlugin(info.mFileName);
				Plug_Manifest meta = plugin.resolveManifest();
				double version = 0d;
				if (meta != null) {
					version = meta.getVersion();
				}

				// Installs only when the file's manifest version reaches the offered version and
				// beats both the default and the installed version. For example, offered 4,
				// default 3 and installed 3 installs a file of version 4; a file of version 3 is
				// deleted instead.
				if (version >= info.mVersion
						&& version > defaultVersion && version > installVersion) {// 安装
					PluginInstallManager.getInstance().install(plugin, info);
					isCancle = true;
				} else {// 版本不对，删除
					FILE.deleteFileSafe(new File(filePath));
				}

			} else {
				AssetPlugin plugin = (AssetPlugin) PluginFactory.createPlugin(info.mFileName);
				Plug_Manifest meta = plugin.resolveManifest();
				double version = 0d;
				if (meta != null) {
					version = meta.getVersion();
				}

				if (version >= info.mVersion
						&& version > defaultVersion && version > installVersion) {// 安装
					PluginInstallManager.getInstance().install(plugin, info);
					isCancle = true;
				} else {// 版本不对，删除
					FILE.deleteFileSafe(new File(filePath));
				}
			}
		}

		// An offered version no newer than the installed or default version is announced as
		// installed and its download is cancelled. The broadcast carries installVersion, which is
		// -1 when only a default copy exists.
		if (info.mVersion <= installVersion || info.mVersion <= defaultVersion) {// 服务器版本为已经安装版本
			isCancle = true;
			broadcastInstalled(pluginId, installVersion);
		}
		// isCancle covers both an install and a download that is not needed; otherwise the
		// download is started by its file path.
		if (isCancle) {
			FileDownloadManager.getInstance().cancel(info.getFilePath(), true);
		} else {
			FileDownloadManager.getInstance().start(info.mDownload_INFO.filePathName);
		}
	}

	public double getVersion2(String pluginId) {
		return 1;
	}

	private FileDownloadInfor parseDownloadInfo(JSONObject jsonObject) {
		// The type field is the plugin id. A missing or non-numeric version makes Double.valueOf
		// throw, because optString returns an empty string when the field is missing.
		String plugid = jsonObject.optString("type");
		String version = jsonObject.optString("version");
		String downloadtype = jsonObject.optString("downloadType", "1");
		String url = jsonObject.optString("downloadUrl", "");
		FileInforExt ext = new FileInforExt();
		ext.put("downloadtype", downloadtype);
		String filePath = PluginUtil.getZipPath(plugid);
		String diffUrl = jsonObject.optString("diffUrl", "");
		// With a diffUrl, the download goes to the diff URL and diff path, keeps the full URL as
		// updateURL, and sets isDiffUpdate, which installDownloaded checks.
		if (!TextUtils.isEmpty(diffUrl)) { // 增量升级特殊处理
			ext.put("updateURL", url);
			url = diffUrl;
			filePath = PluginUtil.getDiffZipPath(plugid);
			ext.put("isDiffUpdate", "true");
		}
		// The plugin directory is created before any download targets it.
		FILE.createDir(PluginUtil.getPlugDir(plugid));
		FileDownloadInfor resoultInfo = new FileDownloadInfor(8, filePath, 0, url, "", plugid,
				"", "", "", "", Double.valueOf(version), "", true, ext);
		resoultInfo.mAutoDownload = true;
		return resoultInfo;
	}

	// 广播插件已安装
	private void broadcastInstalled(String pluginId, double version) {
		Intent installIntent = new Intent("action_plugin_install");
		installIntent.putExtra("pluginId", pluginId);
		installIntent.putExtra("pluginVersion", version);
		installIntent.putExtra("actionSuccess", true);
		ActionManager.sendBroadcast(installIntent);
	}

	public void markPluginFailed(String pluginId) {
		// Records the version PluginManager now reports and clears the queued and in-flight state,
		// so a later updatePlugin call starts over. The failure broadcast carries no noPlugin
		// extra.
		installedVersions.put(pluginId, PluginManager.getPluginVersion(pluginId));
		downloadingIds.remove(pluginId);
		pendingInfos.remove(pluginId);

		Intent intent = new Intent("action_plugin_info");
		intent.putExtra("actionSuccess", false);
		intent.putExtra("pluginId", pluginId);
		ActionManager.sendBroadcast(intent);
	}

	private ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() == null)
				return;

			if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
				String pluginId = intent.getExtras().getString("pluginId");
				// After any install broadcast, the id passes every isVersionInstalled check and
				// its queued record is dropped.
				installedVersions.put(pluginId, new Double(PluginUpdater.invalidVersion));
				pendingInfos.remove(pluginId);
			}

		};
	};
}
