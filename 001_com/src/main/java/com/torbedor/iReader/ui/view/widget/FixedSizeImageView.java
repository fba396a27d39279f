/*
 * ImageView that, when setImageDrawable receives null or a BitmapDrawable holding no bitmap, drops
 * the requestLayout and invalidate calls the superclass makes during that call. Any other drawable
 * passes through unchanged. Both flags are true again once the superclass call returns.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 固定尺寸的ImageView，设置空图片时不触发布局和刷新。
 */
public class FixedSizeImageView extends ImageView {

    /**
     * requestLayout() 的启用否
     */
    private boolean layoutEnabled = true;

    /**
     * invalidate() 的启用否
     */
    private boolean drawEnabled = true;

    public FixedSizeImageView(Context context) {
        this(context, null);
    }

    public FixedSizeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedSizeImageView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public FixedSizeImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 设置空图片期间不布局
     */
    @Override
    public void requestLayout() {
        if (layoutEnabled) {
            super.requestLayout();
        }
    }

    /**
     * 设置空图片期间不刷新
     */
    @Override
    public void invalidate() {
        if (drawEnabled) {
            super.invalidate();
        }
    }

    /**
     * 空图片时暂停布局与刷新
     */
    @Override
    public void setImageDrawable(Drawable d) {
        // A BitmapDrawable with a null bitmap counts as blank, just like a null drawable.
        boolean blankDrawable = (d instanceof BitmapDrawable) && (((BitmapDrawable) d).getBitmap() == null);
        if (d == null || blankDrawable) {
            layoutEnabled = false;
            drawEnabled = false;
        }
        super.setImageDrawable(d);
        // Re-enabled only after super returns, so only the calls made inside that one call are
        // dropped.
        layoutEnabled = true;
        drawEnabled = true;
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false tells the framework it may apply alpha to this view without an offscreen
        // layer.
        return false;
    }
}
