/*
 * Shows a skin preview bitmap, or a default one, above a fixed 36 dp strip, sized to a fixed
 * aspect ratio and darkened over its whole area while pressed. onMeasure picks the width and
 * derives the height, onSizeChanged caches the image rect and the full rect that onDraw uses, and
 * onTouchEvent keeps the pressed and moved flags that decide whether the overlay is drawn.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class SkinItemView extends View {
    private Bitmap image;
    private Bitmap defaultBitmap;
    private Paint bitmapPaint;
    private Paint overlayPaint;
    private Rect drawRect;
    private Rect fullRect;
    /**
     * Height of the strip left free below the image; it is included in the measured height but
     * excluded from the image rect.
     */
    private final int bottomHeight = Util.dipToPixel(getContext(), 36);

    private boolean pressed;
    /**
     * Sticky within a gesture: once the finger leaves the view, the overlay stays off until the
     * next ACTION_DOWN resets it.
     */
    private boolean moved;

    public SkinItemView(Context context) {
        super(context);
        init(context);
    }

    public SkinItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SkinItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        drawRect = new Rect();
        fullRect = new Rect();
        defaultBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.theme_list_default);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at alpha 0x19 (25 of 255, about 10%) gives a light press shade.
        overlayPaint.setColor(0x19000000);
        overlayPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Unless the width is exact, it becomes 462/1080 of the display width, capped by the
        // offered size under AT_MOST; a 1080 px display gives 462, and an AT_MOST of 400 gives
        // 400.
        if(MeasureSpec.EXACTLY != mode){
            width = DeviceInfor.DisplayWidth() * 462/1080;
            if(MeasureSpec.AT_MOST == mode){
                width = Math.min(MeasureSpec.getSize(widthMeasureSpec),width);
            }
        }
        LOG.E("onMeasure", "SkinImageView onMeasure width:" + width + " height:" +width * 360 / 462);
        // The image area keeps a 462:360 ratio and the strip is added below, so a width of 462
        // gives a height of 360 plus bottomHeight; the log shows only the image part.
        setMeasuredDimension(width, width * 360 / 462+bottomHeight);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap makes onDraw fall back to the default bitmap.
        image = bitmap;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The image rect leaves out the bottom strip, while the overlay covers the full rect.
        drawRect.set(0, 0, getWidth(), getHeight() - bottomHeight);
        fullRect.set(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            canvas.drawBitmap(image, null, drawRect, bitmapPaint);
        } else {
            canvas.drawBitmap(defaultBitmap, null, drawRect, bitmapPaint);
        }
        if(pressed && !moved)
            canvas.drawRect(fullRect, overlayPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                moved = false;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                pressed = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                // Sets moved once a move point leaves the view; |= keeps it true for the rest of
                // the gesture.
                moved |= !fullRect.contains((int) event.getX(), (int) event.getY());
                invalidate();
                break;
        }
        // Returns View's own result, so clicks and long presses are still handled by the
        // superclass.
        return super.onTouchEvent(event);
    }
}
