/*
 * Turns an adapter into plain vertical children that are rebuilt on every change or invalidation.
 * mItemViewCount records how many leading children belong to the adapter, so a rebuild replaces
 * exactly those and leaves any later views where they are.
 */
package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A vertical list that does not scroll by itself (it sits inside a scrolling list): the adapter's
 * views are its first children, rebuilt when the data changes; views added after them (a footer)
 * stay.
 */
public class ListLayoutView extends LinearLayout {

    private Adapter mAdapter;
    private int mItemViewCount;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillItems();
        }

        @Override
        public void onInvalidated() {
            fillItems();
        }
    };

    public ListLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillItems();
    }

    private void fillItems() {
        // The old item views are collected before they are removed, so they can be offered back as
        // convertViews by position.
        View[] old = new View[mItemViewCount];
        for (int i = 0; i < mItemViewCount; i++) {
            old[i] = getChildAt(i);
        }
        // The old views are detached first, so an adapter that returns its convertView hands back
        // a view with no parent, which addView accepts.
        removeViews(0, mItemViewCount);
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View convert = i < old.length ? old[i] : null;
            // Inserting at index i keeps the items ahead of the footer: with 3 items and a footer,
            // shrinking to 2 rebuilds from old[0] and old[1] and leaves the footer at index 2.
            addView(mAdapter.getView(i, convert, this), i);
        }
        // This must match the number of item children, or the next rebuild would remove footer
        // views or leave stale items behind.
        mItemViewCount = count;
    }
}
