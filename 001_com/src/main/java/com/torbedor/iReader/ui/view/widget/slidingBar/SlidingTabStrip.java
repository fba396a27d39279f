/*
 * Adds only constructors and a listener type to SlidingCenterTabStrip, so all layout, drawing and
 * tab handling come from the parent class.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;

/**
 * The tab strip of the font, book-list and cartoon chapter screens: the book library's strip
 * under the name those screens use.
 */
public class SlidingTabStrip extends SlidingCenterTabStrip {

    /**
     * Declares nothing of its own; it only makes DelegateTabClickListener available under this
     * name.
     */
    public interface TabClickListener extends DelegateTabClickListener {
    }

    public SlidingTabStrip(Context context) {
        super(context);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
