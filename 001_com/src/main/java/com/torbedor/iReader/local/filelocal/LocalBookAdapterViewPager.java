/*
 * Adapts a caller-supplied list of page views to a ViewPager: instantiateItem adds the view for a
 * position to the container and returns the view itself as the page key, isViewFromObject matches
 * keys by identity, and destroyItem removes the view again. getPageTitle names the first two pages
 * and returns an empty string for others.
 */
package com.torbedor.iReader.local.filelocal;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

import java.util.List;

public class LocalBookAdapterViewPager extends PagerAdapter {
	
	private List<View> views;

	public LocalBookAdapterViewPager(List<View> views) {
		super();
		this.views = views;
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
		container.removeView(views.get(position));
	}
	
	@Override
		    public int getItemPosition(Object object)  
	{
		// Keeps the PagerAdapter default, which reports pages as unchanged, so
		// notifyDataSetChanged does not rebuild existing pages.
		return super.getItemPosition(object);
	}
	
	public CharSequence getPageTitle(int pageIndex){
		String title = "";
		switch(pageIndex){
		case 0:
			title = APP.getString(R.string.local_book_bar_menu_right);
			break;
		case 1:
			title = APP.getString(R.string.local_book_bar_menu_left);
			break;
		}
		return title;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}
}
