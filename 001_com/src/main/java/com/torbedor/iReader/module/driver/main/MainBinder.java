/*
 * Implements IMainBinder for the main app by forwarding each call to an app singleton or static
 * helper: BEvent and Util for analytics, SPHelper and SPHelperTemp for preferences,
 * FileDownloadManager and FileDownloadApkManager for downloads, UrlRouter for navigation, and APP
 * for toasts, dialogs, handlers and window state. The binder keeps no state, so separate instances
 * behave alike. Preference methods choose a store by exact name, while event methods choose a call
 * by argument type or the isClick flag.
 */
package com.torbedor.iReader.module.driver.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FileInforExt;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.HashMap;
import java.util.Map;

public class MainBinder   implements IMainBinder {


    @Override
    public void bEvent1(String eventId, Object smid) {
        // Dispatches on the runtime type of smid: a HashMap or any subclass such as LinkedHashMap
        // is copied into an ArrayMap, a String is passed as is, and null sends the bare event.
        // Anything else, for example an Integer or a TreeMap, is dropped without sending.
        if (smid instanceof HashMap) {//BEvent
            HashMap map = (HashMap) smid;
            ArrayMap<String, String> maps = new ArrayMap<>();
            // The raw HashMap is copied unchecked, so its entries are not verified to be strings
            // here.
            maps.putAll(map);
            BEvent.event(eventId, maps);
        } else if (smid instanceof String) {
            BEvent.event(eventId, (String) smid);
        } else if (smid == null) {
            BEvent.event(eventId);
        }
    }

    @Override
    public void event(String smid) {
        BEvent.event(smid);
    }

    @Override
    public void bEvent(boolean isClick, Map map, boolean pageEnd) {
        // isClick chooses a click event over a show event; the third argument is always null.
        if (isClick) {
            BEvent.clickEvent(map, pageEnd, null);
        } else {
            BEvent.showEvent(map, pageEnd, null);
        }
    }

    @Override
    public void bEventExt(boolean isClick, EventMapData m) {
        // Same choice as bEvent, but routed through Util with an EventMapData.
        if (isClick) {
            Util.clickEvent(m);
        } else {
            Util.showEvent(m);
        }
    }

    @Override
    public void setSpString(String pSpName, String pKey, String pValue) {
        // pSpName must match one of the two store names exactly; any other name does nothing, and
        // a null name throws NullPointerException from the string switch.
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setString(pKey, pValue);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setString(pKey, pValue);
                break;
        }
    }

    @Override
    public String getSpString(String pSpName, String pKey, String pDefault) {
        // The default is preset so that an unknown store name returns pDefault unchanged.
        String result = pDefault;
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                result = SPHelper.getInstance().getString(pKey, pDefault);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                result = SPHelperTemp.getInstance().getString(pKey, pDefault);
                break;
        }
        return result;
    }

    @Override
    public void setSpBoolean(String pSpName, String pKey, boolean pValue) {
        // Uses the same store selection as setSpString: unknown names are ignored.
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setBoolean(pKey, pValue);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setBoolean(pKey, pValue);
                break;
        }
    }

    @Override
    public boolean getSpBoolean(String pSpName, String pKey, boolean pDefaultValue) {
        // An unknown store name returns pDefaultValue unchanged, as in getSpString.
        boolean result = pDefaultValue;
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                result = SPHelper.getInstance().getBoolean(pKey, pDefaultValue);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                result = SPHelperTemp.getInstance().getBoolean(pKey, pDefaultValue);
                break;
        }
        return result;
    }

    @Override
    public int getSpInt(String pSpName, String pKey, int pDefaultValue) {
        // Same store choice and default fallback as getSpString.
        int result = pDefaultValue;
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                result = SPHelper.getInstance().getInt(pKey, pDefaultValue);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                result = SPHelperTemp.getInstance().getInt(pKey, pDefaultValue);
                break;
        }
        return result;
    }

    @Override
    public void setSpInt(String pSpName, String pKey, int pValue) {
        // Writes nothing when the store name matches neither case.
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setInt(pKey, pValue);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setInt(pKey, pValue);
                break;
        }
    }

    @Override
    public long getSpLong(String pSpName, String pKey, long pDefaultValue) {
        // Falls back to pDefaultValue when the store name is unknown.
        long result = pDefaultValue;
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                result = SPHelper.getInstance().getLong(pKey, pDefaultValue);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                result = SPHelperTemp.getInstance().getLong(pKey, pDefaultValue);
                break;
        }
        return result;
    }

    @Override
    public void setSpLong(String pSpName, String pKey, long pValue) {
        // Writes nothing for an unknown store name.
        switch (pSpName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setLong(pKey, pValue);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setLong(pKey, pValue);
                break;
        }
    }

    @Override
    public void showToast(String toast) {
        APP.showToast(toast);
    }

    @Override
    public boolean startActivityOrFragment(Activity activity, String url, Bundle bundle) {
        // The boolean comes straight from UrlRouter.openUrl.
        return UrlRouter.openUrl(activity, url, bundle);
    }


    @Override
    public boolean enableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    @Override
    public boolean isWelcomeStop() {
        // Reads the static paused flag of WelcomeActivity at the moment of the call.
        return WelcomeActivity.paused;
    }

    @Override
    public boolean isApkInstalled(String pkgname) {
        return ApkInstallUtil.isAppInstalled(IreaderApplication.getInstance(), pkgname);
    }

    @Override
    public int getDownloadStatus(String filepath) {
        FileDownloadInfor infor=FileDownloadManager.getInstance().getProperty(filepath);
        // Returns 0 when there is no stored record for filepath or the record has no download
        // info.
        return infor!=null&&infor.mDownload_INFO!=null?infor.mDownload_INFO.downloadStatus:0;
    }

    @Override
    public void downloadApk(String pkgName, String url, String apkName, String showName, String siz, String filePath, boolean finishInstall, boolean toManager) {
        // pkgName, url, finishInstall and toManager go into the extension, along with fixed
        // literal values.
        FileInforExt ext=new FileInforExt();
        ext.fill(url, pkgName, "1.0", 1, false, finishInstall, toManager);

        // filePath, url, apkName, siz and showName fill the record together with fixed literals
        // and the extension built above.
        FileDownloadInfor infor=new FileDownloadInfor(6,filePath,0,url,null,apkName,siz,"","","",1.0,showName,true,ext);
        FileDownloadApkManager.startApkDownload(IreaderApplication.getInstance(), infor, true);
    }

    @Override
    public void changeDownloadStatus(String filepath) {
        FileDownloadManager.getInstance().changeStatus(filepath);
    }

    @Override
    public DownloadInfo getDownloadInfo(String filepath) {
        // A default DownloadInfo is returned when there is no task for filepath or the task has no
        // download info, so callers never get null.
        DownloadInfo info=new DownloadInfo();
        FileDownload f= FileDownloadManager.getInstance().getTask(filepath);
        if (f!=null&&f.mDownloadInfo!=null) {
            info = new DownloadInfo();
            info.mStatus = f.mDownloadInfo.downloadStatus;
            info.mCurrSize = f.mDownloadInfo.fileCurrSize;
            info.mTotalSize = f.mDownloadInfo.fileTotalSize;
            // Scales the stored percentage down by 100, so a stored 45 becomes 0.45.
            info.mPercentage = f.mDownloadInfo.mPercentage / 100d;

        }
        return info;
    }



    @Override
    public boolean isInMultiWindowMode() {
        // Reads the static multi-window flag on APP rather than asking the activity.
        return APP.isInMultiWindowMode;
    }

    @Override
    public String getCacheDir() {
        return PATH.getCacheDir();
    }

    @Override
    public Handler getCurrentHandler() {
        return APP.getCurrHandler();
    }

    @Override
    public void showDialog(String title, String msg, IDefaultFooterListener listener, Object obj) {
        APP.showDialog(title, msg, listener, obj);
    }

    @Override
    public long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    @Override
    public String getReadingPendantDir() {
        return PATH.getReadingPendantDir();
    }

    @Override
    public Bundle transact(Bundle in, Callback callback) {
        // No transaction is handled: returns null without invoking the callback.
        return null;
    }

    @Override
    public Object transactObject(int type, Object in, Callback callback) {
        // Returns null for every type and never invokes the callback.
        return null;
    }
}
