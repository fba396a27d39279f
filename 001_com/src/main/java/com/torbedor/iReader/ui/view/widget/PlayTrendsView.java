/*
 * Draws three bars sized by its own measurement and animates them by reposting a runnable every 80
 * ms that advances a frame counter and invalidates. startAnim and endAnim set the animating flag
 * that both the runnable and onDraw read; detach and attach pause and resume the loop. Bar colour
 * is chosen at draw time from the animating colour, the theme, or the caller's colour.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * The audio play entry: a few vertical bars that rise and fall while audio plays and stand still
 * otherwise. Its listener hears when the entry is shown or hidden.
 */
public class PlayTrendsView extends View {

    public interface TrendsEventListener {
        void onShown();

        void onHidden();
    }

    private static final int BAR_COUNT = 3;
    private static final long FRAME_MS = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barLong;
    private int barPad;
    private int barWidth;
    private boolean applyTheme = true;
    private int color;
    private int animColor;
    private boolean animating;
    private int frame;
    private TrendsEventListener eventListener;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked before each frame, so endAnim stops the loop even if a post was
            // already queued.
            if (animating) {
                frame++;
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public PlayTrendsView(Context context) {
        this(context, null);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewCustom(Util.dipToPixel(context, 12), Util.dipToPixel(context, 2), Util.dipToPixel(context, 2));
        // Both colours start from the theme's title colour read once here; a later theme change
        // reaches only still, themed bars, which re-read it in onDraw.
        color = ThemeManager.getInstance().getColor(R.color.theme_title_color);
        animColor = color;
    }

    /**
     * Bar height, gap between bars and bar width, in pixels.
     */
    public void setViewCustom(int longHeight, int itemPad, int itemWidth) {
        barLong = longHeight;
        barPad = itemPad;
        barWidth = itemWidth;
        requestLayout();
    }

    public void setViewBig() {
        setViewCustom(Util.dipToPixel(getContext(), 16), Util.dipToPixel(getContext(), 3), Util.dipToPixel(getContext(), 3));
    }

    public void setDefaultPadding() {
        int pad = Util.dipToPixel(getContext(), 12);
        setPadding(pad, pad, pad, pad);
    }

    /**
     * With the theme applied the bars take the theme's title colour, else the colour set here.
     */
    public void setApplyTheme(boolean applyTheme) {
        this.applyTheme = applyTheme;
        invalidate();
    }

    public void setColorFilter(int color) {
        this.color = color;
        invalidate();
    }

    public void setAnimColor(int color) {
        animColor = color;
        invalidate();
    }

    public void setEventListener(TrendsEventListener listener) {
        eventListener = listener;
    }

    public void startAnim() {
        // The guard keeps a second call from posting a second runnable, which would double the
        // frame rate.
        if (!animating) {
            animating = true;
            post(frameRunnable);
        }
    }

    public void endAnim() {
        animating = false;
        // Dropping the queued frame and redrawing puts the bars back at their still heights at
        // once.
        removeCallbacks(frameRunnable);
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        int old = getVisibility();
        super.setVisibility(visibility);
        // Only real changes are reported: shown when the view becomes VISIBLE, hidden only when it
        // leaves VISIBLE; a switch between INVISIBLE and GONE reports nothing.
        if (eventListener != null && old != visibility) {
            if (visibility == VISIBLE) {
                eventListener.onShown();
            } else if (old == VISIBLE) {
                eventListener.onHidden();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content size is bars plus gaps plus padding: with the default 2 dp bars and gaps, 3×2 +
        // 2×2 = 10 dp wide and 12 dp tall before padding, then reconciled with the parent's spec.
        int w = BAR_COUNT * barWidth + (BAR_COUNT - 1) * barPad + getPaddingLeft() + getPaddingRight();
        int h = barLong + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(frameRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a loop paused on detach, since animating stayed true.
        if (animating) {
            post(frameRunnable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(animating ? animColor
                : applyTheme ? ThemeManager.getInstance().getColor(R.color.theme_title_color) : color);
        // Centres the bar group horizontally and makes bottom the base line of a barLong-tall band
        // centred vertically.
        int left = (getWidth() - (BAR_COUNT * barWidth + (BAR_COUNT - 1) * barPad)) / 2;
        int bottom = (getHeight() + barLong) / 2;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Still bars stand at 1/2, 1, 3/4 of the height; moving ones cycle through quarters.
            int quarters = animating ? 1 + (frame + i * 2) % 4 : new int[]{2, 4, 3}[i];
            // Integer math in quarters: with barLong 24 px and frame 5, bar 1 gets (5 + 2) % 4 =
            // 3, so 4 quarters and top = bottom − 24; bar 0 gets 5 % 4 + 1 = 2 quarters, 12 px
            // tall.
            int top = bottom - barLong * quarters / 4;
            int x = left + i * (barWidth + barPad);
            canvas.drawRect(x, top, x + barWidth, bottom, paint);
        }
    }
}
