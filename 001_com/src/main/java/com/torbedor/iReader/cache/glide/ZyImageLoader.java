package com.torbedor.iReader.cache.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.reject.VersionCode;

/**
 * Singleton facade that forwards every load to one ZyImageLoaderImpl.
 */
public class ZyImageLoader {
    private static ZyImageLoader mLoader;
    private ZyImageLoaderImpl mImageLoaderImpl;

    private ZyImageLoader() {
        init();
    }

    public static ZyImageLoader getInstance() {
        // The null check sits outside the lock with no second check inside, so two threads
        // arriving together can each build an instance.
        if (mLoader == null) {
            synchronized (ZyImageLoader.class) {
                mLoader = new ZyImageLoader();
            }
        }
        return mLoader;
    }

    /**
     * Public and final so a caller may re-run it; it only builds the impl when none exists yet.
     */
    public final void init() {
        if (mImageLoaderImpl == null) {
            mImageLoaderImpl = new ZyImageLoaderImpl();
        }
    }

    /**
     * Glide获取单图片
     *
     * @param url              url
     * @param imageLoaderListener 获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth         图片的最大宽度，若无限制请传0
     * @param maxHeight        图片最的最大高度，若无限制请传0
     */
    @VersionCode(79000)
    public void get(String url, ZyImageLoaderListener imageLoaderListener, int maxWidth, int maxHeight) {
        get(url, imageLoaderListener, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Glide获取单图片
     *
     * @param url              url
     * @param imageLoaderListener 获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth         图片的最大宽度，若无限制请传0
     * @param maxHeight        图片最的最大高度，若无限制请传0
     */
    @VersionCode(79000)
    public void get(int url, ZyImageLoaderListener imageLoaderListener, int maxWidth, int maxHeight) {
        // Every forwarder returns silently when the impl is missing, so no callback fires either.
        if (mImageLoaderImpl == null) {
            return;
        }
        // Resource-id loads always decode as ARGB_8888; this overload takes no config.
        mImageLoaderImpl.get(url, imageLoaderListener, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Glide获取单图片
     *
     * @param url              url
     * @param imageLoaderListener 获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth         图片的最大宽度，若无限制请传0
     * @param maxHeight        图片最的最大高度，若无限制请传0
     */
    @VersionCode(79000)
    public void get(Uri url, ZyImageLoaderListener imageLoaderListener, int maxWidth, int maxHeight) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.get(url, imageLoaderListener, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Glide获取单图片
     *
     * @param url              url
     * @param imageLoaderListener 获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth         图片的最大宽度，若无限制请传0
     * @param maxHeight        图片最的最大高度，若无限制请传0
     * @param config           bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    public void get(String url, ZyImageLoaderListener imageLoaderListener, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.get(url, imageLoaderListener, maxWidth, maxHeight, config);
    }

    /**
     * Glide获取单图片
     *
     * @param targetView {@link ZyImageTargetView}
     * @param url        url 图片地址
     * @param maxWidth   图片最大宽度
     * @param maxHeight  图片最大高度
     * @param config     bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    public void get(ZyImageTargetView targetView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.get(targetView, url, maxWidth, maxHeight, config);
    }

    /**
     * Glide获取单图片
     *
     * @param targetView {@link ZyImageTargetView}
     * @param url        url 图片地址
     * @param maxWidth   图片最大宽度
     * @param maxHeight  图片最大高度
     * @param config     bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    public void get(ZyImageTargetView targetView, String url, int maxWidth, int maxHeight, int placeHolder, Drawable errDrawable, Bitmap.Config config) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.get(targetView, url, maxWidth, maxHeight, placeHolder, errDrawable, config);
    }

    /**
     * Glide获取图片, 依赖ImageView设置
     *
     * @param targetView {@link ImageView}
     * @param url        图片地址
     * @param maxWidth   图片最大宽度
     * @param maxHeight  图片最大高度
     * @param config     bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    public void get(ImageView targetView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.get(targetView, url, maxWidth, maxHeight, config);
    }

    /**
     * Glide获取图片, 依赖ImageView设置
     *
     * @param targetView {@link ImageView}
     * @param url        图片地址
     * @param maxWidth   图片最大宽度
     * @param maxHeight  图片最大高度
     * @param config     bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    public void get(ImageView targetView, String url, int maxWidth, int maxHeight, int placeHolder, Drawable errDrawable, Bitmap.Config config) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.get(targetView, url, maxWidth, maxHeight, placeHolder, errDrawable, config);
    }

    /**
     * Glide获取单图片
     *
     * @param localResource {@link int R.drawable}
     */
    @VersionCode(79000)
    public Bitmap get(Context context, int localResource) {
        // Local resources go through VolleyLoader synchronously and return the bitmap directly,
        // not through Glide.
        return VolleyLoader.getInstance().get(context, localResource);
    }

    /**
     * Glide单图片下载
     *
     * @param picUrl    url
     * @param localPath 下载到本地的新地址
     * @param maxWidth  bitmap的最大宽度
     * @param maxHeight bitmap的最大高度
     * @param config    bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    public void downloadImage(String picUrl, String localPath, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.downloadImage(picUrl, localPath, maxWidth, maxHeight, config);
    }

    /**
     * Glide单图片下载
     *
     * @param picUrl    url
     * @param localPath 下载到本地的新地址
     * @param listener  获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth  bitmap的最大宽度
     * @param maxHeight bitmap的最大高度
     * @param config    bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    public void downloadImage(String picUrl, String localPath, ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (mImageLoaderImpl == null) {
            return;
        }
        mImageLoaderImpl.downloadImage(picUrl, localPath, listener, maxWidth, maxHeight, config);
    }
}
