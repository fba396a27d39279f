/*
 * Thread-shared list of search hits with the current selection index and end-of-search flags,
 * guarded by one lock object. Each change to the item list notifies the attached adapter while the
 * lock is held. getLock lets callers hold that lock across several reads, as Searcher does while
 * scanning for the next hit.
 */
package com.torbedor.iReader.read.Search;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchResultData {

	private boolean searchEnd;

	private boolean searchFirst;

	private boolean needSetSearchEnd;

	private List<SearchItem> items;

	private String keywords;

	/**
	 * Index into items; addItem(int, SearchItem) shifts it so it keeps pointing at the same hit.
	 */
	private int position; // 当前点击的索引，第一个索引为0;

	private Object lock;

	private BaseAdapter adapter;

	public SearchResultData() {
		needSetSearchEnd = false;
		lock = new Object();
		items = new ArrayList<SearchItem>();
		keywords = "";
	}

	public SearchResultData(BaseAdapter adapter) {
		needSetSearchEnd = false;
		lock = new Object();
		items = new ArrayList<SearchItem>();
		keywords = "";

		this.adapter = adapter;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Returns to the empty state used before a new search, clearing both boundary flags so paging
	 * may search again in either direction.
	 */
	public void reset() {
		synchronized (lock) {
			items.clear();
			keywords = "";
			position = 0;
			searchEnd = false;
			searchFirst = false;
			needSetSearchEnd = false;
			if (adapter != null) // 清空data时，同时通知adapter更新
				adapter.notifyDataSetChanged();
		}
	}

	public void addItem(SearchItem item) {
		synchronized (lock) {
			items.add(item);
			if (adapter != null)// 添加item时，同时通知adapter更新
				adapter.notifyDataSetChanged();
		}
	}

	public void addItem(int position, SearchItem item) {
		synchronized (lock) {
			items.add(position, item);
			// An insert at or before the selection pushes it down one, so it keeps the same hit:
			// with selection 3, an insert at 0 makes it 4.
			if (this.position >= position)
				this.position++;
			if (adapter != null)// 添加item时，同时通知adapter更新
				adapter.notifyDataSetChanged();
		}
	}

	public int getPositionByItem(Object item) {
		synchronized (lock) {
			// Uses equals, so -1 comes back when the item is absent.
			return items.indexOf(item);
		}
	}

	public SearchItem getItem(int position) {
		SearchItem item;
		synchronized (lock) {
			item = items.get(position);
		}
		return item;
	}

	public int getSize() {
		int size;
		synchronized (lock) {
			size = items.size();
		}
		return size;
	}

	public boolean isNeedSetSearchEnd() {
		boolean need;
		synchronized (lock) {
			need = needSetSearchEnd;
		}
		return need;
	}

	public void setNeedSetSearchEnd(boolean need) {
		synchronized (lock) {
			needSetSearchEnd = need;
		}
	}

	public boolean isSearchEnd() {
		boolean end;
		synchronized (lock) {
			end = searchEnd;
		}
		return end;
	}

	public void setSearchEnd(boolean end) {
		synchronized (lock) {
			this.searchEnd = end;
		}
	}

	public boolean isSearchFirst() {
		boolean first;
		synchronized (lock) {
			first = searchFirst;
		}
		return first;
	}

	public void setSearchFirst(boolean first) {
		synchronized (lock) {
			this.searchFirst = first;
		}
	}

	public void setKeyWords(String key) {
		synchronized (lock) {
			this.keywords = key;
		}
	}

	public String getKeywords() {
		String keywords;
		synchronized (lock) {
			keywords = this.keywords;
		}
		return keywords;
	}

	public void setPosition(int p) {
		position = p;
	}

	public int getPosition() {
		return position;
	}

	public Object getLock() {
		return lock;
	}
}
