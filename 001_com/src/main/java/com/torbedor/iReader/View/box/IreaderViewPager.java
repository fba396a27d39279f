/*
 * Subclass of ZYViewPager that adds no behaviour; both constructors pass straight to the
 * superclass.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.ui.extension.view.ZYViewPager;

/**
 * The reader windows' pager: the app's ViewPager under the name their layouts use.
 */
public class IreaderViewPager extends ZYViewPager {

    public IreaderViewPager(Context context) {
        super(context);
    }

    public IreaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
