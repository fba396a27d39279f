/*
 * Feeds a list view with one row per cartoon bookmark, showing a chapter label and a page number.
 * Each bookmark's position is parsed by CartoonUtil.parseOpenPosition into a chapter and page
 * pair. The label is the bookmark summary if there is one, else the chapter name from the decoded
 * paint head for this book and chapter, else a formatted chapter number. Until setBookmarks is
 * called the count is zero, so no rows are built.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.List;

public class CartoonBookmarkAdapter extends BaseAdapter {
	private List<BookMark> bookmarks;
	private Context context;
	private String bookId;

	public CartoonBookmarkAdapter(Context context, String bookId) {
		this.context = context;
		this.bookId = bookId;
	}

	public void setBookmarks(List<BookMark> bookmarks) {
		this.bookmarks = bookmarks;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bookmarks == null ? 0 : bookmarks.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		BookmarkViewHolder holder;
		if (view == null) {
			view = View.inflate(context, R.layout.cartoon_bookmark_item, null);
			holder = new BookmarkViewHolder();
			holder.chapterText = (TextView) view.findViewById(R.id.cartoon_bookmark_chap);
			holder.pageText = (TextView) view.findViewById(R.id.cartoon_bookmark_page);
			view.setTag(holder);
		} else {
			holder = (BookmarkViewHolder) view.getTag();
		}
		BookMark bookmark = bookmarks.get(position);
		// Index 0 is used as the chapter number and index 1 as the page number below.
		int[] chapterPage = CartoonUtil.parseOpenPosition(bookmark.mPositon);
		String label = bookmark.mSummary;
		// A null or empty summary falls back to the head's chapter name. If the head cannot be
		// loaded, it falls back to the plain chapter number.
		if (label == null || "".equals(label)) {
			String headPath = PATH.getCartoonPaintHeadPath(bookId, String.valueOf(chapterPage[0]));
			CartoonPaintHead head = CartoonHeadManager.getInstance().getOrDecodeHead(headPath);
			if (head != null) {
				label = head.mChapName;
			} else {
				label = String.format(APP.getString(R.string.cartoon_read_bookmark_chapter), chapterPage[0]);
			}
		}
		holder.chapterText.setText(label);
		holder.pageText.setText((String.format(APP.getString(R.string.cartoon_read_bookmark_page), chapterPage[1])));
		// The bookmark is stored under its own key so it does not clash with the untagged view
		// holder set by setTag(Object).
		view.setTag(R.id.tag_key, bookmark);
		return view;
	}

	private class BookmarkViewHolder {
		TextView chapterText;
		TextView pageText;
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && bookmarks != null && position < bookmarks.size() ? bookmarks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions or a null list give 0 instead of throwing.
		return position >= 0 && bookmarks != null && position < bookmarks.size() ? bookmarks.get(position).mBookID : 0;
	}
}
