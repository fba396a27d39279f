/*
 * Chooses where downloaded files are stored and checks that those folders still exist; font files
 * and font download types go to the font folder, and everything else goes under the download root.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;

/**
 * Where downloads of each kind are kept.
 */
public class DownloadPathUtil {

	/** Where a listed file is saved: font files in the font folder, the rest in the download folder. */
	public static String getFilePath(String fileName) {
		// Lower-case is used only for the suffix test, so the saved path keeps the name's original
		// case.
		String name = fileName.toLowerCase();
		if (name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc")) {
			return PATH.getFontDir() + fileName;
		}
		return FileDownloadConfig.getDownloadFullPath(fileName);
	}

	/** Whether the folder that downloads of this type (1, 7: fonts) are saved in still exists. */
	public static boolean checkDownloadDir(int downloadType) {
		// Types 1 and 7 must stay in step with the font-suffix rule in getFilePath.
		if (downloadType == 1 || downloadType == 7) {
			return FILE.isDirExist(PATH.getFontDir());
		}
		return FILE.isDirExist(FileDownloadConfig.DOWNLOAD_ROOT_PATH);
	}
}
