/*
 * Triggers a load-more callback when a RecyclerView scrolled downward shows an item within five
 * positions of the end. The loading flag is set before the callback, so the host must call
 * setLoading(false) when the page arrives, and setNoMoreData(true) to stop further requests.
 */
package app.push;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 滑动加载更多
 */
public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
    private static final int LOAD_MORE_THRESHOLD = 5;
    private int lastVisiblePosition;
    private boolean loading;
    private boolean noMoreData;

    private LoadMoreListener listener;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public LoadMoreScrollListener(LoadMoreListener l) {
        listener = l;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy != 0 && dy > 0) {
            checkLoadMore(recyclerView, dy);
        }
        super.onScrolled(recyclerView, dx, dy);
    }

    private void checkLoadMore(RecyclerView recyclerView, int dy) {
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastItem = mLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = recyclerView.getAdapter().getItemCount();
        int threshold = LOAD_MORE_THRESHOLD;
        // Example: with 40 items the trigger point is 40 - 1 - 5 = 34, so the callback fires once
        // the last visible position reaches 34; the cast above requires a LinearLayoutManager.
        if (listener != null && !loading && !noMoreData && dy > 0 && lastItem >= totalItemCount - 1 - threshold) {
            setLoading(true);
            lastVisiblePosition = lastItem;
            listener.onLoadMore();
        }
    }

    public void setLoading(boolean isLoadingMore) {
        loading = isLoadingMore;
    }

    public void setNoMoreData(boolean isNoMoreData) {
        noMoreData = isNoMoreData;
    }

}
