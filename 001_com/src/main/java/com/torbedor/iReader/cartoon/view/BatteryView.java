/*
 * Draws a battery icon in one colour. An outline covers the left 95% of the width, a solid cap
 * fills the rest, and an inner fill's width follows the level set through setValue.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;

public class BatteryView extends View {

    private static final int STROKE_WIDTH = 1;
    private static final int INNER_INSET = 3;

    private Paint paint;
    private int batteryLevel;


    public BatteryView(Context context) {
        super(context);
        initPaint(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.color_dark_text_tertiary));
    }

    public void setValue(int value) {
        // Redraws only when the level actually changes.
        if (batteryLevel != value) {
            batteryLevel = value;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int width = getWidth();
        final int height = getHeight();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);

        final int totalWidth = (int) (width * 0.95f);

        // Offsetting by half the 1-pixel stroke keeps the outline inside the view bounds.
        canvas.drawRect(0.5f, 0.5f, totalWidth - 0.5f, height - 0.5f, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(totalWidth, height / 4, width, height / 4 + height / 2, paint);

        int left = INNER_INSET;
        // Example for a 40×16 view at level 50: totalWidth is 38, the cap spans x 38–40 and y
        // 4–12, and the fill runs from x 3 to 3 + 32 × 0.5 = 19 and from y 3 to 13.
        int right = left + (int) ((totalWidth - INNER_INSET * 2) * (batteryLevel / 100.0f));
        int top = INNER_INSET;
        int bottom = height - INNER_INSET;
        canvas.drawRect(left, top, right, bottom, paint);
    }

}
