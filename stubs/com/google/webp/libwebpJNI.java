package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * Stand-in for the native WebP decoder com.google.webp.libwebpJNI: it decodes through Android's
 * own BitmapFactory, which reads WebP itself.
 */
public class libwebpJNI {
	public static int webPGetInfo(byte[] data, long size, int[] width, int[] height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, (int) size, o);
		width[0] = Math.max(0, o.outWidth);
		height[0] = Math.max(0, o.outHeight);
		return o.outWidth > 0 ? 1 : 0;
	}

	public static boolean webPDecodeRGB565ToBitmap(byte[] data, long size, int[] width, int[] height, Bitmap out) {
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, (int) size);
		if (b == null || out == null) {
			return false;
		}
		new Canvas(out).drawBitmap(b, 0, 0, null);
		b.recycle();
		return true;
	}

	public static int[] webPDecodeRGBA(byte[] data, long size, int[] width, int[] height) {
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, (int) size);
		if (b == null) {
			return null;
		}
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		width[0] = b.getWidth();
		height[0] = b.getHeight();
		b.recycle();
		return pixels;
	}
}
