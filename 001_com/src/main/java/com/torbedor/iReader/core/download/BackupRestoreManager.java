/*
 * Runs settings backup and restore: backup zips the configuration and uploads it, and restore
 * downloads a zip and unpacks it. Both flows share one temporary zip path and one listener. That
 * listener clears the matching in-progress flag, shows the result, deletes the zip and hides the
 * progress dialog unless the user cancelled it. A second request of the same kind while one is
 * running only shows a toast.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class BackupRestoreManager {

	private FileDownloadRestore restoreTask;
	private BackupUploader backupTask;
	private BackupRestoreListener restoreListener;
	private static BackupRestoreManager instance;
	/**
	 * Set when a task starts and cleared only by restoreListener, so each flag lets one task of
	 * its kind run at a time.
	 */
	private boolean backupInProgress;
	private boolean restoreInProgress;
	/**
	 * Set true when a progress dialog is shown and false when the user cancels it; the listener
	 * hides the dialog only while it is true.
	 */
	private boolean progressShowing;
	private String configZipPath;

	private BackupRestoreManager() {
		initListener();
		configZipPath = PATH.getConfigZipFile_Baidu();
	}

	private void initListener() {
		restoreListener = new BackupRestoreListener() {

			@Override
			public void onSuccess(BackupRestoreType type) {
				switch (type) {
				case BACKUP:
					backupInProgress = false;
					APP.showToast(AppStrings.BACKUP_SUCCEEDED);
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoreInProgress = false;
					APP.showToast(AppStrings.RESTORE_SUCCEEDED);
					FILE.delete(configZipPath);
					break;
				default:
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}

			@Override
			public void onFailure(BackupRestoreType type) {
				switch (type) {
				case BACKUP:
					backupInProgress = false;
					APP.showToast(AppStrings.BACKUP_FAILED);
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoreInProgress = false;
					APP.showToast(AppStrings.RESTORE_FAILED);
					FILE.delete(configZipPath);
					break;
				default:
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}

		};
	}

	public static BackupRestoreManager getInstance() {
		if (instance == null) {
			instance = new BackupRestoreManager();
		}
		return instance;
	}

	public void backup(String backupUrl) {
		if (backupInProgress) {
			APP.showToast(AppStrings.BACKUP_RUNNING);
			return;
		}
		// If zipping fails, the flag stays false and no upload starts, so the user can retry at
		// once.
		boolean ret = ConfigMgr.getInstance().saveToZipFile(configZipPath);
		if (!ret) {
			APP.showToast(AppStrings.CONFIG_ZIP_FAILED);
		} else {
			backupInProgress = true;
			backupTask = new BackupUploader();
			backupTask.prepare(configZipPath, backupUrl, "localSet", true);
			backupTask.setBackupListener(restoreListener);
			APP.showProgressDialog(AppStrings.BACKUP_PROGRESS,
					new APP.ProgressCancelListener() {

						@Override
						public void onCancel(Object param) {
							progressShowing = false;
						}
					}, backupTask.toString());
			progressShowing = true;
			backupTask.send();
		}
	}

	public void restore(String restoreUrl) {
		if (restoreInProgress) {
			APP.showToast(AppStrings.RESTORE_RUNNING);
			return;
		}
		// Unlike backup, no local step comes before the transfer, so the flag is set right away.
		restoreInProgress = true;
		restoreTask = new FileDownloadRestore();
		restoreTask.init(restoreUrl, configZipPath, 0, true);
		restoreTask.setOnBackupRestoreEventListener(restoreListener);
		APP.showProgressDialog(AppStrings.RESTORE_PROGRESS, new APP.ProgressCancelListener() {

			@Override
			public void onCancel(Object param) {
				progressShowing = false;
			}
		}, restoreTask.toString());
		progressShowing = true;
		restoreTask.start();

	}
}
