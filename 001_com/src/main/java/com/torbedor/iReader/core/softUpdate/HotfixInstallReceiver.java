/*
 * Handles the install-result broadcast for an update package and keeps SoftUpdateManager and the
 * download records in step with it. On success it clears the stored update info, but only when the
 * reported path is the current package path. On failure it shows the update tip again. In both
 * cases it changes status 5 to status 4 on the download records of the reported file and of its
 * ".diff" companion.
 */
package com.torbedor.iReader.core.softUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

public class HotfixInstallReceiver extends BroadcastReceiver {

    public static String ACTION_INSTALL_RESULT = "install_result";

    public static String EXTRA_RESULT = "result";

    public static String EXTRA_FILE_PATH = "file_path";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_INSTALL_RESULT.equals(action)) {
            String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
            // A broadcast without the result extra counts as failure, because the default is
            // false, so the tip is shown again.
            if (intent.getBooleanExtra(EXTRA_RESULT, false)) {
                // 如果是当前的升级包文件
                if (filePath != null && filePath.equals(SoftUpdateManager.getDownloadFilePath())) {
                    // A success for any other path leaves the stored info alone, so a newer
                    // announced package is not wiped by an older install.
                    SoftUpdateManager.clearUpdateInfo();
                }
            } else {
                SoftUpdateManager.showUpdateTip();
            }

            // 将状态为5的文件状态置为4
            if (!TextUtils.isEmpty(filePath)) {
                // Status 4 is the value getDownloadStatus reports when the full package file
                // exists, so these records end up reading as finished.
                FileDownloadInfor fileDownloadInfor = FileDownloadManager.getInstance().getProperty(filePath);
                if (fileDownloadInfor != null && fileDownloadInfor.mDownload_INFO != null
                        && fileDownloadInfor.mDownload_INFO.downloadStatus == 5) {
                    fileDownloadInfor.mDownload_INFO.downloadStatus = 4;
                }

                // The suffix rule is the same one getDiffFilePath uses: "/d/a.apk" becomes
                // "/d/a.apk.diff". So the diff record of the same package is found here.
                fileDownloadInfor = FileDownloadManager.getInstance().getProperty(SoftUpdateManager.toDiffFilePath(filePath));
                if (fileDownloadInfor != null && fileDownloadInfor.mDownload_INFO != null
                        && fileDownloadInfor.mDownload_INFO.downloadStatus == 5) {
                    fileDownloadInfor.mDownload_INFO.downloadStatus = 4;
                }
            }
        }
    }
}
