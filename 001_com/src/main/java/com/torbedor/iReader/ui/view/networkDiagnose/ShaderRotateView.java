/*
 * Draws a disc that is either a rotating sweep gradient or a solid result colour. start clears the
 * result colour and sets running; onDraw then advances the angle and schedules the next frame for
 * as long as running stays true. showResult stops that loop and picks one of two resource colours
 * for the solid disc. The gradient is built in onSizeChanged, so nothing sweeps before the view
 * has a size.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * The radar of the network diagnosis: a sweep that turns while the checks run, then a disc in the
 * colour of the result (the fragment's normal or abnormal colour).
 */
public class ShaderRotateView extends View {
    /**
     * At 60 frames per second this makes one full turn per second, since 360 / 6 = 60 frames.
     */
    private static final float DEGREES_PER_FRAME = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private SweepGradient shader;
    private float degrees;
    private boolean running;
    /**
     * The value 0 means no result yet and makes onDraw draw the sweep.
     */
    private int resultColor;

    public ShaderRotateView(Context context) {
        super(context);
    }

    public ShaderRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        running = true;
        resultColor = 0;
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    public void showResult(boolean success) {
        running = false;
        resultColor = getResources().getColor(success ? R.color.colorOther4 : R.color.color_common_text_accent);
        invalidate();
    }

    public void release() {
        running = false;
        // With the shader gone, onDraw paints nothing until a later size change builds a new one.
        shader = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centred on the view, the gradient runs around the circle from transparent to the accent
        // colour.
        shader = new SweepGradient(w / 2f, h / 2f, Color.TRANSPARENT, getResources().getColor(R.color.colorOther4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so the disc fits inside the view.
        float radius = Math.min(cx, cy);
        if (resultColor != 0) {
            paint.setShader(null);
            paint.setColor(resultColor);
            canvas.drawCircle(cx, cy, radius, paint);
        } else if (shader != null) {
            // Rotating the shader's local matrix about the centre turns the sweep without moving
            // the circle.
            matrix.setRotate(degrees, cx, cy);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        if (running) {
            // Kept within 0 to 360 so the angle never grows without bound.
            degrees = (degrees + DEGREES_PER_FRAME) % 360;
            // Requests the next display frame; once running is false, the last frame drawn stays.
            postInvalidateOnAnimation();
        }
    }
}
