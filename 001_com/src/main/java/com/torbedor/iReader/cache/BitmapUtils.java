/*
 * Small static helpers for the bitmap loaders: a null-or-empty string test, a usability test for
 * bitmaps, and memory-cache keys built from a file name and size.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * Checks and memory-cache keys shared by the bitmap loaders.
 */
public class BitmapUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * True for null or recycled, so such a bitmap is neither shown nor cached.
	 */
	public static boolean isInvalid(Bitmap bitmap) {
		return bitmap == null || bitmap.isRecycled();
	}

	/**
	 * A container whose bitmap is gone (null or recycled) has nothing left to reuse.
	 */
	public static boolean isRecycled(Bitmap bitmap) {
		return isInvalid(bitmap);
	}

	/**
	 * The memory key of one file at one size, e.g. "/a.png_100_200"; null for an empty file name.
	 */
	public static String getCacheKey(String file, int width, int height) {
		if (isEmpty(file)) {
			return null;
		}
		// Width and height are part of the key, so the same file loaded at two sizes is cached as
		// two entries.
		return file + "_" + width + "_" + height;
	}
}
