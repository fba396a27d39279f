/*
 * Keeps the app-wide settings from the GeneralSetting preference file as public fields. load()
 * builds a fresh instance and fills each field from the file, using a default when a key is
 * missing. The change and enable methods each update one field and write it back through the
 * instance's prefs handle; some also notify observers or queue an upload task. saveAllSetting
 * writes a subset of the fields to a stream instead, and reset clears the file without touching
 * the fields.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.io.OutputStream;

public class Config_General
{

	public static final String DEFAULT_FILE = "GeneralSetting";

	/**
	 * Fields that load() does not read, such as mEnableShowOptionMenu, mIsShowUpdateInfo,
	 * mScreenBrightnessStep, mRestInterval and mMaxReadMode, keep Java defaults of 0 or false
	 * until caller code sets them.
	 */
	public int mRecentListSortType;
	public int mRecentListFilterType;
	public int mFileBrowserSortType;
	public int mFileBrowserFilterType;
	public int mScreenOrientation;
	public boolean mDisableCover;
	public boolean mDisableAnimation;
	public boolean mDisableOnlineCover;
	public boolean mEnableDebugDrawRenderArea;
	public boolean mEnableDebugDrawMarginArea;
	public boolean mEnableDebugDrawSectArea;
	public boolean mEnableDebugDrawLineArea;
	public boolean mDisableBookShelfCoverFlow;
	public boolean mEnableShowOptionMenu;
	public boolean mIsShowUpdateInfo;
	public String mBookShlefClassList;
	public String mBookShlefCurrClass;
	public String mBackupPath;
	public String mLastBrowseDir;
	public String mReaderSkin;
	public String mReadCurrStyle;
	public boolean mEnableNight;
	public boolean mMaxReadMode;
	public boolean mAutoNightSwitch;
	public int mScreenBrightnessStep;
	public int mRestInterval;
	public boolean mEnablePush;
	public boolean mEnableCommunityTip;
	public boolean mEnableMsgBanner;
	public String mAppLockPassword;
	public boolean mEnableAppLock;
	public boolean mAutoDownloadFont;

	/**
	 * Opened when the instance is created and used by every change method and by reset; load()
	 * opens its own handle on the same file name.
	 */
	SharedPreferences prefs = APP.getAppContext().getSharedPreferences(
			DEFAULT_FILE, APP.getPreferenceMode());

	private Config_General()
	{

	}

	/**
	 * Defaults apply when a key is absent. For example, a fresh install gets FileBrowserFilterType
	 * 8, ScreenOrientation 2 and LastBrowseDir "/", with animation disabled and push, community
	 * tips, message banner and font auto-download enabled.
	 */
	public static final Config_General load()
	{
		Config_General result = new Config_General();
		SharedPreferences ini = APP.getAppContext().getSharedPreferences(DEFAULT_FILE,
				APP.getPreferenceMode());
		result.mRecentListSortType = Util.getIntValue(ini, "RecentListSortType", 0);
		result.mRecentListFilterType = Util.getIntValue(ini, "RecentListFilterType", 0);
		result.mFileBrowserSortType = Util.getIntValue(ini, "FileBrowserSortType", 0);
		result.mFileBrowserFilterType = Util.getIntValue(ini, "FileBrowserFilterType", 8);
		result.mScreenOrientation = Util.getIntValue(ini, "ScreenOrientation", 2);
		result.mBackupPath = Util.getStrValue(ini, "BackupPath", PATH.getBackupDir());
		result.mLastBrowseDir = Util.getStrValue(ini, "LastBrowseDir", "/");
		result.mEnableDebugDrawRenderArea = ini.getBoolean("EnableDrawRenderArea", false);
		result.mEnableDebugDrawMarginArea = ini.getBoolean("EnableDrawMarginArea", false);
		result.mEnableDebugDrawSectArea = ini.getBoolean("EnableDrawSectArea", false);
		result.mEnableDebugDrawLineArea = ini.getBoolean("EnableDrawLineArea", false);
		result.mDisableAnimation = ini.getBoolean("DisableAntimation", true);
		result.mDisableCover = ini.getBoolean("DisableShelfCover", false);
		result.mDisableOnlineCover = ini.getBoolean("OnlineShowImage", false);
		result.mDisableBookShelfCoverFlow = ini.getBoolean("DisableCoverFlow", false);
		result.mReaderSkin = Util.getStrValue(ini, "ReaderTheme", ITheme.DEFAULT_SKIN_NAME);
		// The default class list is a JSON-like string with one entry of class type 0, whose name
		// matches the default current class on the next line.
		result.mBookShlefClassList = Util.getStrValue(ini, "BookShlefClassList",
				"[{className:全部图书,classType:0}]");
		result.mBookShlefCurrClass = Util.getStrValue(ini, "BookShlefClassName", "全部图书");
		result.mAutoNightSwitch = ini.getBoolean("AutoNightMode", false);
		result.mEnableNight = ini.getBoolean("EnableNight", false);
		result.mReadCurrStyle = Util.getStrValue(ini, "ReadStyleRec", ReadDefaults.DEFAULT_READ_STYLE);
		// A stored style name outside the built-in list is replaced, so "theme_other" becomes
		// "theme_pager". changeReadStyleRec stores any name, so such a value survives only until
		// the next load.
		if (!ConfigMgr.isValidedThemes(result.mReadCurrStyle))
			result.mReadCurrStyle = ReadDefaults.DEFAULT_READ_STYLE;

		result.mEnablePush = ini.getBoolean("EnablePush", true);
		result.mEnableCommunityTip = ini.getBoolean("EnableCommunityTip", true);
		result.mEnableMsgBanner = ini.getBoolean("EnableMsgBanner", true);
		result.mEnableAppLock = ini.getBoolean("EnableAppLock", false);
		// Null when no password has been stored.
		result.mAppLockPassword = ini.getString("AppLockPassword", null);
		result.mAutoDownloadFont = ini.getBoolean("atuo_download_font", true);
		return result;
	}

	/**
	 * Passes each setting as a key and a value to Util.saveSetting, which picks its overload by
	 * argument type. ScreenOrientation and ScreenBrightnessStep are passed as strings, while the
	 * other numbers are passed as ints. Only the listed keys are written; the debug draw flags,
	 * auto-night, app lock and font download settings are left out.
	 */
	public void saveAllSetting(OutputStream out) throws IOException
	{

		Util.saveSetting(out, "BackupPath", mBackupPath);
		Util.saveSetting(out, "LastBrowseDir", mLastBrowseDir);
		Util.saveSetting(out, "RecentListSortType", mRecentListSortType);
		Util.saveSetting(out, "RecentListFilterType", mRecentListFilterType);
		Util.saveSetting(out, "ScreenOrientation", String.valueOf(mScreenOrientation));
		Util.saveSetting(out, "FileBrowserSortType", mFileBrowserSortType);
		Util.saveSetting(out, "FileBrowserFilterType", mFileBrowserFilterType);
		Util.saveSetting(out, "ShowOptionMenu", mEnableShowOptionMenu);
		Util.saveSetting(out, "IsShowUpdateInfo", mIsShowUpdateInfo);
		Util.saveSetting(out, "ScreenBrightnessStep", String.valueOf(mScreenBrightnessStep));
		Util.saveSetting(out, "DisableShelfCover", mDisableCover);
		Util.saveSetting(out, "DisableAntimation", mDisableAnimation);
		Util.saveSetting(out, "DisableOnlineCover", mDisableOnlineCover);
		Util.saveSetting(out, "ReaderTheme", mReaderSkin);
		Util.saveSetting(out, "RestInterval", mRestInterval);
		Util.saveSetting(out, "DisableCoverFlow", mDisableBookShelfCoverFlow);
		Util.saveSetting(out, "BookShlefClassName", mBookShlefCurrClass);
		Util.saveSetting(out, "BookShlefClassList", mBookShlefClassList);
		Util.saveSetting(out, "EnableNight", mEnableNight);
		Util.saveSetting(out, "ReadStyleRec", mReadCurrStyle);
		Util.saveSetting(out, "EnablePush", mEnablePush);
		Util.saveSetting(out, "EnableCommunityTip", mEnableCommunityTip);
		Util.saveSetting(out, "EnableMsgBanner", mEnableMsgBanner);
	}

	/**
	 * Each change method updates the in-memory field before persisting, so the field already holds
	 * the new value when Util.setSetting runs.
	 */
	public void changeRecentListFilterTypeTo(int filterType)
	{
		mRecentListFilterType = filterType;
		Util.setSetting(prefs, "RecentListFilterType", filterType);

	}

	public void changeRecentListSortTypeTo(int sortType)
	{
		mRecentListSortType = sortType;
		Util.setSetting(prefs, "RecentListSortType", sortType);
	}

	public void changeBookShelfClassList(String classList)
	{
		mBookShlefClassList = classList;
		Util.setSetting(prefs, "BookShlefClassList", mBookShlefClassList);
	}

	/**
	 * Observers are notified only when the value actually flips, for example from false to true.
	 * Calling with the current value still rewrites the key and queues the FEATURE_ID_9 upload
	 * task.
	 */
	public void changeNight(boolean nightOn)
	{
		boolean nightChagne = mEnableNight != nightOn;
		mEnableNight = nightOn;
		Util.setSetting(prefs, "EnableNight", mEnableNight);
		if (nightChagne)
			GlobalObserver.getInstance().notifyNightChange();
		TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_9);
	}

	public void changePush(boolean isPushOn)
	{
		mEnablePush = isPushOn;
		Util.setSetting(prefs, "EnablePush", mEnablePush);
	}

	public void changeCommunityTip(boolean isShowTip)
	{
		mEnableCommunityTip = isShowTip;
		Util.setSetting(prefs, "EnableCommunityTip", mEnableCommunityTip);
	}

	public void changeMsgBanner(boolean isShowBanner)
	{
		mEnableMsgBanner = isShowBanner;
		Util.setSetting(prefs, "EnableMsgBanner", isShowBanner);
	}

	public void enableAutoNightMode(boolean enable)
	{
		mAutoNightSwitch = enable;
		Util.setSetting(prefs, "AutoNightMode", enable);
	}

	public void changeAppLockSwitch(boolean isOn)
	{
		mEnableAppLock = isOn;
		Util.setSetting(prefs, "EnableAppLock", mEnableAppLock);
	}

	/**
	 * Stores the password as given, then queues the FEATURE_ID_14 upload task.
	 */
	public void changeAppLockPassword(String password)
	{
		mAppLockPassword = password;
		Util.setSetting(prefs, "AppLockPassword", mAppLockPassword);
		TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_14);
	}

	public void changeReadStyleRec(String styleFile)
	{
		mReadCurrStyle = styleFile;
		Util.setSetting(prefs, "ReadStyleRec", mReadCurrStyle);
	}

	public void changeBookShelfCurrClass(String className)
	{
		mBookShlefCurrClass = className;
		Util.setSetting(prefs, "BookShlefClassName", mBookShlefCurrClass);
	}

	public void disableBookShelfCoverFlow(boolean disable)
	{
		mDisableBookShelfCoverFlow = disable;
		Util.setSetting(prefs, "DisableCoverFlow", disable);
	}

	/**
	 * The image loader is switched to the new skin before the preference is written.
	 */
	public void changeReaderSkinTo(String skin)
	{
		mReaderSkin = skin;
		VolleyLoader.getInstance().switchSkinName(skin);
		Util.setSetting(prefs, "ReaderTheme", skin);
	}

	public void disableAnimation(boolean disable)
	{
		mDisableAnimation = disable;
		// The key spelling "DisableAntimation" matches the one used by load() and saveAllSetting,
		// so it must be kept as it is.
		Util.setSetting(prefs, "DisableAntimation", disable);
	}

	/**
	 * This sets mDisableOnlineCover and stores it under "OnlineShowImage", which load() reads
	 * back into mDisableOnlineCover.
	 */
	public void disableOnlineCover(boolean disable)
	{
		mDisableOnlineCover = disable;
		Util.setSetting(prefs, "OnlineShowImage", disable);
	}

	public void enableDebugDrawRenderArea(boolean enable)
	{
		mEnableDebugDrawRenderArea = enable;
		Util.setSetting(prefs, "EnableDrawRenderArea", enable);
	}

	public void enableDebugDrawMarginArea(boolean enable)
	{
		mEnableDebugDrawMarginArea = enable;
		Util.setSetting(prefs, "EnableDrawMarginArea", enable);
	}

	public void enableDebugDrawSectArea(boolean enable)
	{
		mEnableDebugDrawSectArea = enable;
		Util.setSetting(prefs, "EnableDrawSectArea", enable);
	}

	public void enableDebugDrawLineArea(boolean enable)
	{
		mEnableDebugDrawLineArea = enable;
		Util.setSetting(prefs, "EnableDrawLineArea", enable);
	}

	public void changeAutoDownloadFontSwitch(boolean isOn)
	{
		mAutoDownloadFont = isOn;
		// "atuo_download_font" is the same key that load() reads; renaming it here alone would
		// lose the stored choice.
		Util.setSetting(prefs, "atuo_download_font", mAutoDownloadFont);
	}

	/**
	 * Clears every key of the GeneralSetting file with a synchronous commit. The fields of this
	 * instance keep their values until a new instance is loaded.
	 */
	@SuppressLint("ApplySharedPref")
	public void reset()
	{
		prefs.edit().clear().commit();
	}
}
