/*
 * Sends book-list requests to the server and keeps a saved list of recent search keywords. Each
 * network method builds its URL and parameters through BookListApi and sends them as an
 * HttpChannel2 POST or an HttpCacheManager GET. A fresh BookListApi parses each response, and the
 * outcome goes to a caller-supplied listener as a success or an error. The keyword history lives
 * in the singleton's in-memory list, which the constructor fills from a JSON array in the internal
 * cache directory. Each change to the history rewrites that whole file.
 */
package app.booklist;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.BookListItemBean;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;
import com.torbedor.net.httpCache.HttpCacheManager;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import app.bookshelf.FileUtils;
import app.model.BookSummary;
import app.model.Suggestion;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

public class SearchHistoryManager {

	/**
	 * Created lazily; getInstance builds it once, and every caller then shares the same history
	 * list.
	 */
	private static SearchHistoryManager instance;

	/**
	 * Cap on stored keywords, applied when adding (the oldest entry is dropped) and when loading
	 * (entries past the 30th are ignored).
	 */
	private static final int MAX_HISTORY_SIZE = 30;

	/**
	 * Keywords ordered newest first; filled from the cache file by the constructor and written
	 * back after each change.
	 */
	private LinkedList<String> history;

	/**
	 * Serializes history file writes so that one rewrite cannot interleave with another.
	 */
	private Object fileLock = new Object();

	/**
	 * Generic network-error text, read from app resources when the singleton is built; it is sent
	 * with code 0 whenever no server code is available.
	 */
	private final String errorMessage = APP.getAppContext().getResources().getString(R.string.tip_net_error);

	private SearchHistoryManager() {
		// The file is read only here, on the first getInstance; after that, changes flow from
		// memory to disk and never back.
		history = loadHistory();
	}

	public static SearchHistoryManager getInstance() {
		// Once the instance exists, this fast path skips locking. The second null check inside the
		// lock stops two threads that both saw null from each creating an instance.
		if (instance != null) return instance;

		synchronized (SearchHistoryManager.class) {
			if (instance == null) instance = new SearchHistoryManager();
		}

		return instance;
	}

	/*
			create book list
			 */
	public void createBookList(int type, String name, String description, String[] bookIds, BookListCreateListener listener) {
		// An empty name or a missing listener drops the request without any callback.
		if (TextUtils.isEmpty(name) || listener == null) return;
		String url = BookListApi.getAddBookListUrl();
		Map<String, String> postData = BookListApi.buildAddBookListParams(type, name, description, bookIds);
		HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {

			@Override
			public void onHttpEvent(int event, Object data) {
				// Event 0 reports the generic error and event 5 carries the response body; any
				// other event produces no callback.
				switch (event) {
					case 0:
						listener.onCreateError(0, errorMessage);
						break;

					case 5:
						// The do-while(false) block lets each failure exit with break, so each
						// response triggers at most one callback.
						do {
							if (data == null) {
								listener.onCreateError(0, errorMessage);
								break;
							}

							BookListApi services = new BookListApi();
							SimpleResult<Integer> result = services.parseAddBookListResult((String) data);
							if (result.code != 0) {
								// For this one server code, a localized message replaces the
								// server's text before it is passed on.
								if (result.code == BookListUtils.MESSAGE_31203) {
									result.message = APP.getResources().getString(R.string.book_list__create_book_list__error);
								}
								listener.onCreateError(result.code, result.message);
								break;
							}

							listener.onCreateSuccess(result);

						} while (false);
						break;
				}
			}
		});
		httpsChannel.post(url, postData);
	}

	/*
	search book list
	 */
	public void searchBookLists(String key, int suggestType, int curPage, int count, BookListSearchListener listener) {
		if (TextUtils.isEmpty(key) || listener == null) return;
		String url = BookListApi.getBookListSearchUrl(key, curPage, count, suggestType);
		// Key and curPage are echoed back to the listener so the caller can match each reply to
		// the page it asked for.
		HttpCacheManager.getInstance().get(URL.appendURLParam(url), PATH.getCacheDir(),
				false, true, HttpCacheResponseType.Strings,
				new UIHttpCacheEventListener() {
					@Override
					public void onUIHttpEvent(String filePath, String url, HttpCacheResponseType eventType, Object data, From from) {

						do {

							// Any response type other than a string counts as failure.
							if (eventType != HttpCacheResponseType.Strings) {
								listener.onError(key, curPage);
								break;
							}

							BookListApi services = new BookListApi();
							PagedResult<BookListItemBean[]> result = services.parseBookListSearchResult(data);
							// Success needs a parsed result, a zero code and non-null data; every
							// other case falls through to onError.
							if (result != null && result.code == 0) {
								if (result.data != null) {
									listener.onSuccess(key, curPage, result);
									break;
								}
							}

							listener.onError(key, curPage);

						} while (false);
					}
				}
		);
	}

	/*
			search book
			 */
	public void searchBooks(String key, int suggestType, int curPage, int count, BookSearchListener listener) {
		// Same flow as searchBookLists, but the response is parsed into book summaries instead of
		// book lists.
		if (TextUtils.isEmpty(key) || listener == null) return;
		String url = BookListApi.getSearchUrl(key, curPage, count, suggestType);
		HttpCacheManager.getInstance().get(URL.appendURLParam(url), PATH.getCacheDir(),
				false, true, HttpCacheResponseType.Strings,
				new UIHttpCacheEventListener() {
					@Override
					public void onUIHttpEvent(String filePath, String url, HttpCacheResponseType eventType, Object data, From from) {

						do {

							if (eventType != HttpCacheResponseType.Strings) {
								listener.onError(key, curPage);
								break;
							}

							BookListApi services = new BookListApi();
							PagedResult<BookSummary[]> result = services.parseBookInfos(data);
							if (result != null && result.code == 0) {
								if (result.data != null) {
									listener.onSuccess(key, curPage, result);
									break;
								}
							}

							listener.onError(key, curPage);

						} while (false);
					}
				}
		);
	}

	/*
	 * add books to book list
	 */
	public void addBooksToBookList(int blId, String[] bookIds, BookAddListener listener) {
		// A null or empty id list sends nothing and notifies no one.
		if (bookIds == null || bookIds.length == 0) return;
		String url = BookListApi.getAddBooksUrl();
		Map<String, String> postData = BookListApi.buildAddBooksParams(blId, bookIds);
		HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {

			@Override
			public void onHttpEvent(int event, Object data) {
				switch (event) {
					case 0:
						listener.onAddBookError(0, errorMessage);
						break;

					case 5:
						do {
							if (data == null) {
								listener.onAddBookError(0, errorMessage);
								break;
							}

							BookListApi services = new BookListApi();
							// Only the code and message of the parsed result are used here;
							// success carries no data.
							SimpleResult<Integer> result = services.parseAddBookListResult((String) data);
							if (result.code != 0) {
								listener.onAddBookError(result.code, result.message);
								break;
							}

							listener.onAddBookSuccess();

						} while (false);
						break;
				}
			}
		});
		httpsChannel.post(url, postData);
	}

	/*
	搜索建议接口
	 */
	public void fetchSuggestions(final String key, final SuggestionListener listener) {
		if (TextUtils.isEmpty(key) || listener == null) return;
		String url = BookListApi.getSuggestionUrl(key);
		HttpCacheManager.getInstance().get(URL.appendURLParam(url), PATH.getCacheDir(),
				false, true, HttpCacheResponseType.Strings,
				new UIHttpCacheEventListener() {
					@Override
					public void onUIHttpEvent(String filePath, String url, HttpCacheResponseType eventType, Object data, From from) {

						do {

							// A non-string response reports the generic error with code 0.
							if (eventType != HttpCacheResponseType.Strings) {
								listener.onError(0, errorMessage);
								break;
							}

							BookListApi services = new BookListApi();
							SimpleResult<Suggestion[]> result = services.parseSuggestionResult(data);
							// A nonzero code forwards the server's code and message. Otherwise the
							// suggestions are returned together with the key that produced them.
							if (result.code != 0) {
								listener.onError(result.code, result.message);
								break;
							}
							listener.onSuccess(key, result.data);

						} while (false);
					}
				}
		);
	}

	/*
			 * 获取我的书单
			 */
	public void fetchMyBookLists(int type, int start, int pageSize, final String bookId, final OnMyBookListListener listener) {
		String url = BookListApi.getMyListUrl(type);
		// A given bookId is added to the URL and also passed to parseBookListsResult.
		if (!TextUtils.isEmpty(bookId)) {
			url += "&book_id=" + bookId;
		}
		// Paging values go in the POST body, not the URL.
		Map<String, String> postData = BookListApi.buildPageParams(start, pageSize);
		HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {

			@Override
			public void onHttpEvent(int event, Object data) {
				switch (event) {
					case 0:
						listener.onFetchMyBookListError(0, errorMessage);
						break;

					case 5:
						do {
							if (data == null) {
								listener.onFetchMyBookListError(0, errorMessage);
								break;
							}

							BookListApi services = new BookListApi();
							PagedResult<BookListItemBean[]> result = services.parseBookListsResult((String) data, bookId);
							if (result.code != 0) {
								listener.onFetchMyBookListError(result.code, result.message);
								break;
							}

							listener.onFetchMyBookListSuccess(result);

						} while (false);
						break;
				}
			}
		});
		httpsChannel.post(url, postData);
	}

	public LinkedList<String> getHistory() {
		// Returns the live list, not a copy; changes made through it reach the file only when a
		// later mutation here saves the whole list.
		return history;
	}

	public void removeHistory(int position) {
		// The position indexes the newest-first list. An out-of-range position throws from
		// LinkedList.remove before anything is saved.
		history.remove(position);
		saveHistory(history);
	}

	public void clearHistory() {
		// Clearing still rewrites the file, which then holds an empty JSON array.
		history.clear();
		saveHistory(history);
	}

	public void addHistory(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		String his;
		// Walks backward so that removals don't shift indexes still to be visited. It drops nulls
		// and any earlier copy of key, so a repeated key moves to the front instead of appearing
		// twice.
		for (int i = history.size() - 1; i >= 0; i--) {
			his = history.get(i);
			if (his == null || his.equals(key)) {
				history.remove(i);
			}
		}
		history.addFirst(key);
		// Example: with 30 entries stored and a new key added, the size reaches 31 and the oldest
		// entry is removed. A re-added key was removed first, so the size stays at 30.
		if (history.size() > MAX_HISTORY_SIZE) {
			history.removeLast();
		}
		saveHistory(history);
	}

	/**
	 * Serializes the whole list as a JSON array of strings, so the file is always rewritten in
	 * full.
	 */
	private void saveHistory(LinkedList<String> his) {
		JSONArray array = new JSONArray();
		for (String string : his) {
			array.put(string);
		}
		writeHistoryFile(array.toString());
	}

	private void writeHistoryFile(final String history) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String path = PATH.getCacheDirInternal() + "booklist_search_history";
				File file = new File(path);
				synchronized (fileLock) {
					FileOutputStream stream = null;
					try {
						if (!file.exists()) {
							file.createNewFile();
						}

						// Opening FileOutputStream without append truncates the file, so the new
						// array fully replaces the old contents.
						stream = new FileOutputStream(file);
						stream.write(history.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (stream != null) {
								stream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		thread.run();
	}

	private LinkedList<String> loadHistory() {
		LinkedList<String> his = new LinkedList<String>();
		String path = PATH.getCacheDirInternal() + "booklist_search_history";
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;

		try {
			// A missing file yields an empty history, which is the normal state on first run.
			if (!FileUtils.isExistingFile(path)) {
				return his;
			}

			bis = new BufferedInputStream(new FileInputStream(new File(path)));
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// Collects chunks of up to 4096 bytes until read returns -1, then decodes all the
			// bytes together as UTF-8.
			while ((length = bis.read(buffer, 0, buffer.length)) > -1) {
				baos.write(buffer, 0, length);
			}

			String historyString = new String(baos.toByteArray(), "UTF-8");
			baos.close();

			JSONArray array = new JSONArray(historyString);
			for (int i = 0; i < array.length(); i++) {
				// An oversized file still loads at most 30 keywords, the newest ones at its front.
				if (i >= MAX_HISTORY_SIZE) {
					break;
				}
				his.add(array.getString(i));
			}
		} catch (Exception e) {
			// an unreadable history file keeps whatever was read so far
		} finally {
			Util.close(bis);
			Util.close(baos);
		}
		return his;
	}

	/**
	 * Returns each stored keyword that contains key, ordered by where the match starts; keywords
	 * with equal start positions keep their history order.
	 */
	public String[] searchHistory(String key) {
		LinkedList<String> historys = new LinkedList<String>();
		LinkedList<Integer> firstIndexs = new LinkedList<Integer>();
		for (String history : this.history) {
			int index = history.indexOf(key);
			if (index == -1) {
				continue;
			}
			// keep matches ordered by the position of the first match
			int insertIndex = 0;
			// The insert position comes after every recorded index less than or equal to this one.
			// Example with key ab over abc, xab, ab: match indexes 0, 1, 0 give insert positions
			// 0, 1, 1, so the result is abc, ab, xab.
			for (int integer : firstIndexs) {
				if (integer > index) {
					break;
				}
				insertIndex ++;
			}
			// Both lists get the same insert position, so each entry of firstIndexs stays aligned
			// with its keyword in historys.
			firstIndexs.add(insertIndex, index);
			historys.add(insertIndex, history);
		}
		return historys.toArray(new String[0]);
	}

	public interface BookAddListener {
		void onAddBookError(int code, String message);

		void onAddBookSuccess();
	}

	public interface BookListCreateListener {
		void onCreateError(int code, String message);

		void onCreateSuccess(SimpleResult<Integer> result);
	}

	public interface BookListSearchListener {
		void onError(String key, int curPageIndex);

		void onSuccess(String key, int curPageIndex, PagedResult<BookListItemBean[]> pagedResult);
	}

	public interface BookSearchListener {
		void onError(String key, int curPageIndex);

		void onSuccess(String key, int curPageIndex, PagedResult<BookSummary[]> pagedResult);
	}

	//获取我的书单
	public interface OnMyBookListListener {
		void onFetchMyBookListError(int code, String message);

		void onFetchMyBookListSuccess(PagedResult<BookListItemBean[]> bookListPagedResult);
	}

	public interface SuggestionListener {
		void onError(int code, String message);

		/**
		 * word is the key the suggestions were requested for.
		 */
		void onSuccess(String word, Suggestion[] suggestions);
	}
}
