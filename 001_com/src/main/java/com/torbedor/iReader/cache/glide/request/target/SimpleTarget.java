/*
 * Adapts Glide's SimpleTarget so that one object is both the request listener and the target. The
 * listener callbacks only store the model and the memory-cache flag, then return false so Glide
 * goes on to the target callbacks. Those callbacks read the stored fields and call the abstract
 * methods. The fields therefore hold the values from the latest load, and a subclass that is not
 * also registered as the listener receives a null model.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.Target;
import com.torbedor.iReader.cache.glide.request.GenericRequest;

/**
 * A Glide SimpleTarget that, given to the request as its listener too, hears the model the load was
 * made for and whether the memory cache answered, and passes both on with the result.
 */
public abstract class SimpleTarget<Z> extends com.bumptech.glide.request.target.SimpleTarget<Z> implements RequestListener<Object, Z> {
    /**
     * Written by a listener callback just before the matching target callback reads it.
     */
    private Object mModel;
    private boolean mFromMemoryCache;

    public abstract void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation, GenericRequest request, boolean isCache);

    public abstract void onLoadFailed(Exception e, String url, Drawable errorDrawable);

    /**
     * Glide calls the listener first, then (as it returns false) the target.
     */
    @Override
    public boolean onResourceReady(Z resource, Object model, Target<Z> target, boolean isFromMemoryCache, boolean isFirstResource) {
        mModel = model;
        mFromMemoryCache = isFromMemoryCache;
        return false;
    }

    @Override
    public boolean onException(Exception e, Object model, Target<Z> target, boolean isFirstResource) {
        mModel = model;
        return false;
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        onResourceReady(resource, glideAnimation, new GenericRequest(mModel), mFromMemoryCache);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        onLoadFailed(e, mModel == null ? null : String.valueOf(mModel), errorDrawable);
    }
}
