/*
 * ImageView that tints itself while pressed. dispatchTouchEvent switches the pressed state on down
 * and up. setPressed applies the filter built in initColorFilter only while canPress is true and
 * clears it otherwise. setCanPress also enables or disables the view, so both the press tint and
 * normal enabled behaviour follow one flag.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewSelector extends ImageView {
    private ColorMatrixColorFilter pressedFilter = null;
    private boolean canPress = true;

    public ImageViewSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColorFilter();
    }

    public ImageViewSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Because the constructors chain, initColorFilter runs once at each level. The
        // context-only constructor runs it three times, and each run replaces the previous filter.
        initColorFilter();
    }

    public ImageViewSelector(Context context) {
        this(context, null);
        initColorFilter();
    }


    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // 如果选中，就将颜色滤镜加到图片上
        if (canPress && pressed) {
            // Any colour filter set elsewhere is replaced while pressed and removed on release.
            this.setColorFilter(pressedFilter);
        } else {
            // 清除滤镜
            this.clearColorFilter();
        }
    }

    public void setCanPress(boolean isCanPress) {
        // When this is false, setPressed only ever clears the filter.
        this.setEnabled(isCanPress);
        canPress = isCanPress;
    }

    /**
     * 
     * <p>
     * Description:初始化颜色滤镜
     * 
     */
    private final void initColorFilter() {
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] { 0.8f, 0, 0, 0, 0.7f, 0, 0.8f, 0, 0, 0.7f, 0, 0, 0.8f, 0, 0.7f, 0, 0, 0,
                        1, 0 });
        pressedFilter = new ColorMatrixColorFilter(cm);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);
        int action = event.getAction();
        // The superclass sees the event first. getAction is not masked, and only plain DOWN and UP
        // change the pressed state here.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                this.setPressed(false);
                break;
            default:
                break;
        }
        return result;
    }

}
