/*
 * Declares the cover operations a loader needs; View already supplies setTag and getTag, so an
 * ImageView subclass fulfils those two without extra code.
 */
package com.torbedor.iReader.batch.ui.view;

import android.graphics.Bitmap;

/**
 * A view that shows a book or user cover loaded by Util.setCover: the tag holds the cache path of
 * the picture being loaded, so a late answer for another picture is dropped.
 */
public interface CoverView {

    void clearCover();

    void setCoverDefault();

    /** Shows the bitmap, fading it in when animate is set. */
    void setImageBitmap(Bitmap bitmap, boolean animate);

    void setTag(Object tag);

    Object getTag();
}
