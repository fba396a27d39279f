/*
 * Wraps one Download and forwards calls to it, exposing that task's DOWNLOAD_INFO as the public
 * downloadInfo field. onStart and onStop have empty bodies, while onError, onRecv and onFinish
 * forward to the wrapped task.
 */
package com.torbedor.iReader.core.download;

import java.util.HashMap;

public class DownloadWrapper {
	private Download download;
	
	/**
	 * Read from the wrapped task at construction, so it refers to the info object that task holds
	 * at that moment.
	 */
	public DOWNLOAD_INFO downloadInfo;

	public DownloadWrapper() {
		download = new Download();
		downloadInfo = download.mDownloadInfo;
	}
	
	public void init(DOWNLOAD_INFO info) {
		download.init(info);
	}
	
	public void init(String url, String path, int size, boolean encryption) {
		// Passes true for useRange, so this overload acts like the five-argument one with useRange
		// set.
		download.init(url, path, size, encryption, true);
	}

	public void init(String url, String path, int size, boolean encryption,
			boolean useRange) {
		download.init(url, path, size, encryption, useRange);
	}
	
	public void setStatus(int status) {
		download.setDownloadStatus(status);
	}

	public void setParams(HashMap<String, Object> map) {
		download.setParamsMap(map);
	}
	
	public Object getParam(String key) {
		return download.getParamByKey(key);
	}

	public void start() {
		download.start();
	}

	public void restart() {
		download.reStart();
	}

	public void setUrl(String url) {
		download.setURL(url);
	}

	public void pause() {
		download.pause();
	}

	public void waiting() {
		download.waiting();
	}
	
	public void cancel() {
		download.cancel();
	}

	public void cancelDownload() {
		download.cancelDownload();
	}

	public void onStart() {

	}

	protected void onStop() {

	}

	protected void onError() {
		download.onError();
	}

	protected void onRecv() {
		download.onRecv();
	}

	protected void onFinish() {
		download.onFinish();
	}
}
