/*
 * Decodes images in two passes. A bounds-only decode reads the size, prepare picks a power-of-two
 * sample size and the colour config, and a second decode of the same source produces the bitmap. A
 * stream is first read fully into memory, because it cannot be decoded twice.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a file or a stream, sampled down by powers of two while it still covers the given width
 * and height (0 means no limit on that side).
 */
public class BitmapDecoder {

	public Bitmap decodePath(String path, Bitmap.Config config, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		prepare(options, config, maxWidth, maxHeight);
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Reads the whole stream and closes it.
	 */
	public Bitmap decodeStream(InputStream is, Bitmap.Config config, int maxWidth, int maxHeight) throws IOException {
		byte[] data;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			data = out.toByteArray();
		} finally {
			is.close();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		prepare(options, config, maxWidth, maxHeight);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static void prepare(BitmapFactory.Options options, Bitmap.Config config, int maxWidth, int maxHeight) {
		int sample = 1;
		// If the bounds decode failed, the sample size stays at 1.
		if (options.outWidth > 0 && options.outHeight > 0) {
			// Doubles the sample only while the next halving still leaves each limited side at or
			// above its limit. For example, 4000x3000 with a 1000x0 limit gives 4, because 4000/8
			// = 500 falls below 1000.
			while ((maxWidth > 0 || maxHeight > 0)
					&& (maxWidth <= 0 || options.outWidth / (sample * 2) >= maxWidth)
					&& (maxHeight <= 0 || options.outHeight / (sample * 2) >= maxHeight)) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		options.inPreferredConfig = config;
	}
}
