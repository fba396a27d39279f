/*
 * Backs up the user's bookshelf to a server and restores it from there, and keeps an in-memory
 * copy of the shelf (top-level entries plus the books in each folder) loaded from a local data
 * store. A backup gathers the shelf into JSON, encodes and gzips it, and posts it as a multipart
 * upload. A restore first asks the server for a download URL, then shows a dialog or stores the
 * offer on disk for later, then downloads, gunzips and decodes the data. It merges the result with
 * the local shelf, saves it, reloads it, and may start a backup afterwards. Volatile flags track
 * upload, download and cancel state, and other fields hold the restore dialog and a delayed update
 * dialog.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.ui.LocalBookInfo;
import com.torbedor.iReader.core.softUpdate.SoftUpdateDialog;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfSyncManager {
	
	/**
	 * Created lazily by getInstance with double-checked locking on the class object.
	 */
	private static BookshelfSyncManager instance;
	
	/**
	 * Restore mode that keeps local entries and merges them with the cloud data (see
	 * mergeCloudData).
	 */
	private static final int RESTORE_TYPE_HOLD = 0;
	/**
	 * Server result code that fetchCloudBackup treats as "no cloud backup exists".
	 */
	private static final int ERROR_CODE_RESTORE_EMPTY = 20711;

	/** 展示“启用”书架书籍备份提示的key */
	public static final String SHOW_SYNC_TIP_KEY = "KEY_SHOW_SYNC_TIP";
	/** 展示恢复书架备份提示的key */
	public static final String SHOW_SYNC_RESTORE_TIP_KEY = "KEY_SHOW_SYNC_RESTORE_TIP";
	/** 自动备份书架时间记录的key */
	public static final String AUTO_SYNC_BOOK_DATE_KEY = "KEY_AUTO_SYNC_BOOK_DATE";
	
	/**
	 * Restore mode that replaces the local shelf with the cloud data unchanged.
	 */
	private static final int RESTORE_TYPE_EMPTY = 1;
	
	/**
	 * Values compared with item.bookType to tell a folder entry from a single-book entry on the
	 * shelf.
	 */
	private static final int SHELF_TYPE_FOLDER = 2;
	
	private static final int SHELF_TYPE_NONE = 0;
	
	private static final int SHELF_TYPE_BOOK = 1;

	/**
	 * Appended to both the upload URL and the download-info URL.
	 */
	private static final String ENABLE_SYNC_PARAM = "&enableSync=1";
	
	/**
	 * Replaced as a whole by reloadData, so readers see either the old list or the new one;
	 * mergeCloudData also removes entries from it in place.
	 */
	private volatile CopyOnWriteArrayList<ShelfBean> shelfList;
	
	/**
	 * Books inside each folder, keyed by the folder entry's item.bookName.
	 */
	private ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBook>> folderBooks;
	
	/**
	 * Set by the progress-dialog cancel listener; both HTTP listeners check it first and then
	 * ignore the event.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced on every fetch or restore request, so the cancel listener cancels whichever request
	 * is current.
	 */
	private HttpChannel httpChannel;
	
	/**
	 * Once true, later automatic fetches show the restore dialog directly instead of storing a
	 * pending restore.
	 */
	private boolean restoreConfirmed;
	
	private PendingRestore pendingRestore;
	
	/**
	 * Update dialog held back while the restore dialog is open; a dialog choice shows it and
	 * clears the field.
	 */
	private SoftUpdateDialog pendingUpdateWindow;
	
	private boolean isShowingRestoreDialog;

	/**
	 * Unlike isShowingRestoreDialog this is never reset, and it is set only by the automatic
	 * empty-shelf dialog.
	 */
	private boolean restoreDialogShown;

	private volatile boolean uploading;

	private volatile boolean downloading;
	
	/**
	 * Guards the load-and-swap in reloadData and the folder load in loadFolder.
	 */
	private Object lock = new Object();
	/**
	 * Starts true, so the first loadIfNeeded call always loads from the store.
	 */
	private volatile boolean dataStale = true;

	private BookshelfDataStore dataStore = new BookshelfDataStore();

	private BookshelfSyncManager() {
	}
	
	public static BookshelfSyncManager getInstance() {
		if (instance == null) {
			synchronized (BookshelfSyncManager.class) {
				if (instance == null) {
					instance = new BookshelfSyncManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 从数据库中重载书架数据
	 */
	private void reloadData() {
		// Loads the store and takes its list and map under the lock, so a concurrent loadFolder
		// cannot write into a map that is about to be swapped out.
		synchronized (lock) {
			dataStore.load();
			shelfList = dataStore.getShelfList();
			folderBooks = dataStore.getFolderMap();
			dataStale = false;
		}
	}

	/**
	 * 确保数据已加载：若dataStale为true则加载数据，否则跳过
	 */
	public void loadIfNeeded(){
		// Besides reloading the shelf, refreshes the price-reminder books, because that list
		// depends on shelf contents.
		if(dataStale){
			reloadData();
			PriceRemindManager.getInstance().refreshRemindBooks();
		}
	}

	/**
	 * dataStale状态查询
	 */
	public boolean isDataStale(){
		return dataStale;
	}

	/**
	 * 标记数据过期，下次调用loadIfNeeded()时会重新加载
	 */
	public void markDataStale(){
		dataStale = true;
	}

	/**
	 * 获取指定位置的书架项，数据未加载或索引越界时返回null
	 */
	public ShelfBean getShelfBean(int position) {
		if (shelfList == null || position < 0 || position >= shelfList.size()) {
			return null;
		}
		return shelfList.get(position);
	}

	/**
	 * 获取指定文件夹包含的书籍列表，数据未加载时返回null
	 */
	public CopyOnWriteArrayList<ShelfBook> getFolderBooks(String className) {
		if (folderBooks == null) {
			return null;
		}
		return folderBooks.get(className);
	}

	/**
	 * 获取当前书架项数量（含文件夹），数据未加载时返回0
	 */
	public int getShelfCount() {
		return shelfList == null ? 0 : shelfList.size();
	}

	/**
	 * 获取当前所有书籍数量（含文件夹内书籍）
	 */
	public int getItemCount() {
		// A folder counts as the number of its cached books, not as one. Example: two top-level
		// books plus a folder holding three books gives 5; a folder with no cached list adds 0.
		if(shelfList == null) return 0;
		int count = 0;
		for(ShelfBean bean:shelfList){
			if(bean == null || bean.item == null) continue;
			if(bean.item.bookType == SHELF_TYPE_FOLDER){
				CopyOnWriteArrayList<ShelfBook> books = getFolderBooks(bean.item.bookName);
				if(books != null) count += books.size();
			} else {
				count++;
			}
		}
		return count;
	}

	/**
	 * 设置语音书籍的播放状态：传入正在播放的书籍id时，将其isPlaying标记为true，其余置为false
	 */
	public void setVoicePlaying(int bookId, boolean isPlaying){
		CopyOnWriteArrayList<ShelfBook> voiceList = dataStore.getVoiceBooks();
		if(voiceList != null){
			for(int i = 0; i < voiceList.size(); i++){
				ShelfBook holder = voiceList.get(i);
				// Only the holder whose id matches is marked, and only when isPlaying is true.
				// Example: (42, true) sets book 42 to true and every other holder to false; (42,
				// false) clears all of them.
				holder.isPlaying = bookId==holder.bookId && isPlaying;
			}
		}
	}

	/**
	 * 加载指定文件夹内的书籍列表，并缓存到folderBooks中
	 */
	public CopyOnWriteArrayList<ShelfBook> loadFolder(String folderName){
		synchronized(lock){
			CopyOnWriteArrayList<ShelfBook> list = dataStore.loadFolderBooks(folderName);
			// The loaded list is cached only if the shelf has already been loaded, but it is
			// returned either way.
			if(folderBooks != null) folderBooks.put(folderName, list);
			return list;
		}
	}

	public void startBackup(final boolean isAuto) {
		// Resets the cancel flag so a cancel from an earlier restore does not block later
		// listeners.
		cancelled = false;
		
		// An empty shelf may just mean it was never loaded, so it is read from the store before
		// the book count is checked.
		if (shelfList == null || shelfList.size() == 0) {
			reloadData();
		}
		boolean needUpload = true;
		if (isAuto) {
			String formatDate = DATE.getDateYMD();
			String userName = Account.getInstance().getUserName();
			String syncDate = SPHelperTemp.getInstance().getString(userName + "_" + AUTO_SYNC_BOOK_DATE_KEY, "");
			// Automatic backup runs at most once a day per user, and only when the shelf holds at
			// least this many books. A missing or zero setting becomes Integer.MAX_VALUE, which in
			// practice turns automatic upload off. Example: threshold 20, 25 books, last sync date
			// not today gives an upload.
			int autoSyncBookThreshold = SPHelper.getInstance().getInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", Integer.MAX_VALUE);
			if (autoSyncBookThreshold == 0) {
				autoSyncBookThreshold = Integer.MAX_VALUE;
			}
			
			if (!formatDate.equals(syncDate) && dataStore.getBookCount() >= autoSyncBookThreshold) {
				needUpload = true;
			} else {
				needUpload = false;
			}
		}
		if (needUpload) {
			if (isAuto) {
				// Automatic backup never asks the user to log in; it only runs if a session
				// already exists. A manual backup goes through the login flow first.
				if (Account.getInstance().isLoggedIn()) {
					uploadBackup(isAuto);
				}
			} else {
				LoginLauncher.loginThenRun(APP.getCurrActivity(), new Runnable() {
					@Override
					public void run() {
						uploadBackup(isAuto);
					}
				}, 0, 500, false, LauncherByType.CloudSync);
			}
		}
		
	}
	
	private void uploadBackup(final boolean isAuto){
		// An empty shelf is reported only for manual backups; automatic ones skip it silently.
		if (dataStore.getBookCount() == 0) {
			if (!isAuto) { // 自动触发时 不提示
				APP.showToast(R.string.bookshelf_sync_book_empty);
			}
		} else {
			if (!isAuto) {
				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("page_type", "backup");
				map.put("cli_res_type", "backup");
				map.put("status", "begin");
				BEvent.clickEvent(map, true, null);
			}
			// A null result means no entry had a nonzero book id, and the method then returns
			// without any message.
			String uploadData = buildBackupJson();
			if (uploadData != null) {
				byte[] postData = null;
				try {
					postData = ZipUtil.gzip(uploadData.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				String url = URL.appendURLParam(URL.URL_BOOKSHELF_UPLOAD) + ENABLE_SYNC_PARAM;
				
				MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("application/octet-stream");
				RequestBody postBody = RequestBody.create(MEDIA_TYPE_MARKDOWN, postData);
				MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().
				        setType(MultipartBody.FORM).
				        addFormDataPart("file", "a.gzip", postBody);
				// The signature is the MD5 of the gzipped bytes that are sent, not of the JSON
				// text. The user name and signature are added as signed form fields after the file
				// part.
				String fileSign = MD5.fileMD5(new ByteArrayInputStream(postData));
				ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
				String usrName = Account.getInstance().getUserName();
				if (TextUtils.isEmpty(fileSign) || TextUtils.isEmpty(usrName)) {
					return;
				}
				paramMap.put("fileSign", fileSign);
				paramMap.put("usr", usrName);
				BaseAccountLogin.signParams(paramMap);
				Set<String> keySet = paramMap.keySet();
				for (String key : keySet) {
					bodyBuilder.addFormDataPart(key, paramMap.get(key));
				}
				
				Request request = new Request.Builder().url(url).post(bodyBuilder.build()).build();

				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).build();
				Call call = client.newCall(request);
				// Set before enqueue and cleared in both callbacks, so isSyncing reports true for
				// the whole request.
				uploading = true;
				call.enqueue(new Callback() {
				    @Override public void onFailure(Call call, IOException e) {
				    	uploading = false;
				    	if (!isAuto) {
				    		APP.hideProgressDialog();
							APP.showToast(R.string.online_net_error_tip);
						}
				    }

				    // Manual uploads show the server's message unless code is 0. Automatic uploads
				    // do not read the body and write today's date for this user, which stops
				    // further automatic uploads until the date changes.
				    @Override public void onResponse(Call call, Response response) throws IOException {
				    	uploading = false;
				    	if (!isAuto) {
				    		try {
					    		APP.hideProgressDialog();
								JSONObject jSONObject = new JSONObject(response.body().string());
								int code = jSONObject.optInt("code");
								if (code == 0) {
									APP.showToast(R.string.bookshelf_sync_backup_success);
								} else {
									APP.showToast(jSONObject.optString("msg"));
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    		ArrayMap<String, String> map = new ArrayMap<>();
							map.put("page_type", "backup");
							map.put("cli_res_type", "backup");
							map.put("status", "finish");
							BEvent.clickEvent(map, true, null);
						} else {
							// 记录成功的时间
							SPHelperTemp.getInstance().setString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_BOOK_DATE_KEY, DATE.getDateYMD());
						}
				    }
				});
				if (!isAuto) {
					String msg = APP.getString(R.string.bookshelf_sync_backuping);
					APP.showToast(msg);
				}
			}
		}
	}
	
	public void startRestore(final boolean isAuto) {
		// Both manual and automatic restores go through the login flow before the server is asked
		// for a backup.
		LoginLauncher.loginThenRun(APP.getCurrActivity(), new Runnable() {
			@Override
			public void run() {
				fetchCloudBackup(isAuto);
			}
		}, 0, 500, false, LauncherByType.CloudSync);
	}
	
	private void fetchCloudBackup(final boolean isAuto) {
		cancelled = false;
		if (!isAuto) {
			APP.showProgressDialog("", new APP.CancelListener() {
				@Override
				public void onCancel(Object msg) {
					cancelled = true;
					// Cancel sets the flag before cancelling, so any event still delivered is
					// dropped by the listener's first check.
					httpChannel.cancel();
				}
			});
		}
		httpChannel = new HttpChannel();
		httpChannel.setEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpClientBase absHttpChannel, int msgId, Object obj) {
				if (cancelled) {
					return;
				}
				switch (msgId) {
					case 0: // 请求失败
						APP.hideProgressDialog();
						if (!isAuto) {
							APP.showToast(R.string.online_net_error_tip);
						}
						break;
					// The reply carries a result code, the backup download URL in "body", and a
					// message shown in the restore dialog.
					case 5: // 收到返回数据
						APP.hideProgressDialog();
						
						int code = -1;
						String url = null;
						String msg = null;
						try {
							JSONObject jSONObject = new JSONObject((String) obj);
							code = jSONObject.optInt("code");
							url = jSONObject.optString("body");
							msg = jSONObject.optString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (code == ERROR_CODE_RESTORE_EMPTY) {
							if (!isAuto) {
								APP.showToast(R.string.bookshelf_sync_restore_book_empty);
							}
						} else if (code == 0) {
							String finalUrl = url;
							// An automatic fetch before the user has confirmed keeps the offer as
							// a pending restore, stored in field a (URL) and field b (message),
							// and writes it to disk. resumePendingRestore shows it later.
							if (isAuto && !restoreConfirmed) {
								pendingRestore = new PendingRestore();
								pendingRestore.a = finalUrl;
								pendingRestore.b = msg;
								savePendingRestore();
							} else {
								// needUpload is false here, so a restore started from this fetch
								// is not followed by a backup.
								showRestoreDialog(msg, finalUrl, false, isAuto);
							}
						} else {
							if (!isAuto) {
								String errorMsg = APP.getString(R.string.bookshelf_sync_restore_fail);
								APP.showToast(errorMsg);
							}
						}
						break;
				
					default:
						break;
				}
			}
		});
		httpChannel.get2(URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD) + ENABLE_SYNC_PARAM);
	}
	
	public void updateBookFile(BookItem book) {
		// Searches top-level books first, then every folder, and updates only the first match. The
		// book's file path becomes uuid and its cover path becomes shortName.
		for (ShelfBean bean : shelfList) {
			if (bean.item.bookType == SHELF_TYPE_BOOK && book.mBookID == bean.book.bookId) {
				bean.book.uuid = book.mFile;
				bean.book.shortName = book.mCoverPath;
				return;
			}
		}
		for (CopyOnWriteArrayList<ShelfBook> books : folderBooks.values()) {
			for (ShelfBook bean : books) {
				if (bean.bookId == book.mBookID) {
					bean.uuid = book.mFile;
					bean.shortName = book.mCoverPath;
					return;
				}
			}
		}
	}

	private void restoreFromUrl(String url, final int restoreType, final boolean needUpload, final boolean isAuto) {
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("page_type", "recovery");
		map.put("cli_res_type", "recovery");
		map.put("status", "begin");
		BEvent.clickEvent(map, true, null);
		
		APP.showToast(R.string.bookshelf_sync_restoring);
		// downloading is cleared on failure (event 0), on completion (event 6), or on any event
		// that arrives after a cancel.
		downloading = true;
		httpChannel = new HttpChannel();
		httpChannel.setEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpClientBase absHttpChannel, int eventId, Object obj) {
				if (cancelled) {
					downloading = false;
					return;
				}
				if (eventId == 0 || eventId == 6) {
					downloading = false;
				}
				switch (eventId) {
					case 0: // 请求失败
						int msgId = R.string.bookshelf_sync_restore_bookshelf_fail;
						if (!isAuto) {
							msgId = R.string.bookshelf_sync_restore_fail;
						}
						APP.showToast(msgId);
						break;
					case 6: // 下载完成
						try {
							byte[] bytes = (byte[]) obj;
							bytes = ZipUtil.gunzip(bytes);
							String json = new String(bytes, "UTF-8");
							// The same Util.encrypt call that encoded the data in buildBackupJson
							// is applied to the downloaded text before JSON parsing.
							json = Util.encrypt(json);
							
							List<ShelfBean> list = JSON.parseArray(json, ShelfBean.class);
							// Merging changes shelfList and folderBooks in place. Saving and then
							// reloadData replaces both with what the store now holds.
							List<ShelfBean> mergeList = mergeCloudData(list, restoreType);
							dataStore.saveShelf(mergeList);

							reloadData();

							APP.hideProgressDialog();
							msgId = R.string.bookshelf_sync_restore_success;
							if (isAuto) {
								msgId = R.string.bookshelf_sync_restore_success_tip2;
							}
							APP.showToast(msgId);
							if (restoreConfirmed) {
								APP.sendEmptyMessage(10112);
							}
							
							
							ArrayMap<String, String> map = new ArrayMap<>();
							map.put("page_type", "recovery");
							map.put("cli_res_type", "recovery");
							map.put("status", "finish");
							BEvent.clickEvent(map, true, null);
							
							// The follow-up backup uses the automatic path, so the daily date and
							// threshold checks still decide whether it uploads.
							if (needUpload) {
								startBackup(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							msgId = R.string.bookshelf_sync_restore_bookshelf_fail;
							if (!isAuto) {
								msgId = R.string.bookshelf_sync_restore_fail;
							}
							APP.showToast(msgId);
						}
						break;
					
					default:
						break;
				}
			}
		});
		httpChannel.getIdentity(url);
	}

	private String buildBackupJson() {
		ArrayList<ShelfBean> backupData = new ArrayList<ShelfBean>();
		ShelfBean item;
		for (int i = 0; i < shelfList.size(); i++) {
			item = shelfList.get(i);
			if (item.item.bookType == SHELF_TYPE_FOLDER) {
				CopyOnWriteArrayList<ShelfBook> srcFoldeBookList = folderBooks.get(item.item.bookName);
				if (srcFoldeBookList != null) {
					ArrayList<ShelfBook> dstFoldeBookList = new ArrayList<ShelfBook>();
					for (int j = 0; j < srcFoldeBookList.size(); j++) {
						if (srcFoldeBookList.get(j).bookId != 0) {
							dstFoldeBookList.add(srcFoldeBookList.get(j));
						}
					}
					if (dstFoldeBookList.size() > 0) {
						// Stores the filtered folder books on the live folder bean so they are
						// serialized with it. Folders with no nonzero ids are left out, as are
						// top-level books with id 0.
						item.folder = dstFoldeBookList;
						backupData.add(item);
					}
				}
			} else if (item.book.bookId != 0) {
				backupData.add(item);	
			}
		}
		return backupData.size() == 0 ? null : Util.encrypt(JSON.toJSONString(backupData));
	}
	
	private List<ShelfBean> mergeCloudData(List<ShelfBean> cloudData, int restoreType) {
		// EMPTY returns the cloud list as is. With no cloud entries or no loaded shelf, the local
		// list is returned and nothing is merged.
		if (restoreType == RESTORE_TYPE_EMPTY) {
			return cloudData;
		}
		if(cloudData == null || cloudData.size() == 0 || shelfList == null) {
			return shelfList;
		}
		HashMap<String, ArrayList<ShelfBook>> cloudFolderBooks = new HashMap<String, ArrayList<ShelfBook>>();

		int i;
		ArrayList<ShelfBook> folderBookList;
		ShelfBean shelfBean;
		
		// Runs backwards so removals do not shift entries not yet visited. Entries with bookType
		// above 27 are dropped, folders left empty are dropped, and the remaining folder lists are
		// indexed by name for the final pass.
		for (i = cloudData.size() - 1; i >= 0; i--) {
			shelfBean = cloudData.get(i);
			if (shelfBean.item.bookType == SHELF_TYPE_FOLDER) {
				folderBookList = shelfBean.folder;
				for (int j = folderBookList.size() - 1; j >= 0; j--) {
					if (folderBookList.get(j).bookType > 27) {
						folderBookList.remove(j);
					}
				}
				if (folderBookList.size() > 0) {
					cloudFolderBooks.put(shelfBean.item.bookName, folderBookList);
				} else {
					cloudData.remove(i);
				}
			} else {
				if (shelfBean.book.bookType > 27) {
					cloudData.remove(i);
				}
			}
		}

		
		// Indexes local books by id: top-level ones (id 0 skipped) and books inside folders (only
		// positive ids) together with their folder name.
		SparseArray<ShelfBean> localShelfBooks = new SparseArray<ShelfBean>(shelfList.size());
		SparseArray<FolderBookRef> localFolderBoooks = new SparseArray<FolderBookRef>(folderBooks.size() * 2);
		
		for (ShelfBean book : shelfList) {
			if (book.item.bookType == SHELF_TYPE_BOOK) {
				if(book.book.bookId != 0){
					localShelfBooks.put(book.book.bookId, book);
				}
			}
		}
		
		for (String key : ((AbstractMap<String, CopyOnWriteArrayList<ShelfBook>>) folderBooks).keySet()) {
			for (ShelfBook book : folderBooks.get(key)) {
				if (book.bookId > 0) {
					FolderBookRef folderBookTmp = new FolderBookRef();
					folderBookTmp.folderName = key;
					folderBookTmp.book = book;
					localFolderBoooks.put(book.bookId, folderBookTmp);
				}
			}
		}
		// Walks cloud entries in order while any unmatched local book remains. A matching local
		// object takes the cloud object's place (add at index, then remove the next one) and is
		// removed from its local location. Matched books therefore keep local data but follow the
		// cloud order.
		for (i = 0; i < cloudData.size() && (localShelfBooks.size() > 0 || localFolderBoooks.size() > 0); i++) {
			ShelfBean cloudBean = cloudData.get(i);
			if (cloudBean.item.bookType == SHELF_TYPE_FOLDER) {
				folderBookList = cloudData.get(i).folder;
				for (int j = 0; j < folderBookList.size(); j++){
					ShelfBook cloudFolderBean = folderBookList.get(j);
					
					int indexOfKey = localShelfBooks.indexOfKey(cloudFolderBean.bookId);
					if (indexOfKey >= 0) {
						ShelfBean remove = localShelfBooks.valueAt(indexOfKey);
						localShelfBooks.remove(cloudFolderBean.bookId);
						shelfList.remove(remove);
						folderBookList.add(j, remove.book);
						folderBookList.remove(j + 1);
					} else {
						indexOfKey = localFolderBoooks.indexOfKey(cloudFolderBean.bookId);
						if (indexOfKey >= 0) {
							FolderBookRef folderBookTmp = localFolderBoooks.valueAt(indexOfKey);
							localFolderBoooks.remove(cloudFolderBean.bookId);
							folderBooks.get(folderBookTmp.folderName).remove(folderBookTmp.book);
							folderBookList.add(j, folderBookTmp.book);
							folderBookList.remove(j + 1);
						}
					}
				}
			} else {
				int indexOfKey = localShelfBooks.indexOfKey(cloudBean.book.bookId);
				if (indexOfKey >= 0) {
					ShelfBean remove = localShelfBooks.valueAt(indexOfKey);
					localShelfBooks.remove(cloudBean.book.bookId);
					shelfList.remove(remove);
					cloudData.add(i, remove);
					cloudData.remove(i + 1);
				} else {
					int indexOfKey1 = localFolderBoooks.indexOfKey(cloudBean.book.bookId);
					if (indexOfKey1 >= 0) {
						FolderBookRef folderBookTmp = localFolderBoooks.valueAt(indexOfKey1);
						localFolderBoooks.remove(cloudBean.book.bookId);
						folderBooks.get(folderBookTmp.folderName).remove(folderBookTmp.book);
						// A local folder book that the cloud keeps at top level is wrapped in a
						// new top-level book bean.
						ShelfBean shelfBeanTmp = new ShelfBean();
						shelfBeanTmp.book = folderBookTmp.book;
						shelfBeanTmp.item = new LocalBookInfo();
						shelfBeanTmp.item.bookType = SHELF_TYPE_BOOK;
						cloudData.add(i, shelfBeanTmp);
						cloudData.remove(i + 1);
					}
				}
			}
		}
		// Only unmatched local items are left at this point. Books go to the end, and a folder's
		// books join the cloud folder of the same name. Otherwise the folder is appended if
		// non-empty. Example: local [book 5, folder X{9}] and cloud [book 9, folder X{3}] give
		// [book 9, folder X{3}, book 5].
		for (i = 0; i < shelfList.size(); i++) {
			shelfBean = shelfList.get(i);
			if (shelfBean.item.bookType == SHELF_TYPE_BOOK) {
				cloudData.add(shelfBean);
			} else if (shelfBean.item.bookType == SHELF_TYPE_FOLDER) {
				shelfBean.folder = copyFolderBooks(folderBooks.get(shelfBean.item.bookName));
				if (cloudFolderBooks.containsKey(shelfBean.item.bookName)) {
					cloudFolderBooks.get(shelfBean.item.bookName).addAll(shelfBean.folder);
				} else if (shelfBean.folder.size() > 0) {
					cloudData.add(shelfBean);
				}
			}
		}
		return cloudData;
	}
	
	/**
	 * Copies into a plain ArrayList because ShelfBean.folder is declared as ArrayList. A null
	 * input gives null.
	 */
	private ArrayList<ShelfBook> copyFolderBooks(CopyOnWriteArrayList<ShelfBook> list) {
		if (list == null) {
			return null;
		}
		
		ArrayList<ShelfBook> items = new ArrayList<ShelfBook>();
		for (ShelfBook item : list) {
			items.add(item);
		}
		return items;
	}
	
	public static boolean isFolderBean(ShelfBean bean) {
		return bean != null && bean.item != null &&bean.item.bookType == SHELF_TYPE_FOLDER;
	}
	
	/**
	 * One shelf entry in backup JSON. item.bookType picks the kind; book is read for single books
	 * and folder for folders.
	 */
	public static class ShelfBean {
		@JSONField(name = "item")
		public LocalBookInfo item;
		@JSONField(name = "book")
		public ShelfBook book;
		@JSONField(name = "folder")
		public ArrayList<ShelfBook> folder;
	}
	
	/**
	 * Pairs a local folder book with its folder name so mergeCloudData can remove it from the
	 * right folderBooks list.
	 */
	private static class FolderBookRef {
		public String folderName;
		public ShelfBook book;
	}
	
	public static class PendingRestore {
		public String a;
		public String b;
		/**
		 * Not serialized, so a copy read back from disk is marked by loadPendingRestore instead.
		 */
		public @JSONField(serialize = false) boolean fromCache;
	}
	
	
	/**
	 * 获取网络封面url
	 * @return 如果返回值不为空，已拼上&p5=屏幕类型参数
	 */
	public static String getCoverUrl(int itemType, int bookId) {
		String url = "";
		// Types 26 and 27 use the voice cover URL with type=2 and type=1. Any other type needs a
		// nonzero id. Example: type 1, id 100 gives the cover download URL with "100&p5=" and the
		// LCD type appended; type 1, id 0 gives "".
		switch (itemType) {
			case 26:
				url = URL.URL_VOICE_COVER + bookId + "&type=2";
				break;
			case 27:
				url = URL.URL_VOICE_COVER + bookId + "&type=1";
				break;
			default:
				if (bookId != 0) {
					url = URL.URL_COVER_DOWNLOAD + bookId;
				}
				break;
		}
		
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		url += "&p5=" + DeviceInfor.getLCDType();
		
		return url;	
	}
	

	public void resumePendingRestore(){
		// Confirms first so later automatic fetches skip the pending step. fromCache is passed as
		// needUpload, so an offer restored from disk starts an automatic backup after the user
		// chooses.
		restoreConfirmed = true;
		if(pendingRestore != null){
			showRestoreDialog(pendingRestore.b, pendingRestore.a, pendingRestore.fromCache, true);
			clearPendingRestore();
		}
	}
	
	private void showRestoreDialog(final String msg, final String finalUrl, final boolean needUpload, final boolean isAuto) {
		// Reloads an empty shelf first, because an empty local shelf gives a different dialog.
		if (shelfList == null || shelfList.size() == 0) {
			reloadData();
		}
		
		String title = APP.getString(R.string.bookshelf_sync_restore_tip_title);
		IDefaultFooterListener footerListener = null;
		boolean appShowDialog;
		int listFooter = 0;
		// With an empty local shelf, an automatic restore asks first with two choices (restore or
		// cancel), while a manual restore starts at once in EMPTY mode with no dialog.
		if (shelfList == null || shelfList.size() == 0) {
			if (isAuto) {
				isShowingRestoreDialog = true;
				restoreDialogShown = true;
				GlobalFieldRely.isShowShelfSync = true;
				listFooter = R.array.cloud_restore_localEmpty;
				footerListener = new IDefaultFooterListener() {
					
					@Override
					public void onEvent(int which, Object object) {
						boolean isDownload = false;
						ArrayMap<String, String> map = new ArrayMap<>();
						if (which == 11) { // 云恢复
							isDownload = true;
							restoreFromUrl(finalUrl, RESTORE_TYPE_EMPTY, needUpload, isAuto);
							
							map.put("cli_res_type", "recovery");
						} else if (which == 12) { // 取消恢复
							map.put("cli_res_type", "cancel");
						}
						// Cancelling still runs the backup that the restore would otherwise have
						// started.
						if (!isDownload && needUpload) {
							startBackup(true);
						}
						
						map.put("page_type", isAuto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
						map.put("page_name", isAuto ? "书架" : "书籍备份设置页面");
						map.put("block_type", "window");
						map.put("block_name", "同步书籍备份弹窗2");
						BEvent.clickEvent(map, true, null);
						
						// Clears the dialog flags and shows any update dialog held back by
						// registerUpdateWindow.
						isShowingRestoreDialog = false;
						GlobalFieldRely.isShowShelfSync = false;
						if(pendingUpdateWindow != null){
							pendingUpdateWindow.show();
							pendingUpdateWindow = null;
						}
					}
				};
				appShowDialog = true;
			} else {
				restoreFromUrl(finalUrl, RESTORE_TYPE_EMPTY, needUpload, isAuto);
				appShowDialog = false;
			}
			
			if (appShowDialog) {
				APP.showDialog(title, msg, listFooter, footerListener, null);
				
				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("page_type", isAuto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
				map.put("page_name", isAuto ? "书架" : "书籍备份设置页面");
				// 曝光
				map.put("cli_res_type", "expose");
				map.put("block_type", "window");
				map.put("block_name", "同步书籍备份弹窗2");
				BEvent.showEvent(map, true, null);
			}
		} else {
			// With books on the shelf the user picks merge (11, HOLD), replace (13, EMPTY) or
			// cancel (12), for manual and automatic restores alike.
			isShowingRestoreDialog = true;
			GlobalFieldRely.isShowShelfSync = true;
			listFooter = R.array.cloud_restore;
			footerListener = new IDefaultFooterListener() {
				
				@Override
				public void onEvent(int which, Object object) {
					boolean isDownload = false;
					ArrayMap<String, String> map = new ArrayMap<>();
					if (which == 11) {
						isDownload = true;
						restoreFromUrl(finalUrl, RESTORE_TYPE_HOLD, needUpload, isAuto);
						
						map.put("cli_res_type", "hold");
					} else if (which == 13) {
						isDownload = true;
						restoreFromUrl(finalUrl, RESTORE_TYPE_EMPTY, needUpload, isAuto);
						
						map.put("cli_res_type", "empty");
					} else if (which == 12) {
						map.put("cli_res_type", "cancel");
					}
					if (!isDownload && needUpload) {
						startBackup(true);
					}
					
					map.put("page_type", isAuto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
					map.put("page_name", isAuto ? "书架" : "书籍备份设置页面");
					map.put("block_type", "window");
					map.put("block_name", "同步书籍备份弹窗1");
					BEvent.clickEvent(map, true, null);
					
					isShowingRestoreDialog = false;
					GlobalFieldRely.isShowShelfSync = false;
					if(pendingUpdateWindow != null){
						pendingUpdateWindow.show();
						pendingUpdateWindow = null;
					}
				}
			};
			APP.showDialog(title, msg, listFooter, footerListener, null);
			
			ArrayMap<String, String> map = new ArrayMap<>();
			map.put("page_type", isAuto ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
			map.put("page_name", isAuto ? "书架" : "书籍备份设置页面");
			// 曝光
			map.put("cli_res_type", "expose");
			map.put("block_type", "window");
			map.put("block_name", "同步书籍备份弹窗1");
			BEvent.showEvent(map, true, null);
		}
		// Runs after every branch, so the offer shown or acted on is not offered again.
		clearPendingRestore();
	}

	public void clearRestoreConfirmed(){
		restoreConfirmed = false;
	}
	
	public void loadPendingRestore(){
		try{
			// Reads and decodes the saved offer, marks it as coming from disk, and deletes the
			// file, so it is offered only once.
			String json = FILE.read(PATH.getCloudCachePath());
			json = Util.encrypt(json);
			pendingRestore = JSON.parseObject(json, PendingRestore.class);
			if(pendingRestore != null){
				pendingRestore.fromCache = true;
			}
			FILE.delete(PATH.getCloudCachePath());
		}catch(Exception e){
			e.printStackTrace();
		}
		// With no saved offer the automatic backup starts now; otherwise the backup waits until
		// after the restore dialog (see resumePendingRestore).
		if(pendingRestore == null){
			startBackup(true);
		}
	}

	public void clearPendingRestore(){
		pendingRestore = null;
		FILE.delete(PATH.getCloudCachePath());
	}

	public void savePendingRestore(){
		if(pendingRestore != null){
			File file = new File(PATH.getCloudCachePath());
			// Creates the cache directory before writing. The offer is written with the same
			// Util.encrypt encoding that loadPendingRestore reverses.
			file.getParentFile().mkdirs();
			FILE.writeFile(Util.encrypt(JSON.toJSONString(pendingRestore)).getBytes(), PATH.getCloudCachePath());
		}
	}

	public void startBackupAfterLauncher(LauncherByType launcherBy){
		clearPendingRestore();
		// Drops any saved offer. Unless the login came from cloud sync itself, an automatic
		// restore check starts, which goes through the login flow again.
		if (launcherBy != LauncherByType.CloudSync) {
			startRestore(true);
		}
	}

	public void reset(){
		clearPendingRestore();
	}

	/** 
	 * @return true 可直接展示更新窗口；false 正在展示恢复dialog，暂存updateWindow，等dialog关闭后再展示
	 */
	/** 书架打开时自动备份（每天一次） */
	public void sync() {
		// Uses the automatic backup path, so it uploads at most once a day and only above the
		// book-count threshold.
		startBackup(true);
	}

	public boolean isUploading() {
		return uploading;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public boolean isSyncing() {
		return uploading || downloading;
	}

	/** 恢复书架的弹窗是否正在显示 */
	public boolean isWindowShowing() {
		return isShowingRestoreDialog;
	}

	public boolean hasWindowShown() {
		return restoreDialogShown;
	}

	public boolean registerUpdateWindow(SoftUpdateDialog updateWindow){
		// While the restore dialog is open the update dialog is held and false is returned. A
		// later dialog choice shows it.
		if(isShowingRestoreDialog) {
			pendingUpdateWindow = updateWindow;
			return false;
		}
		return true;
	}
	
}
