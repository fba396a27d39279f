/*
 * Bitmap load result: the image, its URL and a cache flag, or the URL of a failed load.
 */
package com.torbedor.iReader.module.idriver.main;

import android.graphics.Bitmap;

public interface IBitmapListener {
    public void onResponse(Bitmap bitmap, String url, boolean isCache);

    public void onErrorResponse(String url);
}
