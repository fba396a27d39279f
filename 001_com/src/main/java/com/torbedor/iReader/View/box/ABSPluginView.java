/*
 * Base LinearLayout that reads a background resource id and a subject colour from the layout
 * attributes while it is constructed, keeps them in protected fields for subclasses, and offers a
 * dp-to-pixel helper.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import resource.AppResources;

/**
 * Base of the setting and menu rows. The constructor runs init, which subclasses override to
 * inflate their children before calling super; the base reads the row's background and subject
 * colour from the layout attributes.
 */
public class ABSPluginView extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    protected int mSubjectColor;
    protected int mValueColor;
    protected int mBackgroundId;

    public ABSPluginView(Context context) {
        this(context, null);
    }

    public ABSPluginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // Views built in code pass null attrs, and the fields then stay 0.
        if (attrs == null) {
            return;
        }
        // Returns 0 when the background attribute is absent or is not a resource reference.
        mBackgroundId = attrs.getAttributeResourceValue(ANDROID_NS, "background", 0);
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.ATTRS);
        // index 1: subject colour; 0 counts as unset
        mSubjectColor = a.getColor(1, 0);
        a.recycle();
    }

    public void setSubjectColor(int color) {
        mSubjectColor = color;
    }

    /**
     * Rounds dp times the screen density: at density 1.5, 5 dp gives 7.5, which rounds to 8 px.
     */
    protected int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
