/*
 * Keeps a download's extra attributes as string pairs in an ArrayMap and offers typed readers for
 * the install, manager and ireader flags, package name and version code. fill and fromJson fill
 * the map from arguments or a JSON object, and toJson writes it back out. After a package is
 * installed, reportInstalled runs on a pool thread. It searches the manager's task list for the
 * download whose package matches, deletes its saved file and hands the callback details to
 * postCallback, which sends a signed form post.
 */
package com.torbedor.iReader.fileDownload;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileInforExt {

	public static final String KEY_CALLBACK_URL = "callback_url";
	public static final String KEY_IS_INSTALL = "IsInstall";
	public static final String KEY_APK_PACKAGE_NAME = "ApkPackageName";
	public static final String KEY_IS_2_MANAGER = "Is2Manager";

	public static final String KEY_VERSION = "version";
	public static final String KEY_VERSION_CODE = "versioncode";
	public static final String KEY_IREADER = "ireader";
	/**
	 * Holds the same key string as KEY_CALLBACK_URL, so both constants address one map entry.
	 */
	public static final String KEY_CALLBACK_URL_LEGACY = "callback_url";
	public static final String KEY_APP_ID = "appId";
	public static final String KEY_BOOK_ID = "bookId";

	/**
	 * Values are kept as text: install and manager flags as "1" or "0", the ireader flag as "true"
	 * or "false", and the version code as decimal digits.
	 */
	private ArrayMap<String, String> extras = new ArrayMap<>();

	public void put(String key, String value) {
		extras.put(key, value);
	}

	public void remove(String key) {
		extras.remove(key);
	}

	/**
	 * Returns "" for an empty key or an absent key, so callers can test emptiness without a null
	 * check.
	 */
	public String getValue(String key) {
		if (StringUtil.isEmpty(key)) {
			return "";
		}
		return extras.containsKey(key) ? extras.get(key) : "";
	}

	/**
	 * Returns an empty object when the map is empty. If writing any entry throws, it returns null
	 * rather than a partly filled object.
	 */
	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			if (extras == null || extras.isEmpty()) {
				return json;
			}
			for (Map.Entry<String, String> entry : extras.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				json = null;
			} catch (Exception e2) {
				e = e2;
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * True only when the stored text is exactly "1", which is how fill encodes a true flag.
	 */
	public boolean isManager2() {
		return extras.containsKey(KEY_IS_2_MANAGER) && extras.get(KEY_IS_2_MANAGER).equals("1");
	}

	public boolean isInstalled() {
		return extras.containsKey(KEY_IS_INSTALL) && extras.get(KEY_IS_INSTALL).equals("1");
	}

	public boolean isIreader() {
		// Compared ignoring case with "true", matching the String.valueOf(boolean) text that fill
		// and fromJson store.
		return extras.containsKey(KEY_IREADER) && extras.get(KEY_IREADER).equalsIgnoreCase("true");
	}

	public String getApkPackageName() {
		return extras.containsKey(KEY_APK_PACKAGE_NAME) ? extras.get(KEY_APK_PACKAGE_NAME) : "";
	}

	/**
	 * An absent key gives 0. Text that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getVersionCode() {
		return extras.containsKey(KEY_VERSION_CODE) ? Integer.parseInt(extras.get(KEY_VERSION_CODE)) : 0;
	}

	/**
	 * Overwrites only the keys it names and leaves others, such as bookId or appId, in place.
	 * Example: mFinshInstall true, mVersionCode 12 and mIsIreader false store IsInstall "1",
	 * versioncode "12" and ireader "false".
	 */
	public final void fill(String mCallBackURL, String mPackageName, String mVersionName, int mVersionCode,
			boolean mIsIreader, boolean mFinshInstall, boolean mTomanager) {
		put(KEY_IS_INSTALL, mFinshInstall ? "1" : "0");
		put(KEY_APK_PACKAGE_NAME, mPackageName);
		put(KEY_IS_2_MANAGER, mTomanager ? "1" : "0");
		put(KEY_VERSION, mVersionName);
		put(KEY_VERSION_CODE, String.valueOf(mVersionCode));
		put(KEY_VERSION, mVersionName);
		put(KEY_IREADER, String.valueOf(mIsIreader));
		put(KEY_CALLBACK_URL, mCallBackURL);
	}

	/**
	 * A null json gives an empty instance. A missing IsInstall defaults to "1", and a missing or
	 * non-numeric versioncode becomes "0" through optInt. If anything throws partway through,
	 * entries already put are kept.
	 */
	public static final FileInforExt fromJson(JSONObject json) {
		FileInforExt fileInforExt = new FileInforExt();
		if (json != null) {
			try {
				String mFinshInstall = json.optString(KEY_IS_INSTALL, "1");
				String mPackageName = json.optString(KEY_APK_PACKAGE_NAME, "");
				String mTomanager = json.optString(KEY_IS_2_MANAGER, "");
				String mVersionName = json.optString(KEY_VERSION);
				int mVersionCode = json.optInt(KEY_VERSION_CODE);
				boolean mIsIreader = json.optBoolean(KEY_IREADER, false);
				String mCallBackURL = json.optString(KEY_CALLBACK_URL, "");
				// bookId is copied only when present and non-empty, so an empty value never
				// overwrites the map.
				if (json.has(KEY_BOOK_ID)) {
					String bookId = json.optString(KEY_BOOK_ID, "");
					if (!TextUtils.isEmpty(bookId)) {
						fileInforExt.put(KEY_BOOK_ID, bookId);
					}
				}

				// isDiffUpdate and updateURL are copied together, and only when isDiffUpdate is
				// non-empty.
				String isDiff = json.optString("isDiffUpdate");
				if (!TextUtils.isEmpty(isDiff)) {
					fileInforExt.put("isDiffUpdate", isDiff);
					String url = json.optString("updateURL");
					fileInforExt.put("updateURL", url);
				}

				fileInforExt.put(KEY_IS_INSTALL, mFinshInstall);
				fileInforExt.put(KEY_APK_PACKAGE_NAME, mPackageName);
				fileInforExt.put(KEY_IS_2_MANAGER, mTomanager);
				fileInforExt.put(KEY_VERSION, mVersionName);
				fileInforExt.put(KEY_VERSION_CODE, String.valueOf(mVersionCode));
				fileInforExt.put(KEY_VERSION, mVersionName);
				fileInforExt.put(KEY_IREADER, String.valueOf(mIsIreader));
				fileInforExt.put(KEY_CALLBACK_URL, mCallBackURL);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileInforExt;
	}

	/**
	 * An empty package name returns at once without scheduling any work. The search runs on a pool
	 * thread, and any exception inside it is swallowed.
	 */
	public static final void reportInstalled(final String packName) {

		if (StringUtil.isEmpty(packName)) {
			return;
		}

		ThreadPoolHelper.submit(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<FileDownload> installedList = FileDownloadManager.getInstance().getTasks(4);
					// A null list is treated as an empty one.
					int count = installedList == null ? 0 : installedList.size();

					for (int i = 0; i < count; i++) {
						FileDownload mFileDownload = installedList.get(i);
						if (mFileDownload.mFileProperty != null && mFileDownload.mFileProperty.mFileInforExt != null) {
							FileInforExt ext = mFileDownload.mFileProperty.mFileInforExt;
							String curPackage = ext.getApkPackageName();

							// Tasks with no package name or a different one are skipped.
							if (StringUtil.isEmpty(curPackage) || !curPackage.equals(packName)) {
								continue;
							}

							String saveFilePath = mFileDownload.mFileProperty.mDownload_INFO.filePathName;
							// The file is deleted before the callback URL is checked, so it is
							// removed even when no callback is sent.
							FILE.delete(saveFilePath);

							String callbackURL = mFileDownload.mFileProperty.mFileInforExt.getValue(KEY_CALLBACK_URL);
							String appId = mFileDownload.mFileProperty.mFileInforExt.getValue(KEY_APP_ID);
							if (StringUtil.isEmpty(callbackURL)) {
								// Returning here, and again after posting, ends the search at the
								// first matching task, so later tasks with the same package are
								// left alone.
								return;
							}

							postCallback(callbackURL, appId, curPackage, "install");

							return;
						}
					}
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Builds form fields for the action flag, device IMEI, package name and display size, adding
	 * appId only when it is non-empty.
	 */
	public static final void postCallback(String callbackURL, String appId, String pkgName, String flag) {
		if (StringUtil.isEmpty(callbackURL)) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("flag", flag);
		params.put("imei", DeviceInfor.getOriginIMEI());
		params.put("pkgName", pkgName);
		params.put("displayW", String.valueOf(DeviceInfor.DisplayWidth()));
		params.put("displayH", String.valueOf(DeviceInfor.DisplayHeight()));
		if (!TextUtils.isEmpty(appId)) {
			params.put(KEY_APP_ID, appId);
		}

		// Called only after every field has been placed in the map.
		BaseAccountLogin.signParams(params);

		HttpChannel httpChanel = new HttpChannel();
		// The listener ignores every event, so neither the response nor a failure is reported to
		// the caller.
		httpChanel.setEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpClientBase channel, int state, Object param) {
			}
		});

		httpChanel.postForm(URL.appendURLParam(callbackURL), params);

	}

}
