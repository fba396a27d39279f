/*
 * Draws a voice indicator that shows a static icon bitmap when idle, and a background bitmap with
 * five white bars oscillating as sine waves while animating. onBoundsChange lays out the bars from
 * the bounds size. The ValueAnimator then repeats a 0→1 progress every 500 ms, recomputes each
 * bar's rectangle and invalidates the weakly held view, whose redraw calls draw. start and stop
 * toggle the animating flag, which both the update listener and draw read to decide what to do.
 */
package app.voice;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VoiceWaveDrawable extends Drawable {

    /**
     * Held weakly so the drawable does not keep the view alive; start, stop, draw and the update
     * listener all do nothing once it is cleared.
     */
    private WeakReference<View> viewRef;
    /**
     * Same size as the bounds given to onBoundsChange but with left and top at 0; it stays null
     * until the first bounds change.
     */
    private Rect bounds;
    private float progress = 0;
    /**
     * One sixteenth of the content width, which is 80% of the bounds width, computed in integer
     * division before widening to float.
     */
    private float barWidth = 0;
    // 最大振幅
    private int maxAmplitude = 0;
    /**
     * White anti-aliased fill used for every bar.
     */
    private Paint paint;

    /**
     * Five bars created in the constructor; their positions and base heights are filled in by
     * onBoundsChange.
     */
    private List<Line> lines;
    private ValueAnimator animator;
    /**
     * True between start and stop; it selects the background bitmap and enables bar drawing and
     * updates.
     */
    private boolean animating;
    private Bitmap bgBitmap;
    private Bitmap iconBitmap;

    public VoiceWaveDrawable(View view, float ratio) {
        viewRef = new WeakReference<View>(view);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        lines = new ArrayList<>();

        // The bar count must match computeBarHeight, which gives heights only for indexes 0 to 4
        // and 0 for any other.
        for (int i = 0; i < 5; i++) {
            Line line = new Line();
            line.rect = new RectF();
            // Random phase in [0, 2π) truncated to an int, so it is 0 to 6; for example, a random
            // value of 0.5 gives 3.14 and then 3.
            line.phase = (int) (Math.random() * 2 * Math.PI);
            lines.add(line);
        }

        bgBitmap = VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice_bg);
        iconBitmap = VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice);
        // Linear, endlessly restarting 0→1 run, so each bar goes through one full sine period
        // every 500 ms.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates that arrive after stop has cleared the flag leave the bars unchanged.
                if (!animating) {
                    return;
                }
                progress = (float) animation.getAnimatedValue();
                for (int i = 0; i < lines.size(); i++) {
                    Line line = lines.get(i);
                    int barHeight = line.barHeight;
                    int extend = computeExtend((float) (progress * 2 * Math.PI), (int) line.phase);
                    // Each bar is centred on posX with barWidth and on centerY with height
                    // barHeight plus extend. For bounds 100 high, the content height is 80,
                    // maxAmplitude is 16 and the middle bar's base height is 56, so it swings
                    // between 40 and 72.
                    line.rect.set(line.posX - barWidth / 2, line.centerY - (barHeight + extend) / 2, line.posX + barWidth / 2, line.centerY + (barHeight + extend) / 2);
                }
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().invalidate();
                }
            }
        });
    }

    /**
     * Recomputes the layout from the new size only, ignoring the bounds' left and top offsets.
     */
    @Override
    protected void onBoundsChange(Rect b) {
        super.onBoundsChange(b);
        int w = b.right - b.left;
        int h = b.bottom - b.top;
        bounds = new Rect(0, 0, w, h);
        int width = (int) (w * 0.8F);
        int height = (int) (h * 0.8F);
        barWidth = width / 16;
        maxAmplitude = height / 5;
        // Bar positions and heights are updated only for a non-empty content area; otherwise the
        // previous values stay.
        if (width > 0 && height > 0) {
            // Bars sit at 1/6 to 5/6 of the content width. For a bounds width of 100, widthSpace
            // is 13 and the start is 10, giving bars at x = 23, 36, 49, 62 and 75.
            int widthSpace = width / 6;
            int positionX = bounds.centerX() - width / 2;
            for (int i = 0; i < lines.size(); i++) {
                positionX += widthSpace;
                Line line = lines.get(i);
                line.barHeight = computeBarHeight(i, height);
                line.posX = positionX;
                line.centerX = positionX;
                // Bars are centred vertically on the full bounds height, not the 80% content area.
                line.centerY = h / 2;
            }
        }
    }

    /**
     * Draws nothing when the view is gone or not VISIBLE, or when the bounds have no height.
     */
    @Override
    public void draw(Canvas canvas) {
        if (viewRef == null || viewRef.get() == null || viewRef.get().getVisibility() != View.VISIBLE) {
            return;
        }
        if (bounds.height() == 0) {
            return;
        }
        // The bitmap is drawn first so the bars appear on top of it.
        drawBitmap(canvas, animating);
        if (animating) {
            drawLines(canvas);
        }
    }

    private void drawBitmap(Canvas canvas, boolean isAnim) {
        // A null source rectangle scales the whole bitmap to fill the bounds.
        canvas.drawBitmap(isAnim ? bgBitmap : iconBitmap, null, bounds, null);
    }

    private void drawLines(Canvas canvas) {
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            canvas.drawRoundRect(line.rect, line.centerX, line.centerY, paint);
        }
    }

    /**
     * The flag check keeps a second start from restarting an animator that is already running.
     */
    public void start() {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        if (!animating) {
            animating = true;
            animator.start();
        }
    }

    public void stop() {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        // The flag is cleared before cancelling, so draw falls back to the icon bitmap at the next
        // redraw.
        animating = false;
        animator.cancel();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * Returns maxAmplitude·sin(phase + x) truncated to an int, in the range -maxAmplitude to
     * maxAmplitude.
     */
    private int computeExtend(float x, int phase) {
        return (int) (maxAmplitude * Math.sin(phase + x));
    }

    /**
     * Gives a symmetric profile of 30%, 50%, 70%, 50% and 30% of the content height.
     */
    private int computeBarHeight(int i, int height) {
        switch (i) {
            case 0:
                return (int) (height * 0.3);
            case 1:
                return (int) (height * 0.5);
            case 2:
                return (int) (height * 0.7);
            case 3:
                return (int) (height * 0.5);
            case 4:
                return (int) (height * 0.3);
            default:
                return 0;
        }
    }

    /**
     * Per-bar state; posX and centerX are always set to the same value.
     */
    private class Line {
        private RectF rect;
        private float posX;
        private float centerX;
        private float centerY;
        private int barHeight;
        private float phase;
    }

    /**
     * A view-animation variant of the same per-frame bar update, driven by interpolatedTime
     * instead of the ValueAnimator.
     */
    private class AnimationTick extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (!animating) {
                return;
            }
            progress = interpolatedTime;
            for (int i = 0; i < lines.size(); i++) {
                Line line = lines.get(i);
                int barHeight = line.barHeight;
                int extend = computeExtend((float) (progress * 2 * Math.PI), (int) line.phase);
                line.rect.set(line.posX - barWidth / 2, line.centerY - (barHeight + extend) / 2, line.posX + barWidth / 2, line.centerY + (barHeight + extend) / 2);
            }
            if (viewRef != null && viewRef.get() != null) {
                viewRef.get().invalidate();
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

}
