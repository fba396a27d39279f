/*
 * Draws a text label on a filled tag shape whose right edge is notched inward at mid-height, in a
 * semi-transparent fill. initStyle fixes the padding with the right side wider than the left, and
 * the notch depth is that difference. The shape is built lazily in onDraw from the measured size
 * and cached, and onSizeChanged discards it so the next draw rebuilds it.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class SaleTagTextView extends TextView{
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private Paint fillPaint;
    private Path tagPath;

    public SaleTagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyle();
    }

    public SaleTagTextView(Context context) {
        this(context, null);
    }

    public SaleTagTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initStyle() {
        paddingLeft = Util.dipToPixel(getResources(), 4);
        paddingRight = Util.dipToPixel(getResources(), 8);
        paddingTop = 0;
        paddingBottom = 0;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#EAC45E"));
        // setColor also sets the alpha from the colour, so this setAlpha must come after it to
        // take effect.
        fillPaint.setAlpha(230);

        // The larger right padding keeps the text clear of the notch cut into the right edge.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        tagPath = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!TextUtils.isEmpty(getText())) {
            // The path is built from the measured size and rebuilt whenever the view is resized.
            if (tagPath == null) {
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                tagPath = new Path();
                tagPath.moveTo(0, 0);
                tagPath.lineTo(width, 0);
                // The notch depth is right padding minus left padding. If 4dp is 8px and 8dp is
                // 16px, the depth is 8px, so a 100x30 tag gets its inner point at (92, 15).
                tagPath.lineTo(width - (getPaddingRight() - getPaddingLeft()), height / 2);
                tagPath.lineTo(width, height);
                tagPath.lineTo(0, height);
                tagPath.close();
            }
            // The fill is drawn before super.onDraw so the text paints on top of it; with empty
            // text no shape is drawn.
            canvas.drawPath(tagPath, fillPaint);
        }
        super.onDraw(canvas);
    }
}
