/*
 * Trim levels below TRIM_MEMORY_MODERATE, such as the running and UI-hidden ones, are ignored;
 * higher levels and the system's own low-memory call reach the same onLowMemory handler from
 * BitmapLoader.
 */
package bitmapcache;

import android.content.ComponentCallbacks2;

import com.torbedor.iReader.cache.BitmapLoader;

/**
 * The bitmap loader registered for the application's memory callbacks: it empties its memory cache
 * when the system asks apps to trim moderately or more, as on low memory.
 */
public class ComponentCallbacksImageLoader extends BitmapLoader implements ComponentCallbacks2 {

	public ComponentCallbacksImageLoader(ImageCache cache) {
		super(cache);
	}

	@Override
	public void onTrimMemory(int level) {
		if (level >= TRIM_MEMORY_MODERATE) {
			onLowMemory();
		}
	}
}
