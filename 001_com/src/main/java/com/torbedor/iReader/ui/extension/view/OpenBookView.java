/*
 * Draws the cover bitmap in a rectangle interpolated between its place on the shelf and the full
 * view. A 300 ms ValueAnimator drives fraction from 0 to 1 in startAnim and from 1 to 0 in
 * endAnim. The shelf position is stored as the first point, by setFirstPoint or by the first
 * startAnim, and kept until clearCache, so the return lands where the opening began. The caller's
 * listener is attached to each run to learn when it ends.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.torbedor.iReader.bookshelf.item.ShelfBookMeta;

/**
 * Overlay of the shelf's open-book animation: the tapped book's cover grows from its place on the
 * shelf (the first point) to fill the screen, and on return shrinks back there.
 */
public class OpenBookView extends View {

    private static final long DURATION = 300;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    /**
     * Top-left corner of the cover on the shelf, in this view's coordinates.
     */
    private Point firstPoint;
    private Bitmap cover;
    private int coverWidth;
    private int coverHeight;
    /**
     * At 0 the cover is drawn at the first point at its shelf size; at 1 it fills the whole view.
     */
    private float fraction;
    private ValueAnimator animator;

    public OpenBookView(Context context) {
        super(context);
    }

    public void setFirstPoint(Point point) {
        firstPoint = point;
    }

    public boolean isFirstPointSetted() {
        return firstPoint != null;
    }

    /**
     * Grows the cover from (x, y), where it is coverWidth by coverHeight, to the whole view.
     */
    public void startAnim(Animator.AnimatorListener listener, Bitmap cover, int coverWidth, int coverHeight,
                          int x, int y, String shortName) {
        this.cover = cover;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
        // An existing first point wins over x and y, so clearCache must run before opening another
        // book.
        if (firstPoint == null) {
            firstPoint = new Point(x, y);
        }
        setVisibility(VISIBLE);
        run(0f, 1f, listener);
    }

    /**
     * Shrinks the cover back to the first point.
     */
    public void endAnim(Animator.AnimatorListener listener, ShelfBookMeta info) {
        setVisibility(VISIBLE);
        // Uses the cover and size kept from startAnim; onDraw skips drawing if the cover has been
        // recycled meanwhile.
        run(1f, 0f, listener);
    }

    private void run(float from, float to, Animator.AnimatorListener listener) {
        if (animator != null) {
            // Cancelling the previous run, which sends that run's listener its cancel and end
            // callbacks, keeps two animators from writing fraction at once.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Drops the cover and the first point; the view is then ready for another book.
     */
    public void clearCache() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        cover = null;
        firstPoint = null;
        fraction = 0f;
        // INVISIBLE hides the view but keeps it in the layout, unlike GONE.
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cover == null || cover.isRecycled() || firstPoint == null) {
            return;
        }
        // Each edge moves linearly. With first point (100, 200), a 60 x 80 cover, a 480 x 800 view
        // and fraction 0.5, the rect is left 50, top 100, right 160 + 320 * 0.5 = 320, bottom 280
        // + 520 * 0.5 = 540.
        float left = firstPoint.x * (1 - fraction);
        float top = firstPoint.y * (1 - fraction);
        float right = (firstPoint.x + coverWidth) + (getWidth() - firstPoint.x - coverWidth) * fraction;
        float bottom = (firstPoint.y + coverHeight) + (getHeight() - firstPoint.y - coverHeight) * fraction;
        rect.set(left, top, right, bottom);
        // The null source rect draws the whole bitmap stretched to rect, so the cover's aspect
        // follows the rect's.
        canvas.drawBitmap(cover, null, rect, paint);
    }
}
