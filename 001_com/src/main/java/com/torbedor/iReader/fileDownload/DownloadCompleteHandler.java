/*
 * Reacts to download state changes by broadcasting progress and running the follow-up work for
 * each kind of download. `onStatusChanged` first handles a download whose stored status is 4. It
 * checks the file size, fires the callback URL, and installs an app update, merges and installs a
 * plugin, or installs a plain APK. It then reacts to the reported status by registering fonts or
 * moving skins, and tells the main handler, the JS bridge and broadcast receivers. The constructor
 * restarts the download notification service, and the static helpers build that service's intent
 * and post to the current handler.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.read.Font.FontException;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.apkdownload.JsBridgeActions;

public class DownloadCompleteHandler implements DownloadStateListener {

    ExecutorService executor =  Executors.newSingleThreadExecutor();
    
    private final LinkedHashMap<String, Integer> pendingTasks = null;
    
    /**
     * Builds an explicit intent for `ServiceDownloadNC`. The constructor uses the same intent for
     * both the stop and the start call, so both target the same service.
     */
    public static final Intent createServiceIntent(Context context){
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, ServiceDownloadNC.class);
        serviceIntent.setAction("com.torbedor.iReader.Download.NTC");
        
        return serviceIntent;
    }
    
    /**
     * Sends the property as `obj` of a message with what 99999 to whichever handler `APP`
     * currently holds. If no handler is set, nothing is sent.
     */
    public static final void postToMainHandler(FileDownloadInfor property){
        Handler currHander = APP.getCurrHandler();
        if(currHander != null){
            Message message = currHander.obtainMessage();
            message.what = 99999;
            message.obj = property;
            currHander.sendMessage(message);
        }
    }
    
    /**
     * Stops and then starts the notification service, so the service is always restarted when this
     * listener is made. Any exception is only printed, so construction never fails.
     */
    public DownloadCompleteHandler() {
        try {
            Context context = APP.getAppContext(); 
            if(context != null){
                Intent serviceIntent = createServiceIntent(context);
                context.stopService(serviceIntent);
                context.startService(serviceIntent);
            }
        } catch(Exception ignore){
            ignore.printStackTrace();
        }
    }
    
    @Override
    public void onStatusChanged(FileDownloadInfor property, int status) {
        if (null != property) {
            if (property.mDownload_INFO.downloadStatus == 4) {
                // 处理成功下载的文件
                final Intent intent = new Intent("action_plugin_download");
                intent.putExtra("pluginId", property.mFileName);
                intent.putExtra("pluginVersion", property.mVersion);
                if (property.mDownload_INFO != null) {
                    intent.putExtra("downloadProgress", 1d);
                    intent.putExtra("downloadSize", property.mDownload_INFO.fileCurrSize);
                    intent.putExtra("totalSize", property.mDownload_INFO.fileTotalSize);
                    intent.putExtra("status", 4);
                }

                ActionManager.sendBroadcast(intent);
                Context ctx = APP.getAppContext();
                
                // 回调接口
                String callbackUrl = (property.mFileInforExt == null) ? "" : property.mFileInforExt
                        .getValue("callback_url");
                String appId = (property.mFileInforExt == null) ? "" : property.mFileInforExt
                        .getValue("appId");
                String packName = (property.mFileInforExt == null) ? "" : property.mFileInforExt
                        .getApkPackageName();
                // All three values fall back to an empty string when `mFileInforExt` is null, so
                // the callback is posted only when the extension carries a `callback_url`.
                if (!StringUtil.isEmpty(callbackUrl)) {
                    FileInforExt.postCallback(callbackUrl, appId, packName, "download");
                }
                // A size mismatch stops all further handling: no install and no later broadcasts.
                // For example, 1000 bytes on disk against a `fileTotalSize` of 1024 resets the
                // download info and returns, with a toast only for downloads that are not
                // automatic.
                long size = FILE.getSize(property.getFilePath());
                if (size != property.mDownload_INFO.fileTotalSize) {
                    property.mDownload_INFO.reset();
                    if(!property.mAutoDownload){
                        //静默更新不提示
                        APP.showToast(R.string.file_download_size_error);
                    }
                    return;
                }
                if (property.mType == 6) {
                    if (property.mFileInforExt != null) {
                        LOG.I("LOG", "----ext.mFinshInstall:"
                                + property.mFileInforExt.isIreader());
                        // An `isDiffUpdate` value marks the download as a patch for the app
                        // itself, so the patch is installed; otherwise the full APK is installed.
                        // Other APKs go to the installer only when `isInstalled()` is true and the
                        // download was not automatic.
                        if (property.mFileInforExt.isIreader()) {
                            if (!TextUtils.isEmpty(property.mFileInforExt.getValue("isDiffUpdate"))) {
                                SoftUpdateManager.installDownloadedPatch(ctx);
                            } else {
                                SoftUpdateManager.installDownloadedApk(ctx);
                            }
                        } else {
                            if (property.mFileInforExt.isInstalled() && !property.mAutoDownload) {
                                ApkInstallUtil.installApk(ctx, property.mDownload_INFO.filePathName);
                            }
                        }
                    }
                } else if (property.mType == 17) {
                    // A type 17 download is handed to plugin install and logged as a
                    // `down_plugin_done` event keyed by `mShowName`. It returns before the generic
                    // broadcasts below.
                    loadPlugin(property);
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("pluginID", property.mShowName);
                    BEvent.event("down_plugin_done", map);
                    return;
                    
                } else if (property.mType == 8) {
                    // The patch path needs the `isDiffUpdate` flag, the downloaded patch file and
                    // the currently installed plugin APK. Without any of them, the downloaded file
                    // is treated as the full plugin and goes straight to `loadPlugin`.
                    if(property.mFileInforExt != null&&!TextUtils.isEmpty(property.mFileInforExt.getValue("isDiffUpdate"))&&FILE.isExist(property.getFilePath())&&FILE.isExist(PluginUtil.getAPKPath(property.mFileName))){
                        //插件patch下载完成，开始合成新包
                        PatchUtil.patch(PluginUtil.getAPKPath(property.mFileName), PluginUtil.getZipPath(property.mFileName), property.getFilePath());
                        // The patch is deleted whether or not the merge worked, so a retry always
                        // starts a fresh full download rather than reusing the patch.
                        FILE.deleteFileSafe(new File(property.getFilePath()));
                        //合成失败 重新下载完整包
                        if(!FILE.isExist(PluginUtil.getZipPath(property.mFileName))){
                            FileDownloadApkManager.retryFullPluginDownload(property);
                            return;
                        }
                        // A merged file can exist but still be unreadable. Asking the package
                        // manager to parse it catches that case: the bad output is deleted and a
                        // full download is queued instead.
                        PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(PluginUtil.getZipPath(property.mFileName), PackageManager.GET_META_DATA);
                        //合成的包无法解析时 packageInfo为空 在这里校验
                        if(packageInfo==null||packageInfo.applicationInfo==null){
                            FILE.deleteFileSafe(new File(PluginUtil.getZipPath(property.mFileName)));
                            FileDownloadApkManager.retryFullPluginDownload(property);
                            return;
                        }
                    }
                    loadPlugin(property);
                    return;
                }
            }

            // `downloadSuccess` becomes false only for status 1. It is sent as `actionSuccess` in
            // the final broadcast.
            boolean downloadSuccess = true;
            switch (status) {
            case 1:
                Message m = Message.obtain();
                m.what = 910036;
                // Message 910036 goes to the app handler for every status 1 report, even a silent
                // one. Only the toast is held back for automatic downloads.
                APP.sendMessage(m);
                if(!property.mAutoDownload){
                    APP.showToast(R.string.download_net_error_tips);
                }
                downloadSuccess = false;
                break;
            case 4:
                // Fonts (types 1 and 7) and skins (type 2) only need work when the reported status
                // is 4. Other types fall through to the broadcasts unchanged.
                switch (property.mType) {
                case 1:
                case 7:
                    registerFont(property);
                    break;
                case 2:
                    extractSkin(property);
                    break;
                default:
                    break;
                }
                break;
            default:
                
                break;
            }

            postToMainHandler(property);
            sendDownloadBroadcast(property, status);
            JsBridgeActions.sendFileDownloadBroadcast(property, status);
            // The final broadcast carries the live `mPercentage` and stored status, unlike the
            // fixed progress of 1 sent in the first block.
            final Intent intentErr = new Intent("action_plugin_download");
            intentErr.putExtra("actionSuccess", downloadSuccess);
            intentErr.putExtra("pluginId", property.mFileName);
            intentErr.putExtra("pluginVersion", property.mVersion);
            if (property.mDownload_INFO != null) {
                intentErr.putExtra("downloadProgress", property.mDownload_INFO.mPercentage);
                intentErr.putExtra("downloadSize", property.mDownload_INFO.fileCurrSize);
                intentErr.putExtra("totalSize", property.mDownload_INFO.fileTotalSize);
                intentErr.putExtra("status", property.mDownload_INFO.downloadStatus);
            }

            ActionManager.sendBroadcast(intentErr);
        }
    }

    private void registerFont(FileDownloadInfor property) {
        // `registerFont` posts the property to the main handler itself. `onStatusChanged` posts it
        // again afterwards, so font downloads reach the handler twice.
        if (property == null || property.mDownload_INFO.downloadStatus != 4) {
            return;
        }

        postToMainHandler(property);

        // Type 7 is stored with style 1 and type 1 with style 0.
        boolean isSerif = property.mType == 7;
        FontNameReader fontNameReader = new FontNameReader();
        try {
            // The font name is read from the file, not taken from the download info. `hasFont`
            // stops the same font from being registered twice, even from different paths. If the
            // name cannot be read, the `FontException` is printed and nothing is registered.
            String fontName = fontNameReader.getFontName(property.mDownload_INFO.filePathName);
            if (!FontConfig.getInstance().hasFont(fontName)) {
                TypefaceManager.getInstance().addNewFont(property.mDownload_INFO.filePathName);
                FontConfig.getInstance().addFont(fontName, property.mDownload_INFO.filePathName, isSerif ? 1 : 0);
            }
        } catch (FontException e) {
            e.printStackTrace();
        }
    }

    private void extractSkin(FileDownloadInfor property) {
        if (property.mDownload_INFO.downloadStatus != 4) {
            return;
        }
        if (property != null && FILE.isExist(property.getFilePath())) {
            // The downloaded file is moved, not copied, to `zy.skin` inside a folder named after
            // `mShowName`.
            String skinDstPath = FileDownloadConfig.getSkinUnzipDstPath(property.mShowName) + File.separator;
            FILE.createDir(skinDstPath);
            String desPath = skinDstPath + "zy.skin";
            boolean renameResult = FILE.rename(property.getFilePath(), desPath);
            if (renameResult) {
                APP.showToast(APP.getString(R.string.download_text_success));
            } else {
                // If the rename fails, the download info is reset and the property is queued again
                // through `FileDownloadManager`, so the skin is downloaded once more.
                property.mDownload_INFO.reset();
                FileDownloadManager.getInstance().add(property);
                APP.showToast(R.string.plugin_extract_fail);
            }
        }
    }

    private void sendDownloadBroadcast(FileDownloadInfor property, int actionMode) {
        Context context = APP.getAppContext();
        if (context != null && property != null) {
            // Only non-automatic type 6 downloads reach outside receivers. The action is "add"
            // when the stored status is 1 and "cancel" for every other status.
            if (property.mType != 6 || property.mAutoDownload) {
                return;
            }
            String action = "com.torbedor.iReader.download.cancel";

            if (property.mDownload_INFO.downloadStatus == 1) {
                action = "com.torbedor.iReader.download.add";
            }
            Intent intent = new Intent(action);
            intent.putExtra("filePath", property.mDownload_INFO.filePathName);
            context.sendBroadcast(intent);
        }
    }
    
    private void loadPlugin(FileDownloadInfor property) {
        // `PluginFactory` picks the plugin by `mFileName`. If it returns no plugin, the download
        // is left on disk and nothing is installed.
        if (property.mDownload_INFO.downloadStatus == 4) {
            AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
            if (plugin != null) {
                PluginInstallManager.getInstance().install(plugin, property);
            }
        }
    }
}
