/*
 * Holds one image request's bitmap, URL, cache keys and listener; VolleyLoader checks mBitmap and
 * compares mTaskCacheKey to decide whether a container stored on a view can be reused.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * 包含有关请求和相关的bitmap的数据
 */
public class ImageContainer {
	public Bitmap mBitmap;
	private final String mRequestUrl;
	public final ImageListener mListener;
	public final String mCacheKey;
	/**
	 * Set from the memCacheKey argument and matched against the size-specific task key that
	 * VolleyLoader builds.
	 */
	protected final String mTaskCacheKey;

	public ImageContainer(Bitmap bitmap, String requestUrl, String diskCacheKey, String memCacheKey, ImageListener listener) {
		mBitmap = bitmap;
		mRequestUrl = requestUrl;
		mListener = listener;
		mCacheKey = diskCacheKey;
		mTaskCacheKey = memCacheKey;
	}

	/**
	 * cancelRequest
	 */
	public void cancelRequest() {
		// A container without a listener is not passed on for cancellation.
		if (mListener == null) {
			return;
		}
		VolleyLoader.getInstance().cancelImage(this);
	}

	/**
	 * getBitmap
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * getRequestUrl
	 */
	public String getRequestUrl() {
		return mRequestUrl;
	}

	/**
	 * getDiskFilePath
	 */
	public String getDiskFilePath() {
		// Returns the disk cache key given to the constructor.
		return mCacheKey;
	}
}
