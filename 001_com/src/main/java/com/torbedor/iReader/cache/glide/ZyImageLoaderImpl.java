/*
 * Turns image requests into Glide bitmap loads bound to the application context. Each get variant
 * first does its own input checks. It then turns a zero or negative size limit into
 * Integer.MIN_VALUE for override, maps the caller's Bitmap.Config through getDecodeFormat and
 * turns off animation. The bitmap goes to one of three receivers: an anonymous SimpleTarget that
 * forwards to a ZyImageLoaderListener, a BitmapCustomViewTarget wrapping a ZyImageTargetView, or
 * an ImageView. The downloadImage variants instead wait on a pool thread for the bitmap and save
 * it as PNG through compress. The listener variant skips the fetch when the file already exists
 * and posts each callback to the application handler; the class keeps no fields.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.request.GenericRequest;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget;
import com.torbedor.iReader.cache.glide.request.target.SimpleTarget;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

public class ZyImageLoaderImpl {
    /**
     * Glide获取单图片
     *
     * @param url              url
     * @param imageLoaderListener 获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth         图片的最大宽度，若无限制请传0
     * @param maxHeight        图片最的最大高度，若无限制请传0
     */
    @VersionCode(79000)
    protected void get(String url, final ZyImageLoaderListener imageLoaderListener, int maxWidth, int maxHeight, Bitmap.Config config) {
        // An empty url, as StringUtil judges it, returns before any Glide work, so the listener is
        // never called.
        if (StringUtil.isEmpty(url)) {
            return;
        }
        // Zero or negative limits, which callers pass for no limit, become Integer.MIN_VALUE for
        // override; e.g. (0, 300) becomes (MIN_VALUE, 300), so only the height stays bounded.
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        // The anonymous target adapts Glide's callbacks to ZyImageLoaderListener, and each
        // callback tolerates a null listener, so the load still runs with no receiver.
        SimpleTarget<Bitmap> simpleTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation, GenericRequest request, boolean isCache) {
                if (imageLoaderListener != null) {
                    // The url reported back comes from the request's model when it is a String;
                    // otherwise the listener gets an empty string rather than null, so callers
                    // need no null check.
                    if (request != null && request.getModel() != null && request.getModel() instanceof String) {
                        imageLoaderListener.onResponse(resource, (String) request.getModel(), isCache);
                    } else {
                        imageLoaderListener.onResponse(resource, "", isCache);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, String url, Drawable d) {
                if (imageLoaderListener != null) {
                    // Failures go to onError with Glide's exception, url and drawable passed
                    // through unchanged.
                    imageLoaderListener.onError(e, url, d);
                }
            }
        };

        // The same object serves as request listener and as receiving target, so both success and
        // failure reach it; the application context ties the load to the app rather than to any
        // screen.
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(decodeFormat).dontAnimate().listener(simpleTarget).into(simpleTarget);
    }

    /**
     * Glide获取单图片
     *
     * @param localResource    {@link int, R.drawable }
     * @param imageLoaderListener 获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth         图片的最大宽度，若无限制请传0
     * @param maxHeight        图片最的最大高度，若无限制请传0
     */
    @VersionCode(79000)
    protected void get(int localResource, final ZyImageLoaderListener imageLoaderListener, int maxWidth, int maxHeight, Bitmap.Config config) {
        // Unlike the String overload, neither the resource id nor the listener is checked before
        // the load starts; size limits are normalized the same way.
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        SimpleTarget<Bitmap> simpleTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation, GenericRequest request, boolean isCache) {
                if (imageLoaderListener != null) {
                    if (request != null && request.getModel() != null && request.getModel() instanceof String) {
                        imageLoaderListener.onResponse(resource, (String) request.getModel(), isCache);
                    } else {
                        imageLoaderListener.onResponse(resource, "", isCache);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, String url, Drawable d) {
                if (imageLoaderListener != null) {
                    imageLoaderListener.onError(e, url, d);
                }
            }
        };

        Glide.with(APP.getAppContext()).load(localResource).asBitmap().override(maxWidth, maxHeight).format(decodeFormat).dontAnimate().listener(simpleTarget).into(simpleTarget);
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
    protected void get(Uri url, final ZyImageLoaderListener imageLoaderListener, int maxWidth, int maxHeight, Bitmap.Config config) {
        // Same flow for a Uri: no check on the Uri itself, limits normalized as above, callbacks
        // through a fresh SimpleTarget per call.
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        SimpleTarget<Bitmap> simpleTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation, GenericRequest request, boolean isCache) {
                if (imageLoaderListener != null) {
                    if (request != null && request.getModel() != null && request.getModel() instanceof String) {
                        imageLoaderListener.onResponse(resource, (String) request.getModel(), isCache);
                    } else {
                        imageLoaderListener.onResponse(resource, "", isCache);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, String url, Drawable d) {
                if (imageLoaderListener != null) {
                    imageLoaderListener.onError(e, url, d);
                }
            }
        };

        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(decodeFormat).dontAnimate().listener(simpleTarget).into(simpleTarget);
    }

    /**
     * Maps a Bitmap.Config to the format Glide should prefer: ALPHA_8, ARGB_4444 and ARGB_8888 all
     * ask for PREFER_ARGB_8888, and RGB_565 asks for PREFER_RGB_565. A null config or any other
     * Config value falls through the switch and keeps DecodeFormat.DEFAULT; e.g. RGB_565 yields
     * PREFER_RGB_565 and null yields DEFAULT.
     */
    @VersionCode(79000)
    private DecodeFormat getDecodeFormat(Bitmap.Config config) {
        DecodeFormat decodeFormat = DecodeFormat.DEFAULT;
        if (config != null) {
            switch (config) {
                case ALPHA_8:
                case ARGB_4444:
                case ARGB_8888:
                    decodeFormat = DecodeFormat.PREFER_ARGB_8888;
                    break;
                case RGB_565:
                    decodeFormat = DecodeFormat.PREFER_RGB_565;
                    break;
            }
        }
        return decodeFormat;
    }

    /**
     * Glide获取单图片
     *
     * @param targetView 设置view加载图片,{@link ZyImageTargetView}
     * @param url        url
     * @param maxWidth   图片的最大宽度，若无限制请传0
     * @param maxHeight  图片最的最大高度，若无限制请传0
     */
    @VersionCode(79000)
    protected void get(ZyImageTargetView targetView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        // A blank url or missing view ends the call silently; the view keeps whatever it showed
        // before.
        if (StringUtil.isEmpty(url) || targetView == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        // The custom view is wrapped in a BitmapCustomViewTarget, which receives the bitmap; this
        // overload sets no placeholder or error drawable.
        BitmapCustomViewTarget simpleTarget = new BitmapCustomViewTarget(targetView);
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(decodeFormat).dontAnimate().into(simpleTarget);
    }

    /**
     * Glide获取单图片
     *
     * @param targetView 设置view加载图片,{@link ZyImageTargetView}
     * @param url        url
     * @param maxWidth   图片的最大宽度，若无限制请传0
     * @param maxHeight  图片最的最大高度，若无限制请传0
     */
    @VersionCode(79000)
    protected void get(ZyImageTargetView targetView, String url, int maxWidth, int maxHeight, int placeHolder, Drawable errDrawable, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || targetView == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        BitmapCustomViewTarget simpleTarget = new BitmapCustomViewTarget(targetView);
        // Adds a placeholder resource, shown while loading, and an error drawable, shown on
        // failure, on top of the plain ZyImageTargetView load.
        Glide.with(APP.getAppContext()).load(url).asBitmap().placeholder(placeHolder).error(errDrawable).override(maxWidth, maxHeight).format(decodeFormat).dontAnimate().into(simpleTarget);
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
    protected void get(ImageView targetView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        // Same guards as the view-target overloads; here Glide targets the ImageView directly with
        // no wrapper.
        if (StringUtil.isEmpty(url) || targetView == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(decodeFormat).dontAnimate().into(targetView);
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
    protected void get(ImageView targetView, String url, int maxWidth, int maxHeight, int placeHolder, Drawable errDrawable, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || targetView == null) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        DecodeFormat decodeFormat = getDecodeFormat(config);
        // Placeholder and error are set after sizing here but before it in the ZyImageTargetView
        // overload; the builder keeps them either way, so the order has no effect.
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(decodeFormat).dontAnimate().placeholder(placeHolder).error(errDrawable).into(targetView);
    }

    /**
     * Glide下载单个图片至本地
     *
     * @param picUrl    url
     * @param localPath 下载到本地的新地址
     * @param maxWidth  bitmap的最大宽度
     * @param maxHeight bitmap的最大高度
     * @param config    bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    protected void downloadImage(final String picUrl, final String localPath, int maxWidth, int maxHeight, final Bitmap.Config config) {
        // Needs both a source url and a destination path; without either, nothing is downloaded
        // and nothing reports back.
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        // The normalized limits are copied into finals because the parameters were reassigned and
        // the anonymous Runnable can only capture effectively final locals.
        final int finalMaxWidth = maxWidth;
        final int finalMaxHeight = maxHeight;
        // The work goes to the shared thread pool because the Glide call below blocks until the
        // bitmap is ready.
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DecodeFormat decodeFormat = getDecodeFormat(config);
                    // get() blocks this pool thread until Glide finishes or fails; a failed load
                    // surfaces as ExecutionException.
                    Bitmap bitmap = Glide.with(PluginRely.getAppContext()).load(picUrl).asBitmap().override(finalMaxWidth, finalMaxHeight).format(decodeFormat).into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    // An invalid bitmap writes nothing, and with no listener in this overload the
                    // caller is never told.
                    if (!BitmapUtil.isInvalid(bitmap)) {
                        compress(bitmap, localPath);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 图片下载,会回调到主线程
     *
     * @param picUrl    url
     * @param localPath 下载到本地的新地址
     * @param listener  获取图片成功后回调imageLoaderListener.onResponse{@link ZyImageLoaderListener}
     * @param maxWidth  bitmap的最大宽度
     * @param maxHeight bitmap的最大高度
     * @param config    bitmap的色彩信息，若无要求则写Bitmap.Config.ARGB_8888
     */
    @VersionCode(79000)
    protected void downloadImage(final String picUrl, final String localPath, final ZyImageLoaderListener listener, int maxWidth, int maxHeight, final Bitmap.Config config) {
        // Both strings are required; otherwise the call returns and the listener is never invoked.
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }
        // An existing file at localPath counts as a finished download and no fetch happens. If a
        // listener is present, the file is decoded through VolleyLoader on the application
        // handler. The result is reported with fromCache true, or as an error with a null
        // placeholder if the decode gives an invalid bitmap. With no listener the method just
        // returns.
        if (FILE.isExist(localPath)) {
            if (listener != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localPath);
                        if (!BitmapUtil.isInvalid(bitmap)) {
                            listener.onResponse(bitmap, picUrl, true);
                        } else {
                            listener.onError(new Exception("Failed to load bitmap"), picUrl, null);
                        }
                    }
                });
            }
            return;
        }
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }
        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }
        final int finalMaxWidth = maxWidth;
        final int finalMaxHeight = maxHeight;
        // From here the flow matches the no-listener overload, but every outcome is posted to the
        // application handler, so the listener runs on that handler's thread, never on the pool
        // thread.
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DecodeFormat decodeFormat = getDecodeFormat(config);
                    // Declared final so the posted success Runnable can capture it.
                    final Bitmap bitmap = Glide.with(PluginRely.getAppContext()).load(picUrl).asBitmap().override(finalMaxWidth, finalMaxHeight).format(decodeFormat).into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    if (!BitmapUtil.isInvalid(bitmap)) {
                        // The file is written before the success callback is posted, so a listener
                        // that reads localPath finds it written unless compress failed.
                        compress(bitmap, localPath);
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponse(bitmap, picUrl, false);
                                }
                            });
                        }
                    } else {
                        // An invalid decode is reported as an error with a fixed message and a
                        // null placeholder.
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new Exception("Failed to download bitmap"), picUrl, null);
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Exception(e), picUrl, null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Writes bitmap as PNG to path and returns path on success. It returns an empty string when
     * the bitmap is invalid or when creating or writing the file throws. Quality 100 has no effect
     * for PNG, which is lossless.
     */
    private String compress(Bitmap bitmap, String path) {
        OutputStream ops = null;

        try {
            if (BitmapUtil.isInvalid(bitmap)) {
                path = "";
            } else {
                FILE.createEmptyFile(path);
                ops = new BufferedOutputStream(new FileOutputStream(path));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ops);
            }
        } catch (Exception e) {
            path = "";
        } finally {
            // The stream is closed on every path, including after an exception; ops is still null
            // when the bitmap was invalid or opening failed.
            FILE.close(ops);
        }

        return path;
    }
}
