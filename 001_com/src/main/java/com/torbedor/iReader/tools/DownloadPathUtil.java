package com.torbedor.iReader.tools;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;

/**
 * Where downloads of each kind are kept.
 */
public class DownloadPathUtil {

	/** Whether the folder that downloads of this type (1, 7: fonts) are saved in still exists. */
	public static boolean checkDownloadDir(int downloadType) {
		return FILE.isDirExist(FileDownloadConfig.DOWNLOAD_ROOT_PATH);
	}
}
