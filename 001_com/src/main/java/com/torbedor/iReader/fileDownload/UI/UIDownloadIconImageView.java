/*
 * Provides an ImageView that darkens itself while pressed. dispatchTouchEvent sets the flag on
 * down and clears it on up, setPressed stores it and posts a redraw, and dispatchDraw paints the
 * shade over the normal content.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class UIDownloadIconImageView extends ImageView {

    private Paint paint;
    private boolean pressed;

    public UIDownloadIconImageView(Context context) {
        super(context);
        initPaint();
    }

    public UIDownloadIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public UIDownloadIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
    }
    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Black at alpha 30 of 255 gives a light shade over the whole clip area.
        if (pressed) {
            paint.setARGB(30, 0, 0, 0);
            canvas.drawRect(canvas.getClipBounds(), paint);
        }
    }

    @Override public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        postInvalidate();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched first and its result returned unchanged; only down and up change
        // the pressed flag here.
        boolean flag = super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;
            default:
                break;
        }
        return flag;
    }
}
