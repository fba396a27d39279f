/*
 * Callback contract for reporting download status changes; the integer constants are the codes
 * passed as downloadStatus.
 */
package com.torbedor.iReader.fileDownload;

public interface DownloadStateListener {
	public static final int STATUS_PAUSED = 1;
	public static final int STATUS_WAITING = 3;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_DONE = 5;

	void onStatusChanged(FileDownloadInfor info, int downloadStatus);
}
