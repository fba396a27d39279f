/*
 * Supplies a fixed list of prepared page views to a ViewPager; each page's key object is its View
 * itself, added to or removed from the container by position, which is why isViewFromObject
 * compares identity.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SelBookPagerAdapter extends PagerAdapter {
	private List<View> views; // 页面视图链表

	public SelBookPagerAdapter(List<View> viewlist) {
		views = viewlist;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// A position past the end of the list is left alone instead of throwing.
		if (position < views.size())
			container.removeView(views.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

}
