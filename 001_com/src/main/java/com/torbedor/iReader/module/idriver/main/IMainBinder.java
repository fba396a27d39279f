/*
 * Binder through which modules reach host app services: analytics events, night mode and window
 * state, key-value preferences, dialogs, toasts, navigation by class path, and APK downloads
 * tracked by URL. Every preference accessor names a store and a key, and each getter also takes a
 * default value. Several methods carry VersionCode annotations with differing values.
 */
package com.torbedor.iReader.module.idriver.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

public interface IMainBinder extends IBinder {

    void event(String eventId);

    void bEventExt(boolean isDoubleStatistics, EventMapData eventMapData);

    /**
     * data is a raw Map, and manual is a flag separate from isDoubleStatistics.
     */
    void bEvent(boolean isDoubleStatistics, Map data, boolean manual);

    void bEvent1(String eventId, Object data);

    boolean enableNight();

    //SharedPreferences 支持
    String getSpString(String spName, String key, String defValue);

    void setSpString(String spName, String key, String value);

    int getSpInt(String spName, String key, int defaultValue);

    void setSpInt(String spName, String key, int value);

    boolean getSpBoolean(String spName, String key, boolean defaultValue);

    void setSpBoolean(String spName, String key, boolean value);

    /**
     * The long accessors carry their own VersionCode annotation, while the int, String and boolean
     * ones have none.
     */
    @VersionCode(790)
    long getSpLong(String spName, String key, long defaultValue);

    @VersionCode(790)
    void setSpLong(String spName, String key, long value);

    boolean isWelcomeStop();

    @VersionCode(79000)
    Handler getCurrentHandler();

    @VersionCode(79000)
    long getServerTimeOrPhoneTime();

    @VersionCode(79000)
    boolean isInMultiWindowMode();

    @VersionCode(79000)
    String getReadingPendantDir();

    @VersionCode(79000)
    String getCacheDir();

    void showDialog(String title,String content, IDefaultFooterListener dialogListener, Object tag);

    boolean startActivityOrFragment(Activity activity,String classpath, Bundle intent);

    void showToast(String tips);

    /**
     * Each download operation is keyed by the APK's url, which is also the only argument of
     * changeDownloadStatus, getDownloadInfo, getDownloadStatus and isApkInstalled.
     */
    @VersionCode(770)
    public void downloadApk(String url, String downlodFilePath, String filename, String name, String renameMd5, String completeBehaviour, boolean showNotification, boolean isRejectDownload);

    @VersionCode(770)
    public void changeDownloadStatus(String url);

    @VersionCode(770)
    public DownloadInfo getDownloadInfo(String url);

    /**
     * Unlike the other download methods, this one has no VersionCode annotation and reports the
     * status as a plain int.
     */
    public int getDownloadStatus(String url);

    @VersionCode(770)
    public boolean isApkInstalled(String url);

}
