/*
 * Lays out children like a RelativeLayout and can paint a translucent rounded badge reading 'index
 * / count' over them in the bottom-left corner. GalleryManager turns the badge on in thumbnail
 * mode, feeds it one-based numbers through setIndex and calls postInvalidate so that it repaints.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class GalleryRelativeLayout extends RelativeLayout
{

    private int     indexWidth;
    private int     indexHeight;
    private int     indexMargin;
    private int     indexTextSize;
    private int     cornerRadius;
    private int     pageIndex;
    private int     pageCount;
    private boolean showIndex;
    private Paint paint;

    public GalleryRelativeLayout(Context context)
    {
        super(context);
        initPaint();
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Badge sizes are fixed in dp and sp and are converted to pixels once, from each constructor.
     */
    private void initPaint()
    {
    	indexWidth = Util.dipToPixel(getContext(), 50);
    	indexHeight = Util.dipToPixel(getContext(), 30);
    	indexMargin = Util.dipToPixel(getContext(), 20);
    	cornerRadius = Util.dipToPixel(getContext(), 10);
    	indexTextSize = Util.sp2px(getContext(), 12);
        paint = new Paint();
    }

    public void setShowIndex(boolean isShowIndex)
    {
        this.showIndex = isShowIndex;
    }

    public void setIndex(int currIndex, int count)
    {
        this.pageIndex = currIndex;
        this.pageCount = count;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawing after super.dispatchDraw puts the badge above the child views.
        super.dispatchDraw(canvas);
        if (showIndex)
        {
            paint.setColor(0x55000000);
            // The badge spans 10dp to 50dp across, and from 30dp to 10dp above the bottom edge. An
            // alpha of 0x55 makes its black fill translucent.
            RectF mRect = new RectF(cornerRadius, getHeight() - indexHeight, indexWidth, getHeight() - cornerRadius);
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(indexTextSize);
            String text = pageIndex + " / " + pageCount;
            final float nameWidths[] = new float[text.length()];
            textPaint.getTextWidths(text, nameWidths);
            float textW = 0;
            for (float width : nameWidths)
            {
                textW += width;
            }
            float textH = Math.abs(textPaint.ascent()) + textPaint.descent();
            // Both offsets centre the text on the badge. x subtracts half the text width from
            // 30dp, the badge's horizontal midpoint (10dp+50dp)/2. y adds the ascent to the text
            // top, so the line is centred 20dp above the bottom, the badge's vertical midpoint.
            canvas.drawText(text, indexHeight - textW / 2, getHeight() - indexMargin - textH / 2 + Math.abs(textPaint.ascent()), textPaint);
        }
    }
}
