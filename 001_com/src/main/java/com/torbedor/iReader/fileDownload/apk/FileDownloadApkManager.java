/*
 * Decides when to start, pause or skip downloads of app packages, plugins, fonts and books, and
 * hands the actual transfers to the FileDownloadManager singleton. JSON from the server is parsed
 * into FileDownloadInfor records, which are registered with add() before anything is started,
 * because startDownloadTask only starts a record it can find again by path. Auto-download passes
 * read records back by numeric type (1, 6, 7, 8, 9), check whether the files already exist, the
 * network type, the free space and the installed versions, then start what remains. All state is
 * kept in FileDownloadManager, the shared preference key KEY_FONT_LIST and the static
 * fontAutoDownloading flag.
 */
package com.torbedor.iReader.fileDownload.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.apkdownload.DownloadParser;
import app.syvetia.FeeDispatcher;
import app.voice.cache.VoiceAlbumCache;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FileInforExt;
import com.torbedor.iReader.fileDownload.FileListLoader;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.AssetPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the user-facing entry points are synchronized on the class so that
 * two taps cannot register or start the same package at the same time.
 */
public class FileDownloadApkManager {
    /**
     * Megabyte threshold above which a manual download on a network type other than 3 asks for
     * confirmation before starting, so a 12 MB package shows the dialog and an 8 MB one starts at
     * once.
     */
    private static final int WIFI_PROMPT_SIZE_MB = 10;
    /**
     * Set to true when downloadFontItems starts a font transfer; nothing in this class ever sets
     * it back to false.
     */
    public static boolean fontAutoDownloading = false;

    /**
     * 切换安装包下载
     *
     * @param property: 要下载固件的属性信息
     */
    public static final synchronized void toggleApkDownload(Context ctx, FileDownloadInfor property) {
        // A null property is ignored, so the toggle does nothing rather than failing.
        if (property != null) {

            String filePath = property.getFilePath();
            // Looks up the copy the manager already tracks under this path, because the status of
            // that copy decides the action, not the status of the passed-in object.
            FileDownloadInfor tmp = FileDownloadManager.getInstance().getProperty(filePath);
            // Status 1 on the tracked copy means a second tap pauses it; any other status or an
            // untracked path goes through the full start path.
            if (tmp != null && tmp.mDownload_INFO.downloadStatus == 1) {
                FileDownloadManager.getInstance().pause(filePath);
            } else {
                downloadApk(ctx, property);
            }
        }
    }

    /**
     * 下载安装包
     */
    public static final synchronized void downloadApk(Context ctx, FileDownloadInfor property) {
        startApkDownload(ctx, property, false);
    }

    /**
     * @param ctx         界面上下文
     * @param property    要下载固件的属性信息
     * @param isOuterApk: 是否是外部URL下载处理过来的
     */
    public static final synchronized void startApkDownload(final Context ctx, FileDownloadInfor property,
                                                           boolean isOuterApk) {
        // Both null checks give the same failure toast, because the steps below need the package
        // name and version code from mFileInforExt.
        if (property == null) {
            APP.showToast(ctx.getString(R.string.apk_download_fail));
            return;
        }

        if (property.mFileInforExt == null) {
            APP.showToast(ctx.getString(R.string.apk_download_fail));
            return;
        }

        // A finished package file already on disk is handed to the installer instead of being
        // downloaded again.
        if (FILE.isExist(property.mDownload_INFO.filePathName)) {
            ApkInstallUtil.installApk(ctx, property.mDownload_INFO.filePathName);
            return;
        }

        String packageName = property.mFileInforExt.getApkPackageName();
        FileDownloadInfor old = FileDownloadManager.getInstance().getProperty(property.getFilePath());

        boolean isCheckInstallStatus = false;
        // A tracked copy in status 1 is turned into a manual task and re-registered, and the
        // method returns without starting a second transfer.
        if (old != null && old.mDownload_INFO.downloadStatus == 1) {
            old.mAutoDownload = false;
            FileDownloadManager.getInstance().add(old);
            return;
        }
        // The installed-version check runs only for a fresh or status-4 task and never for
        // packages that came from an outer URL, so outer downloads always go ahead.
        if ((old == null || (old != null && old.mDownload_INFO.downloadStatus == 4)) && !isOuterApk) {
            isCheckInstallStatus = true;
        }

        if (isCheckInstallStatus) {
            // 更新检查:如果检测时有新版本则自动下载，否则就无需下载了
            boolean isUpdate = ApkInstallUtil.needUpdate(ctx, packageName, property.mFileInforExt.getVersionCode());
            if (isUpdate) {
                // A newer version exists, so the stale record for this file is cancelled before
                // the fresh property is registered below.
                FileDownloadManager.getInstance().cancel(property.mDownload_INFO.filePathName, true);
            } else {
                //已经是新版本,判断是否已经安装
                boolean isInstall = ApkInstallUtil.isInstalledOrNewer(ctx, packageName, property.mFileInforExt.getVersionCode());
                if (isInstall) {
                    APP.showToast(R.string.txt_tip_have_install);
                    return;
                }
            }
        }

        // Shown only for a first-time manual request; auto tasks and re-added tasks stay silent.
        if (old == null && !property.mAutoDownload) {
            // 只有手动的点击才有下载任务加入的提示，其他的都没有
            APP.showToast(property.mShowName + " " + ctx.getString(R.string.market_add_task));
        }

        // The task is registered before the network and space checks, so a failed check leaves it
        // queued but not started.
        FileDownloadManager.getInstance().add(property);

        // 网络类型
        int netType = Device.getNetType(ctx);
        // 网络未连接
        if (netType == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        // The size comes from the display string mShowSize, so an unparseable size counts as 0 MB
        // and always passes the space check.
        double downloadApkSize = getDownloadSizeMb(property);
        boolean hasSpace = hasEnoughSpace(downloadApkSize);
        if (!hasSpace) {
            APP.showDialog_OK(APP.getString(R.string.no_storage),
                    APP.getString(R.string.storage_not_min_freeSpcae), null, null);
            return;
        }

        // Example: on network type 1 with mShowSize "25M", 25 > 10 and the status is not 1, so the
        // user is asked first; on type 3 the task starts at once.
        if (netType != 3 && (downloadApkSize > WIFI_PROMPT_SIZE_MB)
                && property.mDownload_INFO.downloadStatus != 1) {
            APP.showDialog(APP.getString(R.string.download), APP.getString(R.string.apk_download_tips), R.array.apk_download_wifi_tips,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object msg) {
                            // Option 1 does nothing; option 11 starts the task using the path
                            // handed to the dialog as its message argument.
                            switch (which) {
                                case 1:
                                    break;
                                case 11:
                                    startDownloadTask((String) msg);
                                    break;
                            }
                        }
                    }, property.mDownload_INFO.filePathName);
        } else {
            startDownloadTask(property.mDownload_INFO.filePathName);
        }


    }

    /**
     * 解析自动下载的json串
     *
     * @param json
     */
    public static final void parseAutoDownloadJson(String json) {
        // Any parse or runtime error is swallowed by the empty catch, which silently drops the
        // rest of the array and skips startAutoDownload.
        try {
            //onParserAutoDownload json
            LOG.I("LOG", "onParserAutoDownload:" + json);
            if (StringUtil.isEmpty(json))
                return;
            JSONArray array = new JSONArray(json);
            int size = array == null ? 0 : array.length();
            for (int i = 0; i < size; i++) {
                JSONObject json_obj = array.getJSONObject(i);
                String startTime = json_obj.optString("startTime", "");
                String endTime = json_obj.optString("endTime", "");
                // autoDswitch defaults to 1, so entries without the key are treated as automatic.
                int autoDown = json_obj.optInt("autoDswitch", 1);
                // The time window applies only to automatic entries with both bounds present;
                // entries outside start..end are skipped, and manual entries are never
                // time-filtered.
                if (autoDown == 1 && !(startTime.equalsIgnoreCase("") || endTime.equalsIgnoreCase(""))) {
                    long sTime = DATE.getDateLong(startTime);
                    long eTime = DATE.getDateLong(endTime);
                    long currTime = System.currentTimeMillis();
                    if (currTime < sTime || currTime > eTime) {
                        continue;
                    }
                }

                JSONObject AppData = json_obj.optJSONObject("AppData");
                String url = json_obj.optString("Url", "");
                FileDownloadInfor property = DownloadParser.buildFromAppData(AppData, url);
                property.mAutoDownload = autoDown == 1 ? true : false;

                boolean needDownload = false;
                // A manual entry is added only if the manager already tracks its path, which
                // refreshes the existing record; an unknown manual entry is dropped, while
                // automatic entries are always added.
                if (!property.mAutoDownload && FileDownloadManager.getInstance().getProperty(property.getFilePath()) != null) {
                    needDownload = true;
                } else if (property.mAutoDownload) {
                    needDownload = true;
                }
                if (needDownload)
                    FileDownloadManager.getInstance().add(property);
            }

            // Runs once after the whole array has been registered, so one pass sees every new
            // task.
            startAutoDownload();
        } catch (Exception e) {
        }
    }

    /**
     * 配置下载文件
     * ；eg:激活插件
     *
     * @param json
     */
    public static final void parsePluginDownloadJson(String json) {
        try {
            if (StringUtil.isEmpty(json))
                return;
            JSONArray array = new JSONArray(json);
            int size = array == null ? 0 : array.length();
            for (int i = 0; i < size; i++) {
                JSONObject json_obj = array.getJSONObject(i);
                String plugid = json_obj.optString("type", "");
                String version = json_obj.optString("version", "");
                String downloadtype = json_obj.optString("downloadType", "");
                String url = json_obj.optString("downloadUrl", "");
                ConcurrentHashMap<String, Plug_Manifest> list = PluginManager.getInstalledPlugin();
                HashMap<String, Double> dList = PluginManager.getDefaultPlugin();
                // 已经添加了不需要更新
                if ((list != null && list.get(plugid) != null && (list.get(plugid).getVersion() >= Double
                        .valueOf(version))) || (dList != null && dList.get(plugid) != null && (dList.get(plugid) >= Double
                        .valueOf(version)))) {
                    continue;
                }
                FileInforExt ext = new FileInforExt();
                ext.put("downloadtype", downloadtype);
                String filePath = PluginUtil.getZipPath(plugid);
                String diffUrl = json_obj.optString("diffUrl", "");
                // With a diff URL, the full URL is kept in updateURL for retryFullPluginDownload,
                // the diff goes to the diff zip path and isDiffUpdate marks the record for
                // checkPluginUpdates.
                if (!TextUtils.isEmpty(diffUrl)) {
                    ext.put("updateURL", url);
                    url = diffUrl;
                    filePath = PluginUtil.getDiffZipPath(plugid);
                    ext.put("isDiffUpdate", "true");
                }

                // The plugin directory must exist before the manager writes the zip or diff into
                // it.
                FILE.createDir(PluginUtil.getPlugDir(plugid));
                // Type 8 is the plugin type later read back by checkPluginUpdates; the version is
                // stored as a number for the comparisons made there.
                FileDownloadInfor property = new FileDownloadInfor(8, filePath, 0, url,
                        "", plugid, "", "", "", "", Double.valueOf(version), "", true, ext);
                property.mAutoDownload = true;
                FileDownloadManager.getInstance().add(property);
            }
            // Installs anything already downloaded and starts the newly registered plugin tasks.
            checkPluginUpdates();
        } catch (Exception e) {
        }
    }

    /**
     * 最后调用自动下载任务
     */
    public static final void scheduleAutoDownload() {
        // Until a font list has been fetched and saved once, every type-1 auto task left from
        // before is cancelled, so old entries never run ahead of the fresh list.
        boolean loadedNewFontList = SPHelperTemp.getInstance().getBoolean(
                "KEY_FONT_LIST", false);
        if (!loadedNewFontList) {
            ArrayList<FileDownloadInfor> fileDownloadInfors = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            if (fileDownloadInfors != null && fileDownloadInfors.size() > 0) {
                for (int i = 0; i < fileDownloadInfors.size(); i++) {
                    FileDownloadInfor downloadInfor = fileDownloadInfors.get(i);
                    if (downloadInfor != null && downloadInfor.mDownload_INFO != null) {
                        FileDownloadManager.getInstance().cancel(downloadInfor.mDownload_INFO.filePathName, true, false);
                    }
                }
            }
        }
        boolean canAutoDownload = canAutoDownloadFont();
        if (canAutoDownload) {
            // The delay is 3 minutes (1000 * 60 * 3 = 180000 ms), and the flag passed on is the
            // value read before the delay, not re-read when it runs.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadFonts(loadedNewFontList);
                }
            }, 1000 * 60 * 3);
        }
    }

    /**
     * 自动下载
     */
    public static final void startAutoDownload() {
        LOG.I("LOG", "startAutoDownload startAutoDownload");
        // Plugins and books are handled first, each with its own checks, before the type-6 package
        // pass below.
        checkPluginUpdates();
        startBookDownloads();
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(6);
        int size = items == null ? 0 : items.size();
        // The network type is read once, so both passes use the same value even if the network
        // changes during the loop.
        int netType = Device.getCurrentNetType();
        // Starts at the -1 sentinel; if no item adds to it, the value stays -1 and the method
        // returns before starting anything.
        double spaceSize = -1;
        for (int i = 0; i < size; i++) {
            FileDownloadInfor infor = items.get(i);
            // An item qualifies on any network when it is an isIreader .diff file, and on network
            // type 3 every item qualifies; a non-qualifying item in status 1 is paused instead.
            if ((infor.mFileInforExt != null && infor.mFileInforExt.isIreader()
                    && infor.getFilePath().endsWith(".diff")) || (netType == 3)) {
                spaceSize += getDownloadSizeMb(infor);
            } else if (infor.mDownload_INFO.downloadStatus == 1) {
                // 如果非wifi又是应用中打方式有动下载，暂停下载
                FileDownloadManager.getInstance().pause(infor.getFilePath());
            }
        }

        boolean canStart = StorageUtil.isSpaceEnough(spaceSize);
        if (spaceSize == -1 || !canStart) {// -1 : 不符合下载条件 不下载
            return;
        }

        Context ctx = APP.getAppContext();
        if (ctx == null) {
            return;
        }
        // Second pass over the same list: it starts only items that qualify, are missing on disk
        // and are not in status 1.
        for (int i = 0; i < size; i++) {
            FileDownloadInfor infor = items.get(i);
            String filePath = infor.getFilePath();
            if (FILE.isExist(filePath)) {
                continue;
            }
            if (!((infor.mFileInforExt != null && infor.mFileInforExt.isIreader() && filePath.endsWith(".diff")) || (netType == 3))) {
                continue;
            }
            if (infor.mDownload_INFO.downloadStatus == 1) {
                continue;
            }
            // Skips a .diff whose target file (the path without ".diff") already exists, so a
            // package that is already there is not patched again.
            if (filePath != null && filePath.endsWith(".diff")
                    && FILE.isExist(filePath.substring(0, filePath.lastIndexOf(".diff")))) {
                continue;
            }
            String packgeName = infor.mFileInforExt == null ? null : infor.mFileInforExt.getApkPackageName();
            // Items without mFileInforExt count as not installed, so they are started.
            boolean isInstall = infor.mFileInforExt != null && ApkInstallUtil.isInstalledOrNewer(ctx, packgeName, infor.mFileInforExt.getVersionCode());
            if (isInstall)
                continue;

            startDownloadTask(filePath);
        }
    }

    /**
     * 自动下载数据安装包
     */
    public static final void checkPluginUpdates() {
        // Walks every type-8 plugin task, installs those whose files are ready and valid, cancels
        // those that are no longer needed and starts the rest.
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(8);
        int size = items == null ? 0 : items.size();
        Context ctx = APP.getAppContext();
        if (ctx == null) {
            return;
        }
        for (int i = 0; i < size; i++) {
            FileDownloadInfor infor = items.get(i);
            String filePath = infor.getFilePath();
            // -1 stands for "not installed" or "no default", so any real version compares greater
            // than it.
            Double installVersion = -1d;
            Double defaultVersion = -1d;
            boolean isCancle = false;
            if (PluginManager.getInstalledPlugin().containsKey(infor.mFileName)) {
                installVersion = PluginManager.getInstalledPlugin().get(infor.mFileName).getVersion();
            }
            if (PluginManager.getDefaultPlugin().containsKey(infor.mFileName)) {
                defaultVersion = PluginManager.getDefaultPlugin().get(infor.mFileName);
            }
            if (!TextUtils.isEmpty(infor.mFileInforExt.getValue("isDiffUpdate"))) {
                // The diff is applied to the current plugin APK to rebuild the full zip, and the
                // diff is deleted whether or not the patch worked.
                if (FILE.isExist(filePath)) {
                    PatchUtil.patch(PluginUtil.getAPKPath(infor.mFileName),
                            PluginUtil.getZipPath(infor.mFileName), filePath);
                    FILE.deleteFileSafe(new File(infor.getFilePath()));
                    if (!FILE.isExist(PluginUtil.getZipPath(infor.mFileName))) {
                        // Patch output is missing, so the full download is queued instead; the
                        // retry runs this method again, which is why this call returns at once.
                        retryFullPluginDownload(infor);
                        return;
                    }
                    PackageManager pm = IreaderApplication.getInstance().getPackageManager();
                    // Parsing the patched zip as a package archive checks that the patch gave a
                    // readable package; if not, the zip is removed and the full download is
                    // queued.
                    PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(
                                    PluginUtil.getZipPath(infor.mFileName), PackageManager.GET_META_DATA);
                    if (packageArchiveInfo == null || packageArchiveInfo.applicationInfo == null) {
                        FILE.deleteFileSafe(new File(PluginUtil.getZipPath(infor.mFileName)));
                        retryFullPluginDownload(infor);
                        return;
                    }
                    AssetPlugin plugin = (AssetPlugin) PluginFactory
                            .createPlugin(infor.mFileName);
                    Plug_Manifest meta = plugin.resolveManifest();
                    // Installs only if the manifest version is at least the requested one and
                    // strictly newer than both the default and installed versions; example:
                    // requested 3.0, installed 2.5, manifest 3.0 installs.
                    if (meta != null && meta.getVersion() >= infor.mVersion
                            && meta.getVersion() > defaultVersion
                            && meta.getVersion() > installVersion) {
                        PluginInstallManager.getInstance().install(plugin, infor);
                        isCancle = true;
                    } else {
                        FILE.deleteFileSafe(new File(filePath));
                    }
                }
            } else {
                if (FILE.isExist(filePath)) {
                    AssetPlugin plugin = (AssetPlugin) PluginFactory.createPlugin(infor.mFileName);
                    Plug_Manifest meta = plugin.resolveManifest();
                    if (meta != null && meta.getVersion() >= infor.mVersion && meta.getVersion() > defaultVersion
                            && meta.getVersion() > installVersion) {
                        PluginInstallManager.getInstance().install(plugin, infor);
                        isCancle = true;
                    } else {
                        FILE.deleteFileSafe(new File(filePath));
                    }
                }
            }
            // Also cancels tasks whose requested version the installed or default plugin already
            // meets, even when nothing was on disk.
            if (infor.mVersion <= installVersion || infor.mVersion <= defaultVersion) {
                isCancle = true;
            }
            if (isCancle) {
                FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);
                continue;
            }

            // Tasks still in status 1 are left running; the others are started.
            if (infor.mDownload_INFO.downloadStatus == 1)
                continue;
            startDownloadTask(filePath);
        }
    }

    /**
     * Falls back from a failed diff update to the full plugin download.
     */
    public static void retryFullPluginDownload(FileDownloadInfor property) {
        // Removes the diff task first so the full task below is the only one left for this plugin.
        FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
        property.mFileInforExt.remove("isDiffUpdate");
        // Reuses the same ext object (now without isDiffUpdate) so checkPluginUpdates treats the
        // new task as a full zip fetched from the saved updateURL.
        FileDownloadInfor propertyOther = new FileDownloadInfor(8,
                    PluginUtil.getZipPath(property.mFileName), 0,
                    property.mFileInforExt.getValue("updateURL"), "", property.mFileName, "", "", "", "", property.mVersion, "", true, property.mFileInforExt);
            propertyOther.mAutoDownload = true;
            FileDownloadManager.getInstance().add(propertyOther);
        // Re-runs the plugin pass, which starts the new task and carries on with the other
        // plugins.
        checkPluginUpdates();
    }

    /**
     * 自动下载字体
     */
    public static final void downloadFonts(boolean loadedNewFontList) {
        // Before the first saved list, a fresh type-1 list is always fetched; after it, the stored
        // type-1 tasks are used and a fetch happens only when none are stored.
        if (!loadedNewFontList) {
            downloadDefaultFonts();
        } else {

            ArrayList<FileDownloadInfor> fontItems = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            int size = fontItems == null ? 0 : fontItems.size();
            if (size == 0) {
                downloadDefaultFonts();
            } else {
                downloadFontItems(fontItems);
            }
        }

        // Type-7 fonts use the stored tasks when there are any, otherwise they are fetched, but
        // only on network type 3.
        ArrayList<FileDownloadInfor> enFontItems = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
        int size = enFontItems == null ? 0 : enFontItems.size();
        if (size == 0) {
            if (Device.getCurrentNetType() == 3) {
                FileListLoader downloadSF = new FileListLoader(
                        new FileListLoader.FileListListener() {

                            @Override
                            public void onResult(int resultCode,
                                                 ArrayList<FileDownloadInfor> aList) {
                                downloadFontItems(aList);
                            }
                        });
                downloadSF.requestList(7, true);
            }
        } else {
            downloadFontItems(enFontItems);
        }

    }

    /**
     * Needs the config flag, an app context and network type 3 all together; any one missing
     * returns false.
     */
    private static boolean canAutoDownloadFont() {
        boolean canAutoDownload = ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont;
        if (canAutoDownload) {
            Context context = APP.getAppContext();
            if (context != null) {
                canAutoDownload = (Device.getCurrentNetType() == 3);
            } else {
                canAutoDownload = false;
            }
        }
        return canAutoDownload;
    }

    /**
     * Requests list type 1; once the result arrives it downloads those fonts and sets
     * KEY_FONT_LIST, which stops scheduleAutoDownload from cancelling type-1 tasks on later runs.
     */
    private static void downloadDefaultFonts() {
        // 读取一遍配置列表后自动下载
        FileListLoader downloadSF = new FileListLoader(
                new FileListLoader.FileListListener() {

                    @Override
                    public void onResult(int resultCode,
                                         ArrayList<FileDownloadInfor> aList) {
                        // The result code is not checked, so a failed request still sets the flag
                        // (with a null list downloadFontItems does nothing).
                        downloadFontItems(aList);
                        SPHelperTemp.getInstance().setBoolean(
                                "KEY_FONT_LIST", true);
                    }
                });
        downloadSF.requestList(1, true);
    }

    /**
     * Drops null entries and marks type-1 fonts already on disk as status 4, then on network type
     * 3 only, checks space and starts the missing fonts.
     */
    private static void downloadFontItems(ArrayList<FileDownloadInfor> InItems) {
        ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();
        int size = InItems == null ? 0 : InItems.size();
        for (int i = 0; i < size; i++) {
            FileDownloadInfor infor = InItems.get(i);
            if (infor != null) {
                if (infor.mType == 1
                        && FILE.isExist(infor.getFilePath())) {
                    infor.mDownload_INFO.downloadStatus = 4;
                }
                items.add(infor);
            }
        }
        if (Device.getCurrentNetType() == 3) {
            int size1 = items.size();
            // Same -1 sentinel as startAutoDownload: when no font is missing, the value stays -1
            // and nothing starts.
            double spaceSize = -1;
            for (int i = 0; i < size1; i++) {
                FileDownloadInfor infor = items.get(i);
                if (!FILE.isExist(infor.getFilePath())) {
                    spaceSize += getDownloadSizeMb(infor);
                } else if (infor.mDownload_INFO.downloadStatus == 1) {
                    FileDownloadManager.getInstance().pause(infor.getFilePath());
                }
            }
            boolean canStart = StorageUtil.isSpaceEnough(spaceSize);
            if (spaceSize == -1 || !canStart) {// -1 : 不符合下载条件 不下载
                return;
            }
            for (int i = 0; i < size1; i++) {
                FileDownloadInfor infor = items.get(i);
                // Only type 1 and 7 entries are started, and only when missing on disk and not
                // already in status 1.
                if ((infor.mType == 1 || infor.mType == 7)
                        && !FILE.isExist(infor.getFilePath())
                        && (infor.mDownload_INFO.downloadStatus != 1)) {
                    fontAutoDownloading = true;
                    startDownloadTask(infor.getFilePath());
                }
            }
        }
    }

    /**
     * Starts only tasks already registered through add(); an unknown path or no app context does
     * nothing.
     */
    private static void startDownloadTask(String filePath) {
        // 加入到下载队列中
        Context ctx = APP.getAppContext();
        FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(filePath);
        if (ctx != null && property != null) {
            FileDownloadManager.getInstance().start(property.mDownload_INFO.filePathName);
            showPluginDownloadPrompt(property);
        }
    }

    private static void showPluginDownloadPrompt(FileDownloadInfor property) {
        if (property == null || property.mFileInforExt == null) {
            return;
        }

        // The plugin screen opens only for manual downloads flagged isManager2, never for auto
        // tasks.
        if (property.mFileInforExt.isManager2() && !property.mAutoDownload) {
            Plugin.startDownload(APP.getCurrActivity(), null);
        }
    }

    /**
     * Returns 0 for a null property, a missing size or an unparseable one, because any exception
     * is caught and the initial 0 is kept.
     */
    public static double getDownloadSizeMb(FileDownloadInfor property) {
        double size = 0;
        try {
            String strSize = property.mShowSize;
            size = parseSizeToMb(strSize);
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Free space must be strictly greater than the size; equal is not enough.
     */
    private static boolean hasEnoughSpace(double downloadSize) {
        double freeSize = StorageUtil.getAvailableSpace();
        return freeSize > downloadSize;
    }

    /**
     * Parses a size string to megabytes: "1.5M" gives 1.5, "512k" gives 0.5, "20MB" gives 20; any
     * other suffix such as "1g" gives 0, and a non-numeric number throws to the caller.
     */
    private static double parseSizeToMb(String strSize) {
        double size = 0;
        if (!StringUtil.isEmpty(strSize)) {
            String tmp = strSize.toLowerCase();
            // The single-letter suffix is tested first; "mb" and "kb" end in "b", so they fall
            // through to their own branches.
            if (tmp.endsWith("m")) {
                String value = tmp.substring(0, tmp.length() - 1);
                size = Double.parseDouble(value);
            } else if (tmp.endsWith("mb")) {
                String value = tmp.substring(0, tmp.length() - 2);
                size = Double.parseDouble(value);
            } else if (tmp.endsWith("k")) {
                String value = tmp.substring(0, tmp.length() - 1);
                size = Double.parseDouble(value);
                size /= 1024;
            } else if (tmp.endsWith("kb")) {
                String value = tmp.substring(0, tmp.length() - 2);
                size = Double.parseDouble(value);
                size /= 1024;
            }
        }
        return size;
    }

    /**
     * 解析自动下载的json串
     *
     * @param json
     */
    @SuppressWarnings("unchecked")
    public static void parseBookDownloadJson(String json) {
        // A runtime failure prints the stack trace and drops the rest of the array, and
        // startBookDownloads is then skipped.
        try {
            if (StringUtil.isEmpty(json))
                return;
            JSONArray array = new JSONArray(json);
            int size = array == null ? 0 : array.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                int bookID = jsonObject.optInt("bid");
                String filePath = jsonObject.optString("fileName");
                String bookName = jsonObject.optString("bookName");
                String url = jsonObject.optString("url");
                String unitype = jsonObject.optString("feeUnit");
                int bookTag = jsonObject.optInt("bookTag");
                int source = jsonObject.optInt("bookFrom");
                long endTime = jsonObject.optLong("limitFreeTime");
                String bookCatalogStr = jsonObject.optString("bookCatalog");
                // Without a catalog, types 2, 26 and 27 get their own path and shelf entry and
                // skip the generic handling; other types fall through to the book-directory path
                // below.
                if (StringUtil.isEmpty(bookCatalogStr)) {
                    int bookType = jsonObject.optInt("bookType", -1);
                    if (2 == bookType
                            || 26 == bookType
                            || 27 == bookType) {
                        boolean isInBookShelf;
                        // Type 2 is checked by book id alone; types 26 and 27 pass the type too.
                        if (2 == bookType) {
                            isInBookShelf = PluginRely.isExistInBookshelf(bookID);
                        } else {
                            isInBookShelf = PluginRely.isExistInBookshelf(bookType, bookID);
                        }
                        if (isInBookShelf) {
                            continue;
                        }
                        String strBookId = String.valueOf(bookID);
                        int paintId = -1;
                        if (2 == bookType) {
                            filePath = PATH.getPaintPath(strBookId, String.valueOf(paintId));
                        } else {
                            filePath = FileDownloadManager.getFilePath(bookType, strBookId);
                        }
                        // Registered as a manual (non-auto) type-9 task; the shelf entry is
                        // created right after so the book appears even before the download runs.
                        FileDownloadInfor property = new FileDownloadInfor(9, filePath,
                                0, url, "", strBookId, "", "", "", "", 0,
                                "", true, null);
                        property.mAutoDownload = false;
                        FileDownloadManager.getInstance().add(property);
                        if (2 == bookType) {
                            CartoonUtil.createBookWithSync(strBookId, paintId, 1, bookName, 2, false, "");
                        } else {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("albumId", strBookId);
                            map.put("albumName", bookName);
                            map.put("player", jsonObject.optString("player", ""));
                            map.put("bookSrc", String.valueOf(2));
                            VoiceAlbumCache.addBookToShelf(bookType, map);
                        }

                        // Message 3004 is sent after the shelf entry is added, and the generic
                        // handling below is skipped.
                        APP.sendEmptyMessage(3004);
                        continue;
                    }
                } else {
                    BookCatalog bookCatalog = JSON.parseObject(bookCatalogStr, BookCatalog.class);
                    // Only catalog type 1 is handled here; a catalog with another type falls
                    // through to the generic path.
                    if (bookCatalog != null && bookCatalog.bookType == 1) {
                        if (bookTag == 1) {// 限时免费
                            TempAssetManager.getInstance().updateEndTime(String.valueOf(bookID), endTime);
                        }
                        String SerializedBookName = PATH.getRealSerializedepubBookName(bookName);
                        String bookPath = PATH.getSerializedEpubBookDir(bookID) + SerializedBookName;
                        // Nothing is fetched if the serialized epub is already on disk; otherwise
                        // its header download is registered and a chapter pack from index 1 with
                        // end -1 is dispatched, using the JSON fileName as the pack's book name.
                        if (!FILE.isExist(bookPath)) {
                            String bookUrl = URL.URL_EPUB_HEADER_DOWNLOAD + bookID;
                            bookUrl = URL.appendURLParam(bookUrl);
                            FileInforExt ext = new FileInforExt();
                            ext.put("bookId", String.valueOf(bookID));
                            FileDownloadInfor property = new FileDownloadInfor(9, bookPath,
                                    0, bookUrl, "", bookID + "", "", "", "", "", 0, "", true, ext);
                            property.mAutoDownload = false;
                            FileDownloadManager.getInstance().add(property);
                            ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
                            chapPackInfo.bookName = filePath;
                            chapPackInfo.bookId = bookID;
                            chapPackInfo.downloadURL = url;
                            chapPackInfo.startIndex = 1;
                            chapPackInfo.endIndex = -1;
                            FeeDispatcher.getInstance().dispatchChapPack(bookCatalog, 6, chapPackInfo);
                        }
                        continue;
                    }
                }
                // The server's fileName is joined to the book directory and rejected if it
                // resolves outside that directory.
                String bookDir = PATH.getBookDir();
                filePath = bookDir + filePath;
                if (!isInsideDir(bookDir, filePath)) {
                    continue;
                }
                // Missing books are registered as auto tasks with their id in the ext; existing
                // files are skipped.
                if (!FILE.isExist(filePath)) {
                    FileInforExt ext = new FileInforExt();
                    ext.put("bookId", String.valueOf(bookID));
                    FileDownloadInfor property = new FileDownloadInfor(9, filePath,
                            0, url, "", bookID + "", "", "", "", "", 0, "",
                            true, ext);
                    property.mAutoDownload = true;
                    FileDownloadManager.getInstance().add(property);
                }
            }

            startBookDownloads();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Compares canonical paths, so ".." and links are resolved first: with base /books,
     * "/books/../x" becomes /x and is rejected; the separator suffix stops "/books2/a" from
     * matching "/books".
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Starts every type-9 task that is neither on disk nor in status 1; it needs the app context
     * only as a check that the app is running.
     */
    private static void startBookDownloads() {
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(9);
        int size = (items == null ? 0 : items.size());

        Context ctx = APP.getAppContext();
        if (ctx == null) {
            return;
        }
        for (int i = 0; i < size; i++) {
            FileDownloadInfor infor = items.get(i);
            String filePath = infor.getFilePath();
            if (FILE.isExist(filePath)) {
                continue;
            }
            if (infor.mDownload_INFO.downloadStatus == 1) {
                continue;
            }
            startDownloadTask(filePath);
        }
    }
}
