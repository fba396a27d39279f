/*
 * Turns several kinds of APK download requests into FileDownloadInfor records: a link carrying
 * query parameters, two JSON object layouts, a JSON string and a Bundle. Every builder reduces the
 * file name to its last path segment through getFullPath. Each then fills a FileInforExt with a
 * report URL, package name, version code and flags, and attaches it to the record. Only
 * downloadFromLink acts on the result itself, either opening the market page or handing the record
 * to FileDownloadApkManager. The other builders return the record, or null when required fields
 * are missing or parsing fails.
 */
package app.apkdownload;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileInforExt;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class DownloadParser {
	
	
	
	/**
	 * 获得文件的完整路径
	 */
	public static final String getFullPath(String fileName) {
		
		// new File(name).getName() keeps only the last path segment, so "a/b/app.apk" reaches the
		// download directory helper as "app.apk". A null name is passed through as null.
		return FileDownloadConfig.getDownloadFullPath(fileName == null ? null : new File(fileName).getName());
	}
	
	
	public static final void downloadFromLink(Activity act, String linkURL) {
		// An empty link is ignored without any feedback.
		if(StringUtil.isEmpty(linkURL)) {
			
			return;
		}
		
		try {
			Uri uri = Uri.parse(linkURL);
			
			String APP_ID = uri.getQueryParameter("id");
			String typeStr = uri.getQueryParameter("type");
			String downloadUrl = uri.getQueryParameter("appurl");
			String appName = uri.getQueryParameter("appname");
			String fileName = uri.getQueryParameter("filename");
			String packageName = uri.getQueryParameter("packagename");
			String appIcon = uri.getQueryParameter("softicon");
			String versionCodeStr = uri.getQueryParameter("versionCode");
			
			// A missing type makes parseInt throw NumberFormatException, and so does a non-numeric
			// type or versionCode. The catch below turns that into a silent return.
			int type = Integer.parseInt(typeStr);
			switch (type) {
			// Type 1 opens the market web page and ignores every other parameter.
			case 1:
				WebNavigator.openWebPage(act, URL.URL_MARKET, true);
				break;
			default:
				// All other types need both appurl and filename, or nothing is downloaded.
				if(TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(fileName)) {
					return;
				}
				
				String filePath = getFullPath(fileName);
				FileDownloadInfor data = new FileDownloadInfor(6, filePath, 
						downloadUrl, appIcon, fileName, "", -1, appName, true);
				
				String mCallBackURL = JsBridgeActions.getApkReportUrl(APP_ID);
				FileInforExt fileInforExt = new FileInforExt();
				// An absent versionCode becomes -1. The last flag is true only for type 2, so type
				// 3, for example, downloads with it false.
				fileInforExt.fill(mCallBackURL, packageName, "", StringUtil.isEmpty(versionCodeStr) ? -1 : Integer.parseInt(versionCodeStr), false, true, type == 2);
				// The id is stored under "appId" next to the report URL, the same key the other
				// builders use.
				fileInforExt.put("appId", APP_ID);
				data.mFileInforExt = fileInforExt;
				
				FileDownloadApkManager.downloadApk(act, data);
				break;
			}
		} catch(NullPointerException ne){
			return;
		} catch(NumberFormatException e){
			return;
		}
	}
	
	/**
	 * Only downloadurl and filename_apk are required: getString throws when either is missing, and
	 * any exception leaves the result null. The optional fields fall back to empty strings or 0.
	 */
	public static final FileDownloadInfor buildFromJson(JSONObject obj) {
		FileDownloadInfor data = null;
		
		try {
			String downloadURL = obj.getString("downloadurl");
			String fileName = obj.getString("filename_apk");
			String name = obj.optString("softname");
			String packageName = obj.optString("packagename");
			int versioncode = obj.optInt("versioncode");
			String imageURL = obj.optString("softicon");
			String appsize = obj.optString("size");
			String des = obj.optString("introduce");
			String callbackurl = obj.optString("callback_url");
			String versionCode = obj.optString("version");
			FileInforExt fileInforExt = new FileInforExt();
			// Unlike the other builders, the report URL here is taken directly from callback_url
			// rather than built by JsBridgeActions.
			fileInforExt.fill(callbackurl, packageName, versionCode, versioncode, false, true, true);
			String filePath = getFullPath(fileName);
			data = new FileDownloadInfor(
					6, filePath, 0, downloadURL, imageURL, fileName,
					appsize, "", "", des, versioncode, name, true, fileInforExt);
		} catch (Exception e) {
		}
		
		return data;
	}
	
	/**
	 * 从应用的其他数据中解析Json获得DownloadData
	 */
	public static final FileDownloadInfor buildFromAppData(JSONObject jsonObject, String url) {
		FileDownloadInfor data = null;
		try {
			// Every lookup has a default, so a missing ApkName still yields a record, with an
			// empty file name.
			String apkName = jsonObject.optString("ApkName", "");
			String showName = jsonObject.optString("ShowName", "");
			String iconURL = jsonObject.optString("IconUrl", "");
			String apkSize = jsonObject.optString("ApkSize", "");
			int versioncode = jsonObject.optInt("versioncode");
			String apkPackageName = jsonObject.optString("ApkPackageName", "");
			// IsInstall defaults to "1" and Is2Manager to "", so unless the JSON says otherwise
			// the install flag is true and the manager flag false.
			String isInstall = jsonObject.optString("IsInstall", "1");
			String isToManager = jsonObject.optString("Is2Manager", "");
			String appId = jsonObject.optString("id", "");
			String versionCode = jsonObject.optString("version");
			String filePath = getFullPath(apkName);
			
			String callbackurl = JsBridgeActions.getApkReportUrl(appId);
			FileInforExt fileInforExt = new FileInforExt();
			fileInforExt.fill(callbackurl, apkPackageName, versionCode, versioncode, false, isInstall.equals("1"), isToManager.equals("1"));
			fileInforExt.put("appId", appId);
			
			// The download URL comes from the url argument, not from the JSON.
			data = new FileDownloadInfor(
					6, filePath, 0, url, iconURL, apkName, apkSize
					, "", "", "", versioncode, showName, true, fileInforExt);
		} catch(NullPointerException ne){
		}
		
		return data;
	}
	

	/**
	 * 从Bundle中解析下载信息
	 */
	public static final FileDownloadInfor buildFromBundle(Bundle bundle) {
		FileDownloadInfor downloadData = null;
		// A null bundle yields null.
		if(bundle != null) {
			try{
				String downloadURL = bundle.getString("URL");
				String fileName = bundle.getString("FileName");
				String packageName = bundle.getString("PackageName");
				String showName = bundle.getString("ShowName");
				String iconURL = bundle.getString("IconURL");
				String apkSize = bundle.getString("ApkSize");
				String appId = bundle.getString("Id");
				
				// Both URL and FileName must be non-empty, or null is returned before anything is
				// built.
				if (StringUtil.isEmptyNull(downloadURL) || StringUtil.isEmptyNull(fileName)) {
					return null;
				}
				
				String filePath = getFullPath(fileName);
				String callbackurl = JsBridgeActions.getApkReportUrl(appId);
				FileInforExt fileInforExt = new FileInforExt();
				// The version code is fixed at 0 and both trailing flags are true for bundle
				// requests.
				fileInforExt.fill(callbackurl, packageName, "", 0, false, true, true);
				fileInforExt.put("appId", appId);
				downloadData = new FileDownloadInfor(6, filePath, downloadURL, iconURL, fileName, apkSize, 0, showName, true);
				downloadData.mFileInforExt = fileInforExt;
			}catch(NullPointerException e)
			{
				downloadData = null;
			}	
			
		}
		
		return downloadData;
	}
	
	/**
	 * 从Json字符串中解析下载信息
	 */
	public static final FileDownloadInfor buildFromUrlData(String jsonStr) {
		FileDownloadInfor downloadData = null;
		if(StringUtil.isEmpty(jsonStr)) {
			
			return downloadData;
		}
		
		try {
			JSONObject obj = new JSONObject(jsonStr);
			// This JSON uses short keys: url, file, pk, name, icon, size and appid.
			String downloadURL = obj.optString("url");
			String fileName = obj.optString("file");
			String packageName = obj.optString("pk");
			String showName = obj.optString("name");
			String iconURL = obj.optString("icon");
			String apkSize = obj.optString("size");
			String appId = obj.optString("appid");
			
			// Both emptiness checks must pass before a record is built.
			if (TextUtils.isEmpty(downloadURL) || TextUtils.isEmpty(fileName)) {
				return null;
			}
			
			if (StringUtil.isEmptyNull(downloadURL) || StringUtil.isEmptyNull(fileName)) {
				return null;
			}
			
			String filePath = getFullPath(fileName);
			String callbackurl = JsBridgeActions.getApkReportUrl(appId);
			FileInforExt fileInforExt = new FileInforExt();
			fileInforExt.fill(callbackurl, packageName, "", 0, false, true, true);
			fileInforExt.put("appId", appId);
			downloadData = new FileDownloadInfor(6, filePath, downloadURL, iconURL, fileName, apkSize, 0, showName, true);
			downloadData.mFileInforExt = fileInforExt;
		}catch(NullPointerException e)
		{
			downloadData = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return downloadData;
	}
	
	/**
	 * Returns the url field, or an empty string when the input is empty, the JSON is bad or the
	 * key is missing.
	 */
	public static String getUrlFromJson(String jsonStr) {
		String url = "";
		if(!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				url = obj.optString("url", "");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return url;
	}
}
