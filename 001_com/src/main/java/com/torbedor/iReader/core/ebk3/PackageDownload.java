/*
 * Downloads a zip package holding a range of a book's chapters, unpacks it into per-chapter files
 * and links the opened chapter into the open book file. init builds the request URL from the
 * range. onFinish unzips, deletes the archive, appends the opened chapter when the book file
 * exists or fetches the book header when it does not, then either asks ChapDownloadQueue for the
 * next package or removes the package task. unzip records the highest chapter received and whether
 * the package carried an "end" entry, and these decide whether more packages are needed.
 * downloadClose stops later appends once the book is closed.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;

import report.openbook.BookFileChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageDownload extends Download {

	private int					mBookID;
	
	private String				mDownURLSite;
	private int					mOpenBookChapID;
	private String				mBookFullPath;
	private int					mStartChapID;
	private int					mEndChapID;
	/**
	 * Highest 0-based chapter index received so far; it starts at mStartChapID and is raised by
	 * unzip.
	 */
	private int					mNextStartChapId;
	private boolean				isOpen = true;
	private HttpChannel 		mHeaderHttpChannel;
	private boolean 			isExistFile = false;
	private boolean 			isPackDownSuccess = false;
	/**
	 * Set when the zip contains an entry named "end", meaning the server has no more chapters for
	 * this range.
	 */
	private boolean 			isPackDownLoadEnd = false;
	public static final int 	BUF_SIZE = 8192;
	
	public PackageDownload() {
		super();
	}
	/**
	 * 初始化Package的下载
	 * @param bookFullPath :打开书的路径，下载完成后追加到该路径
	 */
	public void init(int bookID, int openBookChapID, int startChapID, int endChapID, String downLoadURLSite, String bookFullPath, String packPath) {
		
		// Chapter ids are 0-based here and 1-based in the URL: start 0 and end 9 are sent as
		// startChapID=1&endChapID=10.
		StringBuffer params = new StringBuffer();
		params.append("bookId=" + bookID); 
		params.append("&startChapID=" + (startChapID + 1));
		params.append("&endChapID=" +  (endChapID + 1));
				
		int pos = downLoadURLSite.indexOf("?");
		String url;
		// A URL that already has a query string gets the parameters after "&", otherwise after
		// "?".
		if (pos > 0) {
			url = downLoadURLSite + "&" + params.toString();
		} else {
			url = downLoadURLSite + "?" + params.toString();
		}
		
		url = URL.appendURLParam(url);
		
		super.init(url, packPath, 0, true);
		mOpenBookChapID = openBookChapID;
		isPackDownLoadEnd = false;
		this.mDownURLSite = downLoadURLSite;
		this.mBookID = bookID;
		this.mStartChapID = startChapID;
		this.mEndChapID = endChapID;
		this.mBookFullPath = bookFullPath;
		this.mNextStartChapId = mStartChapID;
		
		LOG.I("LOG", "LOG PackPath startChapID:" + startChapID + " endChapID:" + endChapID +" "+packPath);
		// Removes any leftover package file so the download starts from an empty file.
		FILE.delete(packPath);
	}
	
	@Override
	public void cancel() {
		super.cancel();
		if (mHeaderHttpChannel != null) {
			mHeaderHttpChannel.cancel();
			mHeaderHttpChannel.cancel();
			mHeaderHttpChannel = null;
		}
		
		// Cancelling removes the package task for the opened chapter and then clears all other
		// queued tasks as well.
		String chapPathName = PATH.getPACKPathName(mBookID, mOpenBookChapID);
		ChapDownloadQueue.getInstance().removeTask(chapPathName);
		ChapDownloadQueue.getInstance().clearTasks();
	}
	
	@Override
	protected void onError() {
		super.onError();
		String chapPathName = PATH.getPACKPathName(mBookID, mOpenBookChapID);
		ChapDownloadQueue.getInstance().removeTask(chapPathName);
		APP.sendEmptyMessage(119);
	}

	@Override
	protected void onFinish() { 
		// Order matters: the task is removed first, the archive is unpacked, then it is deleted
		// whether or not unzip succeeded.
		ChapDownloadQueue.getInstance().removeTask(mDownloadInfo.filePathName);
		isPackDownSuccess = unzip(mDownloadInfo.filePathName, PATH.getChapDir(), mBookID);
		isExistFile = FILE.isExist(mBookFullPath);
		FILE.delete(mDownloadInfo.filePathName);
		
		String chapPath = PATH.getChapPathName(mBookID, mOpenBookChapID);
		if (isExistFile && FILE.isExist(chapPath)) {
			// 当是打开的包下载，判断是否从目录第一章开始，只则append
			if (mStartChapID == mOpenBookChapID) { 
				append(chapPath);
			}
		}
		
		// The header request runs only when the book file is missing and no header request is
		// already in flight.
		if (!isExistFile) {
			if (mHeaderHttpChannel == null) {
				headerDownload();
			}
		}
			
		// Example: range 0..9 and a zip holding "42_1.cap" to "42_5.cap" leave mNextStartChapId at
		// 4; 4 < 9, so with no "end" entry and a good unzip the queue continues with the next
		// package.
		boolean isDownEndRang = mNextStartChapId < mEndChapID;
		if (!isPackDownLoadEnd && isDownEndRang && isPackDownSuccess) {
			ChapDownloadQueue.getInstance().continueNextPackage(this);
		} else {
			String chapPathName = PATH.getPACKPathName(mBookID, mOpenBookChapID);
			ChapDownloadQueue.getInstance().removeTask(chapPathName);
		}
	}	
	
	/**
	 * Appends only for a non-empty path and while the book is still open.
	 */
	private synchronized void append(String chapPath){
		if (chapPath != null && !chapPath.equals("")) {
			if (isOpen) {
				ChapDownloadQueue.getInstance().finishPackage(mBookFullPath,
						PATH.getChapPathName(mBookID, mOpenBookChapID), mBookID, mOpenBookChapID);
			}
		}
	}
		
	/**
	 * Downloads the book header into mBookFullPath. Event 0 is handled as failure: every queued
	 * task is cancelled and onError runs. Event 7 is handled as completion: once both the header
	 * and the opened chapter exist, the chapter is appended to the book through the native core.
	 */
	private void headerDownload() {
		String urlSite = URL.URL_HEADER_DOWNLOAD + mBookID;
		urlSite = URL.appendURLParam(urlSite);
		
		mHeaderHttpChannel = new HttpChannel();
		mHeaderHttpChannel.setTag(String.valueOf(mStartChapID));
		mHeaderHttpChannel.setEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpClientBase web, int eventType, Object param) {
				String bookHeaderPathName = "";
				switch (eventType) {
				case 0:
					isPackDownSuccess = false;
					ChapDownloadQueue.getInstance().cancelAll();
					onError();
					mHeaderHttpChannel = null;
					break;
				case 7:
					bookHeaderPathName = PATH.getChapPathName(mBookID, mOpenBookChapID);
					boolean isHeader = FILE.isExist(bookHeaderPathName);
					isExistFile = FILE.isExist(mBookFullPath);
					if (isHeader && isExistFile) {
						ZLError error = new ZLError();
						boolean res = core.appendChapFile(mBookFullPath, bookHeaderPathName, mBookID,
								error);
						
						boolean isBook = BookFileChecker.isBookFile(mBookFullPath);

						// A failed append to a file that checks as a book is reported, except for
						// error code 205.
						if (isBook && !res) {
							if (error == null || error.code != 205) {
								ArrayMap<String, String> params = new ArrayMap<String, String>();
								params.put("book_id", mBookID + "");
								params.put("bookPath", mBookFullPath);
								String chapPath = bookHeaderPathName;
								// If a ".error" copy of the chapter file exists, its path is
								// reported instead.
								if (FILE.isExist(chapPath+".error")) {
									chapPath = chapPath+".error";
								}
								
								params.put("chapPath",chapPath);
								params.put("scene_reason_code", error.code + "");
								params.put("error_msg", "on PackageDownload.headerDownload::"+error.toString());
								params.put("scene_reason", "5");
								
								ReportSender.report(ReportField.OPEN_BOOK, params);
							}
						}
						String chapPathName = bookHeaderPathName; 
						if (!isHeader) {
							chapPathName = "";
						}
						append(chapPathName);
					}
					mHeaderHttpChannel = null;
					break;
				}
			}
		});
		mHeaderHttpChannel.downloadFile(urlSite, mBookFullPath);
	}

	public int getBookID() {
		return mBookID;
	}

	public int getOpenBookChapID() {
		return mOpenBookChapID;
	}

	public String getDownURLSite() {
		return mDownURLSite;
	}

	public int getNextStartChapId() {
		return mNextStartChapId;
	}

	public int getStartChapID() {
		return mStartChapID;
	}
	
	public int getEndChapID() {
		return mEndChapID;
	}
	public String getBookFullPath() {
		return mBookFullPath;
	}
	/**
	 * Entry names are expected as "<bookId>_<chapter>.cap" with 1-based chapters: "42_7.cap"
	 * becomes book 42, chapter index 6. Returns true only when no exception occurred and at least
	 * one non-"end" entry was written, so a zip holding only "end" returns false. A name that does
	 * not match the pattern throws, the outer catch handles it, and the result is false.
	 */
	public boolean unzip(String zipFilename, String outputDirectory, int bookID) {
		boolean isShould = true;
		boolean isGuess = false;
		try {
			byte[] buffer = new byte[BUF_SIZE];
			File f = new File(zipFilename);
			InputStream inputStream = new FileInputStream(f);
			ZipInputStream zipinputstream = new ZipInputStream(inputStream); 
			ZipEntry zipentry = zipinputstream.getNextEntry();
			String szName = "";
			while (zipentry != null) {
				szName = zipentry.getName();
				if (szName.equalsIgnoreCase("end")) {
					isPackDownLoadEnd = true;
					zipinputstream.closeEntry();
					zipentry = zipinputstream.getNextEntry();
					continue;
				}
				if (!outputDirectory.endsWith("/")) {
					outputDirectory += File.separator;
				}
				String[] temp = szName.split("_");
				int bookIndex = Integer.parseInt(temp[0]);
				int index = temp[1].indexOf(".cap");
				int chapIndex = Integer.parseInt(temp[1].substring(0, index));
				if ((chapIndex - 1) >= mNextStartChapId) {// 拼接已经下载中最大的chapid
					mNextStartChapId = chapIndex - 1;
				}
				// 包内章节号从1开始，转换为从0开始
				chapIndex = chapIndex - 1;
				String chapPathTmp = PATH.getChapPathName(bookIndex, chapIndex);
				
				LOG.I("LOG", "UNZIP chapPathTmp:" + chapPathTmp + " isPackDownLoadEnd:"+ isPackDownLoadEnd);
				
				File unFile = null;
				try {
					unFile = new File(chapPathTmp);
					if (!zipentry.isDirectory()) {
						if (!unFile.exists()) {
							File parentDir = unFile.getParentFile();
							parentDir.mkdirs();
							unFile.createNewFile();
						}
						// Overwrites any existing chapter file with the entry's bytes.
						FileOutputStream fileoutputstream = new FileOutputStream(unFile);
						int readLen = 0;
						while ((readLen = zipinputstream.read(buffer, 0, BUF_SIZE)) != -1) {
							fileoutputstream.write(buffer, 0, readLen);
						}
						fileoutputstream.close();
					} else {
						if(!(unFile.exists() || unFile.mkdirs())){
							LOG.E("LOG", "unzipFile mkDirs Fail");
						}
					}
					isGuess = true;
				} catch (IOException e) {
					e.printStackTrace();
					if (unFile != null && unFile.exists()) {
						unFile.delete();
					}
					isShould = false;
					break;
				}
				zipinputstream.closeEntry();
				zipentry = zipinputstream.getNextEntry();
			}
			zipinputstream.close();
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			isShould = false;
		}
		
		return isShould && isGuess;
	}

	public void downloadClose() {
		isOpen = false;
	}
	
	/**
	 * Adds the internal source parameter for this book before the base class stores the URL.
	 */
	@Override
	public void setURL(String url) {
		String newUrl = ManagerFileInternal.getInstance().appendInternalSrc(url, mBookID);
		super.setURL(newUrl);
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
}
