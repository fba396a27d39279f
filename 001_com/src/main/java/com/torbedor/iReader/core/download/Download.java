/*
 * Runs one file download over HttpChannel and reports it to listeners. init builds the
 * DOWNLOAD_INFO, start opens a channel that appends to the temp file, and onHttpEvent turns
 * channel events into progress, completion or error. pause, waiting, cancel and finish close the
 * channel first. The status moves to 1 on start, 2 on pause, 3 on waiting, 0 on cancel, 4 on
 * finish and 5 on error. Subclasses hook in through getHeaders, checkFile, onFileTotalSize, save
 * and setRecvBufSize.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.net.DownloadEventData;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个文件的下载：下载到临时文件（断点续传时从已有长度接着下），完成并校验后改名为目标文件
 */
public class Download implements HttpEventListener {

	public interface DownloadListener {
		void onFinish2();

		void onPause();

		void onCancel();

		void onProgress(DOWNLOAD_INFO downloadInfo);

		void onFail(String message);
	}

	/**
	 * Null until an init call. Almost every method reads it, so init must come before start, pause
	 * or cancel.
	 */
	public DOWNLOAD_INFO mDownloadInfo;
	protected String mErrorMsg;
	protected ArrayList<DownloadListener> mDownloadListenerList;
	protected HashMap<String, Object> paramsMap;
	public boolean mIsDownloadSyncBook;
	public String mCloudTmpPath;
	protected boolean mEnableSwitchCdn;
	protected String mFileType;
	private HttpChannel mHttpChannel;
	private int mStartSize;
	/**
	 * Passed to the channel's setBufferSize on every start; it stays 0 until setRecvBufSize is
	 * called.
	 */
	private int mRecvBufSize;

	public Download() {
	}

	public void init(DOWNLOAD_INFO downloadInfo) {
		mDownloadInfo = downloadInfo;
	}

	public void init(String url, String filePathName, int fileSize, boolean isTmpName) {
		init(url, filePathName, fileSize, isTmpName, true);
	}

	/**
	 * With isRange false, start deletes any earlier temp file instead of continuing it.
	 */
	public void init(String url, String filePathName, int fileSize, boolean isTmpName, boolean isRange) {
		mDownloadInfo = new DOWNLOAD_INFO(filePathName, url, fileSize, isRange, isTmpName);
	}

	public void setURL(String url) {
		mDownloadInfo.mDownloadURL = url;
	}

	public void enableSwitchCdn(boolean enable) {
		mEnableSwitchCdn = enable;
	}

	protected void setRecvBufSize(int size) {
		mRecvBufSize = size;
	}

	public void setFileType(String fileType) {
		mFileType = fileType;
	}

	public void setParamsMap(HashMap<String, Object> paramsMap) {
		this.paramsMap = paramsMap;
	}

	/** 请求要带的头，由子类提供 */
	public Map<String, String> getHeaders() {
		return null;
	}

	public Object getParamByKey(String key) {
		return paramsMap == null ? null : paramsMap.get(key);
	}

	public void setDownloadStatus(int status) {
		mDownloadInfo.downloadStatus = status;
	}

	public synchronized void addDownloadListener(DownloadListener listener) {
		if (mDownloadListenerList == null) {
			mDownloadListenerList = new ArrayList<DownloadListener>();
		}
		// Null and duplicate listeners are ignored, so each one is notified at most once per
		// event.
		if (listener != null && !mDownloadListenerList.contains(listener)) {
			mDownloadListenerList.add(listener);
		}
	}

	public synchronized void removeDownloadListener(DownloadListener listener) {
		if (mDownloadListenerList != null) {
			mDownloadListenerList.remove(listener);
		}
	}

	/**
	 * Callbacks iterate over a copy taken under the lock. A listener can then add or remove
	 * listeners, or another thread change the list, during dispatch without breaking the loop.
	 */
	private synchronized ArrayList<DownloadListener> listeners() {
		return mDownloadListenerList == null ? new ArrayList<DownloadListener>()
				: new ArrayList<DownloadListener>(mDownloadListenerList);
	}

	public void start() {
		closeChannel();
		mDownloadInfo.downloadStatus = 1;
		File tmp = new File(mDownloadInfo.mTmpFilePath);
		// A partial file cannot be continued without range support, so it is removed and the
		// download starts from byte 0.
		if (!mDownloadInfo.isRange && tmp.exists()) {
			tmp.delete();
		}
		// The bytes already on disk become the start offset, and fileCurrSize starts there so a
		// resumed download does not show 0 progress.
		mStartSize = tmp.exists() ? (int) tmp.length() : 0;
		mDownloadInfo.fileCurrSize = mStartSize;
		mHttpChannel = new HttpChannel();
		mHttpChannel.setEventListener(this);
		mHttpChannel.setBufferSize(mRecvBufSize);
		if (getHeaders() != null) {
			mHttpChannel.addHeaders(getHeaders());
		}
		if (mStartSize > 0) {
			// Asks the server only for the bytes after those on disk; downloadFileAppend then adds
			// them to the end of the temp file.
			mHttpChannel.addHeader("Range", "bytes=" + mStartSize + "-");
		}
		mHttpChannel.downloadFileAppend(mDownloadInfo.mDownloadURL, mDownloadInfo.mTmpFilePath);
	}

	/**
	 * cancelDownload deletes the temp file before reset, so a restart begins from byte 0 even with
	 * range support, unless the temp and target paths are the same.
	 */
	public void reStart() {
		cancelDownload();
		mDownloadInfo.reset();
		start();
	}

	public void pause() {
		closeChannel();
		mDownloadInfo.downloadStatus = 2;
		for (DownloadListener l : listeners()) {
			l.onPause();
		}
	}

	public void waiting() {
		closeChannel();
		mDownloadInfo.downloadStatus = 3;
	}

	public void cancel() {
		cancelDownload();
		mDownloadInfo.downloadStatus = 0;
		for (DownloadListener l : listeners()) {
			l.onCancel();
		}
	}

	/** 停止下载并删除临时文件 */
	public void cancelDownload() {
		closeChannel();
		if (mDownloadInfo != null && !mDownloadInfo.mTmpFilePath.equals(mDownloadInfo.filePathName)) {
			new File(mDownloadInfo.mTmpFilePath).delete();
		}
	}

	/** 不再下载，按已完成处理 */
	public void finish() {
		closeChannel();
		onFinish();
	}

	/** 保存下载记录，由子类实现 */
	public void save() {
	}

	private void closeChannel() {
		if (mHttpChannel != null) {
			// Clearing the listener before cancelling keeps the old channel from calling back, and
			// onHttpEvent ignores any channel that is not current.
			mHttpChannel.setEventListener(null);
			mHttpChannel.cancel();
			mHttpChannel = null;
		}
	}

	protected void onFileTotalSize() {
	}

	protected void onRecv() {
		for (DownloadListener l : listeners()) {
			l.onProgress(mDownloadInfo);
		}
	}

	protected void onFinish() {
		mDownloadInfo.downloadStatus = 4;
		for (DownloadListener l : listeners()) {
			l.onFinish2();
		}
	}

	protected void onError() {
		mDownloadInfo.downloadStatus = 5;
		for (DownloadListener l : listeners()) {
			l.onFail(mErrorMsg);
		}
	}

	/** 下载完成后校验文件，默认通过 */
	protected boolean checkFile(String filePath) {
		return true;
	}

	@Override
	public void onHttpEvent(HttpClientBase http, int event, Object data) {
		// Events from a channel that has been closed or replaced are dropped here.
		if (http != mHttpChannel) {
			return;
		}
		switch (event) {
			case 0:
				// The field is cleared before listeners are told, so a listener that calls start
				// again does not cancel the channel that already ended.
				mHttpChannel = null;
				mErrorMsg = String.valueOf(data);
				onError();
				break;
			case 8:
				DownloadEventData progress = (DownloadEventData) data;
				// The channel counts only this request's bytes, so the start offset is added. With
				// 400 bytes on disk and a channel total of 600 with 150 received, fileTotalSize is
				// 1000, fileCurrSize 550 and mPercentage 55.
				int total = mStartSize + progress.totalSize;
				// The total is updated, and onFileTotalSize called, only when the server gave a
				// positive size that differs from the stored one.
				if (progress.totalSize > 0 && mDownloadInfo.fileTotalSize != total) {
					mDownloadInfo.fileTotalSize = total;
					onFileTotalSize();
				}
				mDownloadInfo.fileCurrSize = mStartSize + progress.downloadedSize;
				mDownloadInfo.mPercentage = DOWNLOAD_INFO.createDownloadProgress(mDownloadInfo.fileTotalSize,
						mDownloadInfo.fileCurrSize) * 100;
				onRecv();
				break;
			case 7:
				mHttpChannel = null;
				File tmp = new File(mDownloadInfo.mTmpFilePath);
				File file = new File(mDownloadInfo.filePathName);
				// When the temp and target are the same file nothing moves; otherwise an existing
				// target is deleted first so the rename can take its place.
				if (!tmp.equals(file)) {
					file.delete();
					tmp.renameTo(file);
				}
				// The size is read from the target file, and a download whose total was never
				// known takes its final size as the total.
				mDownloadInfo.fileCurrSize = (int) file.length();
				if (mDownloadInfo.fileTotalSize <= 0) {
					mDownloadInfo.fileTotalSize = mDownloadInfo.fileCurrSize;
				}
				mDownloadInfo.mPercentage = 100;
				if (checkFile(mDownloadInfo.filePathName)) {
					onFinish();
				} else {
					// A failed check deletes the finished file; the temp file is already gone
					// after the rename, so the next start begins from byte 0.
					file.delete();
					mErrorMsg = "check file error";
					onError();
				}
				break;
			default:
				break;
		}
	}
}
