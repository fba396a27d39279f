/*
 * Writes the bitmap to a time-stamped JPEG in the cache folder, hands that file to
 * Util.copyImageToGallery, then deletes the temporary copy.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Screenshots saved to the gallery.
 */
public class ScreenshotUtil {

	/** Saves the bitmap as a JPEG in the app's gallery folder and tells the media scanner. */
	public static boolean saveBitmap(Context context, Bitmap bitmap) {
		// The millisecond time stamp keeps quick successive screenshots from overwriting each
		// other's temporary file.
		String tmp = context.getCacheDir().getAbsolutePath() + "/screenshot_" + System.currentTimeMillis() + ".jpg";
		if (!BitmapUtil.saveBitmap(bitmap, tmp)) {
			return false;
		}
		// The copy's outcome is not checked, so true means only that the temporary file was
		// written.
		Util.copyImageToGallery(context, tmp);
		FILE.delete(tmp);
		return true;
	}
}
