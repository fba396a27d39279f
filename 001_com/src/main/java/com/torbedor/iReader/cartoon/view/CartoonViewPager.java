/*
 * A ZYViewPager with the two standard view constructors, so it can be built in code or inflated
 * from layout XML, plus getPagerAdapter as a public alias for getAdapter.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.torbedor.iReader.ui.extension.view.ZYViewPager;

/**
 * 漫画横向翻页模式的页容器
 */
public class CartoonViewPager extends ZYViewPager {

    public CartoonViewPager(Context context) {
        super(context);
    }

    public CartoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerAdapter getPagerAdapter() {
        return getAdapter();
    }
}
