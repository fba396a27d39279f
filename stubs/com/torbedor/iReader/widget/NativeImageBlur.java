package com.torbedor.iReader.widget;

import android.graphics.Bitmap;

/**
 * Stand-in for the native blur library (libJNI_ImageBlur) behind ImageBlur.blurBitMap: a plain box
 * blur of the bitmap's pixels in place, radius pixels on each side, one pass across and one down.
 */
public class NativeImageBlur {

	public static void blurBitMap(Bitmap bitmap, int radius) {
		if (bitmap == null || radius < 1 || !bitmap.isMutable()) {
			return;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		blur(pixels, w, h, radius, 1, w);
		blur(pixels, h, w, radius, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/** Averages each line of len pixels (step apart, lines stride apart) over the window. */
	private static void blur(int[] p, int len, int lines, int r, int step, int stride) {
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			int base = l * stride;
			for (int i = 0; i < len; i++) {
				line[i] = p[base + i * step];
			}
			for (int i = 0; i < len; i++) {
				int from = Math.max(0, i - r), to = Math.min(len - 1, i + r), n = to - from + 1;
				int a = 0, red = 0, g = 0, b = 0;
				for (int j = from; j <= to; j++) {
					int c = line[j];
					a += c >>> 24;
					red += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				p[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
