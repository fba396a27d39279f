/*
 * Mutable record of one download's path, sizes, percentage and status, starting at STATUS_STOP.
 */
package com.torbedor.iReader.module.idriver.main.bean;

public class DownloadInfo {
	public String mPath;
	public int mTotalSize;
	public int mDownloadSize;
	public int mCurrSize;
	public int mStatus = FileDownloadStatus.STATUS_STOP;
	public double mPercentage;
}
