/*
 * Downloads a chapter and appends it to a book file, reporting start, error and finish to a
 * DownloadStateListener. If the book file already exists, the append is posted to the main handler
 * at once. Otherwise the book header is downloaded to the book path first, and the append follows
 * its event 7. setListener must be called before start, because start, onError and onFinish all
 * call mListener without a null check.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;

import report.openbook.BookFileChecker;

public class ChapDownload_Block extends Download {
	
	private int mBookID;
	private int mChapID;
	private String mBookFileName;
	private DownloadStateListener mListener;
	private HttpChannel mHeaderHttpChannel;
	
	public void setListener(DownloadStateListener listener){
		mListener = listener;
	}
	
	/**
	 * Unlike ChapDownload, the URL goes to the base class as given and no CDN switching or file
	 * type is set; any old chapter file is deleted.
	 */
	public ChapDownload_Block(String downloadURL, String filePathName,  String chapPathName, int bookID, int chapID){
		super.init(downloadURL, chapPathName, 0, true);
		mBookID = bookID;
		mChapID = chapID;
		mBookFileName = filePathName;
		FILE.delete(chapPathName);
	}

	@Override
	protected void onError() {
		// Forwarded directly on the calling thread, not posted to the handler.
		mListener.onError();
	}
	
	@Override
	protected void onFinish() {
		if(FILE.isExist(mBookFileName)){
			// Appending runs on the main handler. On this path mListener.onFinish is called after
			// the append, as on the header path.
			IreaderApplication.getInstance().getHandler().post(new Runnable(){
	
				@Override
				public void run(){
					ZLError error = new ZLError();
					boolean appendChapResult = core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID, error);
					
					// Same report rule as ChapDownload: only a failed append into a book file with
					// an error code other than 205, preferring a ".error" sibling path. Here the
					// report goes out before mListener.onFinish.
					if (BookFileChecker.isBookFile(mBookFileName) && !appendChapResult && error.code != 205) {
						ArrayMap<String, String> originReportData = new ArrayMap<>();
						originReportData.put("book_id", "" + mBookID);
						originReportData.put("bookPath", mBookFileName);
						String reportPath = mDownloadInfo.filePathName;
						if (FILE.isExist(reportPath + ".error")) {
							reportPath = reportPath + ".error";
						}
						originReportData.put("chapPath", reportPath);
						originReportData.put("scene_reason_code", "" + error.code);
						originReportData.put("error_msg", "on ChapDownload_Block.onFinish::" + error.toString());
						originReportData.put("scene_reason", "5");
						ReportSender.report(ReportField.OPEN_BOOK, originReportData);
					}
					mListener.onFinish();
				}
			});
		}else{
			headerDownload();
		}
	}
	
	@Override
	public void start(){
		mListener.onStart();
		super.start();
	}
	
	private void headerDownload(){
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
							ZLError error = new ZLError();
							boolean appendChapResult = core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID, error);
							// On this path the listener is told of the finish before any failure
							// report is sent.
							mListener.onFinish();
							
							if (BookFileChecker.isBookFile(mBookFileName) && !appendChapResult && error.code != 205) {
								ArrayMap<String, String> originReportData = new ArrayMap<>();
								originReportData.put("book_id", "" + mBookID);
								originReportData.put("bookPath", mBookFileName);
								String reportPath = mDownloadInfo.filePathName;
								if (FILE.isExist(reportPath + ".error")) {
									reportPath = reportPath + ".error";
								}
								originReportData.put("chapPath", reportPath);
								originReportData.put("scene_reason_code", "" + error.code);
								originReportData.put("error_msg", "on ChapDownload_Block.headerDownload::" + error.toString());
								originReportData.put("scene_reason", "5");
								ReportSender.report(ReportField.OPEN_BOOK, originReportData);
							}
						}
					});

				}
					break;
				case 0: {
					// A failed header download is reported as this download's error.
					onError();
					break;
				}
				}
			}
		});

		// The header is written to the book path, the same file the chapter is then appended to.
		mHeaderHttpChannel.downloadFile(url, mBookFileName);
	}
}
