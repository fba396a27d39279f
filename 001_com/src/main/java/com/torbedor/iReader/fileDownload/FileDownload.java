/*
 * Download task that wraps a FileDownloadInfor and reports its state changes to
 * FileDownloadManager, keyed by the file path. Tasks of type 6 get extra handling. On start, when
 * no download for their URL is running, their temp file is deleted. On error, pause, cancel or
 * finish they ask the manager to start the next waiting APK task. Tasks order by priority, higher
 * first, then by creation sequence.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

public class FileDownload extends Download implements Comparable<FileDownload> {

	private enum Priority {
		LOW, NORMAL,
		HIGH, IMMEDIATE;
	}

	public final FileDownloadInfor mFileProperty;

	/**
	 * Field initializers run before the constructor body, so each task draws its number from the
	 * shared counter once, at creation.
	 */
	private final int mSequence = sequenceGenerator();

	public FileDownload(FileDownloadInfor fileProperty) {
		mFileProperty = fileProperty;
		init(mFileProperty.mDownload_INFO);
	}

	@Override
	protected void onError() {
		super.onError();
		FileDownloadManager.getInstance().notifyStopped(mFileProperty.mDownload_INFO.filePathName);

		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}

		LOG.I("Download", mErrorMsg);
	}

	@Override
	public void start() {
		// The URL is rewritten in place before the isRunning check, so that check and super.start
		// both use the rewritten address.
		this.mDownloadInfo.mDownloadURL = URL.appendURLParam(mDownloadInfo.mDownloadURL);
		// For type 6, any temp file is discarded before starting, unless the download manager
		// already reports this URL as running.
		if (!DownloadManager.getInstance().isRunning(mDownloadInfo.mDownloadURL) && mFileProperty.mType == 6) {
			FILE.delete(mDownloadInfo.mTmpFilePath);
		}

		super.start();

		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
	}

	@Override
	public void waiting() {
		super.waiting();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
	}

	@Override
	public void pause() {
		super.pause();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}
	}

	@Override
	public void cancel() {
		// Unlike the other state changes, cancel does not call onChangeStatus on the manager.
		super.cancel();

		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}
	}

	@Override
	protected void onRecv() {
		super.onRecv();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}
	}

	/**
	 * Acts as a toggle keyed on downloadStatus. Status 4 restarts after a reset only when the
	 * target file is missing, and otherwise only notifies. Status 1 pauses. Any other status
	 * resets when the file is missing and then always starts.
	 */
	protected void onChangeStatus() {
		switch (mDownloadInfo.downloadStatus) {
		case 4:
			if (!FILE.isExist(mDownloadInfo.filePathName)) {
				mDownloadInfo.reset();
				start();
			}
			break;
		case 1:
			pause();
			break;
		default:
			if (!FILE.isExist(mDownloadInfo.filePathName)) {
				mDownloadInfo.reset();
			}
			start();
			break;
		}
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
	}

	@Override
	protected void onFileTotalSize() {
		// Only persists the task; no status notification is sent here.
		FileDownloadManager.getInstance().persistTask(mFileProperty.mDownload_INFO.filePathName);
	}

	/**
	 * Every instance of this class returns NORMAL; compareTo calls this method on both sides, so a
	 * subclass override changes the ordering.
	 */
	protected Priority getPriority() {
		return Priority.NORMAL;
	}

	/**
	 * Each call draws a new number; it is drawn once per item and stored, so two items of equal
	 * priority compare by creation order.
	 */
	protected int sequenceGenerator() {
		return FileDownloadConfig.SequenceGenerator.incrementAndGet();
	}

	@Override
	public int compareTo(FileDownload another) {
		Priority left = getPriority();
		Priority right = another.getPriority();
		// Example: a HIGH task (ordinal 2) against a NORMAL one (ordinal 1) gives 1 - 2 = -1, so
		// the HIGH task sorts first. With equal priorities, sequences 5 and 8 give -3, so the
		// older task comes first.
		return left == right ?
				this.mSequence - another.mSequence :
				right.ordinal() - left.ordinal();
	}
}
