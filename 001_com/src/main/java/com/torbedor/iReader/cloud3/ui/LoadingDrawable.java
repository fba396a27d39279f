/*
 * Draws a looping loading animation of two dots, 9dp wide, that move toward each other inside a
 * 40dp strip. Each draw call paints both dots and schedules frameRunnable 20 ms later. The
 * runnable moves the left dot by the elapsed time times the speed, bounces it at the edges,
 * mirrors the right dot and invalidates, which leads to the next draw. The animation goes on only
 * while the host keeps drawing the drawable.
 */
package com.torbedor.iReader.cloud3.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class LoadingDrawable extends Drawable {

    private Paint paint;
    private Handler handler;
    private boolean leftToRight = true;
    /**
     * Set so one pass across the free width takes 500 ms. Its sign flips at each bounce.
     */
    private float speed;// px/ms，小球移动速率
    private float totalWidth;// 动画总宽度
    private float dotDiameter;
    private float dotRadius;
    private float leftDotX;
    private float rightDotX;
    private float centerY;
    private long frameDelay = 20; // 刷新间隔(ms)

    /**
     * The dot drawn first, so the end-colored dot covers it where they overlap. The order swaps
     * after each bounce.
     */
    private int colorStart = Color.parseColor("#eab16e");
    private int colorEnd = Color.parseColor("#eb746e");

    private long lastFrameTime;

    public LoadingDrawable() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The bounds are fixed at the full width and one dot height.
        totalWidth = Util.dipToPixelRounded(APP.getAppContext(), 40);
        dotDiameter = Util.dipToPixelRounded(APP.getAppContext(), 9); // 小球直径
        setBounds(0, 0, (int) totalWidth, (int) dotDiameter);
        dotRadius = dotDiameter / 2f;// 小球半径
        // Example: at 120 px width and a 27 px dot, the speed is (120 - 27) * 2 / 1000 = 0.186
        // px/ms, so the dot crosses the 93 px of free width in 500 ms.
        speed = (totalWidth - dotDiameter) * 2f / 1000f;

        leftDotX = dotRadius;
        rightDotX = totalWidth - dotRadius;
        centerY = dotRadius;

        // The Handler binds to the Looper of the thread that builds this drawable, so frames run
        // on that thread.
        handler = new Handler();
    }

    @Override
    public void draw(Canvas canvas) {
        if (leftToRight) {
            paint.setColor(colorStart);
            canvas.drawCircle(leftDotX, centerY, dotRadius, paint);
            paint.setColor(colorEnd);
            canvas.drawCircle(rightDotX, centerY, dotRadius, paint);
        } else {
            paint.setColor(colorEnd);
            canvas.drawCircle(rightDotX, centerY, dotRadius, paint);
            paint.setColor(colorStart);
            canvas.drawCircle(leftDotX, centerY, dotRadius, paint);
        }

        // Records when this frame was drawn, so the next step moves by the real time passed since
        // then. Removing the pending callback keeps only one frame scheduled when draw runs more
        // than once.
        lastFrameTime = SystemClock.elapsedRealtime();
        handler.removeCallbacks(frameRunnable);
        handler.postDelayed(frameRunnable, frameDelay);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    private Runnable frameRunnable = new Runnable() {

        @Override
        public void run() {
            // Bounce example: width 120, radius 13.5, leftDotX 105, speed 0.186 and dt 20 give
            // 108.72. That is 2.22 past 106.5, so leftDotX becomes 104.28 and the speed turns
            // negative.
            long dt = SystemClock.elapsedRealtime() - lastFrameTime;
            LOG.I("LoadingDrawable", "dt:" + dt);
            leftDotX += dt * speed;// 根据时间流逝计算小球在x轴的位移
            if (leftDotX <= dotRadius) {
                leftToRight = true;
                speed = -speed;
                float extraShift = dotRadius - leftDotX;// 越界部分反弹
                leftDotX = dotRadius + extraShift;
            } else if (leftDotX >= totalWidth - dotRadius) {
                leftToRight = false;
                speed = -speed;
                float extraShift = leftDotX - (totalWidth - dotRadius);// 越界部分反弹
                leftDotX = totalWidth - dotRadius - extraShift;
            }
            // The right dot always mirrors the left dot, so the two cross in the middle.
            rightDotX = totalWidth - leftDotX;
            invalidateSelf();
        }
    };
}
