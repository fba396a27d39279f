/*
 * Downloads the backup zip, unpacks it into the shared preferences directory and tells its
 * BackupRestoreListener whether the restore worked. A successful unzip deletes the zip and sends
 * message 621 after the listener call.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;

public class FileDownloadRestore extends Download {

	private BackupRestoreListener mListener;
	private String mPath;

	public FileDownloadRestore(){}
	
	@Override
	public void init(String url, String filePathName, int fileSize,
			boolean isTmpName) {
		// Adds the app's URL parameters before the parent sees the address; the local path is kept
		// for unzipping.
		url = URL.appendURLParam(url) + "";
		mPath = filePathName;
		super.init(url, filePathName, fileSize, isTmpName);
	}

	@Override
	protected void onError() {
		super.onError();
		if (null != mListener) {
			mListener.onFailure(BackupRestoreType.RESTORE);
		}
	}
	
	@Override
	protected void onFinish() {
		// The parent finishes its own handling first, and only then is the zip unpacked.
		super.onFinish();
		
		ZipUtil zipUtil = new ZipUtil();
		boolean ret = zipUtil.unzip(mPath, PATH.getSharePrefsDir(), true);
		if (ret) {
			FILE.delete(mPath);
			if (null != mListener) {
				mListener.onSuccess(BackupRestoreType.RESTORE);
			}
			APP.sendEmptyMessage(621);
		} else {
			if (null != mListener) {
				mListener.onFailure(BackupRestoreType.RESTORE);
			}
		}
	}

	public void setOnBackupRestoreEventListener(BackupRestoreListener listener) {
		this.mListener = listener;
	}
}
