/*
 * Wraps a single BitmapLoader in a lazily created instance and exposes overloads that load bitmaps
 * from resources, files, the cache or URLs. The constructor runs init with the app cache directory
 * and an LRU memory cache sized by MemorySizeCalculator, so the loader exists before any get call.
 * View-bound requests keep their ImageContainer as a view tag, so a repeated request with the same
 * key and size reuses the live bitmap instead of loading again. A skin name, guarded by the
 * instance lock, feeds the cache keys of resource bitmaps.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import bitmapcache.ComponentCallbacksImageLoader;
import bitmapcache.ImageCache;
import bitmapcache.LruImageCache;
import bitmapcache.MemorySizeCalculator;

public class VolleyLoader {
	public static final String CACHE_SOFT = "soft";
	public static final String CACHE_LRU = "lru";
	public static final String SUFFIX = "/assets/";
	public static final String SUFFIX_RAW = "/res/raw/";
	private BitmapLoader mImageLoader;
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static VolleyLoader sInstance;
	/**
	 * Read and written under the instance lock; null means no skin is set.
	 */
	private String mSkinName;
	/**
	 * Directory prefix for the keys that buildCacheKey derives when a caller passes no cache key.
	 */
	private String mCachePath;

	private VolleyLoader() {
		// Both branches of init set mImageLoader and init only acts while it is null, so this call
		// fixes the cache path and cache type, and later init calls change nothing.
		init(PATH.getCacheDir(), CACHE_LRU);
	}

	// 单例
	public static VolleyLoader getInstance() {
		if (sInstance == null) {
			synchronized (VolleyLoader.class) {
				sInstance = new VolleyLoader();
			}
			return sInstance;
		}
		return sInstance;
	}

	protected synchronized String getCurrSkinName() {
		// Maps null to an empty string, so callers get a non-null name.
		return mSkinName == null ? "" : mSkinName;
	}

	public void pauseLoadBitmap() {
		// 不实现
	}

	public void resumeLoadBitmap() {
		// 不实现
	}

	public final void init(String cachePath, String cacheType) {
		// 初始化cache路径
		if (mImageLoader == null) {
			mCachePath = cachePath;
			// 初始化imageloader
			ImageCache cache = null;
			// Any other cache type, including null, leaves cache null, and the loader is built
			// with that null cache.
			if (cacheType != null && cacheType.equalsIgnoreCase(CACHE_LRU)) {
				// Lru缓存
				MemorySizeCalculator calculator = new MemorySizeCalculator.MemorySizeCalculatorBuilder(APP.getAppContext()).build();
				int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
				cache = new LruImageCache(defaultMemoryCacheSize);
			}
			// From API 14 the loader is registered with the application context to receive
			// configuration and low-memory callbacks; onAppExit removes this registration.
			if (Build.VERSION.SDK_INT >= 14) {
				mImageLoader = new ComponentCallbacksImageLoader(cache);
				APP.getAppContext().registerComponentCallbacks((ComponentCallbacksImageLoader) mImageLoader);
			} else {
				mImageLoader = new BitmapLoader(cache);
			}
		}
	}

	public boolean isCached(String cacheKey) {
		// Null or empty keys return false without asking the loader.
		return (cacheKey != null && !cacheKey.equals("")) && mImageLoader.isCached(cacheKey);
	}

	public synchronized void switchSkinName(String skinName) {
		mSkinName = skinName;
	}

	/**
	 * 获取缓存bitmap
	 */
	public Bitmap getCachedBitmap(String cacheKey, int width, int height) {
		return mImageLoader == null ? null : mImageLoader.getCachedBitmap(cacheKey, width, height);
	}

	/**
	 * 获取缓存bitmap
	 */
	public Bitmap getCachedBitmap(String cacheKey) {
		return mImageLoader.loadFromCache(cacheKey);
	}

	/**
	 * Add cache
	 */
	public void addCache(String cacheKey, Bitmap bitmap) {

		if (BitmapUtils.isEmpty(cacheKey) || mImageLoader == null) {
			return;
		}
		mImageLoader.putCache(cacheKey, bitmap);
	}

	/**
	 * 获取资源id的 bitmap，用于内部资源
	 */
	public Bitmap get(Context context, int resourceId) {
		Bitmap bitmap = null;
		// A zero resource id, or no loader, returns null.
		if (resourceId != 0 && mImageLoader != null) {
			String skinName = getCurrSkinName();
			if (BitmapUtils.isEmpty(skinName)) {
				bitmap = mImageLoader.loadResource(context, resourceId);
			} else {
				// With a skin set, the cache key joins the id and the skin name, e.g. id 2131 with
				// skin night gives 2131night, so each skin's version is cached separately.
				bitmap = mImageLoader.loadResourceWithKey(context, resourceId, resourceId + mSkinName);
			}
		}
		return bitmap;
	}
	/**
	 * 获取资源id的bitmap
	 */
	public Bitmap get(Context context, int resourceId, String skinName) {
		if (mImageLoader == null || resourceId == 0) {
			return null;
		}
		if (BitmapUtils.isEmpty(skinName)) {
			return mImageLoader.loadResource(context, resourceId);
		} else {
			// Same keying as get(Context, int), but with the skin passed in rather than the
			// current one.
			return mImageLoader.loadResourceWithKey(context, resourceId, resourceId + skinName);
		}
	}


	/**
	 * 获取路径的bitmap
	 */
	public Bitmap get(Context context, String resourceName) {
		if (BitmapUtils.isEmpty(resourceName) || mImageLoader == null) {
			return null;
		}
		return mImageLoader.loadFile(context, resourceName);
	}

	/**
	 * 获取路径的bitmap
	 */
	public Bitmap get(Context context, String resourceName, int width, int height) {
		if (BitmapUtils.isEmpty(resourceName) || mImageLoader == null) {
			return null;
		}
		return mImageLoader.loadBitmap(context, resourceName, width, height);
	}

	/**
	 * 获取路径的bitmap
	 */
	public Bitmap get(String resourceName, int width, int height) {
		if (BitmapUtils.isEmpty(resourceName) || mImageLoader == null) {
			return null;
		}
		return mImageLoader.decodeFile(resourceName, width, height);
	}

	/**
	 * 加载图片，请求以View的id作为tag保存
	 */
	public ImageContainer get(View target, String requestURL, String cacheKey, ImageListener imageListener) {
		return get(target, requestURL, cacheKey, imageListener, 0, 0);
	}

	/**
	 * 加载图片，请求以View的id作为tag保存
	 */
	public ImageContainer get(View target, String requestURL, String cacheKey, ImageListener imageListener, int width,
			int height) {
		if (mImageLoader == null || BitmapUtils.isEmpty(cacheKey)) {
			return null;
		}
		ImageContainer tag = null;
		// Derived by BitmapUtils.getCacheKey from the cache key and the size, and compared with
		// the stored container's mTaskCacheKey.
		String taskKey = BitmapUtils.getCacheKey(cacheKey, width, height);
		int viewTag = target.getId();
		// A view without a positive id gets no keyed tag, so the request runs untagged through the
		// URL overload with RGB_565.
		if (viewTag <= 0) {
			tag = get(requestURL, cacheKey, imageListener, width, height);
		} else {
			tag = (ImageContainer) target.getTag(viewTag);
			// The stored container is reused only when its bitmap is not recycled and its task key
			// matches; otherwise its request is cancelled before a new container replaces the tag.
			if (tag == null || BitmapUtils.isRecycled(tag.mBitmap) || !taskKey.equals(tag.mTaskCacheKey)) {
				if (tag != null) {
					tag.cancelRequest();
				}
				tag = mImageLoader.requestImageWithSize(requestURL, cacheKey, imageListener, width, height);
				target.setTag(viewTag, tag);
			} else {
				// A reusable container is delivered at once with isImmediate true, and no new
				// request is started.
				imageListener.onResponse(tag, true);
			}
		}
		return tag;
	}

	/**
	 * getImageContainer
	 * 
	 * @param itemCount
	 *            用于区分同一View上不同位置的tag
	 */
	public ImageContainer get(View target, String requestURL, String cacheKey, ImageListener imageListener, int width, int height, int itemCount) {
		if (mImageLoader == null) {
			return null;
		}
		if (BitmapUtils.isEmpty(cacheKey)) {
			return null;
		}
		ImageContainer tag = null;
		String taskKey = BitmapUtils.getCacheKey(cacheKey, width, height);
		int viewTag = target.getId();
		if (viewTag <= 0) {
			tag = get(requestURL, cacheKey, imageListener, width, height);
		} else {
			// Scales the view id by itemCount + 1 so each item slot gets its own tag, e.g. id 5
			// with itemCount 2 uses tag 15.
			viewTag = viewTag * (itemCount + 1);
			tag = (ImageContainer) target.getTag(viewTag);
			if (tag == null || BitmapUtils.isRecycled(tag.mBitmap) || !taskKey.equals(tag.mTaskCacheKey)) {
				if (tag != null) {
					tag.cancelRequest();
				}
				// Unlike the other view overload, this one goes through requestImage and passes
				// RGB_565 explicitly.
				tag = mImageLoader.requestImage(requestURL, cacheKey, true, imageListener, width, height, Bitmap.Config.RGB_565);
				target.setTag(viewTag, tag);
			} else {
				imageListener.onResponse(tag, true);
			}
		}
		return tag;
	}

	@Deprecated
	public ImageContainer get(String requestURL, String cacheKey, ImageListener imageListener) {
		return get(requestURL, cacheKey, imageListener, 0, 0);
	}

	/**
	 * get
	 * 
	 * @param format
	 *            bitmap的格式
	 */
	public ImageContainer get(String requestURL, String cacheKey, ImageListener imageListener, Bitmap.Config format) {
		return get(requestURL, cacheKey, imageListener, 0, 0, format);
	}

	public ImageContainer get(String requestURL, String cacheKey, ImageListener imageListener, int width, int height) {
		// The width and height are passed on unchanged, and the format defaults to RGB_565.
		return get(requestURL, cacheKey, imageListener, width, height, Bitmap.Config.RGB_565);
	}

	/**
	 * cacheKey为空时，按请求URL和尺寸在缓存目录下生成
	 */
	public ImageContainer get(String requestURL, String cacheKey, ImageListener imageListener, int width, int height, Bitmap.Config format) {

		if (mImageLoader == null) {
			return null;
		}
		// 启动请求
		if (BitmapUtils.isEmpty(cacheKey)) {
			// Without a cache key, one is built under mCachePath from the URL and the size, e.g.
			// mCachePath plus 12345100200.
			cacheKey = mCachePath + buildCacheKey(requestURL, width, height);
		}
		return mImageLoader.requestImageWithConfig(requestURL, cacheKey, imageListener, width, height, format);
	}

	protected void cancelImage(ImageContainer tag) {
		if (mImageLoader == null) {
			return;
		}
	}

	public BitmapLoader getImageLoader() {
		return mImageLoader;
	}

	/**
	 * @Description: 创建cacheKey
	 */
	private String buildCacheKey(String requestURL, int width, int height) {
		// Joins the URL's hash code with the width and height as text, e.g. hash 12345 at 100x200
		// gives 12345100200; requestURL must be non-null.
		return String.valueOf(requestURL.hashCode()) + width + height;
	}

	public void onAppExit() {
		// Only the loader created on API 14 or later was registered in init, so only that one is
		// unregistered.
		if (Build.VERSION.SDK_INT >= 14 && mImageLoader != null && mImageLoader instanceof ComponentCallbacksImageLoader) {
			APP.getAppContext().unregisterComponentCallbacks((ComponentCallbacksImageLoader) mImageLoader);
		}
	}
}
