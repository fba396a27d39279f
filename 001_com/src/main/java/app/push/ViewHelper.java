/*
 * Helpers for message list screens: loading images into plain and animated image views, attaching
 * a scroll listener chosen by network level, and requesting the message init time. Both image
 * loaders tag the view with the requested URI and apply only a result whose URL still matches that
 * tag, so a recycled view never shows an image meant for an earlier row.
 */
package app.push;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.message.data.ActionCallback;
import com.torbedor.iReader.message.data.ActionClient;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.iReader.ui.view.widget.PauseOnScrollListener;

import network.NetworkLevel;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewHelper {

    public static void loadImage(final ImageView imageView, String uri, int width, int height) {
        // Clearing the bitmap first stops a reused view from showing its old image while the new
        // one loads.
        imageView.setImageBitmap(null);
        imageView.setTag(uri);

        ZyImageLoader.getInstance().get(uri, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean testDrawableImage) {
                Object tag = imageView.getTag();
                if (tag != null && tag instanceof String) {
                    // A null or recycled bitmap, or one for a URI the view no longer holds, is
                    // dropped; load errors leave the view blank.
                    if (tag.equals(url) && bitmap != null && !bitmap.isRecycled()) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable err_drawable) {
            }
        }, width, height);
    }

    public static void loadAnimImage(final AnimImageView imageView, String uri, int width, int height) {
        imageView.setImageBitmap(null, false);
        imageView.setTag(uri);

        ZyImageLoader.getInstance().get(uri, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean testDrawableImage) {
                Object tag = imageView.getTag();
                if (tag != null && tag instanceof String) {
                    if (tag.equals(url) && bitmap != null && !bitmap.isRecycled()) {
                        // The loader's testDrawableImage flag is inverted and passed as the second
                        // argument of setImageBitmap.
                        boolean isFromNet = !testDrawableImage;
                        imageView.setImageBitmap(bitmap, isFromNet);
                    }
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable err_drawable) {
            }
        }, width, height);
    }

    /**
     * 在需要的地方设置： 列表滑动过程中不加载图片，停止滑动时加载图片
     */
    public static void addPauseOnScrollListener(RecyclerView mView,
                                                 RecyclerView.OnScrollListener customScrollListener) {
        // Rejects a null view before its context is read.
        if (mView == null) {
            throw new IllegalArgumentException("mView 不能为空");
        }
        PauseOnScrollListener mListener = null;
        final int networkLevel = NetworkLevel.getLevel(mView.getContext());
        // Levels 3, 2 and 1 each pick a PauseOnScrollListener with different pause flags, wrapping
        // the custom listener; any other level skips the wrapper and adds the custom listener
        // directly, or nothing when it is null.
        if (networkLevel == 3) {
            mListener = new PauseOnScrollListener(false, false, customScrollListener);
        } else if (networkLevel == 2) {
            mListener = new PauseOnScrollListener(false, true, customScrollListener);
        } else if (networkLevel == 1) {
            mListener = new PauseOnScrollListener(true, true, customScrollListener);
        }
        if (mListener != null) {
            mView.addOnScrollListener(mListener);
        } else if (customScrollListener != null) {
            mView.addOnScrollListener(customScrollListener);
        }
    }

    public static void initMessages() {
        ActionClient client = new ActionClient();
        // On success the raw "body" string is stored as the message init time, and a missing body
        // stores an empty string; unparseable JSON and failed requests leave the stored value
        // unchanged.
        client.requestRaw("/zybk/api/message/init", new ActionCallback() {
            @Override
            public void onActionSuccess(Object response) {
                saveTime((String) response);
            }

            @Override
            public void onActionFailed(Object response) {
                ignoreFailure((String) response);
            }

            public void saveTime(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String data = object.optString("body");
                    PushManager2.getInstance().setMessageInitTime(data);
                } catch (JSONException ignored) {
                }
            }

            public void ignoreFailure(String response) {
            }
        });
    }

}
