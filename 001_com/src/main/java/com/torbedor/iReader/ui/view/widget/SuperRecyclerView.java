/*
 * Wraps whatever adapter is set in an inner adapter that puts header views before the real rows
 * and footer views after them, shifting the real adapter's positions and change notices by the
 * header count. Headers and footers get reserved view types and holders the real adapter never
 * sees. A scroll listener raises the load-more request once the last position shows while
 * scrolling down, gated by the caller-set loading and no-more-data flags.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView with header and footer views around its adapter's rows, which asks its
 * {@link LoadMoreListener} for more rows when scrolled to the end (until there is no more data).
 * {@link #getAdapter()} is the wrapping adapter: its positions count the headers first.
 */
public class SuperRecyclerView extends RecyclerView {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Header types count up from Integer.MIN_VALUE and footer types from MIN_VALUE / 2
     * (−1073741824), one type per header or footer; the real adapter's view types must stay out of
     * both ranges.
     */
    private static final int TYPE_HEADER_BASE = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER_BASE = Integer.MIN_VALUE / 2;

    private final List<View> mHeaders = new ArrayList<>();
    private final List<View> mFooters = new ArrayList<>();
    private LoadMoreListener mLoadMoreListener;
    private boolean mLoadingMore;
    private boolean mNoMoreData;

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy <= 0 || mLoadMoreListener == null || !canLoadMore()) {
                    return;
                }
                LayoutManager lm = getLayoutManager();
                // Only LinearLayoutManager and its subclasses are checked; the count includes
                // headers and footers, so with a footer the request fires when that footer
                // appears. Setting mLoadingMore first stops later scroll events from asking again
                // until notifyLoadMoreFinished or setLoadingMore(false).
                if (lm instanceof LinearLayoutManager && getAdapter() != null
                        && ((LinearLayoutManager) lm).findLastVisibleItemPosition() >= getAdapter().getItemCount() - 1) {
                    mLoadingMore = true;
                    mLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * Headers keep the order they are added in; an adapter already set is refreshed in full so
     * positions shift.
     */
    public void addHeaderView(View view) {
        mHeaders.add(view);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void addFooterView(View view) {
        mFooters.add(view);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Every adapter is wrapped, so getAdapter returns the wrapper and its positions, not the
        // one passed in; null clears the adapter.
        super.setAdapter(adapter == null ? null : new WrapAdapter(adapter));
    }

    public void setLoadingMore(boolean loadingMore) {
        mLoadingMore = loadingMore;
    }

    public void setIsNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
    }

    public boolean canLoadMore() {
        return !mLoadingMore && !mNoMoreData;
    }

    /** A page has come in: loading is over and, when asked, the rows are refreshed. */
    public void notifyLoadMoreFinished(boolean refresh) {
        mLoadingMore = false;
        if (refresh && getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Marks header and footer holders so binding can skip them.
     */
    private static class FixedHolder extends ViewHolder {
        FixedHolder(View itemView) {
            super(itemView);
        }
    }

    private class WrapAdapter extends Adapter<ViewHolder> {

        private final Adapter mInner;

        WrapAdapter(Adapter inner) {
            mInner = inner;
            // Relays the real adapter's notices with positions moved past the headers: an insert
            // at 0 with 2 headers is announced at 2.
            mInner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + mHeaders.size(), itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + mHeaders.size(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + mHeaders.size(), itemCount);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Example: 2 headers, 5 rows and 1 footer give 8.
            return mHeaders.size() + mInner.getItemCount() + mFooters.size();
        }

        @Override
        public int getItemViewType(int position) {
            int headers = mHeaders.size();
            // In that example position 0 is type MIN_VALUE, position 3 is real row 1 with its own
            // type, and position 7 is footer 0 at MIN_VALUE / 2.
            if (position < headers) {
                return TYPE_HEADER_BASE + position;
            }
            int inner = mInner.getItemCount();
            if (position < headers + inner) {
                return mInner.getItemViewType(position - headers);
            }
            return TYPE_FOOTER_BASE + position - headers - inner;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A reserved type maps back to its header or footer by subtracting the base; anything
            // else is created by the real adapter.
            if (viewType >= TYPE_HEADER_BASE && viewType < TYPE_HEADER_BASE + mHeaders.size()) {
                return new FixedHolder(detach(mHeaders.get(viewType - TYPE_HEADER_BASE)));
            }
            if (viewType >= TYPE_FOOTER_BASE && viewType < TYPE_FOOTER_BASE + mFooters.size()) {
                return new FixedHolder(detach(mFooters.get(viewType - TYPE_FOOTER_BASE)));
            }
            return mInner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Header and footer content is fixed, so only real rows are bound, at their position
            // minus the header count.
            if (holder instanceof FixedHolder) {
                return;
            }
            mInner.onBindViewHolder(holder, position - mHeaders.size());
        }

        /**
         * Removes the view from any earlier parent first, since a view can have only one parent;
         * if a holder for the same type is created again the view moves into the new frame.
         */
        private View detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Missing params default to full width and content height.
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Held in a frame, so a header or footer set GONE takes no room in the list.
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            frame.addView(view);
            return frame;
        }
    }
}
