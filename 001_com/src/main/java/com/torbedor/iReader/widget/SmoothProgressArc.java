/*
 * Draws a circular progress ring made of a faint full-circle track, a stroked arc starting at
 * twelve o'clock whose sweep is the drawn fraction of 360 degrees, and the percentage centred as
 * text. setProgress records where to animate from (the last drawn fraction) and the target, picks
 * a duration, and requests a redraw. Each onDraw turns elapsed uptime into a fraction t, eases it
 * through the interpolator, and blends start and target into displayProgress. It then reports that
 * value to the listener and invalidates again until the eased t reaches 1, so setProgress and
 * drawProgress share the progress and timing fields.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import app.reader.util.ThemeColors;

public class SmoothProgressArc extends View {
    public static final int INVALID_VALUE = -1;

    /**
     * Android measures arc angles clockwise from three o'clock, so -90 starts the ring at twelve
     * o'clock.
     */
    private static final int START_ANGLE = -90;
    private static final float FULL_ANGLE = 360;

    private float startAngle;
    private float sweepAngle;
    // 背景圆弧和进度圆弧画笔
    private Paint backgroundPaint, progressPaint;
    // 画百分比的画笔
    private Paint textPaint;
    private ProgressChangeListener progressChangeListener;
    // 绘制的区域
    private RectF arcBounds;

    private Interpolator interpolator;

    private long animationDuration, animationStartTime;
    // 动画起始进度和结束进度
    private float startProgress, targetProgress;
    // 当前绘制的进度
    private float displayProgress;

    /**
     * Cleared and refilled in drawProgress on every frame instead of a new builder being made per
     * draw.
     */
    private StringBuilder textBuilder = new StringBuilder(4);

    // 进度条线宽度
    private int strokeWidth;

    private int progressColor;

    /**
     * False keeps drawArc an open stroke; true would close each arc to the centre as a filled
     * wedge.
     */
    private boolean useCenter = false;

    // 哪个线程绘制
    private int ownerThreadId;

    public SmoothProgressArc(Context context) {
        super(context);
        initPaints(context);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    // 初始化各种配置
    private void initPaints(Context context) {
        // Remembers the constructing thread so refreshView can choose between invalidate and
        // postInvalidate.
        ownerThreadId = Process.myTid();
        strokeWidth = Util.dipToPixelRounded(context, 3);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(ThemeColors.applyAlpha(context.getResources().getColor(R.color.color_common_text_primary), 0.1F));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));


        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        textPaint.setTextSize(Util.dipToPixelRounded(APP.getAppContext(), 13));
        textPaint.setTextAlign(Paint.Align.CENTER);

        useCenter = false;
        startAngle = START_ANGLE;
        arcBounds = new RectF();

        interpolator = new DecelerateInterpolator(2);
    }

    public void setProgressChangeListener(ProgressChangeListener mProgressChangeListener) {
        this.progressChangeListener = mProgressChangeListener;
    }

    // 设置动画差值器
    public void setInterpolator(Interpolator i) {
        interpolator = i;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(this.progressColor);
    }

    /**
     * @param progress 进度[0 ~ 1]
     */
    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    // 设置进度，smooth为true则有动画，为false没有动画
    public void setProgress(float progress, boolean smooth) {
        targetProgress = progress;
        // A zero target snaps the drawn value to 0, so the ring restarts from empty instead of
        // animating backwards, and computeAnimationDuration then sees displayProgress as 0.
        if (targetProgress == 0) {
            displayProgress = 0;
        }
        // Starting from what was last drawn keeps a call that arrives mid-animation continuous
        // with the frame already on screen.
        startProgress = displayProgress;
        // -1 tells drawProgress to stamp the start time on its next frame, so the clock starts
        // when drawing starts, not at this call.
        animationStartTime = -1;
        if (smooth) {
            animationDuration = computeAnimationDuration();
        } else {
            animationDuration = 0;
        }
        refreshView();
    }

    // 根据进度长度设置动画时长
    private int computeAnimationDuration() {
        // Duration depends on the drawn value. From 0 toward a target below 1 it takes 12000 ms,
        // and from 0 to 1 or more it takes 50 ms. Otherwise it is 20 ms at 0.95 or above, 80 ms
        // from 0.8, and 100 ms below that, so a drawn 0.5 gives 100.
        if (displayProgress == 0) {// 当前显示进度为0
            return (this.targetProgress < 1.f) ? 12000 : 50;
        }
        return displayProgress >= 0.95 ? 20 :
                (displayProgress >= 0.8 ? 80 : 100);
    }

    public float getTargetProgress(){
        return targetProgress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 计算圆弧绘制的矩形区域
        arcBounds.set(0, 0, getWidth(), getHeight());
        // A stroke is centred on its path, so insetting by half the width keeps the whole line
        // inside the view; a 6 px stroke moves each edge in 3 px.
        arcBounds.inset(strokeWidth / 2.f, strokeWidth / 2.f);//使边界收缩半个线宽距离
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }

    protected void drawProgress(Canvas canvas) {
        float t;
        // 先计算动画点的位置
        long now = SystemClock.uptimeMillis();
        if (animationDuration == 0) {//0为没有动画
            t = 1;
        } else {//有动画
            if (animationStartTime == -1) {//-1表示还未开始
                animationStartTime = now;
            }
            // Clamps t to [0,1]: a clock that has not advanced gives 0, and anything past the
            // duration gives 1.
            if (now - animationStartTime <= 0) {
                t = 0;
            } else if (now - animationStartTime >= animationDuration) {
                t = 1;
            } else {
                t = ((float) (now - animationStartTime)) / animationDuration;
            }
        }
        // With the default DecelerateInterpolator(2) the curve is 1-(1-t)^4, so half the duration
        // already yields 0.9375.
        t = interpolator.getInterpolation(t);
        //绘制背景圆弧
        canvas.drawArc(arcBounds, startAngle, FULL_ANGLE, useCenter, backgroundPaint);

        // Example: start 0.2, target 0.6 and eased t 0.9375 give 0.575 and a sweep of 207 degrees.
        displayProgress = startProgress + (targetProgress - startProgress) * t;
        sweepAngle = FULL_ANGLE * displayProgress;
        //绘制进度的圆弧
        canvas.drawArc(arcBounds, startAngle, sweepAngle, useCenter, progressPaint);
        //绘制百分比
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // Centres the text's box vertically: height minus half the leftover space minus the
        // descent; for height 100, top -14 and bottom 4 the baseline is 100 - 41 - 4 = 55.
        float textBaseY = getHeight() - (getHeight() - fontHeight) / 2 - fontMetrics.bottom;

        textBuilder.delete(0, textBuilder.length());
        // The int cast truncates, so 0.575 reads 57% and 0.999 still reads 99%.
        textBuilder.append((int)(displayProgress * 100)).append("%");
        canvas.drawText(textBuilder.toString(), getWidth() / 2, textBaseY, textPaint);

        notifyProgressChanged(displayProgress);

        // Each invalidate schedules the next frame; once the eased t equals 1 the loop stops with
        // the ring on the target.
        if (t != 1) {
            invalidate();
        }
    }

    private void notifyProgressChanged(float currentProgress) {
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChanged(currentProgress);
        }
    }

    private void refreshView() {
        // invalidate belongs on the UI thread, so calls from a thread other than the one that
        // built the view use postInvalidate, which queues the redraw instead.
        if (ownerThreadId != Process.myTid())
            postInvalidate();
        else
            invalidate();
    }

    /**
     * Receives the drawn fraction on every frame of drawProgress, not only the final target.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(float currentProgress);
    }
}
