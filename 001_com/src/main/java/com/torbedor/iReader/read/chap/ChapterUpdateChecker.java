/*
 * Checks the bookshelf for new chapters and reports the outcome through app message 116.
 * checkUpdate first starts a separate magazine check backed by the database. It then builds a form
 * body of up to 50 recently read book, listen-book and album ids, posts it, and in the channel's
 * transform step applies the reply's reader, ting and readingGroup arrays. Each array compares the
 * server count with a local count, writes the server count into the book record, and counts books
 * that had no pending new chapters. Message 116 carries that count, or -1 when nothing was sent or
 * the request failed.
 */
package com.torbedor.iReader.read.chap;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.idea.DefaultJsonListener;
import com.torbedor.iReader.idea.HttpJsonChannel;
import com.torbedor.iReader.idea.JsonResponse;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import app.voice.cache.VoiceAlbumCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 书籍、听书、专辑章节更新管理类
 */
public class ChapterUpdateChecker {

	/**
	 * 是否请求听书更新
	 */
	private boolean canRequestListenUpdate = true;
	/**
	 * 存储每本书的更新提示信息
	 */
	private LinkedHashMap<Integer, String> tipContents = new LinkedHashMap<Integer, String>();
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static ChapterUpdateChecker instance;
	/**
	 * Cartoon book ids collected in buildBookIdsParam from every selected row, including rows past
	 * the 50-book cap; applyReaderUpdates uses the list to read local counts through
	 * CartoonUtil.getPaintCount instead of the chapter list file.
	 */
	private ArrayList<String> updatableBookIds = new ArrayList<String>();// 漫画

	/**
	 * singleton
	 */
	private ChapterUpdateChecker() {

	}

	public static ChapterUpdateChecker getInstance() {
		synchronized (ChapterUpdateChecker.class) {
			if (instance == null) {
				instance = new ChapterUpdateChecker();
			}
			return instance;
		}
	}

	/**
	 * When false, type 26 rows are left out of both the database query and the request body.
	 */
	public void setCanRequestListenUpdate(boolean canRequestListenBookUpdate) {
		this.canRequestListenUpdate = canRequestListenBookUpdate;
	}

	/**
	 * Tip access is synchronized on the instance because the map is shared by every caller of the
	 * singleton.
	 */
	public synchronized void putTip(int bookId, String tipContent) {
		tipContents.put(bookId, tipContent);
	}

	public synchronized String getTip(int bookId) {
		return tipContents.get(bookId);
	}

	public synchronized void clearTips() {
		tipContents.clear();
	}

	/**
	 * 更新检查主入口
	 */
	public void checkUpdate() {
		// The magazine check runs first on its own channel; its outcome is not part of the count
		// sent with message 116.
		setMagazineProvider();// 设置杂志提供者
		String queryBooksReq = buildBookIdsParam();// 构建需要上传的参数
		if (TextUtils.isEmpty(queryBooksReq)) {
			// -1 reports that no request was made, the same value used for failures.
			APP.sendMessage(116, -1);
		} else {
			try {
				requestUpdate(URL.appendURLParam(URL.URL_CHAPTER_UPDATE), queryBooksReq.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				APP.sendMessage(116, -1);
				e.printStackTrace();
			}
		}

	}

	/**
	 * 设置杂志提供者
	 */
	private void setMagazineProvider() {
		BookUpdateChecker checker = new BookUpdateChecker();
		checker.checkUpdate(new BookUpdateProvider() {

			@Override
			public ArrayList<BookUpdateItem> getMagazineUpdateBooks(int max) {
				// The database supplies up to the maximum stored by BookUpdateChecker.
				return DBAdapter.getInstance().queryMagazineUpdateBook(max);
			}
		});
	}

	private String buildBookIdsParam() {
		StringBuilder sbBookIds = new StringBuilder();
		StringBuilder sbTingBookIds = new StringBuilder();
		StringBuilder sbAlbumBookIds = new StringBuilder();

		int bookCount = 0;
		Cursor cursor = null;
		try {
			int checkUpdateSize = 50;// 最多检查的书籍数量
			// Selects types 10 and 24, rows with downtotalsize 4369, type 27, and type 26 only
			// while listen updates are allowed; rows come newest-read first, so the cap keeps the
			// most recently read books.
			String selection = "type == \"10\" or type == \"24\" or downtotalsize == \"4369\"" + (canRequestListenUpdate ? " or type=26" : "") + " or " + "type" + "=" + 27;
			cursor = DBAdapter.getInstance().queryBooks(selection, "readlasttime desc", null);// 倒序读取
			while (cursor.moveToNext()) {
				String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
				int bookStatus = cursor.getInt(cursor.getColumnIndex("bookstatus"));
				int bookType = cursor.getInt(cursor.getColumnIndex("type"));// 26.听书; 27.专辑
				int downtotalsize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));// 是否是漫画
				if (!TextUtils.isEmpty(bookId)) {
					if (CartoonUtil.isCartoonResType(downtotalsize)) {
						updatableBookIds.add(bookId);
					}// 可以更新的漫画书籍信息添加
					// Rows with bookstatus 1 are skipped, and once 50 ids are taken the remaining
					// rows are only checked for cartoons.
					if (bookCount < checkUpdateSize && !(bookStatus == 1)) {
						if (bookType == 26) {
							if (canRequestListenUpdate) {
								sbTingBookIds.append(bookId + ",");
							}
						} else if (bookType == 27) {
							sbAlbumBookIds.append(bookId + ",");
						} else {
							sbBookIds.append(bookId + ",");
						}
						bookCount++;
					}
				}
			}

			cursor.close();
			// After the loop each list ends with a comma, which is removed here.
			if (!TextUtils.isEmpty(sbBookIds)) {
				sbBookIds.deleteCharAt(sbBookIds.length() - 1);
			}
			if (!TextUtils.isEmpty(sbTingBookIds)) {
				sbTingBookIds.deleteCharAt(sbTingBookIds.length() - 1);
			}
			if (!TextUtils.isEmpty(sbAlbumBookIds)) {
				sbAlbumBookIds.deleteCharAt(sbAlbumBookIds.length() - 1);
			}
			String queryBookIds = sbBookIds.toString();
			String queryTingBookIds = sbTingBookIds.toString();
			String queryAlbumBookIds = sbAlbumBookIds.toString();
			// When all three lists are empty the method returns "", and checkUpdate then reports
			// -1 without sending a request.
			if (TextUtils.isEmpty(queryBookIds) && TextUtils.isEmpty(queryTingBookIds) && TextUtils.isEmpty(sbAlbumBookIds)) {
				return "";
			}
			sbBookIds = new StringBuilder();
			if (!TextUtils.isEmpty(queryBookIds)) {
				// Example: books 11 and 12 plus album 5 give bookIds=11,12&albumIds=5.
				sbBookIds.append("bookIds=" + queryBookIds);
			}
			if (!TextUtils.isEmpty(queryTingBookIds)) {
				sbBookIds.append("&" + "tingBookIds=" + queryTingBookIds);
			}
			if (!TextUtils.isEmpty(queryAlbumBookIds)) {
				sbBookIds.append("&" + "albumIds=" + queryAlbumBookIds);
			}
		} catch (Throwable t) {
			LOG.E("", t.toString());
		}
		return sbBookIds.toString();
	}

	private void requestUpdate(String requestUrl, byte[] bytes) {
		@SuppressWarnings("unchecked")
		HttpJsonChannel<JSONObject> channel = new HttpJsonChannel() {

			@Override
			protected Object parseBody(String jsonString) throws JSONException {
				// parseBody delegates to parseJson, so the reply body reaches the listener as a
				// JSONObject.
				return parseJson(jsonString);
			}

			protected JSONObject parseJson(String jsonString) throws JSONException {
				return new JSONObject(jsonString);
			}

		};

		channel.setListener(new DefaultJsonListener<JSONObject>() {

			@Override
			public void onSuccess(JsonResponse<JSONObject> resoult) {
			}

			@Override
			public JsonResponse transformResult(JsonResponse<JSONObject> resoult) {
				// 进行数据库处理前置
				handleUpdateResponse(resoult.body);
				// Database updates run in transformResult before the result is passed on, which
				// leaves nothing for onSuccess to do.
				return super.transformResult(resoult);
			}

			@Override
			public void onError(int code, String msg) {
				// Request errors report -1 through the same message as an empty check.
				APP.sendMessage(116, -1);
			}
		});

		channel.postBytes(requestUrl, bytes);

	}

	private void handleUpdateResponse(JSONObject body) {
		try {
			int count = 0;
			// Each apply method catches its own errors and returns 0, so a missing or broken array
			// does not stop the others.
			count += applyReaderUpdates(body);
			count += applyTingUpdates(body);
			count += applyAlbumUpdates(body);
			// Bookshelf data is marked stale on every handled reply, even when the count is 0.
			BookshelfSyncManager.getInstance().markDataStale();
			APP.sendMessage(116, count);
		} catch (Exception e) {
			APP.sendMessage(116, -1);
			e.printStackTrace();
		}
	}

	private int applyReaderUpdates(JSONObject body) {
		int count = 0;
		try {
			// getJSONArray throws when "reader" is absent; the catch then turns this into a count
			// of 0.
			JSONArray readers = body.getJSONArray("reader");
			// 获取书籍更新阅读书籍数据
			int readerLen = readers == null ? 0 : readers.length();
			for (int i = 0; i < readerLen; i++) {
				JSONObject reader = (JSONObject) readers.get(i);
				if (reader.has("bookId") && reader.has("chapterCnt")) {
					int chapMaxNum_S = reader.getInt("chapterCnt");
					int bookId = reader.getInt("bookId");

					int chapLocalMaxNum = updatableBookIds.contains(String.valueOf(bookId)) ? CartoonUtil.getPaintCount(String.valueOf(bookId)) : getLocalChapterCount(bookId);// 获取本地书籍的章数,漫画单独处理
					// A local count of 0 is skipped, and a missing chapter list file gives
					// Integer.MAX_VALUE from getLocalChapterCount, so neither case flags the book.
					if (chapMaxNum_S > chapLocalMaxNum) {// 只要大于，就算作更新
						if (chapLocalMaxNum != 0) {
							BookItem book = DBAdapter.getInstance().queryBookID(bookId);
							if (book != null) {
								//更新数
								if (book.mNewChapCount == 0) {
									// Only books with no pending new chapters add to the count; a
									// book that is already flagged has its stored number
									// overwritten without being counted again. Example: server
									// 120, local 118 and stored 0 add 1 and store 120.
									count++;
								}
								book.mNewChapCount = chapMaxNum_S;//需要更新的章数记录
								DBAdapter.getInstance().updateBook(book);
								// 记录该书的新章节数
								TmpBookPrefs.getInstance().putInt("bookKey" + bookId, book.mNewChapCount);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			LOG.E("", t.toString());
			count = 0;
		}


		return count;
	}

	private int applyTingUpdates(JSONObject body) {
		int count = 0;
		try {
			JSONArray tings = body.getJSONArray("ting");
			// 获取听书更新数据
			int tingLen = tings == null ? 0 : tings.length();
			for (int i = 0; i < tingLen; i++) {
				JSONObject ting = (JSONObject) tings.get(i);
				if (ting.has("bookId") && ting.has("chapterCnt")) {
					int chapMaxNum_S = ting.getInt("chapterCnt");
					int bookId = ting.getInt("bookId");
					// The local count comes from the voice album cache with type 26; otherwise the
					// rules match applyReaderUpdates, but without the TmpBookPrefs copy.
					int chapLocalMaxNum = VoiceAlbumCache.getChapterCount(26, bookId);
					if (chapMaxNum_S > chapLocalMaxNum) {
						if (chapLocalMaxNum != 0) {
							BookItem book = DBAdapter.getInstance().queryBookID(bookId);
							if (book != null) {
								if (book.mNewChapCount == 0) {
									count++;
								}
								book.mNewChapCount = chapMaxNum_S;
								DBAdapter.getInstance().updateBook(book);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			LOG.E("", t.toString());
			count = 0;
		}

		return count;
	}

	private int applyAlbumUpdates(JSONObject body) {
		int count = 0;
		try {
			JSONArray tings = body.getJSONArray("readingGroup");
			// 获取专辑更新数据
			int tingLen = tings == null ? 0 : tings.length();
			for (int i = 0; i < tingLen; i++) {
				JSONObject ting = (JSONObject) tings.get(i);
				// Albums use the albumId and issueCount keys and are looked up with type 27 in
				// both the cache and the database.
				if (ting.has("albumId") && ting.has("issueCount")) {
					int chapMaxNum_S = ting.getInt("issueCount");
					int bookId = ting.getInt("albumId");
					int chapLocalMaxNum = VoiceAlbumCache.getChapterCount(27, bookId);
					if (chapMaxNum_S > chapLocalMaxNum) {
						if (chapLocalMaxNum != 0) {
							BookItem book = DBAdapter.getInstance().queryBookID(bookId, 27);
							if (book != null) {
								if (book.mNewChapCount == 0) {
									count++;
								}
								book.mNewChapCount = chapMaxNum_S;
								DBAdapter.getInstance().updateBook(book);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			LOG.E("", t.toString());
			count = 0;
		}

		return count;
	}

	/**
	 * 获取本地文件的最大章节数
	 */
	private int getLocalChapterCount(int bookId) {

		// Returns the handler's maxChapterNum for the stored list file; a missing file or any
		// failure returns Integer.MAX_VALUE, which no server count can exceed.
		File file_chapterlist = new File(PATH.getChapListPathName_New(bookId));
		try {
			if (file_chapterlist.exists()) {
				SAXParserFactory factory;
				SAXParser saxParser;
				XMLReader mXmlReader;
				factory = SAXParserFactory.newInstance();
				saxParser = factory.newSAXParser();
				mXmlReader = saxParser.getXMLReader();
				// 不解析外部实体
				try {
					// External entities are turned off where the parser supports it; if a feature
					// is not supported the error is ignored and parsing goes on.
					mXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					mXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
				}
				ChapterListHandler defaultHandler2_MaxNum_V = new ChapterListHandler();
				mXmlReader.setContentHandler(defaultHandler2_MaxNum_V);
				mXmlReader.parse(new InputSource(new FileInputStream(file_chapterlist)));
				return defaultHandler2_MaxNum_V.maxChapterNum;
			}

		} catch (Exception e) {

		}

		return Integer.MAX_VALUE;
	}
}
