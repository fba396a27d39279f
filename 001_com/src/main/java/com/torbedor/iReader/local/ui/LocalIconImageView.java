/*
 * Shows either a resource icon or an image file decoded at a reduced power-of-two size.
 */
package com.torbedor.iReader.local.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 本地图片列表的缩略图：文件夹显示图标，图片按控件大小采样后显示
 */
public class LocalIconImageView extends ImageView {
    private static final int THUMB_SIZE_DP = 48;

    public LocalIconImageView(Context context) {
        super(context);
    }

    public LocalIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSrcBitmap(int resId) {
        setImageResource(resId);
    }

    public void setSrcBitmapPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        int size = (int) (THUMB_SIZE_DP * getResources().getDisplayMetrics().density);
        int sample = 1;
        // Doubles the sample while both halved sides stay at least 48dp; at density 2 (96px) a
        // 1000x800 image stops at sample 8, decoding about 125x100.
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        setImageBitmap(bitmap);
    }
}
