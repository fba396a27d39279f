/*
 * Downloads a backup archive and restores it by unzipping it into the SharedPreferences directory.
 * The outcome is reported to an optional listener as a RESTORE event.
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;

public class FileDownloadRestore extends Download {
    private String mPath;
    private BackupRestoreListener mListener;

    @Override
    public void init(String url, String filePathName, int fileSize, boolean isTmpName) {
        url = "" + URL.appendURLParam(url);
        // The target path is remembered so that onFinish can unzip and then delete the same file.
        mPath = filePathName;
        super.init(url, filePathName, fileSize, isTmpName);
    }

    @Override
    protected void onError() {
        super.onError();
        if (mListener != null)
            mListener.onFail(BackupType.RESTORE);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        ZipUtil zipUtil = new ZipUtil();
        // 解压到SharedPreferences目录
        boolean isUnPacked = zipUtil.unzip(mPath, PATH.getSharePrefsDir(), true);
        // The archive is deleted only after a successful unzip; on failure it stays on disk and
        // the listener gets onFail.
        if (isUnPacked) {
            FILE.delete(mPath);
            if (mListener != null)
                mListener.onSuccess(BackupType.RESTORE);
            // Message 621 is posted to the app only on success, after the listener has been told.
            APP.sendEmptyMessage(621);
        } else {
            if (mListener != null)
                mListener.onFail(BackupType.RESTORE);
        }
    }

    public void setOnBackupRestoreEventListener(BackupRestoreListener listener) {
        mListener = listener;
    }
}
