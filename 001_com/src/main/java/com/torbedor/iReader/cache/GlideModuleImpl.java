/*
 * Configures Glide for the app: decodes images preferring RGB_565, which takes two bytes per pixel
 * instead of the four of ARGB_8888, keeps a disk LRU cache under the app cache directory, and
 * sends GlideUrl loads through an OkHttp-backed model loader.
 */
package com.torbedor.iReader.cache;

import android.content.Context;

import com.torbedor.iReader.app.PATH;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.torbedor.iReader.reject.VersionCode;

import java.io.InputStream;

@VersionCode(710000)
public class GlideModuleImpl implements GlideModule {

	/**
	 * 250 * 1024 * 1024 = 262,144,000 bytes, which still fits in an int.
	 */
	private static final int DISK_CACHE_SIZE = 250 * 1024 * 1024;

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
		// Disk entries go under PATH.getCacheDir, the same root that VolleyLoader passes to init
		// as its cache path.
		builder.setDiskCache(new DiskLruCacheFactory(PATH.getCacheDir(), DISK_CACHE_SIZE));
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		// Routes GlideUrl loads through the OkHttp client that every OkHttpLoaderFactory shares.
		glide.register(GlideUrl.class, InputStream.class, new OkHttpModelLoader.OkHttpLoaderFactory());// 这种是Okhttp3.x 版本
	}
}
