/*
 * Turns JSON download commands into book, chapter or comic downloads, book opens, or bookshelf
 * records. Each entry point reads "Data" with its "DownloadInfo", "Charging" and optional
 * "bookCatalog" objects, then routes: a catalog with bookType 1 goes to FeeDispatcher, a catalog
 * type of 2 goes through the comic helpers, and anything else becomes DownloadManager or
 * ChapDownloadManager tasks keyed by file path. Before a whole-book task is queued,
 * tryResumeDownload checks for an existing local copy and either adds a shelf record or shows
 * showRedownloadDialog, whose listeners delete the old copy and queue the task again. Outcomes go
 * back through sendDownloadResult messages, and sendJsDownloadStatus reports progress to a web
 * page, throttled through the static JsBridgeActions.lastActionTime.
 */
package app.apkdownload;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import app.syvetia.FeeDispatcher;
import app.syvetia.ReadOrderTaskManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadQueue;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.online.DownloadInterceptor;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields; the state these methods share lives in the singleton managers they
 * call and in JsBridgeActions.lastActionTime.
 */
public class DownloadCommandHandler {

	/**
	 * When DownloadInterceptor is enabled, the whole command goes to it and none of the routing
	 * below runs; otherwise it is a normal single, non-batch download.
	 */
	public void download(JSONObject json) {
		if (DownloadInterceptor.getInstance().isEnabled()) {
			DownloadInterceptor.getInstance().handle(json);
		} else {
			doDownload(json, false, false);
		}
	}

	/**
	 * With isOnlineRead true, a book already on disk is opened rather than re-queued, and the
	 * comic branch reopens the saved reading position instead of setting the refresh flag.
	 */
	public void downloadOnlineRead(JSONObject json) {
		doDownload(json, true, false);
	}


	/**
	 * Any missing required key (Data, DownloadInfo, Charging, Type, FileName, FileId, DownloadUrl,
	 * Price) throws before anything is queued. The catch at the end only logs it, so the caller
	 * gets no result.
	 */
	public void doDownload(JSONObject json, boolean isOnlineRead, boolean isBatch) {
		try {
			JSONObject jsonData = json.getJSONObject("Data");

			// Clears the flag that the paid redownload dialog sets to true, before any task is
			// added here.
			DownloadManager.getInstance().setNeedExit(false);

			JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
			JSONObject jsonCharge = jsonData.getJSONObject("Charging");
			JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
			int downlaodType = jsonDownload.getInt("Type");

			// Without a catalog these stay empty or zero, and they are carried to DownloadManager
			// in paramsMap as they are.
			String mResourceName = "";
			int mResourceVersion = 0;
			int mResourceId = 0;
			int mResourceType = 0;
			if (jsonCatalog != null) {
				int bookType = jsonCatalog.optInt("bookType");
				// Catalog bookType 1 with download type 2 or 5 hands the whole original command to
				// FeeDispatcher and stops; downloadOrOpen checks only type 5.
				if (bookType == 1 && (downlaodType == 2 || downlaodType == 5)) {
					FeeDispatcher.getInstance().dispatchAction(json);
					return;
				}
				JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
				mResourceType = jsonCatalog.optInt("type");

				if (jsonCatalogData != null) {
					mResourceName = jsonCatalogData.optString("genreName");
					mResourceId = jsonCatalogData.optInt("genreId");
					mResourceVersion = jsonCatalogData.optInt("orderId");
				}
			}
			int bookVersion = jsonDownload.optInt("Version");
			boolean getDRMAuth = jsonDownload.optBoolean("getDrmAuth", true);

			// The sanitized file name inside the book directory is also the key for the
			// DownloadManager calls containsTask, isPaused and startTask below.
			String filePathName = PATH.getBookPath(Util.getLegalFileName(jsonDownload.getString("FileName")));
			int bookID = jsonDownload.getInt("FileId");
			String downloadURL = jsonDownload.getString("DownloadUrl");
			int chapID = -1;
			// The server's ChapterId is one-based and stored zero-based, so ChapterId 5 gives
			// chapID 4. Other download types keep -1.
			if (downlaodType == 2 && jsonDownload.has("ChapterId")) {
				chapID = jsonDownload.getInt("ChapterId") - 1;
			}
			String feeURL = "";
			String price = jsonCharge.getString("Price");
			// Price is compared as text: only the exact string "0" skips OrderUrl, so "0.00" still
			// requires an OrderUrl key.
			if (!price.equals("0")) {
				feeURL = jsonCharge.getString("OrderUrl");
			}

			// Type 2 is the comic branch; every other catalog type, including a missing catalog
			// (0), takes the book path.
			switch (mResourceType) {
				case 2: { // comic

					if (!isOnlineRead) {
						PluginRely.mRefreshBookDetail = true;// 进入刷新下载状态
					}

					// Batch comic download: each entry becomes a CartoonDownloadTask under the
					// book ID string. An empty batchChapters array falls through to the
					// single-chapter handling below.
					if (jsonData.has("batchData")) {// 批量下载章节
						JSONObject batchJSON = jsonData.getJSONObject("batchData");
						JSONArray batchChapters = batchJSON.getJSONArray("batchChapters");
						boolean isToManager = batchJSON.optBoolean("toManager", true);
						int size = batchChapters.length();
						if (size > 0) {
							ArrayList<CartoonDownloadTask> tasks = new ArrayList<CartoonDownloadTask>();
							JSONObject chapter;

							int chapterId;
							String chapterURL;
							CartoonDownloadTask tasker;
							for (int i = 0; i < size; i++) {
								chapter = batchChapters.getJSONObject(i);
								chapterId = chapter.getInt("id");
								chapterURL = chapter.getString("downloadURL");
								tasker = CartoonDownloadManager.getInstance().createTask(String.valueOf(bookID), chapterId, "", URL.appendURLParam(chapterURL));
								// Only the first task in the batch gets setSendHeadFinish(true).
								if (i == 0) {
									tasker.setSendHeadFinish(true);
								}
								tasks.add(tasker);
							}
							CartoonDownloadManager.getInstance().addRequests(String.valueOf(bookID), tasks);

							APP.showToast(R.string.response_download_task_added);
							// Message 603 is sent once per batch, after the tasks are registered.
							APP.sendEmptyMessage(603);
							if (isToManager) {
								// toManager defaults to true, so the chapter list opens unless the
								// page turns it off.
								CartoonUtil.startCartoonChapters(String.valueOf(bookID), 1, mResourceName);
							}
							// Here chapID is still the value computed above, zero-based or -1, not
							// the raw ChapterId read on the next path.
							CartoonUtil.startDownload(bookID + "", chapID, 1);
							break;
						}
					}
					// The single-chapter path re-reads ChapterId as is, defaulting to 1, so comic
					// pages use the server's numbering and not the zero-based value.
					chapID = jsonDownload.optInt("ChapterId", 1);
					// Online read of a comic already in the database reopens its saved position,
					// with pos[0] and pos[1] parsed from mReadPosition. With no record it falls
					// through to the local-file check.
					if (isOnlineRead) {

						BookItem item = DBAdapter.getInstance().queryBookID(bookID);
						if (item != null) {
							int[] pos = CartoonUtil.parseOpenPosition(item.mReadPosition);
							CartoonUtil.openCartoonPage(bookID, pos[0], pos[1]);
							break;
						}
					} else {
						String feeType = jsonCharge.optString("FeeType");
						int feeUnit = jsonDownload.optInt("FeeUnit");
						// Per-chapter fee mode is set only for a non-"0" FeeType combined with
						// FeeUnit 10.
						if (!feeType.equals("0") && feeUnit == 10) {
							CartoonHelper.setFeeByChapter(true);
						}
					}

					// A chapter present on disk opens at once. Otherwise a store-origin flag only
					// starts the download, and any other request marks setNeedDownload and opens
					// the page.
					String epubPath = PATH.getPaintPath(String.valueOf(bookID), String.valueOf(chapID));
					if (FILE.isExist(epubPath)) {
						CartoonUtil.openCartoonPage(bookID, chapID, 1);
						break;
					} else {
						if (jsonData != null && jsonData.optBoolean("isNewReceiveFromBookstore", false)) {
							CartoonUtil.startDownload(String.valueOf(bookID), chapID, 1);
							break;
						}
						CartoonHelper.setNeedDownload(true);
						CartoonUtil.openCartoonPage(bookID, chapID, 1);
					}
					break;
				}

				default: {

					// A book that is already queued is not added again; a paused task is resumed
					// and the user is told it is in progress.
					if (DownloadManager.getInstance().containsTask(filePathName)) {
						if (DownloadManager.getInstance().isPaused(filePathName)) {
							DownloadManager.getInstance().startTask(filePathName);
						}
						APP.showToast(APP.getAppContext().getResources().getString(R.string.book_download_complete_tip));
						break;
					}

					// 异常书
					if (FILE.isExist(filePathName) && FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName)) && (Device.getNetType() != -1)) { //删除异常书
						FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
						FILE.delete(filePathName);
					}

					// Online read of a downloaded book opens it at chapID and ends here, even when
					// canBookOpen refuses it.
					if (isOnlineRead && FILE.isExist(filePathName)) { // 在线读且此书已下载
						if (APP.canBookOpen(filePathName)) {
							APP.setCurrBook(filePathName, 3);
							ChapDownloadManager.sendOpenBookMessage(filePathName, chapID, true);
						}

						break;
					}
					// Storage is checked only after the open paths, so existing books still open
					// when the card is missing or full.
					if (!StorageUtil.isSdcardAvailable()) {
						APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));

						break;
					} else if (!StorageUtil.hasEnoughFreeSpace()) {
						APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));

						break;
					}

					// Only types 1 (whole book) and 2 (chapter) do anything; other types end
					// without feedback.
					switch (downlaodType) {
						case 1: { // book
							// These keys are read back by tryResumeDownload and the dialog
							// listeners, so their names must match "bookId", "filePathName",
							// "feeURL", "downloadURL", "Version", "getDrmAuth", "bookCatalog" and
							// "bookName".
							JSONObject obj = new JSONObject();
							obj.put("bookId", bookID);
							obj.put("filePathName", filePathName);
							obj.put("feeURL", feeURL);
							obj.put("downloadURL", downloadURL);
							obj.put("Version", bookVersion);
							obj.put("getDrmAuth", getDRMAuth);
							obj.put("bookCatalog", jsonCatalog);
							obj.put("bookName", jsonDownload.optString("FileName"));
							// True means an existing copy was handled by a shelf record or a
							// dialog, so no new task is created.
							if (!tryResumeDownload(isBatch, bookID, obj)) {
								// In batch mode an existing file is skipped when its property is
								// readable and is not an isZYEpubTrail copy. A null property or a
								// trail copy is downloaded again.
								if (FILE.isExist(filePathName) && isBatch) {
									Book_Property mBook_Property = LayoutCore.getFileBookProperty(filePathName);
									if (mBook_Property != null && !mBook_Property.isZYEpubTrail()) {
										break;
									}

								}

								HashMap<String, Object> paramsMap = new HashMap<String, Object>();
								paramsMap.put("getDRMAuth", getDRMAuth);
								paramsMap.put("bookVersion", bookVersion);
								paramsMap.put("resourceName", mResourceName);
								paramsMap.put("resourceId", mResourceId);
								paramsMap.put("resourceType", mResourceType);
								paramsMap.put("resourceVersion", mResourceVersion);

								// addTask returns the key used for the state checks. The progress
								// dialog appears only when that task is neither running nor
								// pending.
								String taskKey = DownloadManager.getInstance().addTask(bookID, filePathName, 0, feeURL, downloadURL, paramsMap);
								if (!(DownloadManager.getInstance().isRunning(taskKey)) && !(DownloadManager.getInstance().isPending(taskKey))) {
									DownloadManager.showDownloadProgress(APP.getAppContext().getResources().getString(R.string.opening_tip), filePathName);
								}

								// Analytics event "down": cag "0" with cid "0" marks a whole book,
								// while the chapter path sends cag "1" with the chapter index.
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("bid", bookID + "");
								hashMap.put("cag", "0");
								hashMap.put("cid", "0");
								BEvent.event("down", hashMap);
							}
							break;
						}

						case 2: { // chap

							// NextCacheMaxNum is optional and is applied before the chapter-exists
							// check, so it takes effect even when nothing is downloaded.
							if (jsonCharge.has("NextCacheMaxNum")) {
								ChapCacheManager.getInstance().setCacheMaxNum(jsonCharge.getInt("NextCacheMaxNum"));
							}

							// 如果章节存在,不重复提示下载
							if (!Ebk3Book.isChapMissingInFile(filePathName, chapID)) {
								// The chapter is already in the file, so it opens at chapID
								// without a download and without the "already downloading" toast.
								if (APP.canBookOpen(filePathName)) {
									APP.setCurrBook(filePathName, 3);
									ChapDownloadManager.sendOpenBookMessage(filePathName, chapID, false);
								}
								break;
							}

							// Chapter tasks are keyed by a per-chapter path, so a second request
							// for the same chapter only toasts.
							String chapPathName = PATH.getChapPathName(bookID, chapID);
							if (ChapDownloadManager.getInstance().containsTask(chapPathName)) {
								LOG.I("ireader2", "do_download chap return");
								APP.showToast(R.string.book_download_complete_tip);

								break;
							}

							// For a book already purchased the fee URL is cleared, so the chapter
							// task starts without an order step.
							if (OnlineBookManager.getInstance().isPurchased(bookID)) {
								feeURL = "";
							}
							ChapDownloadManager.showCancelableProgress(APP.getAppContext().getResources().getString(R.string.opening_tip), chapPathName);
							ChapDownloadManager.getInstance().startChapTaskWithFee(bookID, chapID, filePathName, feeURL, downloadURL);
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("bid", bookID + "");
							hashMap.put("cid", chapID + "");
							hashMap.put("cag", "1");
							BEvent.event("down", hashMap);

							break;
						}


						default:
							break;
					}
					break;
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}

	}

	/**
	 * Parses the command like doDownload, but reports through sendDownloadResult on most outcomes,
	 * handles only whole books (type 1) outside the comic branch, and queues with addDownloadSync.
	 * With isDownloaSyncBook true, any existing task is dropped first so a fresh one is always
	 * created.
	 */
	public void doDownloadSyncBook(JSONObject json, boolean isOnlineRead, boolean isBatch, boolean isDownloaSyncBook) {
		try {
			DownloadManager.getInstance().setNeedExit(false);

			JSONObject jsonData = json.getJSONObject("Data");
			JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
			JSONObject jsonCharge = jsonData.getJSONObject("Charging");
			JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
			int downlaodType = jsonDownload.getInt("Type");

			String mResourceName = "";
			int mResourceVersion = 0;
			int mResourceId = 0;
			int mResourceType = 0;
			if (jsonCatalog != null) {
				int bookType = jsonCatalog.optInt("bookType");
				if (bookType == 1 && (downlaodType == 2 || downlaodType == 5)) {
					FeeDispatcher.getInstance().dispatchAction(json);
					return;
				}
				JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
				mResourceType = jsonCatalog.optInt("type");

				if (jsonCatalogData != null) {
					mResourceName = jsonCatalogData.optString("genreName");
					mResourceId = jsonCatalogData.optInt("genreId");
					mResourceVersion = jsonCatalogData.optInt("orderId");
				}
			}
			int bookVersion = jsonDownload.optInt("Version");
			boolean getDRMAuth = jsonDownload.optBoolean("getDrmAuth", true);

			String filePathName = PATH.getBookPath(Util.getLegalFileName(jsonDownload.getString("FileName")));
			int bookID = jsonDownload.getInt("FileId");
			String downloadURL = jsonDownload.getString("DownloadUrl");
			int chapID = -1;
			if (downlaodType == 2 && jsonDownload.has("ChapterId")) {
				chapID = jsonDownload.getInt("ChapterId") - 1;
			}
			String feeURL = "";
			String price = jsonCharge.getString("Price");
			if (!price.equals("0")) {
				feeURL = jsonCharge.getString("OrderUrl");
			}
			// Final copy so the Runnables below can capture the chapter index.
			final int chapid = chapID;

			switch (mResourceType) {
				case 2: { // comic
					// An existing comic record prompts for a re-download unless this is a cloud
					// sync. Only button id 11 acts; any other choice sends no result.
					final BookItem bookItem = DBAdapter.getInstance().queryBookID(bookID);
					final String original = jsonDownload.getString("FileName");
					final String bookName = FILE.getNameNoPostfix(original);
					//云同步
					boolean isCloudSync = false;
					if (jsonCatalog != null && jsonCatalog.optBoolean("isCloudSync")) {
						isCloudSync = true;
					}
					final boolean cloudSync = isCloudSync;
					if (bookItem != null && !isCloudSync) {
						APP.showDialog(APP.getString(R.string.re_download), APP.getString(R.string.redown_exist_book), new IDefaultFooterListener() {

							@Override
							public void onEvent(int id, Object data) {
								if (id == 11) {
									// Deletion and restart are posted to the application handler
									// rather than run inside the dialog callback.
									IreaderApplication.getInstance().getHandler().post(new Runnable() {
										public void run() {
											DBAdapter.getInstance().deleteBookByBookId(bookID);
											CartoonUtil.startDownload("" + bookID, chapid, 1);
											APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
											sendDownloadResult(bookID, true);
										}
									});

								}
							}

						}, "");
					} else {
						// New or cloud-synced comics are created with the top-level
						// "alreBexPathTmp" value. The toast and the success result are skipped for
						// cloud sync.
						IreaderApplication.getInstance().getHandler().post(new Runnable() {

							public void run() {
								CartoonUtil.createBookWithSync("" + bookID, chapid, 1, bookName, 0, cloudSync, json.optString("alreBexPathTmp"));
								if (!cloudSync) {
									APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
									sendDownloadResult(bookID, true);
								}
							}
						});
					}
					break;
				}

				default: {
					// Removing the task first means the containsTask short-circuit below never
					// applies to a sync book.
					if (isDownloaSyncBook) {
						DownloadManager.getInstance().removeTask(filePathName);
					}
					if (DownloadManager.getInstance().containsTask(filePathName) && !isDownloaSyncBook) {
						if (DownloadManager.getInstance().isPaused(filePathName)) {
							DownloadManager.getInstance().startTask(filePathName);
						}
						APP.showToast(APP.getAppContext().getResources().getString(R.string.book_download_complete_tip));
						sendDownloadResult(bookID, true);
						break;
					}

					// 异常书
					if (FILE.isExist(filePathName) && FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName)) && (Device.getNetType() != -1)) { //删除异常书
						FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
						FILE.delete(filePathName);
					}

					// The online-read open path ends without calling sendDownloadResult.
					if (isOnlineRead && FILE.isExist(filePathName)) { // 在线读且此书已下载
						if (APP.canBookOpen(filePathName)) {
							APP.setCurrBook(filePathName, 3);
							ChapDownloadManager.sendOpenBookMessage(filePathName, chapID, true);
						}

						break;
					}
					if (!StorageUtil.isSdcardAvailable()) {
						APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
						sendDownloadResult(bookID, false);
						break;
					} else if (!StorageUtil.hasEnoughFreeSpace()) {
						APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
						sendDownloadResult(bookID, false);
						break;
					}

					switch (downlaodType) {
						case 1: { // book
							JSONObject obj = new JSONObject();
							obj.put("bookId", bookID);
							obj.put("filePathName", filePathName);
							obj.put("feeURL", feeURL);
							obj.put("downloadURL", downloadURL);
							obj.put("Version", bookVersion);
							obj.put("getDrmAuth", getDRMAuth);
							obj.put("bookCatalog", jsonCatalog);
							obj.put("bookName", jsonDownload.optString("FileName"));
							// Passed on so tryResumeDownload adds only a shelf record when a copy
							// already exists.
							obj.put("jsonClientAddToBookshelfOnly", json.optBoolean("jsonClientAddToBookshelfOnly", false));
							if (!tryResumeDownload(isBatch, bookID, obj)) {
								if (FILE.isExist(filePathName) && isBatch) {
									Book_Property mBook_Property = LayoutCore.getFileBookProperty(filePathName);
									if (mBook_Property != null && !mBook_Property.isZYEpubTrail()) {
										break;
									}

								}
								HashMap<String, Object> paramsMap = new HashMap<String, Object>();
								paramsMap.put("getDRMAuth", getDRMAuth);
								paramsMap.put("bookVersion", bookVersion);
								paramsMap.put("resourceName", mResourceName);
								paramsMap.put("resourceId", mResourceId);
								paramsMap.put("resourceType", mResourceType);
								paramsMap.put("resourceVersion", mResourceVersion);
								// auto is true only when Device.getNetType() returns 3, and it is
								// passed on to addDownloadSync.
								boolean auto = Device.getNetType() == 3 ? true : false;
								DownloadManager.getInstance().addDownloadSync(bookID, filePathName, 0, downloadURL, auto, paramsMap, isDownloaSyncBook, json.optString("alreBexPathTmp"));
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("bid", bookID + "");
								hashMap.put("cag", "0");
								hashMap.put("cid", "0");
								BEvent.event("down", hashMap);
							}
							break;
						}

						default:
							break;
					}
					break;
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}

	}

	/**
	 * If the book ID is already in the database it reports success without inserting. Otherwise it
	 * builds a record from the path and treats an insert result of 0 or more as success.
	 */
	private void addBookRecord(int bookId, String filePathName, String downUrl, int status) {
		if (DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
			sendDownloadResult(bookId, true);
		} else {
			BookItem book = new BookItem();
			book.mName = FILE.getNameNoPostfix(filePathName);
			book.mCoverPath = PATH.getCoverPathName(filePathName);
			book.mBookID = bookId;
			book.mFile = filePathName;
			book.mDownUrl = downUrl;
			book.mReadTime = System.currentTimeMillis();
			// The type comes from the file extension, the shelf class from the currently selected
			// shelf category, and the read time is now, which places the new record by current
			// time.
			book.mType = FileItem.getBookType(FILE.getExt(filePathName));
			book.mDownStatus = status;
			book.mDownTotalSize = 0;
			book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;

			long result = DBAdapter.getInstance().insertBook(book);

			if (result >= 0) {
				APP.showToast(FILE.getNameNoPostfix(filePathName) + AppStrings.addShelfTip);
				sendDownloadResult(bookId, true);
			} else {
				sendDownloadResult(bookId, false);
			}
		}
	}

	/**
	 * Static so anonymous Runnables and dialog listeners can report; arg1 carries the book ID and
	 * what picks the success or failure constant.
	 */
	public static void sendDownloadResult(int bookId,boolean success){
		Message msg = Message.obtain();
		msg.what = success ? PluginRely.MSG_ADD_BOOKSHELF_SUCCESS : PluginRely.MSG_ADD_BOOKSHELF_FAIL;
		msg.arg1 = bookId;
		APP.sendMessage(msg);
	}

	/**
	 * Reuses the chapter from a saved reading position, or 0 when there is none, and creates or
	 * updates the comic record at page 1.
	 */
	public void addBookToShelf(JSONObject json) {
		try {
			String downloadId = json.getString("BookId");
			String bookName = json.optString("BookName", "");
			BookItem item = CartoonUtil.queryBookById(downloadId);
			int chapterId = 0;
			if (item != null && !StringUtil.isEmptyNull(item.mReadPosition)) {
				chapterId = CartoonUtil.parseOpenPosition(item.mReadPosition)[0];
			}
			CartoonUtil.createOrUpdateBook(downloadId, chapterId, 1, bookName);
		}
		catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * BookId must be present or the call throws before the order page opens; only
	 * Charging.OrderUrl is used to open it.
	 */
	public void requestOrder(JSONObject json) {
		try {
			JSONObject charging = json.getJSONObject("Charging");
			String downloadId = json.getString("BookId");
			String orderURL = charging.getString("OrderUrl");
			CartoonUtil.openReFeePage(APP.getCurrActivity(), orderURL);
		}
		catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * Returns true when the command was dispatched for fees or the package download was started,
	 * and false only when parsing or startup throws. bookCatalog is read as a string and parsed
	 * again to check bookType.
	 */
	public boolean downloadBookRange(JSONObject json) {
		boolean result = true;
		try {
			JSONObject jsonObject = json.getJSONObject("Data");
			String bookCatalogStr = jsonObject.optString("bookCatalog");
			if (!StringUtil.isEmptyNull(bookCatalogStr) && new JSONObject(bookCatalogStr).optInt("bookType") == 1) {
				FeeDispatcher.getInstance().dispatchAction(json);
				return true;
			} else {
				int startIndex = jsonObject.getInt("StartIndex");
				int endIndex = jsonObject.getInt("EndIndex");
				String price = jsonObject.getString("Price");
				int bookID = jsonObject.getInt("BookId");
				String payURL = jsonObject.getString("PayURL");
				String downLoadURL = jsonObject.getString("DownloadURL");
				String filePathName = PATH.getBookPath(Util.getLegalFileName(jsonObject.getString("FileName")));
				// Unlike doDownload, this deletes on the marker alone without first checking that
				// the book file exists.
				if (FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName)) && (Device.getNetType() != -1)) { //删除异常书
					FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
					FILE.delete(filePathName);
				}
				// The download URL is rewritten before it reaches the package queue, which covers
				// chapters StartIndex through EndIndex.
				downLoadURL = ManagerFileInternal.getInstance().appendInternalSrc(downLoadURL, bookID);
				ChapDownloadQueue.getInstance().startPackageDownload(bookID, price, startIndex, endIndex, payURL, downLoadURL, filePathName);
				return result;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs each command as a batch download except the one whose FileId equals currentBookId,
	 * compared as strings. An entry without Data or DownloadInfo throws and stops the loop, so
	 * later entries are skipped.
	 */
	public void downloadOtherBooks(JSONObject json) {
		try {
			JSONArray commands = json.optJSONArray("commands");
			String currentBookId = json.optString("currentBookId");
			for (int i = 0; i < commands.length(); i++) {
				JSONObject mJson = commands.optJSONObject(i);
				String mBookId = mJson.optJSONObject("Data").optJSONObject("DownloadInfo").optString("FileId");
				if (!currentBookId.equals(mBookId)) {
					// Goes through the shared JsBridgeActions.defaultDownloadHandler with isBatch
					// true, so existing files are handled by the isZYEpubTrail rule.
					JsBridgeActions.defaultDownloadHandler.doDownload(mJson, false, true);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * Same loop without the current-book filter; a missing "commands" array throws at once and is
	 * only logged.
	 */
	public void downloadAllCommands(JSONObject json) {
		try {
			JSONArray commands = json.optJSONArray("commands");
			for (int i = 0; i < commands.length(); i++) {
				JSONObject mJson = commands.optJSONObject(i);
				JsBridgeActions.defaultDownloadHandler.doDownload(mJson, false, true);

			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LOG.E("json", "download error");
		}
	}

	/**
	 * Resumes a paused task, opens a book already on disk, or else queues it as a whole book. It
	 * never handles chapters or comics, and sends the command to fees only for download type 5.
	 */
	public void downloadOrOpen(JSONObject json) {
		try {
			JSONObject jsonData = json.getJSONObject("Data");
			String filePathName = "";
			String feeURL = "";
			DownloadManager mgr = DownloadManager.getInstance();
			mgr.setNeedExit(false);
			JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
			JSONObject jsonCharge = jsonData.getJSONObject("Charging");
			JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
			int downlaodType = jsonDownload.getInt("Type");

			String mResourceName = "";
			int mResourceVersion = 0;
			int mResourceId = 0;
			int mResourceType = 0;
			if (jsonCatalog != null) {
				int bookType = jsonCatalog.optInt("bookType");
				if (bookType == 1 && (downlaodType == 5)) {
					FeeDispatcher.getInstance().dispatchAction(json);
					return;
				}
				JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
				mResourceType = jsonCatalog.optInt("type");

				if (jsonCatalogData != null) {
					mResourceName = jsonCatalogData.optString("genreName");
					mResourceId = jsonCatalogData.optInt("genreId");
					mResourceVersion = jsonCatalogData.optInt("orderId");
				}
			}
			int bookVersion = jsonDownload.optInt("Version");
			boolean getDRMAuth = jsonDownload.optBoolean("getDrmAuth", true);

			int bookID = jsonDownload.getInt("FileId");
			filePathName = PATH.getBookPath(Util.getLegalFileName(jsonDownload.getString("FileName")));
			String downloadURL = jsonDownload.getString("DownloadUrl");
			int chapID = -1;
			if (downlaodType == 2 && jsonDownload.has("ChapterId")) {
				chapID = jsonDownload.getInt("ChapterId") - 1;
			}
			String price = jsonCharge.getString("Price");

			if (!price.equals("0")) {
				feeURL = jsonCharge.getString("OrderUrl");
			}

			// A queued task that is not paused falls into the else branch like an unqueued book.
			if (mgr.containsTask(filePathName) && mgr.isPaused(filePathName)) {
				mgr.startTask(filePathName);
			} else {
				if (FILE.isExist(filePathName)) {
					if (APP.canBookOpen(filePathName)) {
						APP.setCurrBook(filePathName, 3);
						ChapDownloadManager.sendBookPathMessage(filePathName);
					}
				} else if (!StorageUtil.isSdcardAvailable()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
				} else if (!StorageUtil.hasEnoughFreeSpace()) {
					APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
				} else {
					JSONObject obj = new JSONObject();
					obj.put("bookId", bookID);
					obj.put("filePathName", filePathName);
					obj.put("feeURL", feeURL);
					obj.put("downloadURL", downloadURL);
					obj.put("Version", bookVersion);
					obj.put("getDrmAuth", getDRMAuth);
					obj.put("bookCatalog", jsonCatalog);
					obj.put("bookName", jsonDownload.optString("FileName"));
					if (!tryResumeDownload(false, bookID, obj)) {
						HashMap<String, Object> paramsMap = new HashMap<String, Object>();
						paramsMap.put("getDRMAuth", getDRMAuth);
						paramsMap.put("bookVersion", bookVersion);
						paramsMap.put("resourceName", mResourceName);
						paramsMap.put("resourceId", mResourceId);
						paramsMap.put("resourceType", mResourceType);
						paramsMap.put("resourceVersion", mResourceVersion);
						String taskKey = DownloadManager.getInstance().addTask(bookID, filePathName, 0, feeURL, downloadURL, paramsMap);
						if (!(DownloadManager.getInstance().isRunning(taskKey)) && !(DownloadManager.getInstance().isPending(taskKey))) {
							DownloadManager.showDownloadProgress(APP.getAppContext().getResources().getString(R.string.opening_tip), filePathName);
						}

						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("bid", bookID + "");
						hashMap.put("cag", "0");
						hashMap.put("cid", "0");
						BEvent.event("down", hashMap);
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a download broadcast action to a status string and calls the page function
	 * download_book_status(bookId, json). It returns early for a missing or zero bookid, an empty
	 * action, a null view, or a view with download JS disabled.
	 */
	protected void sendJsDownloadStatus(CustomWebView mWebView, String action, Bundle bundle) {
		final int bookId = bundle.getInt("bookid", 0);
		if (bookId == 0) {
			return;
		}
		if (StringUtil.isEmpty(action)) {
			return;
		}
		if (mWebView == null || !mWebView.isEnableDownloadBookJS()) {
			return;
		}

		if (action.equals("com.torbedor.iReader.download.Cancel")) {
			if (mWebView != null) {
				mWebView.loadUrl("javascript:download_book_status(" + bookId + ",'{\"status\":\"download_cancel\"}')");
			}
		} else if (action.equals("com.torbedor.iReader.download.Wait")) {
			if (mWebView != null) {
				mWebView.loadUrl("javascript:download_book_status(" + bookId + ",'{\"status\":\"download_wait\"}')");
			}
		} else if (action.equals("com.torbedor.iReader.download.Start")) {
			if (mWebView != null) {
				mWebView.loadUrl("javascript:download_book_status(" + bookId + ",'{\"status\":\"download_start\"}')");
			}
		} else if (action.equals("com.torbedor.iReader.download.Pause")) {
			if (mWebView != null) {
				mWebView.loadUrl("javascript:download_book_status(" + bookId + ",'{\"status\":\"download_pause\"}')");
			}
		} else if (action.equals("com.torbedor.iReader.download.Error")) {
			mWebView.loadUrl("javascript:download_book_status(" + bookId + ",'{\"status\":\"download_error\"}')");
		} else if (action.equals("com.torbedor.iReader.download.Finish")) {
			if (mWebView != null) {
				mWebView.loadUrl("javascript:download_book_status(" + bookId + ",'{\"status\":\"download_finish\"}')");
			}
		} else if (action.equals("com.torbedor.iReader.download.Change")) {
			// Percent defaults to 0 and is sent as text, so 42.5f becomes "42.5".
			float percent = bundle.getFloat("percent", 0f);
			JSONObject obj = new JSONObject();
			try {
				obj.put("status", "download_change");
				obj.put("data", String.valueOf(percent));
			}
			catch (Exception e) {
				return;
			}
			final long now = SystemClock.uptimeMillis();
			// 进度通知最多每500毫秒一次
			if (now > JsBridgeActions.lastActionTime + 500) {
				JsBridgeActions.lastActionTime = now;
				if (mWebView != null) {
					mWebView.loadUrl("javascript:download_book_status(" + bookId + ",'" + obj.toString() + "')");
				}
			}
		}
	}

	/**
	 * The dialog receives obj as its data and the listener reads it back, so every value the
	 * listener needs must already be in obj. The paid variant is used only with an empty fee URL
	 * while an ActivityFee screen is in front; otherwise the generic redownload prompt is shown.
	 */
	private void showRedownloadDialog(final JSONObject obj, final String serializedEpubBookPath) {
		final String feeUrl = obj.optString("feeURL", "");
		if (StringUtil.isEmptyNull(feeUrl) && APP.getCurrActivity() instanceof ActivityFee) {
			//付费订阅详情页，同时将订阅转换为整本
			APP.showDialog(APP.getString(R.string.download_book), APP.getString(R.string.down_chap2Pack), new IDefaultFooterListener() {

				@Override
				public void onEvent(int id, Object data) {
					// The data is the obj passed to showDialog; anything else ends the callback.
					if (null == data || data instanceof JSONObject == false) {
						return;
					}
					JSONObject jsonObject = (JSONObject) data;

					try {
						JSONObject jsonCatalog = jsonObject.optJSONObject("bookCatalog");
						String mResourceName = "";
						int mResourceVersion = 0;
						int mResourceId = 0;
						int mResourceType = 0;

						if (jsonCatalog != null) {
							JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
							mResourceType = jsonCatalog.optInt("type");

							if (jsonCatalogData != null) {
								mResourceName = jsonCatalogData.optString("genreName");
								mResourceId = jsonCatalogData.optInt("genreId");
								mResourceVersion = jsonCatalogData.optInt("orderId");
							}
						}

						String filePath = jsonObject.getString("filePathName");

						int bookId = jsonObject.getInt("bookId");
						String feeURL = jsonObject.getString("feeURL");
						String downloadURL = jsonObject.getString("downloadURL");

						int bookVersion = jsonObject.optInt("Version");
						boolean getDRMAuth = jsonObject.optBoolean("getDrmAuth", true);
						// Button 11 stops downloads via the exit flag, closes the fee screen, and
						// deletes the file, its cache and its database record before queueing the
						// whole book again.
						if (id != 1 && id == 11) {
							DownloadManager.getInstance().setNeedExit(true);
							APP.getCurrActivity().finish();
							FILE.delete(filePath);
							FILE.delete(PATH.getBookCachePathNamePostfix(filePath));
							DBAdapter.getInstance().deleteBook(filePath);
							// The new path is rebuilt from bookName and may differ from the
							// database file path that tryResumeDownload put into filePathName.
							filePath = PATH.getBookDir() + Util.getLegalFileName(jsonObject.getString("bookName"));

							HashMap<String, Object> paramsMap = new HashMap<String, Object>();
							paramsMap.put("getDRMAuth", getDRMAuth);
							paramsMap.put("bookVersion", bookVersion);
							paramsMap.put("resourceName", mResourceName);
							paramsMap.put("resourceId", mResourceId);
							paramsMap.put("resourceType", mResourceType);
							paramsMap.put("resourceVersion", mResourceVersion);
							DownloadManager.getInstance().addTask(bookId, filePath, 0, feeURL, downloadURL, paramsMap);
						}
					}
					catch (Exception e) {
					}
				}
			}, obj);
		} else {
			APP.showDialog(APP.getString(R.string.re_download), APP.getString(R.string.redown_exist_book), new IDefaultFooterListener() {

				@Override
				public void onEvent(int id, Object data) {
					if (null == data || data instanceof JSONObject == false) {
						return;
					}
					JSONObject jsonObject = (JSONObject) data;
					try {
						JSONObject jsonCatalog = jsonObject.optJSONObject("bookCatalog");
						String mMagazineName = "";
						int mMagazineVersion = 0;
						int mMagazineId = 0;
						int mMagazineType = 0;

						if (jsonCatalog != null) {
							JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
							mMagazineType = jsonCatalog.optInt("type");

							if (jsonCatalogData != null) {
								mMagazineName = jsonCatalogData.optString("genreName");
								mMagazineId = jsonCatalogData.optInt("genreId");
								mMagazineVersion = jsonCatalogData.optInt("orderId");
							}
						}

						String filePath = jsonObject.getString("filePathName");
						int bookId = jsonObject.getInt("bookId");
						String feeURL = jsonObject.getString("feeURL");
						String downloadURL = jsonObject.getString("downloadURL");

						int bookVersion = jsonObject.optInt("Version");
						boolean getDRMAuth = jsonObject.optBoolean("getDrmAuth", true);
						// Button 11 deletes the old copy and queues the book again, then sends
						// message 10110. Any other id only makes sure a shelf record exists.
						if (id == 11) {
							boolean isSerializedEpubBook = jsonObject.optBoolean("isSerializedEpubBook", false);
							// A serialized copy is removed through its tasks, its database record
							// (or its directory when unrecorded), its read-order cache entry and
							// its shelf item. selectMode is set before removeBookById.
							if (isSerializedEpubBook) {
								SerializedEpubHelper.removeBookTasks(bookId);
								String serializedEpubBookPath = jsonObject.optString("serializedEpubBookPath", "");
								if (!StringUtil.isEmpty(serializedEpubBookPath)) {
									BookItem bookItem = DBAdapter.getInstance().queryBook(serializedEpubBookPath);
									if (bookItem == null) {
										FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(bookId)));
									} else {
										BaseBook.deleteBook(bookItem);
									}
									ReadOrderTaskManager.getInstance().getCache().removeTask(serializedEpubBookPath);
									if (bookItem != null && BookshelfItemManager.getInstance().containsBook(bookItem.mID)) {
										BookshelfItemManager.getInstance().selectMode = true;
										BookshelfItemManager.getInstance().removeBookById(bookItem.mID);
									}
								}
							} else {
								// Plain copy: the book file, its cache and its database row are
								// deleted.
								FILE.delete(filePath);
								FILE.delete(PATH.getBookCachePathNamePostfix(filePath));
								DBAdapter.getInstance().deleteBook(filePath);
							}
							filePath = PATH.getBookDir() + Util.getLegalFileName(jsonObject.getString("bookName"));
							HashMap<String, Object> paramsMap = new HashMap<String, Object>();
							paramsMap.put("getDRMAuth", getDRMAuth);
							paramsMap.put("bookVersion", bookVersion);
							paramsMap.put("resourceName", mMagazineName);
							paramsMap.put("resourceId", mMagazineId);
							paramsMap.put("resourceType", mMagazineType);
							paramsMap.put("resourceVersion", mMagazineVersion);
							DownloadManager.getInstance().addTask(bookId, filePath, 0, feeURL, downloadURL, paramsMap);

							Message msg = Message.obtain();
							msg.what = 10110;
							APP.sendMessage(msg);

						} else {
							// When no record exists, the plain file is used if present, otherwise
							// the serialized path with type 24. Success here requires an insert
							// result above 0.
							if (!DBAdapter.getInstance().queryBookIDIsExist(bookId)) {

								BookItem book = new BookItem();
								book.mName = FILE.getNameNoPostfix(filePath);
								book.mBookID = bookId;
								if (FILE.isExist(filePath)) {
									book.mFile = filePath;
									book.mType = FileItem.getBookType(FILE.getExt(filePath));
								} else {
									book.mFile = serializedEpubBookPath;
									book.mType = 24;
								}
								book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
								long result = DBAdapter.getInstance().insertBook(book);
								sendDownloadResult(bookId, result > 0);
							} else if(obj.optBoolean("jsonClientAddToBookshelfOnly", false)) {
								sendDownloadResult(bookId, false);
							}
						}
					}
					catch (Exception e) {
					}
				}
			}, obj);
		}
	}

	/**
	 * Returns true when an existing copy was handled, so the caller must not queue a task. It
	 * needs non-null data, a positive ID and a non-empty bookName, and returns false on any of
	 * these.
	 */
	private boolean tryResumeDownload(boolean isBatch, int bookID, JSONObject data) {
		if (data == null || bookID <= 0) {
			return false;
		}
		String bookName = data.optString("bookName");
		if (StringUtil.isEmpty(bookName)) {
			return false;
		}
		/**
		 * 如果是连续阅读的进行判断
		 * 如果zyepub 之前已经下载过
		 */
		String serializedEpubBookPath = "";
		boolean haveSerializedDownloadRecord = false;
		final String bookNameSuffix = FILE.getExt(bookName);
		if (!StringUtil.isEmpty(bookNameSuffix)) {
			// String.replace swaps every occurrence of the extension text, not only the ending:
			// with extension "epub", "epub-notes.epub" becomes "zyepub-notes.zyepub".
			final String serializedEpubBookName = Util.getLegalFileName(bookName.replace(bookNameSuffix, "zyepub"));
			serializedEpubBookPath = PATH.getSerializedEpubBookDir(bookID) + serializedEpubBookName;
			haveSerializedDownloadRecord = ReadOrderTaskManager.getInstance().getCache().containsTask(serializedEpubBookPath);
		}

		String filePath = data.optString("filePathName");
		// If the database holds a non-type-24 record for this book under another file, that file
		// is used and written back into data for the dialog.
		BookItem book = DBAdapter.getInstance().queryBook(filePath, String.valueOf(bookID));

		if (book != null) {
			if (book.mType != 24 && !TextUtils.equals(filePath, book.mFile)) {
				filePath = book.mFile;
				try {
					data.put("filePathName", filePath);
				}
				catch (Exception e) {
					if (e != null) {
						e.printStackTrace();
					}
				}
			}
		}
		// Triggers on a plain file (only when not batch), a serialized file, or a cached
		// serialized task. A batch request with only a plain file returns false, so the caller's
		// isZYEpubTrail rule decides.
		if ((FILE.isExist(filePath) && !isBatch) || FILE.isExist(serializedEpubBookPath) || haveSerializedDownloadRecord) {
			try {
				// Add-only requests get a shelf record instead of a dialog, preferring the plain
				// file when it applies.
				if (data.optBoolean("jsonClientAddToBookshelfOnly", false)) {
					if (FILE.isExist(filePath) && !isBatch) {
						addBookRecord(bookID, filePath, data.optString("downloadURL", ""), 0);
					} else {
						addBookRecord(bookID, serializedEpubBookPath, data.optString("downloadURL", ""), 0);
					}
					return true;
				}
				// These flags tell the dialog listener to remove the serialized copy rather than a
				// plain file.
				if (FILE.isExist(serializedEpubBookPath) || haveSerializedDownloadRecord) {
					data.put("serializedEpubBookPath", serializedEpubBookPath);
					data.put("isSerializedEpubBook", true);
				}
				showRedownloadDialog(data, serializedEpubBookPath);
				return true;
			}
			catch (Exception e) {
				if (e != null) {
					e.printStackTrace();
				}
				// On an exception the caller treats the book as new and queues a normal download.
				return false;
			}
		}
		return false;
	}

}
