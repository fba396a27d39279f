/*
 * Callback contract for download start, finish and error events.
 */
package com.torbedor.iReader.core.ebk3;

public interface DownloadStateListener 
{
	/**
	 * 下载开始
	 */
	void onStart();
	
	/**
	 * 下载结束
	 */
	void onFinish();
	
	/**
	 * 下载错误
	 */
	void onError();
}
