/*
 * TextView guide bubble that can draw a dark rounded box with an upward pointer above its text,
 * plus a pulsing red touch dot whose x position depends on alignType. Nothing, not even the text,
 * is drawn until showAt sets an alignment. showAt then starts an animation that repeats forever;
 * each frame stores its progress and invalidates, and onDraw sizes the rings from it. Drawing uses
 * the TextView's own paint, so the box height follows the text's font metrics.
 */
package com.torbedor.iReader.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class GuiTouchView extends TextView {
    private Context context;
    private Paint paint;
    private int offset;
    private boolean showRect = true;
    private float animProgress = 0.0f;
    private RepeatAnimation animation = new RepeatAnimation();
    /**
     * -1 means not placed yet; showAt replaces it.
     */
    private int alignType = -1;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    private Path path;

    public GuiTouchView(Context context) {
        super(context);
        init(context);
    }

    public GuiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = getPaint();
        path = new Path();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Returning before super.onDraw also hides the text until showAt is called.
        if (alignType == -1) {
            return;
        }
        path.reset(); // 清除掉旧的点
        paint.setAntiAlias(true);
        paint.setARGB(200, 0, 0, 0);
        // Values other than the three ALIGN constants keep this centred default.
        int marginLeft = getWidth() / 2;
        switch (alignType) {
            case ALIGN_LEFT:
                // Left and right both sit 27 dp from their edge, and offset is added in either
                // case, so a positive offset always moves right.
                marginLeft = dipToPx(context, 27) + offset;
                break;
            case ALIGN_CENTER:
                marginLeft = getWidth() / 2;
                break;
            case ALIGN_RIGHT:
                marginLeft = getWidth() - dipToPx(context, 27) + offset;
                break;
        }

        // The pointer's apex is 20 dp above the top padding and its base 10 dp above. The box runs
        // from that base down to paddingTop + 13 dp + the text height, across the full width, with
        // a corner radius of 20 px rather than dp.
        if (showRect) {
            path.moveTo(marginLeft, getPaddingTop() - dipToPx(context, 20));
            path.lineTo(marginLeft - dipToPx(context, 10), getPaddingTop() - dipToPx(context, 10));
            path.lineTo(marginLeft + dipToPx(context, 10), getPaddingTop() - dipToPx(context, 10));
            path.close(); // 使这些点构成封闭的多边形
            canvas.drawPath(path, paint);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            RectF mRectF = new RectF(0, getPaddingTop() - dipToPx(context, 10), getWidth(), getPaddingTop() + dipToPx(context, 13) + fm.bottom - fm.top);
            canvas.drawRoundRect(mRectF, 20, 20, paint);
        }
        super.onDraw(canvas);


        // The rings follow the same capped scale as GuiTextView, centred 27 dp from the top at
        // marginLeft.
        float scale = animProgress * 100;
        if (animProgress > 0.5f) {
            if (scale > 75) {
                scale = 75;
            }
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(marginLeft, dipToPx(context, 27), dipToPx(context, (int) scale / 5 + 12), paint);
        }
        if (animProgress > 0.25f) {
            if (scale > 50) {
                scale = 50;
            }
            paint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(marginLeft, dipToPx(context, 27), dipToPx(context, (int) scale / 5 + 12), paint);
        }
        if (animProgress > 0.0f) {
            if (scale > 25) {
                scale = 25;
            }
            paint.setARGB(127, 232, 85, 77);
            canvas.drawCircle(marginLeft, dipToPx(context, 27), dipToPx(context, (int) scale / 5 + 12), paint);
        }
        paint.setARGB(255, 232, 85, 77);
        canvas.drawCircle(marginLeft, dipToPx(context, 27), dipToPx(context, 12), paint);
    }

    /**
     * Adding 1 before truncating rounds any fraction up, and whole results also gain 1: 27 dp
     * gives 55 px at density 2.0 and 41 px at 1.5.
     */
    public final int dipToPx(Context context, int value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()) + 1.0f);
    }

    /**
     * Position is stored before the animation starts, so the first animated frame already has an
     * alignment; calling again restarts the animation.
     */
    public void showAt(int alignType, int offset) {
        this.offset = offset;
        this.alignType = alignType;
        animation.setDuration(1000);
        startAnimation(animation);
    }

    /**
     * False hides only the box and pointer; the text and the dot are still drawn.
     */
    public void setIsShowRect(boolean isShow) {
        showRect = isShow;
    }

    private class RepeatAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(Animation.RESTART);
            // The loop never ends by itself; it runs until the view's animation is cleared or
            // replaced.
            setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            animProgress = interpolatedTime;
            invalidate();
        }
    }
}
