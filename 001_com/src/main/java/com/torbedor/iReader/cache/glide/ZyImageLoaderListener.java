package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * 从服务端获取图片的接口
 */
public interface ZyImageLoaderListener {
	
	/**
	 * 从服务端拿回来的图片数据
	 * @param bm
	 * @param url 图片地址
	 */
	void onResponse(Bitmap bm, String url, boolean fromCache);
	/**
	 * placeholder is null on download and disk failures.
	 */
	void onError(Exception e, String url, Drawable placeholder);
}
