/*
 * Routes each Glide lifecycle callback to the target view: the placeholder on start and on clear,
 * the error drawable on failure, and the bitmap on success. The glideAnimation argument is
 * ignored, so results appear without any transition.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * Shows a bitmap load in a ZyImageTargetView. Being a ViewTarget, it keeps the request on the view,
 * so a new load into the same view clears the one before.
 */
public class BitmapCustomViewTarget extends ViewTarget<ZyImageTargetView, Bitmap> {

    public BitmapCustomViewTarget(ZyImageTargetView view) {
        super(view);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        view.setImageDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        view.setImageDrawable(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // Clearing the load shows the placeholder again, replacing any bitmap set earlier.
        view.setImageDrawable(placeholder);
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        view.setImageBitmap(resource);
    }
}
