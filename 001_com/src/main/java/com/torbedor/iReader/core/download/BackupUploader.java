/*
 * Uploads the settings zip and turns its upload events into backup success or failure calls.
 */
package com.torbedor.iReader.core.download;

public class BackupUploader extends FileUploader {

	private BackupRestoreListener backupListener;

	/**
	 * 上传前准备，必须先调用
	 * 
	 * @param filePath
	 * @param toUrl
	 * @param formFieldName
	 *            后台文件名
	 * @param deleteOnFinished
	 *            是否传完后删除文件
	 */
	@Override
	public void prepare(String filePath, String toUrl, String formFieldName,
			boolean deleteOnFinished) {
		super.prepare(filePath, toUrl, formFieldName, deleteOnFinished);
		// Calling setListener after prepare would replace this adapter, and the backup listener
		// would then hear nothing.
		setListener(new UploadEventListener() {

			@Override
			public void onEvent(int what, Object data) {
				// Upload event 0 is reported as a failed backup and event 5 as a successful one;
				// other codes are dropped.
				switch (what) {
				case 0:
					if (null != backupListener) {
						backupListener.onFailure(BackupRestoreType.BACKUP);
					}
					break;
				case 5:
					if (null != backupListener) {
						backupListener.onSuccess(BackupRestoreType.BACKUP);
					}
					break;

				default:
					break;
				}

			}
		});

	}

	public void setBackupListener(BackupRestoreListener listener) {
		this.backupListener = listener;
	}
}
