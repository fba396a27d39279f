/*
 * Runs the magazine part of the update check in two phases. parseCheckResult stores a server-sent
 * switch, check URL, maximum item count and magazine update URL in shared preferences, or clears
 * all four. checkUpdate then reads those settings, asks a BookUpdateProvider for up to the stored
 * maximum of items, and posts their ids as JSON. On the reply it compares each magazine's latest
 * issue number with the highest one in its local chapter list and writes the new-chapter count
 * into the book record. The item list sent with the request is kept so reply entries can be mapped
 * back to local book ids.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责书籍更新检查，构造请求体，解析返回结果
 */
public class BookUpdateChecker {

	/**
	 * 是否进行检查的标示key
	 */
	private static final String checkFlagKey = "BookUpdateCheckFlag";
	/**
	 * 检查地址key
	 */
	private static final String checkUrlKey = "BookUpdateCheckURL";
	/**
	 * 抓取的最大数量key
	 */
	private static final String MAGIC_UPDATE_KEY_MAX_NUM = "BookUpdateCheckMaxNum";
	/**
	 * 杂志更新url key
	 */
	private static final String magicUpdateUrlKey = "BookUpdateCheckMagicUpdateURL";

	/**
	 * 标示是否取消
	 */
	private boolean cancelled = false;

	/**
	 * 提供需要检查更新的书籍
	 */
	private BookUpdateProvider listener;
	/**
	 * Channel of the request in flight; it is replaced on each checkUpdate and cancelled through
	 * releaseHttpChannel, so an instance keeps one live request at a time.
	 */
	private HttpChannel httpChannel;
	/**
	 * Items last returned by the provider in buildCheckRequestBody; findBookIdByMagicId searches
	 * them to turn a reply's magazine id into a local book id, and cancel() nulls them so later
	 * lookups return 0.
	 */
	private ArrayList<BookUpdateItem> bookUpdateItems;

	public BookUpdateChecker() {
	}

	/**
	 * 获取杂志更新url
	 */
	public static final String getMagicUpdateUrl() {
		// Returns empty when parseCheckResult never stored a URL or last cleared the settings.
		return SPHelperTemp.getInstance().getString(magicUpdateUrlKey, "");
	}

	/**
	 * 解析更新结果 其中存在是否http请求检查的标志位，如果是 就设置
	 */
	public void parseCheckResult(String result) {
		// Empty input leaves the stored settings untouched, unlike a malformed or non-"y"
		// response, which clears them.
		if (StringUtil.isEmpty(result)) {
			return;
		}

		try {

			JSONObject jsonObj = new JSONObject(result);

			String flag = jsonObj.optString("flag");
			// Matched ignoring case and stored as received, so "Y" passes here and again later in
			// isCheckEnabled.
			if (flag.equalsIgnoreCase("y")) {

				// A missing maxNum stores 0 and a missing url stores empty; an empty url makes
				// checkUpdate send nothing.
				int maxNum = jsonObj.optInt("maxNum", 0);
				String checkURL = jsonObj.optString("url", "");

				JSONObject objMagazine = jsonObj.optJSONObject("magazine");
				// A response with flag "y" but no "magazine" object makes objMagazine null, and
				// the magazine update URL is then stored as empty.
				String magicUpdateURL = objMagazine != null ? objMagazine.optString("updateUrl", "") : "";

				saveMagicUpdateUrl(magicUpdateURL);
				saveCheckSettings(maxNum, checkURL, flag);
			} else {
				clearCheckSettings();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure resets every check setting, which turns off the next checkUpdate.
			clearCheckSettings();
		}
	}

	/**
	 * 检查更新入口，分成两步准备 1，需要开启是否更新的开关 2，获取检查url,作为上传请求的url,对应字段checkUrlKey
	 * 上述存入SharePreference表中
	 */
	public void checkUpdate(BookUpdateProvider listener) {
		// Any earlier request is cancelled before a new one starts.
		releaseHttpChannel();

		String url = getCheckUrl();

		if (isCheckEnabled()) {
			// The provider must be stored before buildCheckRequestBody runs, because that method
			// returns empty while listener is null.
			this.listener = listener;
			String param = buildCheckRequestBody();

			// Nothing is posted when the switch is off, the provider gave no items, or the check
			// URL is empty. Example body: ids={"ebk3":[101],"magazine":[7,9]}.
			if (!StringUtil.isEmpty(param) && !StringUtil.isEmpty(url)) {
				param = "ids=" + param;

				httpChannel = new HttpChannel();
				httpChannel.setEventListener(new HttpEventListener() {
					@Override
					public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
						switch (eventType) {
							// Only event type 5 is handled; its data is taken as the reply text
							// and parsed.
							case 5:
								parseMagazineList((String) data);
								break;
							default:
								break;
						}
					}
				});
				try {
					httpChannel.postBytes(url, param.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 杂志更新取消
	 */
	public void cancel() {
		// Stops the request, drops the item list and sets cancelled, which nothing here sets back,
		// so later replies change no book records.
		releaseHttpChannel();
		bookUpdateItems = null;
		cancelled = true;
	}

	/**
	 * 解析上传刷新杂志的请求返回，返回结果是 数组结构，item表示杂志对应的最新期号
	 */
	private void parseMagazineList(String result) {
		// Items parsed before a JSONException are kept and are still applied by the call at the
		// end.
		ArrayList<BookUpdateItem> mItems = new ArrayList<BookUpdateItem>();

		if (!StringUtil.isEmpty(result)) {
			try {

				JSONObject json = new JSONObject(result);

				String code = json.optString("code", "");
				// A code other than "0" returns at once and applies nothing.
				if (!code.equals("0")) {
					return;
				}

				// body部分
				json = json.optJSONObject("body");
				if (json != null) {
					json.optJSONArray("ebk3");
					JSONArray mbooks = json.optJSONArray("magazine");
					int mCount = mbooks != null ? mbooks.length() : 0;

					for (int i = 0; i < mCount; i++) {
						JSONObject subJson = mbooks.getJSONObject(i);
						int id = subJson.optInt("id", 0);// id
						int count = subJson.optInt("vId", 0);// 最新期号

						// Entries without an id (read as 0) are skipped; a missing vId becomes 0,
						// which can never exceed a local maximum.
						if (id != 0) {
							BookUpdateItem mi = new BookUpdateItem();
							mi.updateCount = count;
							mi.updateType = BookUpdateItem.UpdateType.MAGIC;
							mi.putExtra("magicId", Integer.valueOf(id));
							mItems.add(mi);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		applyMagazineUpdates(mItems);
	}

	/**
	 * 遍历mItem,更新每个item对应的杂志数据库的更新信息
	 */
	private void applyMagazineUpdates(ArrayList<BookUpdateItem> mItems) {
		// Only MAGIC items are applied; other types in the list are ignored.
		int mCount = mItems == null ? 0 : mItems.size();

		for (int i = 0; i < mCount; i++) {
			BookUpdateItem item = mItems.get(i);

			switch (item.updateType) {
				case MAGIC:
					applyMagazineUpdate(item);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * 更新每个item对应的杂志数据库的更新信息,通过与本地最大期号进行比较，判断杂志是否有更新
	 */
	private void applyMagazineUpdate(BookUpdateItem item) {
		if (cancelled) {
			return;
		}

		int magicId = item.getExtra("magicId");
		if (magicId == -1) {
			return;
		}

		// 检查更新到底有没有更新
		int maxCount = getLocalMaxChapterNum(magicId);
		// Example: the local chapter list tops out at vid 12; a reply vId of 14 sets isNew and
		// stores mNewChapCount 14, while a vId of 12 resets it to 0.
		boolean isNew = item.updateCount > maxCount;// 线上的期号大于本地的最大期号

		// 获取本地书籍ID
		int id = findBookIdByMagicId(magicId);
		// 0 means the magazine id is not among the items sent with this request, so the reply
		// entry is ignored.
		if (id == 0) {
			return;
		}

		// 查询对应的书籍信息
		BookItem book = DBAdapter.getInstance().queryBookID(id);
		if (book != null) {
			book.mNewChapCount = isNew ? item.updateCount : 0;
			DBAdapter.getInstance().updateBook(book);

			// Bookshelf data is marked stale only for a real new issue, and not after cancel().
			if (isNew && !cancelled) {
				BookshelfSyncManager.getInstance().markDataStale();// 表示数据过期
			}
		}
	}

	/**
	 * 在待检查的列表中找到对应的杂志，然后返回bookId
	 */
	private int findBookIdByMagicId(int magicId) {
		// Returns the bookId of the first MAGIC item with a matching magicId, or 0 when none
		// matches or the list is null.
		int bookId = 0;
		int mCount = bookUpdateItems == null ? 0 : bookUpdateItems.size();

		for (int i = 0; i < mCount; i++) {
			BookUpdateItem mi = bookUpdateItems.get(i);

			if (mi.updateType == BookUpdateItem.UpdateType.MAGIC) {
				if (mi.getExtra("magicId") == magicId) {
					bookId = mi.bookId;
					break;
				}
			}
		}

		return bookId;
	}

	/**
	 * 获取本地的最大的期号
	 */
	private int getLocalMaxChapterNum(int magicId) {
		// Highest numeric vid in the locally stored chapter list; 0 when nothing loads, the result
		// code is not "0" or the list is empty. Example: vids "3", "7", "5" give 7, and an empty
		// vid counts as 0.
		int maxChapterNum = 0;

		ChapListUpdater updater = new ChapListUpdater();
		ChapListUpdater.ChapListXmlHandler mListHandler = updater.loadLocalData(magicId);
		if (mListHandler != null && !StringUtil.isEmpty(mListHandler.resultCode)) {
			if (mListHandler.resultCode.equals("0")) {
				// 遍历所有的章节，找到最大的章节号
				int mCount = mListHandler.items == null ? 0 : mListHandler.items.size();
				for (int i = 0; i < mCount; i++) {
					ChapListItem mItem = mListHandler.items.get(i);
					int val = StringUtil.isEmpty(mItem.vid) ? 0 : Integer.parseInt(mItem.vid);
					maxChapterNum = maxChapterNum < val ? val : maxChapterNum;
				}
			}
		}

		return maxChapterNum;
	}

	/**
	 * 构建ebook数据(ebk3)和杂志id数据(magazine)的json字符串
	 */
	private String buildCheckRequestBody() {

		if (listener == null) {
			return "";
		}

		String result = "";
		// Also overwrites bookUpdateItems, which the reply handler later searches; a stored
		// maximum of 0 is passed to the provider unchanged.
		bookUpdateItems = listener.getMagazineUpdateBooks(getCheckMaxNum());// 获取需要更新的杂志
		int mCount = bookUpdateItems == null ? 0 : bookUpdateItems.size();
		if (mCount == 0) {
			return "";
		}

		JSONObject json = new JSONObject();
		JSONArray arr1 = new JSONArray();
		JSONArray arr3 = new JSONArray();
		for (int i = 0; i < mCount; i++) {
			BookUpdateItem item = bookUpdateItems.get(i);
			switch (item.updateType) {
				// EBK3 items add their bookId, MAGIC items add their magicId extra unless it is
				// -1, and any other type is left out.
				case EBK3: {
					arr1.put(item.bookId);
					break;
				}
				case MAGIC: {
					int id = item.getExtra("magicId");
					if (id != -1) {
						arr3.put(id);
					}
					break;
				}
				default:
					break;
			}
		}

		try {
			json.put("ebk3", arr1);
			json.put("magazine", arr3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Example: books 101 and 102 plus magazine 7 give an object with ebk3 [101,102] and
		// magazine [7].
		result = json.toString();
		return result;
	}

	/**
	 * 释放http连接
	 */
	private void releaseHttpChannel() {
		if (httpChannel != null) {
			httpChannel.cancel();// 取消连接
		}

		httpChannel = null;
	}

	/*
	 * ################################################################
	 * SharePreference处理相关操作部分 ################################################################
	 */

	/**
	 * 判断是否允许进行更新
	 */
	private boolean isCheckEnabled() {
		// True only when the stored flag equals "y" ignoring case; cleared or never-set settings
		// give false.
		return SPHelperTemp.getInstance().getString(checkFlagKey, "").equalsIgnoreCase("y");
	}

	/**
	 * 获取检查地址url
	 */
	private String getCheckUrl() {
		return SPHelperTemp.getInstance().getString(checkUrlKey, "");
	}

	/**
	 * 获取最大值
	 */
	private int getCheckMaxNum() {
		return SPHelperTemp.getInstance().getInt(MAGIC_UPDATE_KEY_MAX_NUM, 0);
	}

	/**
	 * 清除检查配置表
	 */
	private void clearCheckSettings() {
		// All four keys are reset together, so the switch, URL, maximum and magazine URL are
		// emptied as one.
		SPHelperTemp.getInstance().setInt(MAGIC_UPDATE_KEY_MAX_NUM, 0);
		SPHelperTemp.getInstance().setString(checkUrlKey, "");
		SPHelperTemp.getInstance().setString(checkFlagKey, "");
		SPHelperTemp.getInstance().setString(magicUpdateUrlKey, "");
	}

	// 保存更新url地址
	private void saveMagicUpdateUrl(String url) {
		SPHelperTemp.getInstance().setString(magicUpdateUrlKey, url);
	}

	/**
	 * 保存最大值，检查地址，flag标志
	 */
	private void saveCheckSettings(int maxNum, String checkURL, String flag) {
		SPHelperTemp.getInstance().setInt(MAGIC_UPDATE_KEY_MAX_NUM, maxNum);
		SPHelperTemp.getInstance().setString(checkUrlKey, checkURL);
		SPHelperTemp.getInstance().setString(checkFlagKey, flag);
	}

}
