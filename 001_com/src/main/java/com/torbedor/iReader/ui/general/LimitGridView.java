/*
 * Creates one child per adapter item, rebuilds all of them whenever the adapter reports a change,
 * and passes clicks on them to an OnItemClickListener. onMeasure and onLayout walk the children
 * with the same row-breaking rule, so the measured height matches the rows that are laid out.
 * Children past the row limit are still measured but receive an empty frame. Every setter that
 * changes the geometry requests a new layout.
 */
package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Lays an adapter's views (tags) out in rows, at most a given number of rows: in mode
 * {@link #MODE_FIXED_LINE} each row holds a fixed number of equally wide items, otherwise items
 * keep their width and a row takes as many as fit.
 */
public class LimitGridView extends ViewGroup {

    public static final int MODE_FIXED_LINE = 1;

    /**
     * 0 by default, which selects the flowing layout; only MODE_FIXED_LINE switches to fixed
     * columns.
     */
    private int mMode;
    private int mFixedLineCount = 1;
    /**
     * Unbounded by default; a value of 0 lays out no rows and leaves only the padding as height.
     */
    private int mMaxRowCount = Integer.MAX_VALUE;
    private int mSpacingX;
    private int mSpacingY;
    private BaseAdapter mAdapter;
    private AdapterView.OnItemClickListener mItemClickListener;
    /**
     * Reacts to onChanged only; an invalidation alone does not rebuild the children.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillItems();
        }
    };

    public LimitGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridViewMode(int mode) {
        mMode = mode;
        requestLayout();
    }

    public void setFixedLineCount(int count) {
        mFixedLineCount = Math.max(1, count);
        requestLayout();
    }

    public void setMaxRowCount(int count) {
        mMaxRowCount = count;
        requestLayout();
    }

    public void setMinSpacingX(int spacing) {
        mSpacingX = spacing;
        requestLayout();
    }

    public void setMinSpacingY(int spacing) {
        mSpacingY = spacing;
        requestLayout();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            // Unregistering the old adapter stops its changes from rebuilding this view.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        fillItems();
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    private void fillItems() {
        // All children are discarded and re-created with a null convertView; nothing is recycled.
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            final View child = mAdapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        // The parent passed is null because this is not an AdapterView; the id is
                        // read from the adapter at the moment of the click.
                        mItemClickListener.onItemClick(null, child, position, mAdapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        // Column width with spacing taken out: content 300, spacing 10 and 3 columns give (300 -
        // 20) / 3 = 93.
        int itemWidth = (contentWidth - mSpacingX * (mFixedLineCount - 1)) / mFixedLineCount;
        int rows = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int height = 0;
        int inLine = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mMode == MODE_FIXED_LINE) {
                // Fixed mode forces each child to exactly itemWidth, clamped to 0 when the spacing
                // leaves no room.
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, itemWidth), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                // Flowing mode lets a child be at most the content width, so a single child never
                // overflows a row on its own.
                child.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            int w = child.getMeasuredWidth();
            // In flowing mode, with content 300 and spacing 10, widths 120, 120 and 80 give 120,
            // then 250 (same row), then 340 > 300, so the 80-wide item starts row 2.
            boolean newRow = inLine == 0
                    || (mMode == MODE_FIXED_LINE ? inLine >= mFixedLineCount : rowWidth + mSpacingX + w > contentWidth);
            if (newRow) {
                // The first child that would open a row beyond the limit stops the count; it and
                // every later child add nothing to the height.
                if (rows >= mMaxRowCount) {
                    break;
                }
                // A row's height joins the total only when the next row opens; the last open row
                // is added after the loop.
                height += (rows > 0 ? rowHeight + mSpacingY : 0);
                rows++;
                rowWidth = w;
                rowHeight = child.getMeasuredHeight();
                inLine = 1;
            } else {
                rowWidth += mSpacingX + w;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                inLine++;
            }
        }
        // With no children, rowHeight stays 0 and the measured height is just the padding.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // The width is always the spec's size, whatever the children need.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int inLine = 0;
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            boolean newRow = inLine == 0
                    || (mMode == MODE_FIXED_LINE ? inLine >= mFixedLineCount : x - getPaddingLeft() + w > contentWidth);
            if (newRow) {
                if (rows >= mMaxRowCount) {
                    for (int j = i; j < getChildCount(); j++) {
                        // A zero-size frame at the origin hides the overflowing children without
                        // removing them.
                        getChildAt(j).layout(0, 0, 0, 0);
                    }
                    break;
                }
                if (rows > 0) {
                    y += rowHeight + mSpacingY;
                }
                rows++;
                x = getPaddingLeft();
                rowHeight = 0;
                inLine = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpacingX;
            rowHeight = Math.max(rowHeight, h);
            inLine++;
        }
    }
}
