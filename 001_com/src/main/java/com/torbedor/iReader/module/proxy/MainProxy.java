/*
 * Forwards app-wide services to the module bound as "main": event reporting, keyed preference
 * storage, toasts, navigation, APK download management, dialogs and paths. When no module is
 * bound, setters and actions are silently skipped, and getters return a neutral value: the
 * caller's default for preferences, false for checks, and null or an empty string for objects and
 * paths. The handler, time and reading-pendant-dir getters instead fall back to local helpers, so
 * they still give values before binding.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

public class MainProxy extends Proxy<IMainBinder> implements IMainBinder {

	public MainProxy() {
	}

	@Override
	public String getModuleId() {
		return "main";
	}

	@Override
	public void bEvent1(String eventId, Object data) {
		if (mBinder != null) {
			mBinder.bEvent1(eventId, data);
		}
	}

	@Override
	public void event(String str) {
		if (mBinder != null) {
			mBinder.event(str);
		}
	}

	@Override
	public void bEvent(boolean mIsCached, Map mData, boolean isSync) {
		if (mBinder != null) {
			mBinder.bEvent(mIsCached, mData, isSync);
		}
	}

	@Override
	public void bEventExt(boolean toDB, EventMapData mapData) {
		if (mBinder != null) {
			mBinder.bEventExt(toDB, mapData);
		}
	}

	@Override
	public void setSpString(String sp, String key, String value) {
		// Writes made while unbound never reach the module, so no later read through it can return
		// them.
		if (mBinder != null) {
			mBinder.setSpString(sp, key, value);
		}
	}

	@Override
	public String getSpString(String sp, String key, String defValue) {
		// Returns defValue untouched when unbound; for example, getSpString("s", "k", "x") yields
		// "x". The boolean, int and long getters follow the same rule.
		return mBinder != null ? mBinder.getSpString(sp, key, defValue) : defValue;
	}

	@Override
	public void setSpBoolean(String sp, String key, boolean value) {
		if (mBinder != null) {
			mBinder.setSpBoolean(sp, key, value);
		}
	}

	@Override
	public boolean getSpBoolean(String sp, String key, boolean defValue) {
		return mBinder != null ? mBinder.getSpBoolean(sp, key, defValue) : defValue;
	}

	@Override
	public int getSpInt(String sp, String key, int defValue) {
		return mBinder != null ? mBinder.getSpInt(sp, key, defValue) : defValue;
	}

	@Override
	public void setSpInt(String sp, String key, int value) {
		if (mBinder != null) {
			mBinder.setSpInt(sp, key, value);
		}
	}
	@Override
	public long getSpLong(String sp, String key, long defValue){
	    return mBinder != null ? mBinder.getSpLong(sp, key, defValue) : defValue;
	}
    @Override
    public void setSpLong(String sp, String key, long value){
        if (mBinder != null) {
            mBinder.setSpLong(sp, key, value);
        }
    }


	@Override
	public void showToast(String content) {
		if (mBinder != null) {
			mBinder.showToast(content);
		}
	}

	@Override
	public boolean startActivityOrFragment(Activity activity, String url, Bundle bundle) {
		// False when unbound, since no navigation was attempted.
		return mBinder != null ? mBinder.startActivityOrFragment(activity, url, bundle) : false;
	}

	@Override
	public boolean enableNight() {
		return mBinder != null ? mBinder.enableNight() : false;
	}

    @Override
    public boolean isWelcomeStop() {
        return mBinder != null ? mBinder.isWelcomeStop() : false;
    }

	@Override
	public boolean isApkInstalled(String pkgName) {
		return mBinder != null ? mBinder.isApkInstalled(pkgName) : false;
	}
	
	@Override
	public int getDownloadStatus(String filePath) {
		// 0 equals FileDownloadStatus.STATUS_STOP, so an unbound module reports every file as
		// stopped.
		return mBinder != null ? mBinder.getDownloadStatus(filePath) : 0;
	}

	/**
	 * All eight arguments pass through unchanged; with no module bound the download is never
	 * started.
	 */
	@Override
	public void downloadApk(final String pkgName, final String url, final String apkName,
			final String showName, final String siz, final String filePath, final
			boolean finishInstall, final boolean toManager) {
		if(mBinder != null) {
			mBinder.downloadApk(pkgName, url, apkName, showName, siz, filePath, finishInstall, toManager);
		}
	}
	
	@Override
	public void changeDownloadStatus(final String filePath) {
		if(mBinder != null) {
			mBinder.changeDownloadStatus(filePath)  ;
		}
	}
	
	@Override
	public DownloadInfo getDownloadInfo(String filePath){
		// Null while unbound, so DownloadInfo fields must not be read without a check.
		return mBinder != null ? mBinder.getDownloadInfo(filePath):null;
	}
	
	@Override
	public boolean isInMultiWindowMode() {
		return mBinder != null ? mBinder.isInMultiWindowMode() : false;
    }

	@Override
	public String getCacheDir() {
		// An empty string, not null, when unbound; appending a file name to it gives a bare
		// relative name, e.g. "" + "a.txt" is "a.txt".
		return mBinder != null ? mBinder.getCacheDir() : "";
	}

	@Override
	public Handler getCurrentHandler() {
		// Before binding, callers still get a handler, taken from APP.getCurrHandler().
		return mBinder != null ? mBinder.getCurrentHandler() : APP.getCurrHandler();
	}

	@Override
	public void showDialog(String title, String tips, IDefaultFooterListener callback, Object data) {
		// While unbound no dialog is shown and the callback is never invoked.
		if (mBinder != null)mBinder.showDialog(title,tips,callback,data);
	}

	@Override
	public long getServerTimeOrPhoneTime() {
		// Falls back to Util.getServerTimeOrPhoneTime, so a time is available without the module.
		return mBinder != null ? mBinder.getServerTimeOrPhoneTime() : Util.getServerTimeOrPhoneTime();
	}

	@Override
	public String getReadingPendantDir() {
		// Falls back to PATH.getReadingPendantDir when unbound.
		return  mBinder != null ? mBinder.getReadingPendantDir() : PATH.getReadingPendantDir();
	}
}
