/*
 * Draws an emoticon in editor text, sized from the format parsed out of its save string. The
 * bitmap comes from the image cache when present. Otherwise an empty placeholder is shown while a
 * load is posted to the app handler, and a matching response replaces the icon and asks the held
 * callback to invalidate this drawable. Each draw copies the stored filter and current bounds onto
 * the inner icon.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.lang.ref.SoftReference;

public class EmotDrawable extends BitmapDrawable {

    //先占位 后加载
    private BitmapDrawable                   iconDrawable;
    private ZyEditorHelper.EmotSaveFormat    saveFormat;
    /**
     * Held softly, so the callback may be gone by the time a load finishes; the check in the
     * response handler then skips it.
     */
    private SoftReference<EmotSpan.EmotCallback> callbackRef;
    private ColorFilter                          colorFilter;


    public EmotDrawable(String saveStr) {
        saveFormat = ZyEditorHelper.getEmotSaveFormat(saveStr);
        initIcon();
    }

    /**
     * A null callback keeps any earlier one in place.
     */
    public void setEmotCallback(EmotSpan.EmotCallback callback) {
        if (callback != null) {
            callbackRef = new SoftReference<>(callback);
        }
    }

    private void initIcon() {
        // An unparsed save string leaves zero bounds and no icon, so draw adds nothing of its own.
        if (saveFormat == null) {
            return;
        }
        //首次获取格式对应的尺寸
        int width = Util.dipToPixelRounded(APP.getAppContext(), saveFormat.width / 3);
        int height = Util.dipToPixelRounded(APP.getAppContext(), saveFormat.height / 3);
        this.setBounds(0, 0, width, height);

        //先看缓存中有没有
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), ZyEditorHelper.getEmotIconPath(saveFormat.emotId));
        if (bitmap != null && !bitmap.isRecycled()) {
            iconDrawable = new BitmapDrawable(bitmap);
        } else {
            //设置一个空白占位 避免空指针
            iconDrawable = new BitmapDrawable();
            // The placeholder has no bitmap, so draw skips it until a loaded bitmap replaces it.
            loadIconFromNetwork();
        }
    }

    private void loadIconFromNetwork() {
        final String url = URL.appendURLParam(URL.URL_EDITOR_EMOT_IMG + saveFormat.emotId);
        final String filePath = ZyEditorHelper.getEmotIconPath(saveFormat.emotId);

        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(url, filePath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // Responses whose cache key is not this icon's file path, ignoring case,
                        // are dropped.
                        if (response.mBitmap != null && !response.mBitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase
                                (filePath)) {
                            // 更新Drawable 并触发重绘
                            applyBitmap(response.mBitmap);
                            if (callbackRef != null && callbackRef.get() != null) {
                                callbackRef.get().invalidateDrawable(EmotDrawable.this);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                });
            }
        });
    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            iconDrawable = new BitmapDrawable(bitmap);
            invalidateSelf();
        } else {
            // A null or recycled bitmap drops the icon, which draw then skips.
            iconDrawable = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (iconDrawable != null && iconDrawable.getBitmap() != null && !iconDrawable.getBitmap().isRecycled()) {
            // Copied on each draw, so filter and bounds changes also reach an icon that replaced
            // the placeholder later.
            iconDrawable.setColorFilter(colorFilter);
            iconDrawable.setBounds(getBounds());
            iconDrawable.draw(canvas);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only stored here; the filter reaches the inner icon at the next draw.
        colorFilter = cf;
    }

}
