/*
 * Draws a centred row of page-indicator dots, one per item, with the selected dot red and the
 * others grey; nothing is drawn once the count exceeds seven.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * PagerPointView封装，展示范围为（7个）
 */
public class BSPagerPointView extends View {

    private int normalColor, selectedColor;
    private int radius, smallRadius, spacing; //半径，小点半径，点间距
    private int realPointCount;//当前项目数量
    private int currentPosition; //当前位置
    /**
     * Fixes the measured width: onMeasure always reserves room for seven dots, whatever the actual
     * count.
     */
    private final int maxPointCount = 7;//最多展示的点数，奇数

    private Paint paint;

    public BSPagerPointView(Context context) {
        this(context, null);
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        normalColor = 0xffd8d8d8;
        selectedColor = 0xffe8554d;
        radius = Util.dipToPixel(getContext(), 6.67f) / 2;
        smallRadius = Util.dipToPixel(getContext(), 4.33f) / 2;
        spacing = Util.dipToPixel(getContext(), 3);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(normalColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no items the default measure applies. Otherwise the width fits seven dots and six
        // gaps without horizontal padding, and the height is one diameter plus the vertical
        // padding.
        if (realPointCount <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = radius * 2 * maxPointCount + spacing * (maxPointCount - 1);
            int height = getPaddingTop() + getPaddingBottom() + radius * 2;
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 超过最多展示点数时不绘制
        if (realPointCount <= maxPointCount) {
            //数目不超过7，完全靠居中绘制点就可以
            int realWidth = radius * 2 * realPointCount + spacing * (realPointCount - 1);
            // Centres only the dots that are present: with 3 dots the row is 6 radii plus 2
            // spacings wide and starts half the leftover width in.
            int firstLeft = (getWidth() - realWidth) / 2;
            for (int i = 0; i < realPointCount; i++) {
                paint.setColor(i == currentPosition ? selectedColor : normalColor);
                int left = firstLeft + (radius * 2 + spacing) * i;
                canvas.drawCircle(left + radius, getHeight() / 2, radius, paint);
            }
        }
    }

    /**
     * Only stores the count; the caller must trigger a new layout and redraw itself.
     */
    public void setRealPointCount(int mRealPointCount) {
        this.realPointCount = mRealPointCount;
    }


    public void setCurrentPosition(int mCurrentPosition) {
        // Positions at or beyond the count are ignored and do not trigger a redraw.
        if (mCurrentPosition < realPointCount) {
            this.currentPosition = mCurrentPosition;
            invalidate();
        }
    }
}
