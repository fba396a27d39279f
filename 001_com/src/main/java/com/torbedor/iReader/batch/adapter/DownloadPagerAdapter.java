/*
 * Pages a list of DownloadListView tabs, one page per tab. Each page is a new FrameLayout that
 * stacks the tab's manage view, list, delete view and empty view in that order, so later views
 * draw above earlier ones. That container is the object the ViewPager tracks for the page, and
 * page titles come from the tabs.
 */
package com.torbedor.iReader.batch.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

import java.util.List;

public class DownloadPagerAdapter extends PagerAdapter {

    /**
     * Type constants; the empty-state text chosen per position matches them, 0 for downloaded and
     * 1 for downloading.
     */
    public static final int TYPE_DOWNLOADED = 0;
    public static final int TYPE_DOWNLOADING = 1;

    private List<DownloadListView> tabs;
    private int type = TYPE_DOWNLOADING;

    public DownloadPagerAdapter(List<DownloadListView> tabs, int type) {
        this.tabs = tabs;
        this.type = type;
    }

    @Override
    public int getCount() {
        // A null tab list yields no pages.
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout frameLayout = new FrameLayout(container.getContext());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        frameLayout.addView(tabs.get(position).getManageView());
        frameLayout.addView(tabs.get(position).getRecyclerView());
        frameLayout.addView(tabs.get(position).getDeleteView());
        frameLayout.addView(tabs.get(position).getEmptyView());

        // Only the first two positions get empty-state text; any further tab keeps whatever its
        // empty view already shows.
        if (position == 0) {
            tabs.get(position).getEmptyView().setText(APP.getString(R.string.downloaded_empty));
        } else if (position == 1) {
            tabs.get(position).getEmptyView().setText(APP.getString(R.string.downloading_empty));
        }

        container.addView(frameLayout);
        return frameLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page container, which is the object instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

}
