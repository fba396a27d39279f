/*
 * Bridges JSON commands from web pages to APK download, install and launch actions, and reports
 * per-package status back to page JavaScript. Action strings are routed through handleAction,
 * handleUseApp and handleDownloadStatus to DownloadParser builders and FileDownloadApkManager
 * calls. ApkStatus turns a package name or a download file name into a JSON status by combining
 * the download manager's record with the installed package info. checkAppStatus, notifyApkStatus
 * and onDownloadBroadcast send that JSON to JavaScript. The latter two only reach a callback
 * registered earlier on the web view by a RegisterProgressCallback action, and onDownloadBroadcast
 * throttles change broadcasts through the shared JsBridgeActions.lastActionTime.
 */
package app.apkdownload;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkDownloadBridge {

	/**
	 * Status verbs matched case-insensitively against the status argument of handleDownloadStatus.
	 */
	private String downloadAction = "download";
	private String openAction = "open";
	private String installAction = "install";
	private String pauseAction = "pause";
	private String uninstallAction = "uninstall";

	/**
	 * Parses result as app data, using its ApkUrl field as the download URL, then picks an action
	 * by status. Open and install fall back to starting a download when the app is not installed
	 * or the package file is absent, and pause is handed to toggleApkDownload. A JSONException is
	 * only logged.
	 */
	public void handleDownloadStatus(Activity act, String status, String result) {
		try {
			JSONObject object = new JSONObject(result);
			// Built once and shared by every branch below; a missing ApkUrl yields an empty URL.
			FileDownloadInfor property = DownloadParser.buildFromAppData(object, object.optString("ApkUrl", ""));
			if (!StringUtil.isEmpty(status) && !StringUtil.isEmpty(result)) {
				if (status.equalsIgnoreCase(downloadAction)) {
					FileDownloadApkManager.downloadApk(act, property);
				} else if (status.equalsIgnoreCase(openAction)) {
					// Launching needs both a package name from the extension info and an installed
					// package; otherwise this branch starts a download instead.
					if (property.mFileInforExt != null && ApkInstallUtil.isAppInstalled(act, property.mFileInforExt.getApkPackageName())) {
						ApkInstallUtil.launchApp(act, property.mFileInforExt.getApkPackageName());
					} else {// 就算可以安装包没有安装就下载安装包。
						FileDownloadApkManager.downloadApk(act, property);
					}

				} else if (status.equalsIgnoreCase(installAction)) {
					String apkFilePath = property.getFilePath();
					// The path comes from the built download info, so install runs only for a file
					// already present at that location.
					if (FILE.isExist(apkFilePath)) {
						ApkInstallUtil.installApk(act, apkFilePath);
					} else {
						FileDownloadApkManager.downloadApk(act, property);
					}

				} else if (status.equalsIgnoreCase(pauseAction)) {
					FileDownloadApkManager.toggleApkDownload(act, property);
				} else if (status.equalsIgnoreCase(uninstallAction)) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开"Data"字段中的网页。
	 */
	public void openPage(Activity atc, JSONObject data) {
		// A null data object or an empty Data field leaves url empty, and nothing is opened.
		String url = "";
		if (data != null) {
			url = data.optString("Data", "");
		}
		if (!StringUtil.isEmpty(url)) {
			WebNavigator.openWebPage(atc, url, true);
		}
	}

	/**
	 * 打开"Data"字段中的网页（无标题）。
	 */
	public void openBrowser(Activity atc, JSONObject data) {
		// Same lookup as openPage, but the page is opened through openWebNoTitle.
		String url = "";
		if (data != null) {
			url = data.optString("Data", "");
		}
		if (!StringUtil.isEmpty(url)) {
			WebNavigator.openWebNoTitle(atc, url);
		}
	}

	/**
	 * Entry point for page actions: addSoft downloads from the whole JSON object, and UseApp
	 * dispatches on its AppAction field. An empty action, a null object or any other action is
	 * ignored.
	 */
	public void handleAction(Activity act, AbsDownloadWebView webView, String action, JSONObject jsObj) {
		if (StringUtil.isEmpty(action) || jsObj == null) {
			return;
		}
		if (action.equalsIgnoreCase("addSoft")) {
			this.addSoftware(act, jsObj);
		} else if(action.equalsIgnoreCase("UseApp")){
			this.handleUseApp(act,webView,jsObj);
		}
	}

	/**
	 * Unlike downloadApp, the download info is parsed from the full command object rather than
	 * from an AppData sub-object plus a separate URL.
	 */
	private void addSoftware(Activity act, JSONObject json) {
		FileDownloadInfor property = DownloadParser.buildFromJson(json);
		FileDownloadApkManager.downloadApk(act, property);
	}
	
	/**
	 * Each sub-action reads its own fields from jsonData; any exception thrown by a sub-action is
	 * logged and swallowed here.
	 */
	private void handleUseApp(Activity act, AbsDownloadWebView webView, JSONObject jsonData){
		try {
			String url = jsonData.optString("Url", "");
			String apkAction = jsonData.optString("AppAction", "");
			if(apkAction.equalsIgnoreCase("apkDown")){
				//下载软件
				JSONObject appdata = jsonData.optJSONObject("AppData");
				this.downloadApp(act, url, appdata);
			}else if(apkAction.equalsIgnoreCase("apkPage")){
				//打开apk页面。
				WebNavigator.openWebNoTitle(act, url);
			}else if(apkAction.equalsIgnoreCase("CheckAppStatus")){
				//检查列表软件是否已经安装。
				this.checkAppStatus(act,(WebView)webView, jsonData);
			}else if(apkAction.equalsIgnoreCase("RegisterDownloadedCallback")){
			}else if(apkAction.equalsIgnoreCase("BeginHtmlGame")){
				//打开h5游戏页面
				WebNavigator.openWebNoTitle(act, url);
			}else if(apkAction.equalsIgnoreCase("OpenApp")) {
				// optString without a fallback returns an empty string when packName is missing,
				// and that is what reaches launchApp.
				String packageName = jsonData.optString("packName");
				ApkInstallUtil.launchApp(act, packageName);
			}else if(apkAction.equalsIgnoreCase("RegisterProgressCallbackSingle")) {
				// Single and batch registration are handled identically. The parsed callback goes
				// to registerApkMethod, and getRegisterApkMethod later supplies it to
				// notifyApkStatus and onDownloadBroadcast.
				AbsDownloadWebView.ApkCallback method = new AbsDownloadWebView.ApkCallback();
				method.parseFrom(jsonData);
				webView.registerApkMethod(method);
			}else if(apkAction.equalsIgnoreCase("RegisterProgressCallbackBatch")){
				AbsDownloadWebView.ApkCallback method = new AbsDownloadWebView.ApkCallback();
				method.parseFrom(jsonData);
				webView.registerApkMethod(method);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <code>
	 * {"Callback":"",//js回调方法名(String)
	 *  "AppList":[{"PackageName":"",//软件包名(String)
	 *				"Id":"",//软件id(String)
	 *				"ApkName":""//软件的下载文件名(String)
	 *				},{..}]}
	 * </code>
	 */
	public void checkAppStatus(Activity act, final WebView webView, JSONObject jsonData){
		// Builds {"result":[...]} with one ApkStatus JSON per listed app and delivers it on the UI
		// thread, where the WebView must be driven. getJSONArray and getString throw when AppList,
		// PackageName or Id is missing, and then no callback is sent.
		try {
			final String callBack = jsonData.optString("Callback","");
			JSONArray array = jsonData.getJSONArray("AppList");
			final int size = array == null ? 0 : array.length();
			JSONObject object = new JSONObject();
			JSONArray req = new JSONArray();
			for (int i = 0; i < size; i++) {
				JSONObject tmp = array.getJSONObject(i);
				String packageName = tmp.getString("PackageName");
				String id = tmp.getString("Id");
				String apkName = tmp.optString("ApkName","");
				String zyMark = tmp.optString("InstallSource");
				// Checked only after the getString calls, so an entry lacking either key aborts
				// the whole list instead of being skipped.
				if(StringUtil.isEmpty(packageName)){
					continue;
				}
				ApkStatus status = new ApkStatus(packageName, id, apkName, zyMark);
				JSONObject obj = status.toJson(act);
				if (obj != null) {
					req.put(obj);
				}
			}
			object.put("result", req);
			// Serialized before posting, so the Runnable captures only final strings.
			final String result = object.toString();
			act.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					JsBridgeActions.callJs(webView, callBack, result);
				}
				
			});
			
		} catch (JSONException e) {
		}
		
	}
	
	/**
	 * 通知网页此apk状态，回调已注册的js方法。
	 * json String result格式如下：
	 * {"PackageName":"",
	 * 	"Id":"",
	 * 	"Status":100,
	 * 	"Version":0,
	 * 	"Progress":0
	 * 	}
	 */
	public void notifyApkStatus(CustomWebView webView, String pacakgeName){
		// Status is computed from the package name alone, so ApkStatus.toJson finds the download
		// by matching the package among the manager's records. Nothing is sent unless a callback
		// was registered.
		if(StringUtil.isEmpty(pacakgeName) || webView == null){
			return;
		}
		ApkStatus apkStatus = new ApkStatus(pacakgeName, "", "","");
		AbsDownloadWebView.ApkCallback method = webView.getRegisterApkMethod();
		if(method != null){
			JsBridgeActions.callJs(webView, method.callbackName, apkStatus.toJson(webView.getContext()).toString());
		}
	}
	
	
	/**
	 * Pushes a status update for the broadcast's file to the registered callback, but only if it
	 * is active and either has no package filter or matches the package. A change broadcast within
	 * 500 ms of the last accepted one is dropped. With lastActionTime 1000, a change at 1400
	 * returns early, while one at 1501 is sent and becomes the new mark.
	 */
	protected void onDownloadBroadcast(final CustomWebView mWebView,String action, Bundle bundle) {
		if (mWebView == null || bundle == null) {
			return;
		}
		String apkName = bundle.getString("FileName");
		if (StringUtil.isEmpty(apkName)) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (StringUtil.isEmpty(action)) {
			return;
		}
		if (action.equals("com.torbedor.iReader.download.Change")) {
			// The timestamp is static on JsBridgeActions, so this throttle is shared by every
			// bridge and web view, and only change broadcasts update it.
			if (now <= JsBridgeActions.lastActionTime + 500) {
				return;
			}
			JsBridgeActions.lastActionTime = now;
		}
		if (action.equals("com.torbedor.iReader.download.Cancel")) {
			// A cancelled download may carry no package name. It is then reported with an empty
			// one, which matches only callbacks that have no package filter.
			String packageName = bundle.getString("PackageName");
			if (StringUtil.isEmpty(packageName)) {
				packageName = "";
			}
			ApkStatus apkStatusc = new ApkStatus(packageName, "", apkName,"");
			AbsDownloadWebView.ApkCallback method = mWebView.getRegisterApkMethod();
			if(method != null && method.isActive()){
				if(StringUtil.isEmpty(method.packageName) || method.packageName.equals(packageName)){
					JsBridgeActions.callJs(mWebView, method.callbackName, apkStatusc.toJson(mWebView.getContext()).toString());
				}
			}
		} else {
			// Other actions look up the download record by its full path; without a record or its
			// extension info, no status is sent.
			String filePath = FileDownloadConfig.getDownloadFullPath(apkName);
			FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(filePath);
			if (property != null && property.mFileInforExt != null) {
				ApkStatus apkStatus = new ApkStatus(property.mFileInforExt.getApkPackageName(), "", apkName,"");
				AbsDownloadWebView.ApkCallback method = mWebView.getRegisterApkMethod();
				if (method != null && method.isActive()) {
					if(StringUtil.isEmpty(method.packageName) || method.packageName.equals(property.mFileInforExt.getApkPackageName())){
						JsBridgeActions.callJs(mWebView, method.callbackName, apkStatus.toJson(mWebView.getContext()).toString());
					}
				}
			}
		}

	}
	
	private void downloadApp(Activity act,String url,JSONObject appdata){
		FileDownloadInfor property = DownloadParser.buildFromAppData(appdata, url);
		FileDownloadApkManager.downloadApk(act, property);
	}

	/**
	 * Status codes returned to the page; 301 marks an installed app whose version name ends with
	 * the install source mark.
	 */
	public static final class ApkStatus {
		public static final int statusNone = 100;
		public static final int statusPaused = 200;
		public static final int statusInstalled = 300;
		public static final int statusDownloaded = 400;
		public static final int statusFailed = 500;
		public static final int statusUnknown = 600;
		public static final int statusUpdatable = 301;

		private static final String keyPackageName = "PackageName";
		private static final String keyId = "Id";
		private static final String keyStatus = "Status";
		private static final String keyVersion = "Version";
		private static final String keyProgress = "Progress";
		private static final String keyApkName = "ApkName";
		private static final String keyInstallSource = "InstallSource";

		public String packageName, apkId, apkName,installSource;

		/**
		 * Only the bridge creates instances. An empty apkName changes how toJson finds the
		 * download, and a blank installSource skips the updatable check.
		 */
		private ApkStatus(String mPackageName, String mApkId, String mApkName, String zyMark) {
			this.packageName = mPackageName;
			this.apkId = mApkId;
			this.apkName = mApkName;
			this.installSource = zyMark;
		}

		/**
		 * Derives the page status in three steps: find the download record, map its state, then
		 * refine the result with installed package info. Version is the installed versionCode or
		 * -1, and Progress is the record's percentage or 0.
		 */
		protected JSONObject toJson(Context ctx) {
			final JSONObject object = new JSONObject();
			int status = statusNone;
			int mApkVersionCode = -1;
			try {
				// 获取下载进度。
				double percentage = 0;
				FileDownloadInfor property = null;
				String filePath = FileDownloadConfig.getDownloadFullPath(apkName);
				// Without a file name, the record is found by scanning the manager's list for a
				// matching package; the first match wins, and no match leaves property null.
				if (StringUtil.isEmpty(apkName)) {
					ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFilePropertys(6);
					int size = items == null ? 0: items.size();
					for(int i = 0; i < size; i++){
						FileDownloadInfor p = items.get(i);
						if(p.mFileInforExt != null && !StringUtil.isEmpty(packageName)
								&& !StringUtil.isEmpty(p.mFileInforExt.getApkPackageName()) && p.mFileInforExt.getApkPackageName().equals(packageName)){
							property = p;
							break;
						}
					}
				} else {
					property = FileDownloadManager.getInstance().getProperty(filePath);
				}

				if (property != null) {
					percentage = property.mDownload_INFO.mPercentage;
					// Codes 1 and 2 give paused and failed only for downloads that are not
					// automatic. Code 4 gives downloaded only if the file still exists, and
					// anything else stays statusNone.
					switch (property.mDownload_INFO.downloadStatus) {
					case 1:
			        	if(!property.mAutoDownload){
				            status = statusPaused;
			        	}
						break;
					case 2:
			        	if(!property.mAutoDownload){
				            status = statusFailed;
			        	}
						break;
					default:
						break;
					case 4:
						// 下载完成后，检查文件的存在性。
						if (FILE.isExist(property.getFilePath())) {
							status = statusDownloaded;
						}
					}
				}

				// 仅在无下载状态或已下载时，进一步判断安装情况。
				if (status == statusNone || status == statusDownloaded) {
					// Paused and failed states are reported as they are, without checking
					// installation.
					PackageInfo pInfo = ApkInstallUtil.getPackageInfo(ctx, packageName);
					if (pInfo != null) {
						mApkVersionCode = pInfo.versionCode;
						// With a record, installed is reported only when the record's version code
						// equals the installed one. For example, record 12 with installed 11 keeps
						// the status from the download step.
						if (property != null) {
							// 下载的版本与已安装版本相同时视为已安装。
							if (property.mFileInforExt != null) {
								if (property.mFileInforExt.getVersionCode() == pInfo.versionCode) {
									status = statusInstalled;
								}
							}
						} else {
							// 没有下载记录,认为是已经安装状态。
							status = statusInstalled;
						}
						// For example, installSource "_m" with an installed versionName "2.1_m"
						// turns installed into 301, while a blank mark skips this check.
						if (status == statusInstalled && !StringUtil.isBlank(installSource)) {
							if (!StringUtil.isBlank(pInfo.versionName) && pInfo.versionName.endsWith(installSource)) {
								status = statusUpdatable;
							}
						}
					} else if (FILE.isExist(filePath)) {
						// 未安装，安装包已经存在
						status = statusDownloaded;
					}
				}

				object.put(keyPackageName, packageName);
				object.put(keyId, apkId);
				object.put(keyStatus, status);
				object.put(keyVersion, mApkVersionCode);
				object.put(keyProgress, percentage);

			} catch (JSONException e) {
			}
			// The object is returned even if a put failed, so callers never get null from this
			// method.
			return object;
		}
	}
	
	/**
	 * 检测网络状态。
	 */
	public void checkNetwork(final AbsDownloadWebView webView){
		// A net type of -1 is treated as no network. The page receives netWorkCheck(true) when a
		// network is present and false otherwise, posted to the view's thread.
		final boolean isNetInValid = Device.getNetType() == -1;
		webView.post(new Runnable(){

			@Override
			public void run() {
				webView.loadUrl("javascript:netWorkCheck("+(!isNetInValid)+")");
			}
			
		});
	}

	/**
	 * Records a statistics event with pos 2 before starting the capture activity on the current
	 * activity.
	 */
	public void startCaptureActivity(JSONObject json) {

		// 统计
		IPlatform mPlatform = new PlatForm();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pos","2");
		mPlatform.event("sd05", map);
		
		mPlatform.startCaptureActivity(APP.getCurrActivity());
	}
}
