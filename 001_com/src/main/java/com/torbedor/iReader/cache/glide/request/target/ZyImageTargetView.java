/*
 * An abstract view that a loader draws into through its two setters; each subclass decides how to
 * paint a bitmap or a drawable. BitmapCustomViewTarget is one caller that feeds it, and both
 * constructors only pass through to View.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that a plug-in hands to PluginRely.loadImage to show an image: it is given the loaded
 * bitmap, or the placeholder or error drawable (null when the load is cleared).
 */
public abstract class ZyImageTargetView extends View {

    public ZyImageTargetView(Context context) {
        super(context);
    }

    public ZyImageTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setImageBitmap(Bitmap bitmap);

    public abstract void setImageDrawable(Drawable drawable);
}
