package com.torbedor.iReader.ui.extension.pop.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

/**
 * An ImageView that paints an optional background layer under its image and an optional cover
 * layer over it, both stretched to the clip bounds. The constructor chosen picks the background
 * source: a resource bitmap, which may be a nine-patch, or a solid colour. setCover(true) loads
 * the selection cover from the theme and falls back to the plain resource. setCover(false) drops
 * the cover. Each call redraws the view.
 */
@SuppressLint("ViewConstructor")
public class GalleryDrawableItem extends ImageView {

    /**
     * A bgImageID of -1 leaves no background. A selectBGId of -1 means setCover never finds a
     * cover to show.
     */
    public GalleryDrawableItem(Context context, int bgImageID, int selectBGId) {
        super(context);
        this.selectBgId = selectBGId;
        this.rectPaint = new Paint();
        rectPaint.setColor(getResources().getColor(R.color.transparent));
        rectPaint.setStyle(Paint.Style.STROKE);
        setBgImage(bgImageID);
        rectColor = 0;
    }

    public GalleryDrawableItem(Context context, int color, int selectBgId, boolean bgColor) {
        super(context);
        this.selectBgId = selectBgId;
        this.rectPaint = new Paint();
        rectPaint.setColor(getResources().getColor(R.color.transparent));
        rectPaint.setStyle(Paint.Style.STROKE);
        // A colour of 0 leaves the background unset.
        setBgColor(color);
        rectColor = 0;
    }

    public void setRectColor(int color) {
        rectColor = color;
        rectPaint.setColor(color);
        // The alpha is set after the colour, so the given colour's own alpha is replaced with 100
        // out of 255.
        rectPaint.setAlpha(100);
    }

    public void setBgColor(int bgColor) {
        // 0 counts as no colour, so fully transparent black cannot be used as a background.
        if (bgColor != 0) {
            backgroundDrawable = new ColorDrawable(bgColor);
        }
    }

    public void setBgImage(int bgImg) {
        if (bgImg != -1) {

            Bitmap bm = VolleyLoader.getInstance().get(APP.getAppContext(), bgImg);
            byte[] modelBytes = bm.getNinePatchChunk();
            // A bitmap carrying nine-patch data becomes a NinePatchDrawable and stretches by its
            // patches. Otherwise it is scaled as a plain bitmap.
            if (modelBytes != null) {

                backgroundDrawable = new NinePatchDrawable(bm, modelBytes, new Rect(), "XML 9-patch");
            } else {

                backgroundDrawable = new BitmapDrawable(bm);
            }
        }
    }

    public void setCover(boolean flag) {
        if (flag) {
            // The cover is resolved once and reused until setCover(false) clears it.
            if (coverDrawable == null) {
                if (selectBgId != -1) {

                    // The current theme's drawable takes precedence. The app's own resource is the
                    // fallback when the theme has none.
                    coverDrawable = APP.mITheme.theme(selectBgId);
                    if (coverDrawable == null) {

                        coverDrawable = getResources().getDrawable(selectBgId);
                    }
                }
            }

        } else {
            coverDrawable = null;
        }
        // Redraws so that the cover change shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both layers fill the whole clip area: the background is drawn before super.onDraw, under
        // the image drawable, and the cover after it, over the image.
        Rect bound = canvas.getClipBounds();

        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(bound);
            backgroundDrawable.draw(canvas);
        }
        super.onDraw(canvas);

        if (coverDrawable != null) {
            coverDrawable.setBounds(bound);
            coverDrawable.draw(canvas);
        }
    }

    private int rectColor;
    private Paint rectPaint;
    private Drawable coverDrawable;
    private Drawable backgroundDrawable;
    protected int selectBgId = -1;
}
