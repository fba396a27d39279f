/*
 * Download task for one book file that counts as finished only after every required part is done.
 * The parts are the content and, for qualifying encrypted epub files, a DRM token. setup decides
 * which bits of requiredFinishMask apply. onFinish and the DRM token step each set a bit through
 * markFinished; the last bit marks the book downloaded in the database, notifies the app and
 * starts the next pending download. Each state change is broadcast with the book ID and percentage
 * through JsBridgeActions.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import app.syvetia.DrmTokenTask;
import app.syvetia.ReadOrderTaskManager;
import app.apkdownload.DownloadCommandHandler;
import app.apkdownload.JsBridgeActions;
import book.recommend.BookRecommendManager;
import task.TaskObservable;
import task.TaskObserver;

import java.util.HashMap;

/**
 * epub书籍下载任务。包括下载书籍本身，以及drmtoken资源(如果是加密书籍)。
 */
class EbkDownloadTask extends Download {

	/**
	 * Bits of finishedMask; the task completes once finishedMask contains every bit in
	 * requiredFinishMask.
	 */
	private static final int FLAG_CONTENT_DONE = 1;
	private static final int FLAG_AUTH_DONE = 1 << 1;
	private static final int FLAG_DRM_DONE = 1 << 1;
	/**
	 * The content bit is always required; setup adds FLAG_DRM_DONE when a DRM token must be
	 * fetched.
	 */
	private int requiredFinishMask = FLAG_CONTENT_DONE;
	private int finishedMask = 0;
	private int bookId;
	/**
	 * True while a resource-type-1 book still needs its recommendation entry updated; onRecv
	 * clears it once the book row is found.
	 */
	private boolean pendingResourceUpdate;
	/**
	 * drmRequired stays fixed after setup, while drmAuthPending is cleared on the first onRecv so
	 * the token is requested only once.
	 */
	private boolean drmRequired;
	private boolean drmAuthPending;


	public EbkDownloadTask() {
	}

	public void setup(int bookId, String downloadUrl, String filePathName, int fileSize, HashMap<String, Object> paramsMap) {
		super.init(URL.appendURLParam(downloadUrl), filePathName, fileSize, true);
		setParamsMap(paramsMap);
		this.bookId = bookId;
        pendingResourceUpdate = isResourceTypeOne(paramsMap.get("resourceType"));
		// DRM applies only when getDRMAuth is present and true, the path's initial book type is 5,
		// and bookVersion is at least 2.
		if (paramsMap != null && paramsMap.get("getDRMAuth") != null
				&& 5 == FileItem.getInitBookType(filePathName)) {
			drmAuthPending = isDrmVersionSupported(paramsMap.get("bookVersion"), (Boolean)paramsMap.get("getDRMAuth"));
			drmRequired = drmAuthPending;
			if (drmAuthPending)  {
				requiredFinishMask |= FLAG_DRM_DONE;
            }
		}
	}

	private boolean isDrmVersionSupported(Object bookVersion, boolean getDRMAuth) {
		// E.g. bookVersion 2 with getDRMAuth true qualifies; version 1 or a missing version does
		// not.
		return bookVersion != null && (Integer) bookVersion >= 2 && getDRMAuth;
	}

	private boolean isResourceTypeOne(Object resourceType) {
        return resourceType != null && (Integer)resourceType == 1;
    }

	@Override
	public void start() {
		// Broadcasts the started state before the base download begins, then runs onRecv once so
		// the first info message and any DRM token request go out immediately.
		reportStarted();
		super.start();
		onRecv();
	}

	@Override
	public void pause() {
		// After pausing, the next pending task is started through the application handler so the
		// single running slot is reused.
		super.pause();
		reportPaused();
		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				DownloadManager.getInstance().startNextPending();
			}
		});
	}

	@Override
	public void waiting() {
		LOG.I("ebk3", "waiting");
		super.waiting();
		reportWaiting();
	}

	@Override
	public void cancel() {
		super.cancel();
		reportCancelled();
		// Cancelling also deletes the book's database row for this path.
		DBAdapter.getInstance().deleteBook(mDownloadInfo.filePathName);
	}

	@Override
	protected void onRecv() {

		Message message = new Message();
		message.what = 121;
		Bundle bundle = new Bundle();
		bundle.putSerializable("downloadInfo", mDownloadInfo);
		message.setData(bundle);

		if (mDownloadInfo.downloadStatus == 1) {
			reportProgress((float) mDownloadInfo.mPercentage);
		}
		APP.sendMessage(message);
		if (drmAuthPending) {
			drmAuthPending = false;
			requestDrmToken();
		}

        if (pendingResourceUpdate) {
            // The update waits for the book row to exist, so it is tried again on later calls
            // while queryBook returns null.
            BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName,
                String.valueOf(bookId));
            if (null != bookItem) {
                bookItem.mResourceType = 1;
                BookRecommendManager bookRecommendManager = new BookRecommendManager();
                bookRecommendManager.updateRecommend(bookItem, null, 0);
                pendingResourceUpdate = false;
            }
        }
	}

	@Override
	protected void onError() {
		// Pausing first also starts the next pending download; then the failure is broadcast and
		// two messages go out with the path, the first carrying the cloud temp path.
		pause();
		reportError();

		Bundle bd = new Bundle();
		bd.putString("alreBexPathTmp", mCloudTmpPath);
		APP.sendMessage(124, mDownloadInfo.filePathName, bd);
		APP.sendMessage(120, mDownloadInfo.filePathName);
	}

	@Override
	protected void onFileTotalSize() {
		// Copies the known total size into the book row; a missing row is only logged.
		BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
		if (bookItem == null) {
			LOG.E("ebk3", "onFileTotalSize db error");
		} else {
			bookItem.mDownTotalSize = mDownloadInfo.fileTotalSize;
			LOG.E("onFileTotalSize:", "onFileTotalSize:" + bookItem.mDownTotalSize);
			DBAdapter.getInstance().updateBook(bookItem);
		}
	}

	private void requestDrmToken() {

		// Does nothing for tasks without DRM, and an existing token file counts as done at once.
		if (!drmRequired) return;

		String drmToken = DrmPaths.getBookPath(bookId);
		if (FILE.isExist(drmToken)) {
			markFinished(FLAG_DRM_DONE);
			return;
		}

		// Otherwise a DrmTokenTask is queued, and its observer sets the DRM bit whenever it
		// reports back.
		DrmTokenTask drmTokenTask = new DrmTokenTask(bookId, -9527, false);
		ReadOrderTaskManager.getInstance().addTask(drmTokenTask, new TaskObserver() {
			@Override
			public void onUpdate(TaskObservable observable, boolean finished, Object result) {
				if (finished) {
					markFinished(FLAG_DRM_DONE);
				} else {
					markFinished(FLAG_DRM_DONE);
				}
			}
		});
	}



	/**
	 * Synchronized because the content bit and the DRM bit arrive from different callbacks. E.g.
	 * with required mask 3, content alone gives 1 and returns; the DRM bit then makes 3 and
	 * completion proceeds.
	 */
	private synchronized void markFinished(int flag) {

		finishedMask |= flag;
		if ((finishedMask & requiredFinishMask) != requiredFinishMask) return;

		// The task leaves the manager first; if the book row is gone, the download is reported as
		// an error instead.
		DownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
		BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);

		if (bookItem == null) {
			reportError();
			APP.sendMessage(120, mDownloadInfo.filePathName);
			return;
		}

		// Status 0 keeps the row out of DownloadManager.initialize, which restores only rows with
		// a non-zero downstatus.
		bookItem.mDownStatus = 0;
		DBAdapter.getInstance().updateBook(bookItem);

		reportFinished();

		APP.sendMessage(122, mDownloadInfo.filePathName);

		// The toast message is skipped only when notShowToast is Boolean true.
		Object notShowToast = paramsMap.get("notShowToast");
		if (!(notShowToast != null && notShowToast instanceof Boolean && (boolean) notShowToast)) {
			APP.sendMessage(123, mDownloadInfo.filePathName);// 提示框
		}
		// 如果是同步书籍，由云端临时路径对应的任务完成
		if (mIsDownloadSyncBook) {
			// For sync books the task under the cloud temp path is finished instead of the next
			// pending one being started; if that task is absent, startNextPending runs as usual.
			Download realDownTask = DownloadManager.getInstance().getTask(mCloudTmpPath);
			if (realDownTask != null) {
				realDownTask.finish();
				return;
			}
		}
		DownloadManager.getInstance().startNextPending();
	}


    @Override
	public void onFinish() {
        // finish event happens after the whole content is downloaded, but possibly before the drm token is
        // downloaded as well. So here we mark event for content downloaded, this is one condition.
        markFinished(FLAG_CONTENT_DONE);
	}

	@Override
	public void save() {
		boolean isUpdate = true;
		String filePathName = mDownloadInfo.filePathName;
		// 查询该书是否在数据库中
		BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName, String.valueOf(bookId));
		// 书不在SD卡中，设置为null，代表重新生成bookItem并插入数据库
		if ((bookItem != null && bookItem.mFile != null && !bookItem.mFile.startsWith(StorageUtil.getSdcardPath()))) {
			bookItem = null;
		}
		// 书存在且不是连载epub时更新，否则新建
		if (bookItem == null || bookItem.mType == 24) {
			isUpdate = false;
			bookItem = new BookItem();
			bookItem.mFile = mDownloadInfo.filePathName;
		} else {
			//如果是下载同步书籍需要更新文件绝对路径
			if (mIsDownloadSyncBook) {
				bookItem.mFile = mDownloadInfo.filePathName;
				BookshelfSyncManager.getInstance().updateBookFile(bookItem);
			} else if (!bookItem.mFile.equals(filePathName)) {
				//书籍路径与下载路径不一致时，取消原任务并重新加入任务
				DownloadManager.getInstance().cancelTask(mDownloadInfo.filePathName);
				// The stored path replaces this one only if it is on the sd card; either way the
				// task is re-added and restarted under mDownloadInfo.filePathName.
				if (bookItem.mFile.startsWith(StorageUtil.getSdcardPath())) {
					mDownloadInfo.filePathName = bookItem.mFile;
				}
				DownloadManager.getInstance().addTask(this);
				DownloadManager.getInstance().startTask(mDownloadInfo.filePathName);
			}
		}
		//设置bookItem的字段值
		bookItem.mName = FILE.getNameNoPostfix(mDownloadInfo.filePathName);
		bookItem.mBookID = bookId;
		bookItem.mDownUrl = mDownloadInfo.mDownloadURL;
		bookItem.mReadTime = System.currentTimeMillis();
		// Type 5 for a file with an epub extension in any case, 9 for any other extension.
		bookItem.mType = "epub".equalsIgnoreCase(FILE.getExt(bookItem.mFile)) ? 5
				: 9;
		// The row is marked status 3 with size 0; onFileTotalSize fills in the size later and
		// markFinished sets the status to 0.
		bookItem.mDownStatus = 3;
		bookItem.mDownTotalSize = 0;

        if (mIsDownloadSyncBook) {
            bookItem.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(bookItem.mType, bookItem.mBookID));
        } else {
            bookItem.mCoverPath = PATH.getCoverPathName(mDownloadInfo.filePathName);
        }

        // Each resource field defaults to 0 or an empty string when it is missing from paramsMap
        // or has the wrong type.
        Object object = paramsMap.get("resourceId");
        bookItem.mResourceId = (object!=null&&object instanceof Integer)?(int)object:0;

        object = paramsMap.get("resourceName");
        bookItem.mResourceName = (object!=null&&object instanceof String)?(String)object:"";

        object = paramsMap.get("resourceType");
        bookItem.mResourceType = (object!=null&&object instanceof Integer)?(int)object:0;

        object = paramsMap.get("resourceVersion");
        bookItem.mResourceVersion = (object!=null&&object instanceof Integer)?(int)object:0;

		// 更新或者插入一本新书
		long result;
		// Sync books go through insertUpdateBook, and other existing rows are updated. New rows
		// also get bookSrc and the current bookshelf class before insertion.
		if (mIsDownloadSyncBook) {
			result = DBAdapter.getInstance().insertUpdateBook(bookItem, 0);
		} else if (isUpdate) {
			result = DBAdapter.getInstance().updateBook(bookItem);
		} else {
			Object bookSrcObj = paramsMap.get("bookSrc");
			bookItem.mBookSrc = (bookSrcObj != null && bookSrcObj instanceof Integer) ? (int) bookSrcObj : 0;
			bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
			result = DBAdapter.getInstance().insertBook(bookItem);
		}

		// A sync-book save or a negative database result sends a false download result. Other
		// saves send true and show a toast unless notShowToast is true.
		if (result < 0 || mIsDownloadSyncBook) {
			DownloadCommandHandler.sendDownloadResult(bookId, false);
		} else {
			Object notShowToast = paramsMap.get("notShowToast");
			if (!(notShowToast != null && notShowToast instanceof Boolean && (boolean) notShowToast)) {
				APP.showToast(FILE.getNameNoPostfix(mDownloadInfo.filePathName) + AppStrings.DOWNLOAD_SAVED_TIP);
			}
			DownloadCommandHandler.sendDownloadResult(bookId, true);
		}
	}

	/**
	 * Each report sends the book ID, a fixed state code and the current percentage.
	 */
	private void reportWaiting() {
        JsBridgeActions.sendDownloadBroadcast(bookId, 3, (float)mDownloadInfo.mPercentage);
    }

	private void reportStarted() {
        JsBridgeActions.sendDownloadBroadcast(bookId, -2, (float)mDownloadInfo.mPercentage);
    }

    private void reportPaused() {
        JsBridgeActions.sendDownloadBroadcast(bookId, 2, (float)mDownloadInfo.mPercentage);
    }

    private void reportError() {
        JsBridgeActions.sendDownloadBroadcast(bookId, -1, (float)mDownloadInfo.mPercentage);
    }

    private void reportFinished() {
        JsBridgeActions.sendDownloadBroadcast(bookId, 4, (float)mDownloadInfo.mPercentage);
    }

    private void reportProgress(float progress) {
        JsBridgeActions.sendDownloadBroadcast(bookId, 1, (float)mDownloadInfo.mPercentage);
    }

    private void reportCancelled() {
        JsBridgeActions.sendDownloadBroadcast(bookId, 0, (float)mDownloadInfo.mPercentage);
    }
}
