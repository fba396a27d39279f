/*
 * Runs keyword searches through the native reader core and pages the reader between hits. The core
 * calls SearchCallback, which turns start, hit and end events into handler messages. The handler
 * runs on the thread that built this object. It adds hits to SearchResultData at the tail for
 * forward searches or the head for backward ones, sets the matching boundary flag on completion
 * and informs the listener. gotoNextPage and gotoPrevPage walk the stored hits first and start a
 * new search only when none lies off the current page. In that case they set continuePaging so
 * that the search's end repeats the walk.
 */
package com.torbedor.iReader.read.Search;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNISearchCallback;
import com.torbedor.iReader.app.APP;

import java.util.Random;

public class Searcher implements ISearcher {

	private static final int SEARCH_NONE = 0;
	private static final int SEARCH_NEXT = 1;
	private static final int SEARCH_PREV = 2;
	private static final int SEARCH_LAST = 3;

	public static final int SEARCH_FORWARD = 1; // 向后
	public static final int SEARCH_BACK = 2; // 向前

	/**
	 * Marker put in arg1 of end messages when at least one hit was reported since setFound(false).
	 */
	private static final int FOUND_FLAG = 1111111;

	public static interface OnSearchListener {
		public void onSearchStart();

		public void onSearchChange();

		public void onSearchComplete(boolean success, boolean found);
	}

	private core readerCore;
	private String keywords;
	private SearchResultData resultData;
	private OnSearchListener listener;
	/**
	 * Set only after gotoNextPage or gotoPrevPage launches a search; search, searchMore, reset and
	 * continueSearch clear it, so the walk repeats once per launched search.
	 */
	private boolean continuePaging;

	private SearchCallback callback;
	/**
	 * SEARCH_FORWARD or SEARCH_BACK; decides where hits are inserted and which boundary flag an
	 * end sets.
	 */
	private int direction;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// JNI查找阶段处理
			switch (msg.what) {
			case 501: // 查找开始
				if (listener != null) {
					listener.onSearchStart();
				}
				break;
			case 502: // 查找完成
				switch (direction) {
				case SEARCH_FORWARD:
					// A finished forward search means no hits remain ahead, so gotoNextPage then
					// shows a toast instead of searching again.
					resultData.setSearchEnd(true);
					break;
				case SEARCH_BACK:
					resultData.setSearchFirst(true);
					break;
				default:
					break;
				}
				// Resumes the page walk now that the new hits are stored.
				if (continuePaging) {
					Searcher.this.continueSearch(true);
				}
				if (listener != null) {
					listener.onSearchComplete(true, msg.arg1 == FOUND_FLAG);
				}
				break;
			case 504: // 查找被取消
				if (continuePaging) {
					Searcher.this.continueSearch(false);
				}
				if (listener != null) {
					listener.onSearchComplete(false, msg.arg1 == FOUND_FLAG);
				}
				break;
			case 503: // 找到一条结果
				// Backward hits go to index 0 so they come before the hits already stored; addItem
				// shifts the selection index to match.
				switch (direction) {
				case SEARCH_FORWARD:
					resultData.addItem((SearchItem) msg.obj);
					break;
				case SEARCH_BACK:
					resultData.addItem(0, (SearchItem) msg.obj);
					break;
				default:
					break;
				}
				if (listener != null) {
					listener.onSearchChange();
				}
				break;
			default:
				break;
			}
			return true;
		}
	});

	public Searcher(core core) {
		direction = SEARCH_FORWARD;
		callback = new SearchCallback();
		resultData = new SearchResultData();
		this.readerCore = core;
		// Registers the callback so the core reports search progress to this instance.
		this.readerCore.setSearchCallback(callback);
	}

	public void search(String keywords, String position, boolean isForward) {
		continuePaging = false;
		direction = (isForward ? SEARCH_FORWARD : SEARCH_BACK);
		this.keywords = keywords;
		this.resultData.setKeyWords(keywords);
		// Cleared for each search so the end message reports only hits from this run.
		callback.setFound(false);
		readerCore.searchText(keywords, position,
				!isForward ? 1 : 2);
	}

	@Override
	public void searchFromCurrentPosition(String keywords, boolean isForward) {
		String position = readerCore.getPosition();
		search(keywords, position, isForward);
	}

	@Override
	public void searchMore(String position, boolean isForward) {
		continuePaging = false;
		direction = isForward ? SEARCH_FORWARD : SEARCH_BACK;
		readerCore.searchText(keywords, position,
				!isForward ? 1 : 0);
	}

	@Override
	public void exit() {
		readerCore.exitSearch();
	}

	@Override
	public void reset() {
		continuePaging = false;
		exit();
		callback.cancel();
		resultData.reset();
		keywords = "";
	}

	@Override
	public boolean isSearching() {
		return callback.isRunning();
	}

	@Override
	public boolean gotoNextPage() {
		String next = "";
		SearchItem item;
		Object lock = resultData.getLock();
		synchronized (lock) {
			// Scans from the selected hit onward and skips hits whose start is on the current
			// page. The end of the last scanned hit becomes the start point for a fresh search.
			for (int i = resultData.getPosition(); i < resultData.getSize(); i++) {
				item = resultData.getItem(i);
				if (item != null && !TextUtils.isEmpty(item.mSearchPositionS)) {
					// 仅仅是跳页面但是没搜索
					if (!readerCore.isPositionInCurPage(item.mSearchPositionS)) {
						resultData.setPosition(i);
						readerCore.onGotoPosition(item.mSearchPositionS);
						return true;
					}
				}
				if (item != null) {
					next = item.mSearchPositionE;
				}
			}
		}
		// 没搜到从下一页开始搜索
		if (!resultData.isSearchEnd()) {
			// search clears continuePaging, so it must be set after the call; the walk then
			// repeats when the completion message arrives.
			search(keywords, next, true);
			continuePaging = true;

		} else {
			APP.showToast(R.string.search_already_last);
		}
		return false;
	}

	@Override
	public boolean gotoPrevPage() {
		String prev = "";
		SearchItem item;
		Object lock = resultData.getLock();
		synchronized (lock) {
			// Clamping to size - 1 keeps the start index valid; with an empty list it is -1 and
			// the loop is skipped.
			for (int i = Math.min(resultData.getPosition(), resultData.getSize() - 1); i >= 0; i--) {
				item = resultData.getItem(i);
				if (item != null && !TextUtils.isEmpty(item.mSearchPositionS)) {
					if (!readerCore.isPositionInCurPage(item.mSearchPositionS)) {
						resultData.setPosition(i);
						readerCore.onGotoPosition(item.mSearchPositionS);
						return true;
					}
				}
				if (item != null) {
					prev = item.mSearchPositionS;
				}
			}
		}
		// 没搜到向前搜索
		if (!resultData.isSearchFirst()) {
			search(keywords, prev, false);
			continuePaging = true;
		} else {
			APP.showToast(R.string.search_already_first);
		}
		return false;
	}

	/**
	 * 当前搜索 的关键字
	 */
	public String getSearchKeywords() {
		return keywords;
	}

	@Override
	public SearchResultData getSearchResultData() {
		return resultData;
	}

	@Override
	public void setSelectPosition(int pos) {
		resultData.setPosition(pos);
	}

	@Override
	public void setListener(OnSearchListener listener) {
		this.listener = listener;
	}

	class SearchCallback implements JNISearchCallback {

		private boolean searching;
		private boolean found;
		private Random random;
		private int maxFound = 0;
		private int foundCount = 0;

		@Override
		public synchronized void onSearchStart() {
			foundCount = 0;
			searching = true;
			// 随机限制单次查找的结果数量
			if (random == null) {
				random = new Random();
			}
			int max = 50;
			// nextInt(49) yields 0 to 48, so each search stops itself after 50 to 98 hits.
			maxFound = Math.abs(random.nextInt(max - 1) + max);
			handler.sendEmptyMessage(501);
		}

		@Override
		public synchronized void onSearchEnd(boolean isCancel) {
			searching = false;
			Message msg = handler.obtainMessage();
			msg.arg1 = found ? FOUND_FLAG : 0;
			if (!isCancel) {
				msg.what = 502;
			} else {
				msg.what = 504;
			}
			handler.sendMessage(msg);
		}

		@Override
		public synchronized void onFind(String s, String e, String des) {
			++foundCount;
			SearchItem item = new SearchItem();
			item.mSearchPositionS = s;
			item.mSearchPositionE = e;
			item.mSearchSummary = des;
			Message msg = new Message();
			msg.what = 503;
			msg.obj = item;
			found = true;
			// After cancel or end, late hits are not posted and any queued hit messages are
			// dropped.
			if (searching) {
				handler.sendMessage(msg);
			} else {
				handler.removeMessages(503);
			}
			if (foundCount >= maxFound) {
				exit();
			}
		}

		/**
		 * Drops queued hit and end messages so results from an abandoned search are not applied
		 * after reset.
		 */
		public synchronized void cancel() {
			searching = false;
			handler.removeMessages(503);
			handler.removeMessages(502);
			handler.removeMessages(504);
		}

		public synchronized boolean isRunning() {
			return searching;
		}

		public synchronized void setFound(boolean f) {
			found = f;
		}
	}

	private void continueSearch(boolean isSearchEnd) {
		continuePaging = false;
		switch (direction) {
		case SEARCH_FORWARD:
			gotoNextPage();
			break;
		case SEARCH_BACK:
			gotoPrevPage();
			break;
		default:
			break;
		}
	}

	@Override
	public int getSearchFlag() {
		return direction;
	}
}
