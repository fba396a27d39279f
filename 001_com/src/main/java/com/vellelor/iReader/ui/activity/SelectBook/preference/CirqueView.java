/*
 * Draws two dashed circle outlines in a category colour, with centres read from
 * PreferenceStyle.getLabelMargins: indices 0 and 1 centre the innerRadius circle, and 2 and 3
 * centre the outerRadius one. The view always measures itself as a largeItemHeight square,
 * whatever its parent asks.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class CirqueView extends View {

    /**
     * Only this constructor sets category before init reads it; the attribute constructors leave
     * it at 0 for both the colour and the centres.
     */
    public CirqueView(Context context, int category) {
        super(context);
        this.category = category;
        init();
    }

    public CirqueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirqueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private float outerRadius = PrefConfig.titleHeight;
    private float innerRadius = PrefConfig.itemHeight;
    private Paint paint;
    private int[] centers;
    private int category;

    private void init() {
        paint = new Paint();

        int part = 5;
        int interval = Util.dipToPixelRounded(part);
        // Dashes and gaps are each 5 dp, rounded to pixels, and the pattern is shifted by a phase
        // of one pixel.
        PathEffect effects = new DashPathEffect(new float[]{interval, interval, interval, interval}, 1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dipToPixelRounded(1));
        paint.setColor(APP.getResources().getColor(PreferenceStyle.getBgColor(category)));
        paint.setPathEffect(effects);
        centers = PreferenceStyle.getLabelMargins(category);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centers[2], centers[3], outerRadius, paint);
        canvas.drawCircle(centers[0], centers[1], innerRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are ignored, so parent constraints never change the size.
        setMeasuredDimension(PrefConfig.largeItemHeight, PrefConfig.largeItemHeight);
    }
}
