/*
 * Base drawable for gallery items that keeps a selected flag for subclasses to read when drawing.
 * select and unselect flip the flag and invalidateSelf asks the host to redraw. Alpha and colour
 * filters are ignored, and the result is always reported as translucent.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable of a gallery item that is drawn differently while its item is the selected one.
 */
public abstract class SelectableDrawable extends Drawable {

    /**
     * Read by subclasses when drawing; it changes only through select and unselect here.
     */
    protected boolean selected;
    /**
     * Colour resource of the selected look.
     */
    protected int selectedColor;

    public void select() {
        selected = true;
        invalidateSelf();
    }

    public void unselect() {
        selected = false;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
