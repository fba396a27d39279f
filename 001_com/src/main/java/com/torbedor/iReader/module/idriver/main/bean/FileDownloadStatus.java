/*
 * Integer codes for download states, stored in DownloadInfo.mStatus; negative values mark error
 * and start, zero and above the rest.
 */
package com.torbedor.iReader.module.idriver.main.bean;

public class FileDownloadStatus {
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_START = -2;
	
	/**
	 * Zero, which MainProxy.getDownloadStatus also returns while no module is bound.
	 */
	public static final int STATUS_STOP = 0;
	public static final int STATUS_RUN = 1;
	public static final int STATUS_PAUSE = 2;
	public static final int STATUS_WAIT = 3;
	
	public static final int STATUS_FINISH = 4;
	public static final int STATUS_PROCESS = 5;
	
	public static final int STATUS_INSTALLED = 6;
	public static final int STATUS_UPDATE = 7;
	public static final int STATUS_LOADING_FEE = 8;
}
