/*
 * Serves a fixed list of ready-made views as ViewPager pages. Each view is added to the container
 * when the page is created and removed when it is destroyed. The view itself is the page key, so
 * isViewFromObject checks identity.
 */
package com.torbedor.iReader.cloud3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CloudAdapterViewPager extends PagerAdapter {


	private List<View> pages;

	public CloudAdapterViewPager(List<View> viewlist) {
		pages = viewlist;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * 获得size
	 */
	@Override
	public int getCount() {
		// A null list gives an empty pager.
		return pages == null ? 0 : pages.size();
	}
	
	/**
	 * 销毁Item
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pages.get(position));
	}
	
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	
	@Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        // Titles are fixed by position, and any position above 3 gets an empty title.
        switch (position) {
		case 0:
			title = "书籍";
			break;
		case 1:
			title = "有声";
			break;
		case 2:
			title = "预订";
			break;
		case 3:
			title = "笔记本";
		default:
			break;
		}
        return title;
    }

	/**
	 * 初始化Item
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages.get(position));
		return pages.get(position);
	}

}
