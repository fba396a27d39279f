/*
 * Wraps another RecyclerView adapter and adds an optional header view before its items and an
 * optional footer view after them. Counts, view types and bind positions are translated: with a
 * header, outer position p maps to inner position p - 1, and the footer always takes the last
 * position. Header and footer get a plain holder around the stored view and are never bound, while
 * ordinary rows and the attach, detach and recycle callbacks go to the wrapped adapter.
 */
package com.torbedor.iReader.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MsgListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The wrapped adapter must not use 101 or 102 as view types, or its rows would be created as
     * header or footer holders.
     */
    private static final int TYPE_HEADER = 101;
    private static final int TYPE_FOOTER = 102;

    private RecyclerView.Adapter wrappedAdapter;

    private View headerView;
    private View footerView;

    public static class HeaderFooterHolder extends RecyclerView.ViewHolder {
        public HeaderFooterHolder(View view) {
            super(view);
        }
    }

    public MsgListAdapter(RecyclerView.Adapter adapter) {
        wrappedAdapter = adapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With no wrapped adapter, ordinary view types yield a null holder.
        return viewType == TYPE_HEADER ? new HeaderFooterHolder(headerView)
                : viewType == TYPE_FOOTER ? new HeaderFooterHolder(footerView)
                : wrappedAdapter != null ? wrappedAdapter.onCreateViewHolder(parent, viewType) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isHeaderPosition(position) && !isFooterPosition(position) && wrappedAdapter != null) {
            // Example: with a header, outer position 3 binds inner item 2.
            int pos = hasHeaderView() ? position - 1 : position;
            wrappedAdapter.onBindViewHolder(holder, pos);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (!isHeaderPosition(position) && !isFooterPosition(position) && wrappedAdapter != null) {
            int pos = hasHeaderView() ? position - 1 : position;
            wrappedAdapter.onBindViewHolder(holder, pos, payloads);
        }
    }

    @Override
    public int getItemCount() {
        // Example: a header, three wrapped items and a footer give 5, with the footer at position
        // 4.
        int count = wrappedAdapter == null ? 0 : wrappedAdapter.getItemCount();
        if (hasHeaderView())
            count += 1;
        if (hasFooterView())
            count += 1;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike bind and create, this needs a non-null wrapped adapter for every item position.
        return isHeaderPosition(position) ? TYPE_HEADER
                : isFooterPosition(position) ? TYPE_FOOTER
                : wrappedAdapter.getItemViewType(position - (hasHeaderView() ? 1 : 0));
    }

    public void setHeaderView(View headerView) {
        // Only one header is allowed; replacing it needs removeHeaderView first.
        if (hasHeaderView())
            throw new IllegalStateException("headview has already exists");
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public void removeHeaderView() {
        if (hasHeaderView()) {
            this.headerView = null;
            notifyItemRemoved(0);
        }
    }

    public void setFooterView(View footerView) {
        if (hasFooterView())
            throw new IllegalStateException("footerview has already exists");
        this.footerView = footerView;
        // getItemCount already includes the new footer here, so getItemCount() - 1 is its
        // position.
        notifyItemInserted(getItemCount() - 1);
    }

    public boolean hasHeaderView() {
        return headerView != null;
    }

    private boolean hasFooterView() {
        return footerView != null;
    }

    private boolean isHeaderPosition(int position) {
        return hasHeaderView() && position == 0;
    }

    private boolean isFooterPosition(int position) {
        // Tied to getItemCount, so the footer position shifts as wrapped items are added or
        // removed.
        return hasFooterView() && position == getItemCount() - 1;
    }

    public void setHeaderHeight(int height) {
        // Both the measured height and the layout parameter must differ before anything changes,
        // and the view must already have layout parameters; notifyDataSetChanged then rebinds
        // every row.
        if (headerView != null && headerView.getHeight() != height && headerView.getLayoutParams().height != height) {
            headerView.getLayoutParams().height = height;
            headerView.requestLayout();
            notifyDataSetChanged();
        }
    }

    public void setFooterHeight(int height) {
        if (footerView != null && footerView.getHeight() != height && footerView.getLayoutParams().height != height) {
            footerView.getLayoutParams().height = height;
            footerView.requestLayout();
            notifyDataSetChanged();
        }
    }


    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Lifecycle callbacks go straight to the wrapped adapter, header and footer holders
        // included, so it must be set while the list is attached.
        wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewAttachedToWindow(holder);
    }

    public RecyclerView.Adapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }
}
