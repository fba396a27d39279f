/*
 * Fills a ViewPager with one BookDetailFrameLayout per page, built from a list of shelf books, and
 * wraps around endlessly when there are two or more books. Each page is built by passing the
 * book's addTime as the book ID, and every page's click notification is forwarded to the
 * DismissListener.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.bookshelf.item.ShelfBook;

import java.util.ArrayList;

public class BookDetailPagerAdapter extends PagerAdapter {
	private ArrayList<ShelfBook> items;

	private DismissListener dismissListener;

	private Context context;

	public BookDetailPagerAdapter(Context context, ArrayList<ShelfBook> data) {
		items = data;
		this.context = context;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		// A null or empty list gives no pages and one book gives a single page; more books give
		// Integer.MAX_VALUE pages for endless paging, which instantiateItem maps back to the list
		// with a modulo.
		return items == null || items.isEmpty() ? 0 : items.size() == 1 ? 1 : Integer.MAX_VALUE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "".toString();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 books, for example, position 7 shows the book at index 1.
		int pos = position % items.size();
		ShelfBook item = items.get(pos);

		BookDetailFrameLayout bookView = new BookDetailFrameLayout(context, item.addTime);
		bookView.setClickListener(innerDismissListener);
		container.addView(bookView);
		return bookView;
	}

	private BookDetailFrameLayout.ClickListener innerDismissListener = new BookDetailFrameLayout.ClickListener() {

		@Override
		public void onAction() {
			if (dismissListener != null) {
				dismissListener.onDismiss();
			}
		}
	};

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public static interface DismissListener {
		public void onDismiss();
	}
}
