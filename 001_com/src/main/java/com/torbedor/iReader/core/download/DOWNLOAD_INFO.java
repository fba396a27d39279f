/*
 * Holds one download's paths, URL, sizes and status, plus static helpers for progress and file
 * names.
 */
package com.torbedor.iReader.core.download;

import java.io.Serializable;
import java.util.Locale;

/**
 * 下载任务的状态信息：0 未开始，1 下载中，2 暂停，3 等待，4 完成，5 出错
 */
public class DOWNLOAD_INFO implements Serializable {

	private static final long serialVersionUID = 1L;

	public String filePathName;
	/** 下载中的临时文件，完成后改名为 filePathName */
	public String mTmpFilePath;
	public String mDownloadURL;
	public int fileTotalSize;
	public int fileCurrSize;
	public int downloadStatus;
	/** 0-100 */
	public double mPercentage;
	/** 是否支持断点续传 */
	public boolean isRange;

	public DOWNLOAD_INFO(String filePathName, String url, int fileTotalSize, boolean isRange, boolean isTmpName) {
		this.filePathName = filePathName;
		this.mDownloadURL = url;
		this.fileTotalSize = fileTotalSize;
		this.isRange = isRange;
		// With isTmpName the bytes land in filePathName + ".tmp"; otherwise both paths are equal,
		// which Download checks before it renames or deletes anything.
		this.mTmpFilePath = isTmpName ? createTmpPathName(filePathName) : filePathName;
	}

	/**
	 * Clears progress and status only; the paths, URL and total size stay.
	 */
	public void reset() {
		fileCurrSize = 0;
		mPercentage = 0;
		downloadStatus = 0;
	}

	public double getDownloadProgress() {
		return createDownloadProgress(fileTotalSize, fileCurrSize);
	}

	/** 下载进度，0-1 */
	public static double createDownloadProgress(int totalSize, int currSize) {
		// Total 1000 with 250 done gives 0.25. A total of 0 or less gives 0, and a current size
		// past the total is capped at 1.
		return totalSize <= 0 ? 0 : Math.min(1.0, (double) currSize / totalSize);
	}

	public static String createProgressText(int totalSize, int currSize) {
		// Divides by 1048576 (1024 × 1024): 5242880 of 10485760 gives "5.0M/10.0M". Locale.US
		// keeps the decimal separator a dot.
		return String.format(Locale.US, "%.1fM/%.1fM", currSize / 1048576f, totalSize / 1048576f);
	}

	public static String createTmpPathName(String filePathName) {
		return filePathName + ".tmp";
	}
}
