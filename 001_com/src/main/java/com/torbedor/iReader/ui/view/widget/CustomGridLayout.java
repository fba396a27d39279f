/*
 * Places children in rows of mColumnNumber equal cells across the padded width. onMeasure forces
 * each child to the cell width, leaves its height free, and adds up the tallest height of each
 * row. onLayout walks the children in the same order, placing them left to right and starting a
 * new row after each full row.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equally wide cells, a given number per row; a row is as tall as its tallest child.
 */
public class CustomGridLayout extends ViewGroup {

    /**
     * setColumnNumber keeps this at 1 or more, so measure and layout never divide by zero.
     */
    private int mColumnNumber = 1;

    public CustomGridLayout(Context context) {
        super(context);
    }

    public void setColumnNumber(int columnNumber) {
        mColumnNumber = Math.max(1, columnNumber);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder: 1000 pixels over 3 columns gives cells of 333,
        // leaving 1 pixel unused on the right.
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / mColumnNumber;
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // The cell width turns negative when padding exceeds the width, so it is clamped to 0.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row ends at its last column or at the last child, so a partly filled final row
            // still adds its height.
            if (i % mColumnNumber == mColumnNumber - 1 || i == count - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        // The width is taken from the spec's size as is, whatever the spec's mode.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / mColumnNumber;
        int top = getPaddingTop();
        int rowHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int column = i % mColumnNumber;
            int left = getPaddingLeft() + column * cellWidth;
            // Each child keeps its measured size and sits at the top left of its cell.
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (column == mColumnNumber - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
