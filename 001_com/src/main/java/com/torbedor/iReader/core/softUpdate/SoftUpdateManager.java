/*
 * Runs the app's self-update. It fetches version info from the update URL, stores it in SPHelper
 * preferences, and then shows a tip, starts a full or diff download through FileDownloadManager,
 * or installs. The preference keys are the shared state: parseUpdateInfo writes them,
 * hasUpdateInfo and the path getters read them, and clearUpdateInfo and resetUpdateState wipe
 * them. Almost every entry point calls checkVersionChange first, so records left from a previously
 * installed build are discarded before any decision. A diff download is stored at the full path
 * plus ".diff" and is patched against the installed APK into the full path before installing.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FileInforExt;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.apkdownload.JsBridgeActions;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields beyond key names. All state lives in preferences and the
 * download manager, so the receiver and the UI entry points see the same values.
 */
public class SoftUpdateManager {

    private static final String KEY_FILE_NAME = "SoftUpdateDownloadFileNAME"; // 升级包文件名
    private static final String KEY_DOWNLOAD_URL = "SoftUpdateDownloadURL";   //下载升级包原始下载地址
    private static final String KEY_DIFF_DOWNLOAD_URL = "SoftUpdateDiffDownloadURL"; //下载升级包增量下载地址
    private static final String KEY_WIFI_START_DOWNLOAD = "SoftUpdateWifiStartDownload"; //是否wifi自动下载升级包
    private static final String KEY_DOWNLOAD_DES = "SoftUpdateDownloadDes"; //升级包描述
    private static final String KEY_DOWNLOAD_VERSION = "SoftUpdateDownloadVersion"; //升级包版本号
    private static final String KEY_DOWNLOAD_FORCE = "SoftUpdateDownloadForce";    //升级包是否是强制更新
    private static final String KEY_DOWNLOAD_P2 = "SoftUpdateDownloadP2";   //升级时本地安装包p2字段
    private static final String KEY_DOWNLOAD_P3 = "SoftUpdateDownloadP3";   //升级时本地安装包p3字段
    /**
     * Holds a DATE.currDate() value. shouldShowTip compares it for equality with the current value
     * to allow one automatic tip per day.
     */
    private static final String KEY_TIPS_TIME = "SoftUpdateTipstime";   //上次升级包提示时间
    /**
     * Rewritten by each entry point: checkUpdate and handleUpdateClick write false,
     * autoCheckUpdate writes true, and parseUpdateInfo writes the request's own flag. isAutoCheck
     * reads it to decide whether messages show and whether auto download may start.
     */
    private static final String KEY_BY_AUTO = "SoftUpdateByAuto";   //控制自更新功能

    /**
     * Records the tip time before showing, so a later automatic check with the same date value
     * stays silent unless the update is forced. The dialog is built without a fragment.
     */
    public static final void showUpdateDialog(Activity act) {
        String strDes = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, ""); // 重新获取升级描述
        saveTipsTime();
        SoftUpdateDialog softUpdateDialog = new SoftUpdateDialog(null);
        softUpdateDialog.showDialog(act, strDes, SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, ""));
    }

    /**
     * A null fragment returns before the tip time is saved. Otherwise the fragment is passed to
     * the dialog and the forced variant is shown.
     */
    public static final void showUpdateDialogForFragment(BaseFragment fragment) {
        if (fragment == null)return ;
        String strDes = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, ""); // 重新获取升级描述
        saveTipsTime();
        SoftUpdateDialog softUpdateDialog = new SoftUpdateDialog(fragment);
        softUpdateDialog.showForcedDialog(fragment.getActivity(), strDes, SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, ""));
    }

    /**
     * 手动点击检测版本更新
     */
    public static final void checkUpdate() {
        // Runs first so that a file name left from an earlier installed build is cleared before
        // getDownloadFilePath reads it.
        checkVersionChange();
        FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(getDownloadFilePath());
        // Status 1 is the in-progress state, as startDownload's own check shows. A running full
        // download only produces a toast.
        if (info != null && info.mDownload_INFO.downloadStatus == 1) {
            APP.showToast(R.string.soft_update_downloading_status);
        } else {
            // Marks the check as manual. showUpdateTip then shows toasts and dialogs, skips the
            // once-per-day limit, and never starts the wifi auto download.
            setAutoUpdate(false);
            if (hasUpdateInfo()) {// 已有版本信息，直接显示弹框提示
                showUpdateTip();
            } else if (Device.getNetType() == -1) { // 无网
                showNetError();
            } else { // 有网但无信息,去请求版本信息
                // The answer arrives asynchronously through requestUpdateInfo's listener, which
                // calls parseUpdateInfo with bAutoRequest false.
                requestUpdateInfo();
            }
        }
    }

    /**
     * Rebuilds the full package from the installed APK and the downloaded diff, deletes the diff,
     * then checks that the result parses as a package archive. A readable archive is installed,
     * unless the diff record was an auto download, in which case only the tip is shown. An
     * unreadable one is deleted, both records are cancelled, and a full download is restarted.
     */
    public static final void installDownloadedPatch(Context context) {
        String zyreaderFilePath = getDownloadFilePath();
        String filePath = getDiffFilePath();

        // The installed APK's code path is passed together with the full package path and the diff
        // path.
        PatchUtil.patch(context.getPackageCodePath(), zyreaderFilePath, filePath);
        FILE.deleteFileSafe(new File(filePath));

        PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager()
                .getPackageArchiveInfo(zyreaderFilePath, PackageManager.GET_META_DATA);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            FileDownloadInfor fileDownloadInfor = FileDownloadManager.getInstance().getProperty(filePath);
            // The auto flag is read from the diff path's download record, which is looked up after
            // the diff file itself has been deleted.
            boolean bForce = fileDownloadInfor != null && fileDownloadInfor.mAutoDownload;
            if (bForce) {
                showUpdateTip();
            } else {
                // The patched file exists at this point, so getDownloadStatus normally gives 4. -1
                // can only come from a stored record status.
                int downloadStatus = getDownloadStatus(context);
                if (downloadStatus == -1) {
                    APP.showToast(R.string.update_apk_error);
                } else {
                    ApkInstallUtil.installApk(context, zyreaderFilePath);
                }
            }
        } else {
            FILE.deleteFileSafe(new File(zyreaderFilePath));
            FileDownloadManager.getInstance().cancel(filePath, true);
            FileDownloadManager.getInstance().cancel(zyreaderFilePath, true);

            // false makes startDownload use the full package URL, instead of fetching another diff
            // that could patch into the same unusable result.
            startDownload(false);
        }

    }

    /**
     * Installs the full package directly. If its record was started as an auto download, only the
     * tip is shown and installation waits for user action.
     */
    public static final void installDownloadedApk(Context context) {
        String filePath = getDownloadFilePath();
        FileDownloadInfor fileDownloadInfor = FileDownloadManager.getInstance().getProperty(filePath);
        boolean bForce = fileDownloadInfor != null && fileDownloadInfor.mAutoDownload;
        if (bForce) {
            showUpdateTip();
        } else {
            int downloadStatus = getDownloadStatus(context);
            // -1 is only possible when the file is missing and the manager's record holds -1; an
            // existing file always gives 4.
            if (downloadStatus == -1) {
                APP.showToast(R.string.update_apk_error);
            } else {
                ApkInstallUtil.installApk(context, filePath);
            }
        }
    }

    /**
     * 自动升级检测
     */
    public static final void autoCheckUpdate() {
        // Set before the other calls because shouldShowTip and startAutoDownloadIfNeeded both read
        // this flag.
        setAutoUpdate(true);
        checkVersionChange();
        boolean bHasUpdate = hasUpdateInfo();
        // Nothing happens when info is incomplete, when a full or diff download is running, or
        // when a non-forced tip was already shown for the current date.
        if (bHasUpdate && !isDownloading() && shouldShowTip()) {
            if (!startAutoDownloadIfNeeded()) {
                // Posts message 1111113 only when no download was running and none was started
                // automatically.
                APP.sendEmptyMessage(1111113);
            }
        }
    }

    /**
     * 升级信息接口返回处理
     *
     * @param strContent
     * @param bAutoRequest 是否是自动更新
     */
    public static final void parseUpdateInfo(String strContent, boolean bAutoRequest) {
        // Storing the flag first makes showUpdateTip at the end behave as a manual or automatic
        // check to match the request.
        setAutoUpdate(bAutoRequest);
        LOG.E("LOG", "onParser msg:" + strContent + " isAuto:" + bAutoRequest);

        // An empty body or the literal "ok" in any case means no new version. Only
        // checkVersionChange runs, and showUpdateTip then reports "already updated" for a manual
        // check.
        if (!StringUtil.isEmpty(strContent) && !strContent.equalsIgnoreCase("ok")) {
            try {
                JSONObject jsonObject = new JSONObject(strContent);
                if (jsonObject != null) {
                    String strVerison = jsonObject.optString("VesionId", "");
                    String strFileName = jsonObject.optString("FileName", "");

                    // 没有FileName使用VesionId当做文件名
                    if (TextUtils.isEmpty(strFileName)) {
                        // For example, VesionId "V" with no FileName gives the file name
                        // "ireader_V.apk".
                        strFileName = "ireader_" + strVerison + ".apk";
                    }

                    String strUrl = jsonObject.optString("UpdateUrl", "");
                    String strDiffUrl = jsonObject.optString("diffFileUrl", "");
                    // A missing UpdateUrl rejects the whole response even when diffFileUrl is
                    // present. The thrown exception goes to the catch below, so nothing is saved.
                    if (StringUtil.isBlank(strUrl) || StringUtil.isBlank(strFileName)) {
                        throw new JSONException("---JSON Parser Fail---");
                    }

                    JSONArray arrayInfo = jsonObject.optJSONArray("Updateinfo");

                    String strFullPath = FileDownloadConfig.getDownloadFullPath(strFileName);
                    boolean isForce = jsonObject.optBoolean("Force", false);
                    boolean isWIFIAuth = jsonObject.optBoolean("IsWIFIAuth", false);

                    String sOldDownloadFullPath = SPHelper.getInstance().getString(KEY_FILE_NAME, "");
                    if (!StringUtil.isEmpty(sOldDownloadFullPath) && sOldDownloadFullPath.equals(strFullPath)) {
                        // When the stored value matches the new path, the previous state is wiped
                        // and matching type-6 records are deleted before the new info is written.
                        resetUpdateState();
                    }

                    //保存版本更新信息
                    SPHelper.getInstance().setBoolean(KEY_WIFI_START_DOWNLOAD, isWIFIAuth);
                    // The force flag lets shouldShowTip show an automatic tip more than once a
                    // day.
                    SPHelper.getInstance().setBoolean(KEY_DOWNLOAD_FORCE, isForce);
                    // Only the bare name is stored. getDownloadFilePath rebuilds the full path
                    // from it on each read.
                    SPHelper.getInstance().setString(KEY_FILE_NAME, strFileName);
                    SPHelper.getInstance().setString(KEY_DOWNLOAD_VERSION, strVerison);
                    SPHelper.getInstance().setString(KEY_DOWNLOAD_DES, arrayInfo.toString());
                    SPHelper.getInstance().setString(KEY_DOWNLOAD_URL, strUrl);
                    SPHelper.getInstance().setString(KEY_DIFF_DOWNLOAD_URL, strDiffUrl);
                    // Runs after all values are saved, so tasks get the auto flag computed from
                    // the new wifi setting.
                    refreshDownloadTasks();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure no new info is saved. showUpdateTip below still works from
                // whatever was stored before.
                checkVersionChange();
            }
        } else {
            checkVersionChange();
        }
        // Runs on success, on failure and on an empty body. The caller gets a tip, a toast, a
        // dialog or nothing, depending on stored info and the auto flag.
        showUpdateTip();
    }

    /**
     * 直接下载更新文件
     */
    protected static final void startDownload(boolean isDiff) {
        // The full package path is read before the isDiff choice, so the duplicate-task check
        // below always looks at the full package record.
        String fullFileFullPath = getDownloadFilePath(); // 完整包路径
        // Status 1 marks a running download. Only the full package record is consulted here, while
        // showUpdateTip and isDownloading also check the diff record.
        FileDownloadInfor DownLoadInfor = FileDownloadManager.getInstance().getProperty(fullFileFullPath);
        // 如果该文件已经在下载过程中，就不在重新添加下载任务
        if (DownLoadInfor == null || DownLoadInfor.mDownload_INFO.downloadStatus != 1) {

            String strDownloadURL = SPHelper.getInstance().getString(KEY_DOWNLOAD_URL, "");
            String strDiffDownloadURL = SPHelper.getInstance().getString(KEY_DIFF_DOWNLOAD_URL, "");

            FileInforExt inforExt = new FileInforExt();
            // The diff is used only when requested and a diff URL is stored. The full URL is kept
            // in the extension under "updateURL", and the target path becomes the ".diff" path.
            if (isDiff && !TextUtils.isEmpty(strDiffDownloadURL)) { // 优先增量升级
                inforExt.put("isDiffUpdate", "true");
                inforExt.put("updateURL", strDownloadURL);
                strDownloadURL = strDiffDownloadURL;
                fullFileFullPath = getDiffFilePath();
            }

            String strDes = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, "");
            String strVersion = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, "");
            String strFileName = SPHelper.getInstance().getString(KEY_FILE_NAME, "");

            // The task's auto flag is true only for automatic checks with wifi auto download
            // enabled. The install methods then show the tip instead of installing.
            boolean bForce = isAutoCheck() && isWifiAutoDownload();
            String strOpenURL = JsBridgeActions.getApkReportUrl(strVersion);
            String strMarketName = APP.getString(R.string.app_name);

            // File type 6 is the same type that deleteStaleDownloads and refreshDownloadTasks
            // query. The md5 is empty and the size text is a fixed literal.
            FileDownloadInfor downloadInfor = new FileDownloadInfor(6, // 文件类型
                    fullFileFullPath, // 文件路径
                    strDownloadURL, // 文件下载地址
                    "", // 文件md5
                    strFileName, // 文件名
                    "8.2M",
                    0.0,
                    strMarketName, //  市场显示名称
                    true);//文件是否有分段下载档案

            downloadInfor.mAutoDownload = bForce;
            inforExt.fill(strOpenURL, "", strVersion, -1, true, true, false);
            // The version string doubles as the app id in the task's extension.
            inforExt.put("appId", strVersion); // 配置包id
            downloadInfor.mFileInforExt = inforExt;
            downloadInfor.mIntroduce = strDes; // 将升级文案填入，用于登记表

            FileDownloadManager.getInstance().add(downloadInfor);
            // Started by the record's own path, which is either the full package path or the
            // ".diff" path chosen above.
            FileDownloadManager.getInstance().start(downloadInfor.mDownload_INFO.filePathName);
        }
    }

    /**
     * 获取下载状态
     *
     * @return 下载状态
     */
    protected static final int getDownloadStatus(Context context) {
        checkVersionChange();
        String filePath = getDownloadFilePath();
        int retVal = 0;
        // An existing full file reports 4 whatever the manager's record says. Otherwise the
        // record's status is used, or 0 when no record exists.
        if (FILE.isExist(filePath)) {
            retVal = 4;
        } else {
            FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(filePath);
            if (infor != null) {
                retVal = infor.mDownload_INFO.downloadStatus;
            }
            // 本地已删除，返回未下载
            if (retVal == 4 && !FILE.isExist(filePath)) {
                // A record still saying 4 whose file is gone is reported as 0. handleUpdateClick
                // then starts a new download instead of trying to install.
                retVal = 0;
            }
        }
        return retVal;
    }

    protected static void setAutoUpdate(boolean bAuto) {
        SPHelper.getInstance().setBoolean(KEY_BY_AUTO, bAuto);
    }

    /**
     * 记录强制更新提示时间，保证每天只提示一次
     */
    protected static final void saveTipsTime() {
        // Stores an int from DATE.currDate(). shouldShowTip only treats an equal value as "already
        // tipped today".
        SPHelper.getInstance().setInt(KEY_TIPS_TIME, DATE.currDate());
    }

    /**
     * 强制更新下载
     *
     * @return true强制
     */
    protected static final boolean isForceUpdate() {
        return SPHelper.getInstance().getBoolean(KEY_DOWNLOAD_FORCE, false);
    }

    /**
     * 获取下载文件绝对路径（完整包）
     *
     * @return 返回全路径，不存在文件名时返回空串
     */
    protected static final String getDownloadFilePath() {
        String name = SPHelper.getInstance().getString(KEY_FILE_NAME, "");
        // Uses getDownloadFullPathFix on the stored name. parseUpdateInfo's comparison path is
        // built with getDownloadFullPath instead.
        return !StringUtil.isEmpty(name) ? FileDownloadConfig.getDownloadFullPathFix(name) : "";
    }

    /**
     * 获取下载文件路径（增量包）
     */
    protected static final String getDiffFilePath() {
        // For example, ".../ireader_V.apk" becomes ".../ireader_V.apk.diff". Every diff lookup
        // keys on this.
        return getDownloadFilePath() + ".diff";
    }

    /**
     * 获取下载文件路径（增量包）
     */
    protected static final String toDiffFilePath(final String xxxApk) {
        // Same suffix as getDiffFilePath but for any given path, so callers holding a path not
        // taken from preferences can find its diff record.
        return xxxApk + ".diff";
    }

    /**
     * Shows a cancellable progress dialog, then issues an asynchronous GET to the update URL and
     * returns the channel at once.
     */
    private static HttpChannel requestUpdateInfo() {
        final HttpChannel ch = new HttpChannel();
        // ch is final so both the cancel listener and the event listener can capture it.
        // Cancelling the dialog cancels the request.
        APP.showProgressDialog(APP.getString(R.string.request_software_update), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object SafeString) {
                if (ch != null) {
                    ch.cancel();
                }
            }
        }, null);
        ch.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object msg) {
                // Event 5 hands the body to parseUpdateInfo as a manual request. Event 0 hides the
                // dialog and shows the network error. Other events change nothing.
                switch (event) {
                    case 0:
                        APP.hideProgressDialog();
                        showNetError();
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        parseUpdateInfo((String) msg, false);
                        break;
                }
            }
        });
        String url = URL.appendURLParam(URL.getUpdateURl());
        ch.get2(url);
        return ch;
    }

    /**
     * 本地安装包版本有更新，删除以前的升级包，重置上次版本的信息
     */
    private static void checkVersionChange() {
        // Defaults of "0" make the first run differ from the current values and trigger a cleanup,
        // unless the current values are also "0".
        String strP2 = SPHelper.getInstance().getString(KEY_DOWNLOAD_P2, "0");
        String strP3 = SPHelper.getInstance().getString(KEY_DOWNLOAD_P3, "0");

        String curP2 = Device.P2;
        String curP3 = Device.APP_UPDATE_VERSION;
        // A change in either value counts. The new values are saved before cleanup, so the reset
        // happens only once per installed build.
        if (!curP3.equals(strP3) || !curP2.equals(strP2)) {
            //不相等证明本地安装包有变化需要重置升级功能
            SPHelper.getInstance().setString(KEY_DOWNLOAD_P2, curP2);
            SPHelper.getInstance().setString(KEY_DOWNLOAD_P3, curP3);
            // Also clears all stored update info, through deleteStaleDownloads, so hasUpdateInfo
            // becomes false.
            deleteStaleDownloads();
        }
    }

    private static void resetUpdateState() {
        // Writing "0" makes the next checkVersionChange see a mismatch and clean up again, unless
        // the current values are "0".
        SPHelper.getInstance().setString(KEY_DOWNLOAD_P2, "0");
        SPHelper.getInstance().setString(KEY_DOWNLOAD_P3, "0");
        clearUpdateInfo();
        deleteStaleDownloads();
    }

    /**
     * 删除下载管理器中的下载任务以及下载文件
     */
    private static void deleteStaleDownloads() {
        try {
            // Preferences are cleared before the loop, so they are reset even if deleting the
            // files throws.
            clearUpdateInfo();
            ArrayList<FileDownloadInfor> arrayList = FileDownloadManager.getInstance().getFilePropertys(6);
            if (arrayList != null && arrayList.size() > 0) {
                FileDownloadInfor infor;
                FileInforExt inforExt;
                String filePath;
                Iterator<FileDownloadInfor> Iterator = arrayList.iterator();
                while (Iterator.hasNext()) {
                    infor = Iterator.next();
                    inforExt = infor.mFileInforExt;
                    // Only type-6 records whose extension reports isIreader are removed. The file
                    // is deleted first, then the task is cancelled with true.
                    if (inforExt != null && inforExt.isIreader()) {
                        filePath = infor.mDownload_INFO.filePathName;
                        FILE.delete(filePath);
                        FileDownloadManager.getInstance().cancel(filePath, true);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are swallowed, so callers carry on as if cleanup succeeded.
            e.printStackTrace();
        }
    }

    /**
     * 更新已存在的下载任务， 重置自动更新
     */
    private static void refreshDownloadTasks() {
        try {
            // Computed once from the values parseUpdateInfo has just saved, and applied to every
            // matching task.
            boolean bForce = isAutoCheck() && isWifiAutoDownload();
            ArrayList<FileDownloadInfor> arrayList = FileDownloadManager.getInstance().getFilePropertys(6);

            if (arrayList != null && arrayList.size() > 0) {
                FileDownloadInfor infor;
                FileInforExt inforExt;
                String filePath;
                Iterator<FileDownloadInfor> Iterator = arrayList.iterator();
                while (Iterator.hasNext()) {
                    infor = Iterator.next();
                    inforExt = infor.mFileInforExt;
                    if (inforExt != null && inforExt.isIreader()) {
                        infor.mAutoDownload = bForce;
                        filePath = infor.mDownload_INFO.filePathName;
                        // Persists the changed mAutoDownload flag. Without this, the install
                        // methods would read the old flag after the task is reloaded.
                        FileDownloadManager.getInstance().saveTask(filePath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示提示
     */
    public static void showUpdateTip() {
        // Runs the version check first, so info left from an older installed build counts as no
        // update.
        checkVersionChange();
        boolean bHasUpdate = hasUpdateInfo();
        boolean bAutoRequest = isAutoCheck();

        // Without complete info, a manual check closes the progress dialog and shows "already
        // updated", while an automatic one stays silent.
        if (!bHasUpdate) {
            if (!bAutoRequest) {
                APP.hideProgressDialog();
                showAlreadyUpdated();
            }
            return;
        }

        String filePath = getDownloadFilePath();
        FileDownloadInfor DownLoadInfor = FileDownloadManager.getInstance().getProperty(filePath);
        String diffPath = getDiffFilePath();
        FileDownloadInfor diffDownloadInfor = FileDownloadManager.getInstance().getProperty(diffPath);

        // 如果有更新，但是文件正在下载中，直接返回
        if ((DownLoadInfor != null 
        		&& DownLoadInfor.mDownload_INFO.downloadStatus == 1)
                || (diffDownloadInfor != null 
                && diffDownloadInfor.mDownload_INFO.downloadStatus == 1)) {
            // Reached when either the full or the diff record has status 1. Only a manual check is
            // told that the download is already running.
            if (!bAutoRequest)
                APP.showToast(R.string.soft_update_downloading_status);
            return;
        }

        // Posts message 1111113 only when the tip is allowed for the current date and no automatic
        // download is running or was just started.
        if (shouldShowTip() && !startAutoDownloadIfNeeded()) {
            APP.sendEmptyMessage(1111113);
        }
    }

    // 正在下载时返回true；否则满足条件时在wifi下自动开始下载并返回true
    private static boolean startAutoDownloadIfNeeded() {
        // A running download returns true, so callers post no tip on top of it.
        if (isDownloading()) {
            return true;
        }
        // Auto download needs an automatic check, the wifi flag from the response, no full file
        // yet, and net type 3. It asks for a diff, and startDownload uses the full URL when no
        // diff URL is stored.
        if (isAutoCheck() && isWifiAutoDownload()
                && !FILE.isExist(getDownloadFilePath()) && Device.getNetType() == 3) {
            startDownload(true);
            return true;
        }
        return false;
    }

    /**
     * Unlike showUpdateTip, this also checks that mDownload_INFO is non-null. && binds tighter
     * than ||, so each package's null checks stay grouped with its own status test.
     */
    private static boolean isDownloading() {
        String filePath = getDownloadFilePath();
        FileDownloadInfor DownLoadInfor = FileDownloadManager.getInstance().getProperty(filePath);
        String diffPath = getDiffFilePath();
        FileDownloadInfor diffDownloadInfor = FileDownloadManager.getInstance().getProperty(diffPath);

        // 完整包或增量包是否正在下载
        return DownLoadInfor != null && DownLoadInfor.mDownload_INFO != null
                && DownLoadInfor.mDownload_INFO.downloadStatus == 1
                || diffDownloadInfor != null && diffDownloadInfor.mDownload_INFO != null
                && diffDownloadInfor.mDownload_INFO.downloadStatus == 1;
    }

    // 是否应该显示update tip
    private static boolean shouldShowTip() {
        boolean bAutoRequest = isAutoCheck();

        // A manual check always returns true. For example, an automatic check on the same date as
        // the last tip returns false when force is off and true when force is on.
        if (bAutoRequest) {// 自动提示每天一次，强制更新除外
            int lastDate = SPHelper.getInstance().getInt(KEY_TIPS_TIME, 0);
            if (lastDate == DATE.currDate() && !SPHelper.getInstance().getBoolean(KEY_DOWNLOAD_FORCE, false)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAutoCheck() {
        return SPHelper.getInstance().getBoolean(KEY_BY_AUTO, false);
    }

    /**
     * Leaves the P2/P3 values, the tip time and the auto flag untouched, so the once-per-day limit
     * survives a reset.
     */
    public static void clearUpdateInfo() {
        SPHelper.getInstance().setBoolean(KEY_WIFI_START_DOWNLOAD, false);
        SPHelper.getInstance().setBoolean(KEY_DOWNLOAD_FORCE, false);
        SPHelper.getInstance().setString(KEY_DOWNLOAD_VERSION, "");
        SPHelper.getInstance().setString(KEY_DOWNLOAD_DES, "");
        SPHelper.getInstance().setString(KEY_FILE_NAME, "");
        SPHelper.getInstance().setString(KEY_DOWNLOAD_URL, "");
        SPHelper.getInstance().setString(KEY_DIFF_DOWNLOAD_URL, "");
    }

    private static boolean isWifiAutoDownload() {
        return SPHelper.getInstance().getBoolean(KEY_WIFI_START_DOWNLOAD, false);
    }

    private static boolean isLocalPatchUsable(Context context, String patchFilePath) {
        boolean canUse = true;
        try {
            String path = context.getApplicationInfo().dataDir;
            DexClassLoader dexClassLoader = null;
            if (FILE.isExist(patchFilePath)) {
                dexClassLoader = new DexClassLoader(patchFilePath, path, null,
                        ClassLoader.getSystemClassLoader());
                Class<?> cal = dexClassLoader.loadClass("com.torbedor.iReader.app.Device");
                Object instance = cal.newInstance();
                Field fp3 = cal.getField("APP_UPDATE_VERSION");
                Object _p3 = fp3.get(instance);
                int p3 = Integer.parseInt((String) _p3);
                int newP3 = Integer.parseInt(Device.APP_UPDATE_VERSION);
                if (p3 <= newP3) {
                    resetUpdateState();
                    FILE.delete(patchFilePath);
                    canUse = false;
                }
            } else {
                canUse = false;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return canUse;
    }

    private static boolean hasUpdateInfo() {
        String strVersion = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, "");
        String strUrl = SPHelper.getInstance().getString(KEY_DOWNLOAD_URL, "");
        String strDiffUrl = SPHelper.getInstance().getString(KEY_DIFF_DOWNLOAD_URL, "");
        String localName = SPHelper.getInstance().getString(KEY_FILE_NAME, "");
        // Requires a version, a file name and at least one of the two URLs. Any empty one makes
        // showUpdateTip treat the app as up to date.
        return !StringUtil.isEmpty(strVersion) && (!StringUtil.isEmpty(strUrl) || !StringUtil.isEmpty(strDiffUrl)) && !StringUtil.isEmpty(localName);

    }

    private static void showNetError() {
        APP.showToast(R.string.tip_net_error);
    }

    private static void showAlreadyUpdated() {
        APP.showDialog_OK(APP.getString(R.string.tanks_tip), APP.getString(R.string.updated), null, null);
    }

    /**
     * Prefers an existing full APK. Otherwise it patches the diff like installDownloadedPatch, but
     * an unreadable result is only deleted, with no new download and no auto-flag check. When
     * neither file exists, nothing happens.
     */
    public static void installDownloadedFile(Context context) {
        if (FILE.isExist(getDownloadFilePath())) {
            ApkInstallUtil.installApk(context, getDownloadFilePath());
        } else if (FILE.isExist(getDiffFilePath())) {
            PatchUtil.patch(context.getPackageCodePath(), getDownloadFilePath(), getDiffFilePath());
            FILE.deleteFileSafe(new File(getDiffFilePath()));

            PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager()
                    .getPackageArchiveInfo(getDownloadFilePath(), PackageManager.GET_META_DATA);
            // The result is installed only when the package manager can read its application info
            // from the archive.
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                FILE.deleteFileSafe(new File(getDownloadFilePath()));
            } else {
                ApkInstallUtil.installApk(context, getDownloadFilePath());
            }
        }
    }

    public static void handleUpdateClick(Context context) {
        int downloadStatus = getDownloadStatus(context);

        // Status 4 installs, 1 shows the downloading toast, and -1 the error toast. Any other
        // value, including 0, falls through to start a download.
        switch (downloadStatus) {
            case 4:
                installDownloadedFile(context);
                return;

            case 1:
                APP.showToast(R.string.update_downloading_msg);
                return;

            case -1:
                APP.showToast(R.string.update_apk_error);
                return;
        }

        boolean bIsSdcardOK = StorageUtil.isSdcardAvailable();
        boolean bIsSpaceOk = StorageUtil.hasEnoughFreeSpace();

        if (!bIsSdcardOK) {
            APP.showToast(R.string.tip_sdcard_error);
        } else if (!bIsSpaceOk) {
            APP.showToast(R.string.storage_not_min_freeSpcae);
        } else {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
            } else {
                APP.showToast(R.string.soft_update_start_download);
                // Marks the download as manual, so its task gets a false auto flag and a later
                // install proceeds without only showing the tip.
                setAutoUpdate(false);
                startDownload(true);
            }
        }
    }
}
