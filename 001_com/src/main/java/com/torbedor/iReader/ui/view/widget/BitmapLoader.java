/*
 * A singleton that decodes a resource or a file and returns the bitmap in mutable form. Both paths
 * go through toMutable, which copies an immutable result into a mutable ARGB_8888 bitmap and
 * recycles the original. A null result from decoding passes straight through.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.iReader.tools.BitmapUtil;

/**
 * Decodes pictures into mutable bitmaps (an in-place filter can work on them), null when the
 * picture can't be read or memory runs out.
 */
public class BitmapLoader {

    private static final BitmapLoader INSTANCE = new BitmapLoader();

    public static BitmapLoader getInstance() {
        return INSTANCE;
    }

    public Bitmap decodeResource(Context context, int resId, BitmapFactory.Options options) {
        try {
            return toMutable(BitmapFactory.decodeResource(context.getResources(), resId, options));
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap decodeBitmap(String path, BitmapFactory.Options options) {
        return toMutable(BitmapUtil.decodeFile(path, options));
    }

    private static Bitmap toMutable(Bitmap bitmap) {
        if (bitmap == null || bitmap.isMutable()) {
            return bitmap;
        }
        try {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The original is recycled once its copy exists, so callers must not keep it.
            bitmap.recycle();
            return copy;
        } catch (OutOfMemoryError e) {
            // When the copy fails for lack of memory, the immutable original is returned, so the
            // result is not always mutable.
            return bitmap;
        }
    }
}
