/*
 * Holds the three drawables of a switch (off track, on track, thumb) and answers size queries from
 * them. The button size follows the off drawable and the thumb size follows the thumb drawable.
 * Each falls back to a dp default when the drawable is null or has no intrinsic size, and the
 * margins are fixed at 2 dp. Drawables start null, so getDefault gives only the default sizes
 * until the setters are called.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Drawables and sizes of a SwitchButton. Sizes come from the drawables' own sizes, or from the
 * defaults (a 44 x 24 dp track, a 20 dp thumb, 2 dp around the thumb) when a drawable has none.
 */
public class SwitchButtonConfiguration {

    /**
     * Read once at construction; all dp defaults are converted with it.
     */
    private final float density;
    private Drawable offDrawable;
    private Drawable onDrawable;
    private Drawable thumbDrawable;

    private SwitchButtonConfiguration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static SwitchButtonConfiguration getDefault(Context context) {
        return new SwitchButtonConfiguration(context);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5 px, stored as 6.
        return (int) (value * density + 0.5f);
    }

    private static int size(Drawable drawable, boolean width, int fallback) {
        // Drawables without an intrinsic size report -1, so any size that is not positive uses the
        // fallback.
        int size = drawable == null ? -1 : width ? drawable.getIntrinsicWidth() : drawable.getIntrinsicHeight();
        return size > 0 ? size : fallback;
    }

    public Drawable getOffDrawable() {
        return offDrawable;
    }

    /**
     * The off track, with its bounds reset so it can be laid out afresh.
     */
    public Drawable getOffDrawableWithFix() {
        if (offDrawable != null) {
            // Sized with getButtonWidth and getButtonHeight, which read this same drawable, so it
            // ends up at its own intrinsic size or at 44 x 24 dp.
            offDrawable.setBounds(0, 0, getButtonWidth(), getButtonHeight());
        }
        return offDrawable;
    }

    public void setOffDrawable(Drawable drawable) {
        offDrawable = drawable;
    }

    public Drawable getOnDrawable() {
        return onDrawable;
    }

    public void setOnDrawable(Drawable drawable) {
        onDrawable = drawable;
    }

    public Drawable getThumbDrawable() {
        return thumbDrawable;
    }

    public void setThumbDrawable(Drawable drawable) {
        thumbDrawable = drawable;
    }

    public int getThumbWidth() {
        return size(thumbDrawable, true, dp(20));
    }

    public int getThumbHeight() {
        return size(thumbDrawable, false, dp(20));
    }

    public int getButtonWidth() {
        // Only the off drawable decides the button size; the on drawable's size is never
        // consulted.
        return size(offDrawable, true, dp(44));
    }

    public int getButtonHeight() {
        return size(offDrawable, false, dp(24));
    }

    public int getThumbMarginLeft() {
        // All four margins are the same fixed 2 dp, independent of the drawables.
        return dp(2);
    }

    public int getThumbMarginRight() {
        return dp(2);
    }

    public int getThumbMarginTop() {
        return dp(2);
    }

    public int getThumbMarginBottom() {
        return dp(2);
    }
}
