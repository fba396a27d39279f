/*
 * An ImageView that stretches its image inside the padding and paints four shadow bitmaps into the
 * padding strips around it. init loads the bitmaps through VolleyLoader and sets 3 dp padding on
 * the left, top and right and 6 dp at the bottom, and drawShadows fills exactly those strips after
 * the image is drawn. On detach, a DrawableCover drawable is told that it left the window.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class ShadowImageView extends ImageView {
    private Bitmap leftShadow;
    private Bitmap rightShadow;
    private Bitmap topShadow;
    private Bitmap bottomShadow;
    private Rect drawRect;
    /**
     * Pixel width of the left, top and right shadow strips; bottomPadding is the height of the
     * bottom strip.
     */
    private int sidePadding;
    private int bottomPadding;

    public ShadowImageView(Context context) {
        super(context);
        init(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        leftShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
        rightShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
        topShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
        bottomShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
        sidePadding = Util.dipToPixel(APP.getAppContext(), 3);
        bottomPadding = Util.dipToPixel(APP.getAppContext(), 6);
        setPadding(sidePadding, sidePadding, sidePadding, bottomPadding);
        // FIT_XY stretches the image over the whole padded area, ignoring its aspect ratio.
        setScaleType(ScaleType.FIT_XY);
        drawRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shadows are drawn after super so that they lie over the image edges.
        super.onDraw(canvas);
        drawShadows(canvas);
    }

    protected void drawShadows(Canvas canvas) {
        // The side strips run between the top and bottom strips, so the corners come from the top
        // and bottom bitmaps; in a 100x150 view with 9 px sides and an 18 px bottom, the left
        // strip is (0,9)-(9,132), the top (0,0)-(100,9) and the bottom (0,132)-(100,150).
        drawRect.set(0, sidePadding, sidePadding, getHeight() - bottomPadding);
        // A null source rect scales the whole bitmap into drawRect.
        canvas.drawBitmap(leftShadow, null, drawRect, null);
        drawRect.set(0, 0, getWidth(), sidePadding);
        canvas.drawBitmap(topShadow, null, drawRect, null);
        drawRect.set(getWidth() - sidePadding, sidePadding, getWidth(), getHeight() - bottomPadding);
        canvas.drawBitmap(rightShadow, null, drawRect, null);
        drawRect.set(0, getHeight() - bottomPadding, getWidth(), getHeight());
        canvas.drawBitmap(bottomShadow, null, drawRect, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any exception is printed and swallowed, so super.onDetachedFromWindow still runs.
        try {
            Drawable drawable = getDrawable();
            if(drawable instanceof DrawableCover){
                DrawableCover drawableCover=(DrawableCover)drawable;
                if(drawableCover!=null){
                    drawableCover.detachFromWindow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }
}
