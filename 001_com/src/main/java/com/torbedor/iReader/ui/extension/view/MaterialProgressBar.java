/*
 * ImageView showing a MaterialProgressDrawable whose spin follows visibility. It starts when the
 * view becomes shown and stops when it is hidden or detached; startProgressAnim and
 * stopProgressAnim drive it by hand.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Spinning arc loading indicator that turns while it is shown.
 */
public class MaterialProgressBar extends ImageView {

    private final MaterialProgressDrawable drawable;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new MaterialProgressDrawable(context);
        setImageDrawable(drawable);
    }

    public void setProgressColor(int color) {
        drawable.setColorSchemeColors(color);
    }

    public void startProgressAnim() {
        drawable.start();
    }

    public void stopProgressAnim() {
        drawable.stop();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Guards calls that arrive before the constructor has assigned the drawable.
        if (drawable == null) {
            return;
        }
        // isShown also checks ancestors, so hiding a parent stops the animation too.
        if (isShown()) {
            drawable.start();
        } else {
            drawable.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinite animator so it does not outlive the view.
        drawable.stop();
    }
}
