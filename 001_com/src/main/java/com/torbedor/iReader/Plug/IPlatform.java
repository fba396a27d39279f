/*
 * Host services handed to a plugin through IPlug.setPlatform. They cover app and package info,
 * plugin and library directories, local book search, covers and opening, web views, book
 * downloads, events, login and display size. Plugins call into it and the host implements it.
 * Nothing here says what happens if a plugin calls it before setPlatform has run.
 */
package com.torbedor.iReader.Plug;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.fileDownload.JsonCallback;

import java.util.HashMap;

/** What the host app offers its plugins (TTS, PDF, search ...) once setPlatform hands it in. */
public interface IPlatform {
	int getAppVersion();

	boolean isPackageInstalled(String packageName);

	boolean installPackage(String apkPath);

	void sendMessage(int msgid, String param);

	void showToast(String msg);

	String getPlugDir(String pluginName);

	Context getAPPContext();

	String getPlugDir();

	String getPlugLibsDir(String pluginName);

	LocalSearchBookInfo[] searchLocalBook(String keyword);

	Drawable getLocalBookCover(LocalSearchBookInfo bookInfo);

	void startCaptureActivity(Fragment fragment);

	void startCaptureActivity(Activity activity);

	Drawable getCoverDrawable(Context context, int defaultResId, String bookName, String shortName, String coverPath);

	Drawable getCoverDrawable(Context context, int defaultResId, String bookName, String shortName, String coverPath, Drawable oldDrawable, View holdView);

	void openWebView2Url(String url, int naviIndex, String rightStr);

	void openLocalBook(LocalSearchBookInfo bookInfo, ClearInvalidBookListener listener);

	void downloadEbk3(int bookId, String coverPath, int downTotalSize, String downloadUrl, boolean isStart, HashMap<String, Object> paramMap);

	String appendURLParam(String strUrl);

	LocalSearchBookInfo getLocalBook(int bookID, String bookFileName);

	void invokeJavascriptActionDoCommend(String str);

	int getDisplayWidth();

	int getDisplayHeight();

	void setBookDownloadStatusChangedListener(JsonCallback downloadCallBack);

	/**
	 * The event overloads take an event name alone, or with a number, an id or a map; the last
	 * overload adds a flag, isNet.
	 */
	void event(String str, int value);

	void event(String str, String id);

	void event(String str);

	void event(String str, HashMap<String, String> map);

	void event(String str, HashMap<String, String> map, boolean isNet);

	void login(Fragment fragment, int code);

	boolean isLoginSuccess();

	String getLocalBookSortInfosByFuzzyKey(String keyword);

	boolean isDebug();

	String getHostVersion();

	void openWebView2UrlInNewWeb(String url, int naviIndex, String rightStr);
}
