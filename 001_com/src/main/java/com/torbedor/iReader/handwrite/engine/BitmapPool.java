/*
 * Keeps a static, process-wide pool of bitmaps keyed by width, height and config, plus one shared
 * Canvas and one shared int array. obtainBitmap takes a pooled bitmap for the key or creates a new
 * one. releaseBitmap hands a bitmap back and keeps at most two per key. clearPool recycles
 * everything and drops the shared objects. Pooled bitmaps sit behind soft references, so the
 * garbage collector may clear them, and obtainBitmap then allocates again.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class BitmapPool {

	private static final int MAX_CACHED_PER_KEY = 2;
	/**
	 * LruCache counts each key as one unit by default, so at most three size keys are kept; adding
	 * a fourth evicts the least recently used key and recycles its bitmaps.
	 */
	private static BitmapLruCache cache = new BitmapLruCache(3);
	private static Canvas canvas;//可以缓存
	private static int[] intBuffer;//可以缓存

	static class BitmapLruCache extends LruCache<String, LinkedList<SoftReference<Bitmap>>> {
		public BitmapLruCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, LinkedList<SoftReference<Bitmap>> oldValue, LinkedList<SoftReference<Bitmap>> newValue) {
			recycleEntry(evicted, key, oldValue, newValue);
		}

		/**
		 * Recycles every live bitmap in the removed list and empties it; LruCache calls this
		 * whenever an entry leaves the cache, including evictAll from clearPool.
		 */
		protected void recycleEntry(boolean evicted, String key, LinkedList<SoftReference<Bitmap>> oldValue, LinkedList<SoftReference<Bitmap>> newValue) {
			if (oldValue != null) {
				for (int i = 0, size = oldValue.size(); i < size; i++) {
					SoftReference<Bitmap> ref = oldValue.get(i);
					Bitmap bitmap = (ref == null ? null : ref.get());
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				oldValue.clear();
			}
		}
	}

	public static Bitmap obtainBitmap(int w, int h, Bitmap.Config config, boolean clear) {
		if (w == 0 || h == 0) {
			throw new IllegalArgumentException("params error");
		}
		if (null == canvas) {
			canvas = new Canvas();
		}
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref;
		LinkedList<SoftReference<Bitmap>> valueList = cache.get(makeKey(w, h, config));
		if (valueList != null && !valueList.isEmpty()) {
			ref = valueList.removeFirst();
		} else {
			ref = null;
		}
		bitmap = (ref == null ? null : ref.get());
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = Bitmap.createBitmap(w, h, config);
		} else {
			// Only reused bitmaps are wiped here; without this, earlier drawing on a reused bitmap
			// would still show.
			if (clear) {
				canvas.setBitmap(bitmap);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
		}
		return bitmap;
	}

	public static void releaseBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			String key = makeKey(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			LinkedList<SoftReference<Bitmap>> valueList = cache.get(key);
			if (valueList == null) {
				valueList = new LinkedList<SoftReference<Bitmap>>();
				cache.put(key, valueList);
			}
			// A bitmap beyond the two allowed per key is neither pooled nor recycled here.
			if (valueList.size() < MAX_CACHED_PER_KEY) {
				valueList.addLast(new SoftReference<Bitmap>(bitmap));
			}
		}
	}

	public static void clearPool() {
		cache.evictAll();
		intBuffer = null;
		canvas = null;
	}

	/**
	 * Returns the same array to every caller while the size matches, so its contents are
	 * overwritten by whoever uses it next.
	 */
	public static int[] obtainIntBuffer(int size) {
		if (null == intBuffer || intBuffer.length != size) {
			intBuffer = new int[size];
		}
		return intBuffer;
	}

	/**
	 * Example: width 100, height 200 and ARGB_8888 give the key 100-200-ARGB_8888.
	 */
	private static String makeKey(int w, int h, Bitmap.Config config) {
		StringBuilder sb = new StringBuilder();
		sb.append(w);
		sb.append('-');
		sb.append(h);
		sb.append('-');
		sb.append(config.name());
		return sb.toString();
	}

}
