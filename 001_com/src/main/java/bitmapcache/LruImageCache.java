/*
 * Wraps android.util.LruCache so that its limit counts bitmap bytes rather than entries, and keeps
 * null keys and bitmaps from reaching it.
 */
package bitmapcache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps bitmaps up to maxSize bytes in all; the least recently used go first.
 */
public class LruImageCache implements ImageCache {
	private final LruCache<String, Bitmap> mCache;

	public LruImageCache(int maxSize) {
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizing by getByteCount makes maxSize a byte budget: with a 4,000,000 limit, two
				// 1,920,000-byte bitmaps fit, and a third evicts the least recently used one.
				return value.getByteCount();
			}
		};
	}

	@Override
	public Bitmap get(String key) {
		return key == null ? null : mCache.get(key);
	}

	@Override
	public void put(String key, Bitmap bitmap) {
		// LruCache rejects null keys and values with an exception, so here a null key reads as a
		// miss and a null pair is silently dropped.
		if (key != null && bitmap != null) {
			mCache.put(key, bitmap);
		}
	}

	@Override
	public void clear() {
		mCache.evictAll();
	}
}
