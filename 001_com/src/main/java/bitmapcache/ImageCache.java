/*
 * A contract for getting, storing and dropping every cached bitmap by string key.
 */
package bitmapcache;

import android.graphics.Bitmap;

/**
 * Memory cache of decoded bitmaps, by key.
 */
public interface ImageCache {

	Bitmap get(String key);

	void put(String key, Bitmap bitmap);

	void clear();
}
