/*
 * GridView without a vertical scrollbar that skips its full measuring pass when it is measured
 * again with the same exact sizes. The measured flag records that a full pass has run.
 * setNumColumns clears the flag so that a column change forces one more full pass.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class CartoonGridView extends GridView {

    private boolean measured;

    public CartoonGridView(Context context) {
        super(context);
        disableScrollBar();
    }

    public CartoonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableScrollBar();
    }

    public CartoonGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableScrollBar();
    }

    private void disableScrollBar() {
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public void setNumColumns(int numColumns) {
        measured = false;
        super.setNumColumns(numColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or no items, the normal measure always runs.
        if (count <= 0) {
            measured = true;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // skip the full grid measure once measured with exact sizes
            if (measured && widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY
                    && widthSize == getMeasuredWidth()) {
                // Reuses the given sizes when a full pass has already run, both specs are EXACTLY,
                // and the width equals the last measured width. A new height alone does not force
                // a full pass.
                setMeasuredDimension(widthSize, heightSize);
            } else {
                measured = true;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

}
