/*
 * Downloads one chapter of a book and, once it lands, merges it into the book file and then opens
 * or shelves the book. Completion is handled on the main handler. It tells ChapDownloadManager the
 * result and starts the next waiting download. Then, unless closeOpen was called, it appends the
 * chapter directly, or first downloads the book header into the book path and appends after that.
 * save records the book in the database if it is absent, and cancel also stops the header request.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;

import report.openbook.BookFileChecker;

public class ChapDownload extends Download {

	/** 章不存在 */
	public static final int CHAP_LIVE_NOT_EXIST		= 0;
	/** 章存在,等待显示款项 */
	public static final int CHAP_LIVE_WAIT_SHOW_ORDER	= 5;

	
	/** if auto open, open the book, else add it to the shelf */
	private boolean mIsAutoOpenBook;
	private int mBookID;
	private int mChapID;
	private String mBookPathName;
	private boolean isOpen;
	private HttpChannel mHeaderHttpChannel;
	private HttpChannel mCoverhHttpChannel;

	public ChapDownload() {
		super();
		enableSwitchCdn(true);
		setFileType("cap");
	}

	/**
	 * Resets both open flags to true, so closeOpen and closeAutoOpen take effect only when called
	 * after init; request parameters are added to the URL before the base class stores it.
	 */
	public void init(int bookID, int chapID, String downloadURL, String filePathName, String chapPathName) {
		super.init(URL.appendURLParam(downloadURL), chapPathName, 0, true);
		this.mBookID = bookID;
		this.mChapID = chapID;
		this.mBookPathName = filePathName;
		this.isOpen = true;
		this.mIsAutoOpenBook = true;

		FILE.delete(chapPathName);
	}

	public void closeOpen() {
		this.isOpen = false;
	}

	@Override
	public void cancel() {
		super.cancel();
		if (mHeaderHttpChannel != null) {
			mHeaderHttpChannel.cancel();
			mHeaderHttpChannel.release();
			mHeaderHttpChannel = null;
		}
		
		if (mCoverhHttpChannel != null) {
			mCoverhHttpChannel.cancel();
			mCoverhHttpChannel.release();
			mCoverhHttpChannel = null;
		}
	}

	/**
	 * When APP.canBookAppend refuses the book, only the progress dialog is hidden; nothing is
	 * appended, opened or shelved.
	 */
	private void appendAndOpen() {
		if (!APP.canBookAppend(mBookPathName)) {
			APP.hideProgressDialog();
			return;
		}

		String ext = FILE.getExt(mBookPathName);
		// An "epub" extension in any letter case takes the EPUB append; every other book goes
		// through appendChapFile, whose errors may be reported.
		if (null != ext && "epub".equalsIgnoreCase(ext)) {
			core.appendEpubFile(mBookPathName, mDownloadInfo.filePathName);
		} else {
			ZLError error = new ZLError();
			boolean appendChapResult = core.appendChapFile(mBookPathName, mDownloadInfo.filePathName, mBookID, error);

			// A report is sent only for a book file whose append failed with a code other than
			// 205; a sibling ".error" chapter file, when present, is reported instead of the
			// chapter path.
			if (BookFileChecker.isBookFile(mBookPathName) && !appendChapResult && error.code != 205) {
				ArrayMap<String, String> originReportData = new ArrayMap<>();
				originReportData.put("book_id", "" + mBookID);
				originReportData.put("bookPath", mBookPathName);
				String reportPath = mDownloadInfo.filePathName;
				if (FILE.isExist(reportPath + ".error")) {
					reportPath = reportPath + ".error";
				}
				originReportData.put("chapPath", reportPath);
				originReportData.put("scene_reason_code", "" + error.code);
				originReportData.put("error_msg", "on ChapDownload.appendAndOpen::" + error.toString());
				originReportData.put("scene_reason", "5");
				ReportSender.report(ReportField.OPEN_BOOK, originReportData);
			}
		}

		// Runs whatever the append result was, before the open or shelve step.
		APP.setCurrBook(mBookPathName, 2);

		if (mIsAutoOpenBook) {
			ChapDownloadManager.sendOpenBookMessage(mBookPathName, mChapID, false);
		} else {
			insertBookToShelf();
		}
	}

	@Override
	public void onError() {
		IreaderApplication.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {
				ChapDownloadManager.getInstance().onDownloadFail(mDownloadInfo.filePathName);
				APP.sendMessage(112, mDownloadInfo.filePathName);
			}
		});
	}

	@Override
	public void onFinish() {
		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The manager hears of a finish only if the chapter file exists, but the next
				// waiting download is started in every case.
				if (FILE.isExist(mDownloadInfo.filePathName))
					ChapDownloadManager.getInstance().onDownloadFinish(mDownloadInfo.filePathName);
				ChapDownloadManager.getInstance().startNextWaiting();

				// One-pass block so break can skip the rest. When opening is off nothing more
				// happens, and a set book path leads to an append or a header download. With no
				// book path, an existing chapter file is announced by message 111.
				do {
					if (!isOpen) {
						break;
					}

					if (null != mBookPathName && mBookPathName.length() > 0) {
						if (FILE.isExist(mBookPathName)) {
							appendAndOpen();
						} else {
							headerDownload();
						}

						break;
					}

					if (FILE.isExist(mDownloadInfo.filePathName)) {
						APP.sendMessage(111, mDownloadInfo.filePathName);
					}

				} while (false);
			}
		});
	}

	/**
	 * The header is saved straight to the book path; event 7 posts appendAndOpen to the main
	 * handler and event 0 goes through onError. Keeping the channel in a field lets cancel stop
	 * it.
	 */
	private void headerDownload() {
		String url = URL.URL_HEADER_DOWNLOAD + mBookID;
		url = URL.appendURLParam(url);
		mHeaderHttpChannel = new HttpChannel();
		mHeaderHttpChannel.setTag(String.valueOf(mChapID));
		mHeaderHttpChannel.setEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpClientBase client, int event, Object obj) {

				switch (event) {
				case 7: {
					
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							appendAndOpen();
						}
					});

				}
					break;
				case 0: {
					onError();
					break;
				}
				}
			}
		});

		mHeaderHttpChannel.downloadFile(url, mBookPathName);
	}

	@Override
	public void setURL(String url) {
		
		url = ManagerFileInternal.getInstance().appendInternalSrc(url, mBookID);
		super.setURL(url);

	}

	@Override
	public void save() {
		// Only a download tied to a book path records anything, and an existing database entry is
		// left as is; a new one takes its name from the file name without extension.
		if (mBookPathName == null || mBookPathName.length() == 0)
			return;

		BookItem book = DBAdapter.getInstance().queryBook(mBookPathName);
		if (book == null) {
			book = new BookItem();
			book.mFile = mBookPathName;
			book.mName = FILE.getNameNoPostfix(mBookPathName);
			book.mCoverPath = PATH.getCoverPathName(mBookPathName);
			book.mBookID = mBookID;
			book.mType = 10;
			DBAdapter.getInstance().insertBook(book);
		}
	}
	
	@Override
	protected boolean checkFile(String filePath) {
		return core.checkEbk3ChapCRC(filePath);
	}

	public void closeAutoOpen()
	{
		mIsAutoOpenBook = false;
	}

	/**将新书添加到数据库
	 */
	private void insertBookToShelf() {
		BaseBook.createBook(mBookPathName);
		APP.sendEmptyMessage(10111);
	}
	
}
