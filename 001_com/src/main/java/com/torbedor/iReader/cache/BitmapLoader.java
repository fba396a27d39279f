/*
 * Loads bitmaps through a shared ImageCache and serves network images asynchronously. The
 * synchronous loaders work from app resources, assets, classpath raw entries or plain files, and
 * they all follow one pattern: look up a key, decode only when the cached value is judged invalid,
 * then store the result through putCache. requestImage must run on the main thread. It answers at
 * once from the cache or with an empty container, then delivers the bitmap later in one of two
 * ways: by decoding an existing disk file on a pool thread and posting back through the
 * application handler, or by fetching through ZyImageLoader and saving the result to disk as PNG.
 * Low-memory callbacks clear the whole cache.
 */
package com.torbedor.iReader.cache;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import bitmapcache.ImageCache;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapLoader implements ComponentCallbacks {
    /**
     * Shared store behind every load path; subclasses may reach it directly, and onLowMemory
     * empties it.
     */
    protected ImageCache cache;

    protected BitmapLoader(ImageCache cache) {
        this.cache = cache;
    }

    /**
     * Returns false for every path at this level.
     */
    protected boolean shouldCache(String file) {
        return false;
    }

    /**
     * True when a usable bitmap is held under exactly this key.
     */
    protected boolean isCached(String key) {
        return !BitmapUtils.isInvalid(cache.get(key));
    }

    protected Bitmap loadFromCache(String file) {
        // Sizes 0 and 0 give the same key that loadBitmap and decodeFile derive for unscaled
        // loads, so this only finds entries stored that way.
        String key = BitmapUtils.getCacheKey(file, 0, 0);
        // Skips the lookup when the derived key is reported empty.
        if (BitmapUtils.isEmpty(key)) {
            return null;
        }
        return cache.get(key);
    }

    protected Bitmap getCachedBitmap(String file, int width, int height) {
        String key = BitmapUtils.getCacheKey(file, width, height);
        if (BitmapUtils.isEmpty(key)) {
            return null;
        }
        return cache.get(key);
    }

    protected Bitmap loadResource(Context c, int id) {
        // The decimal text of the id is the key, so id 2130837504 is looked up as "2130837504".
        String memCacheKey = String.valueOf(id);
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(memCacheKey);
            if (BitmapUtils.isInvalid(bitmap)) {
                // Null options means no downsampling or config is requested for the decode.
                bitmap = BitmapFactory.decodeResource(c.getResources(), id, null);
                // putCache drops an invalid result, so a bad decode is attempted again on the next
                // call rather than kept.
                putCache(memCacheKey, bitmap);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // Out of memory is absorbed and whatever bitmap was last assigned is returned;
            // System.gc only requests a collection.
            System.gc();
        }

        return bitmap;
    }

    /**
     * Like loadResource, but the caller chooses the key, so one resource can be cached under
     * several names.
     */
    protected Bitmap loadResourceWithKey(Context c, int id, String memCacheKey) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(memCacheKey);
            if (BitmapUtils.isInvalid(bitmap)) {
                bitmap = BitmapFactory.decodeResource(c.getResources(), id, null);
                putCache(memCacheKey, bitmap);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        }

        return bitmap;
    }

    /**
     * Behaves like loadResourceWithKey with the arguments reordered; name is the cache key.
     */
    protected Bitmap loadResourceById(Context c, String name, int id) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(name);
            if (BitmapUtils.isInvalid(bitmap)) {
                bitmap = BitmapFactory.decodeResource(c.getResources(), id, null);
                putCache(name, bitmap);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return bitmap;
    }

    protected Bitmap loadFile(Context c, String filePath) {
        // Keyed by the raw path, while loadBitmap and decodeFile use the derived key, so one file
        // can end up stored under both.
        Bitmap bitmap = cache.get(filePath);
        if (BitmapUtils.isInvalid(bitmap)) {
            try {
                BitmapDecoder decoder = new BitmapDecoder();
                // Asset paths are opened with the prefix stripped, e.g. "/assets/img/a.png" opens
                // "img/a.png" from the asset manager.
                if (filePath.startsWith("/assets/")) {
                    InputStream is = c.getResources().getAssets().open(filePath.substring("/assets/".length()));
                    bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, 0, 0);
                } else if (filePath.startsWith("/res/raw/")) {
                    // The full path is tried first as a classpath resource; only when that yields
                    // null is the prefix-stripped path opened from assets.
                    InputStream is = getClass().getResourceAsStream(filePath);
                    if (is == null) {
                        is = c.getResources().getAssets().open(filePath.substring("/res/raw/".length()));
                    }
                    bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, 0, 0);
                } else {
                    // decodeFile also caches under its own derived key before this method stores
                    // the same bitmap under the raw path.
                    bitmap = decodeFile(filePath, 0, 0);
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            // Runs even after a swallowed exception or out-of-memory error; putCache decides
            // whether the result is kept.
            putCache(filePath, bitmap);
        }
        return bitmap;
    }

    public Bitmap loadBitmap(Context c, String filePath, int width, int height) {
        // The size is part of the key, so the same file asked for at two sizes is decoded and
        // cached twice.
        String memMemeCacheKey = BitmapUtils.getCacheKey(filePath, width, height);
        Bitmap bitmap = cache.get(memMemeCacheKey);
        if (BitmapUtils.isInvalid(bitmap)) {
            try {
                BitmapDecoder decoder = new BitmapDecoder();
                if (filePath.startsWith("/assets/")) {
                    InputStream is = c.getResources().getAssets().open(filePath.substring("/assets/".length()));
                    bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, width, height);
                } else if (filePath.startsWith("/res/raw/")) {
                    InputStream is = getClass().getResourceAsStream(filePath);
                    if (is == null) {
                        is = c.getResources().getAssets().open(filePath.substring("/res/raw/".length()));
                    }
                    bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, width, height);
                } else {
                    // decodeFile derives this same key and stores the result itself, so the
                    // putCache below repeats that store.
                    bitmap = decodeFile(filePath, width, height);
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            putCache(memMemeCacheKey, bitmap);
        }
        return bitmap;
    }

    protected Bitmap decodeFile(String filePath, int width, int height) {
        String memMemeCacheKey = BitmapUtils.getCacheKey(filePath, width, height);
        Bitmap bitmap = cache.get(memMemeCacheKey);
        if (BitmapUtils.isInvalid(bitmap)) {
            File f = new File(filePath);
            // When the file is missing, bitmap stays as the cache returned it and putCache decides
            // whether to keep it.
            if (f.exists()) {
                BitmapDecoder decoder = new BitmapDecoder();
                bitmap = decoder.decodePath(filePath, Bitmap.Config.RGB_565, width, height);
            }
            putCache(memMemeCacheKey, bitmap);
        }
        return bitmap;
    }

    protected ImageContainer requestImageDefault(final String requestUrl, final String filePath, ImageListener listener) {
        // Passes 0 for both sizes; from here on the chain adds RGB_565 and useOldDiskCache false,
        // so a cache miss always goes to ZyImageLoader.
        return requestImageWithSize(requestUrl, filePath, listener, 0, 0);
    }

    protected ImageContainer requestImageWithSize(final String requestUrl, final String filePath, ImageListener listener, int maxWidth, int maxHeight) {
        return requestImageWithConfig(requestUrl,filePath,listener,maxWidth,maxHeight, Bitmap.Config.RGB_565);
    }

    protected ImageContainer requestImageWithConfig(final String requestUrl, final String filePath, ImageListener listener, int maxWidth, int maxHeight,final Bitmap.Config config) {
        return requestImage(requestUrl,filePath,false,listener,maxWidth,maxHeight,config);
    }

    protected ImageContainer requestImage(final String requestUrl, final String filePath, boolean useOldDiskCache, ImageListener listener, int maxWidth, int maxHeight,final Bitmap.Config config) {
        // Throws IllegalStateException off the main thread; a cache hit calls the listener
        // synchronously before this method returns.
        checkMainThread();
        // The key comes from filePath and size, not requestUrl, so two URLs saved to the same path
        // share one cache entry.
        final String taskCacheKey = BitmapUtils.getCacheKey(filePath, maxWidth, maxHeight);
        ImageContainer imgContainer;
        Bitmap cachedBitmap = cache.get(taskCacheKey);
        ImageListener finalImageListener;
        // A null listener becomes a no-op, so the callbacks below need no null checks.
        if (listener == null) {
            finalImageListener = createEmptyListener();
        } else {
            finalImageListener = listener;
        }
        if (!BitmapUtils.isInvalid(cachedBitmap)) {
            // On a hit the container holds the bitmap and no listener, and onResponse fires once
            // with isImmediate false.
            imgContainer = new ImageContainer(cachedBitmap, requestUrl, filePath, taskCacheKey, null);
            finalImageListener.onResponse(imgContainer, false);
        } else {
            // On a miss the listener first gets an empty container with isImmediate true, then a
            // second onResponse with a new container; the returned container stays empty.
            imgContainer = new ImageContainer(null, requestUrl, filePath, taskCacheKey, finalImageListener);
            finalImageListener.onResponse(imgContainer, true);
            if (useOldDiskCache && FILE.isExist(filePath)) {// decode the existing file instead of downloading
                // Decoding runs on a pool thread and putCache plus the callback are posted to the
                // application handler; if that handler is null, the listener hears nothing more.
                ThreadPoolHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapUtil.decodeFile(filePath, (BitmapFactory.Options) null);
                        if (IreaderApplication.getInstance().getHandler() != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The decoded bitmap is delivered whatever the outcome, while
                                    // putCache alone decides whether it is stored.
                                    putCache(taskCacheKey, bitmap);
                                    ImageContainer imgContainer = new ImageContainer(bitmap, requestUrl, filePath, taskCacheKey, null);
                                    finalImageListener.onResponse(imgContainer, false);
                                }
                            });
                        }
                    }
                });

            } else {
                ZyImageLoaderListener zyImageLoaderListener=new ZyImageLoaderListener() {
                    @Override
                    public void onResponse(Bitmap bitmap, String url, boolean ram) {
                        putCache(taskCacheKey, bitmap);
                        // The bitmap is written to filePath in the background, so a later request
                        // with useOldDiskCache can decode that file instead of downloading.
                        saveBitmap(filePath, bitmap);
                        ImageContainer imgContainer = new ImageContainer(bitmap, requestUrl, filePath, taskCacheKey, null);
                        finalImageListener.onResponse(imgContainer, false);
                    }

                    @Override
                    public void onError(Exception exception, String url, Drawable errorDrawable) {
                        // Failures are wrapped in ErrorVolley and reported through
                        // onErrorResponse, and nothing is cached.
                        ErrorVolley errorVolley=new ErrorVolley(exception);
                        finalImageListener.onErrorResponse(errorVolley);
                    }
                };
                ZyImageLoader.getInstance().get(requestUrl,zyImageLoaderListener,maxWidth,maxHeight,config);
            }
        }

        return imgContainer;
    }

    /**
     * Writes the bitmap as PNG on a pool thread; PNG is lossless, so the quality value 100 has no
     * effect.
     */
    private void  saveBitmap(final String filePath, final Bitmap bitmap){
        if (StringUtil.isEmpty(filePath) || bitmap == null || BitmapUtil.isInvalid(bitmap)) {
            return;
        }
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fileOutputStream = null;
                try {
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    protected void onImageReceived(ImageContainer container) {
    }

    protected void onStart() {

    }

    /**
     * Every store goes through here, and bitmaps judged invalid are not stored.
     */
    protected void putCache(String key, Bitmap bit) {
        if (!BitmapUtils.isInvalid(bit)) {
            cache.put(key, bit);
        }
    }


    private void checkMainThread() {
        // A thread without a looper gets null from myLooper, so it fails this check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    private ImageListener createEmptyListener() {
        return new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
            }
        };
    }

    /**
     * Does nothing at this level; in this class the cache is emptied only by onLowMemory.
     */
    public void release() {

    }

    public void reset() {

    }

    public ImageCache getCache() {
        return this.cache;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {
        // Any Throwable from clear is swallowed, so the system callback never propagates a
        // failure.
        try {
            if (this.cache != null)
                this.cache.clear();
        } catch (Throwable e) {
        }
    }

}
