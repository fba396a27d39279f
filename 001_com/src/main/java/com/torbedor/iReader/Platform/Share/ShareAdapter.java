/*
 * PagerAdapter that shows a fixed list of views as pages, each filling the container, with the
 * page view itself used as the page key object.
 */
package com.torbedor.iReader.Platform.Share;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 以固定的View列表为页面的分页适配器
 */
public class ShareAdapter extends PagerAdapter
{
    private List<View> views;

    public ShareAdapter(List<View> piv)
    {
        views = piv;
    }

    // 返回页卡的数量
    @Override
    public int getCount()
    {
        // A null list gives zero pages.
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Matches by identity, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // position为滑动后的下标
        View pageView = views.get(position);
        container.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Skips positions beyond the list's current size.
        if (position < views.size())
        {
            View pageView = views.get(position);
            container.removeView(pageView);
        }
    }
}
