/*
 * Status and error codes for downloads, plus the callback that reports a download event.
 */
package com.torbedor.iReader.core.download;

public interface DownloadEventCodes {
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_PENDING = 3;
	
    /**
     * Error codes run from 16 to 19, apart from the status values from -1 to 3.
     */
    public static final int ERROR_NET = 16;
    public static final int ERROR_FILE = 17;
    public static final int ERROR_SERVER = 18;
    public static final int ERROR_CANCEL = 19;

    public void onDownloadEvent(int what, int downloadStatus, String filePathName, String url, int downloadSize, int fileSize, int errorCode);
}
