/*
 * Draws a vertical dashed line along the view's left edge, with dash length, gap and stroke width
 * all set in dp. onMeasure records the height given by the parent's spec, and onDraw steps down
 * that height drawing alternate dashes and gaps.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

public class VerticalLine extends View
{
    /**
     * Taken from the size in the height measure spec, not from the resolved measured height.
     */
    private int measuredHeight;
    Paint linePaint;
    private int dashPeriod;
    private int lineWidth;

    public VerticalLine(Context context)
    {
        super(context);
        initPaint(context);
    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initPaint(context);
    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    /**
     * Dash length, gap and stroke width are converted to whole pixels once, at construction.
     */
    private void initPaint(Context context)
    {
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#1A222222"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(Util.dipToPixelRounded(1));
        dashPeriod = Util.dipToPixelRounded(2);
        lineWidth = Util.dipToPixelRounded(1);
        dashLength = Util.dipToPixelRounded(2);
    }

    private int dashLength;

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Each pass records the start and advances by dashLength to draw the dash, then the loop adds
     * dashPeriod as the gap, so a dash begins every 4dp. At a density of 1 with height 10, the
     * dashes cover 0–2, 4–6 and 8–10. A final dash may end below the height.
     */
    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // each step draws a dash and then skips a gap
        for (int i = 0; i < measuredHeight; i += dashPeriod)
        {
            float start = i;
            i += dashLength;
            canvas.drawLine(0, start, 0, i, linePaint);
        }
    }
}
