/*
 * A list that asks a listener for more data when scrolled to its end, with a footer row that shows
 * the loading, end and network-error states. onScroll records the last visible index, and when
 * scrolling stops onScrollStateChanged compares it with the adapter count and calls initView,
 * which forwards to the OnLoadMoreListener. The footer is built once in initFooterView. The
 * addFooterView override remembers the latest footer so that showEndState can swap a later one
 * back for the standard footer. showEndState, hideFooter and setNoNet switch the footer's state.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.CustomListView;

/**
 * 线上阅读列表
 */
public class ViewLoadMore extends CustomListView implements AbsListView.OnScrollListener {

    protected View progressView;
    protected TextView footerText;
    /**
     * 当前最后一个可见项
     **/
    private int lastVisibleItem;

    protected View footerView;

    /**
     * The most recent view passed to addFooterView; it starts as footerView and is not cleared on
     * removal.
     */
    private View lastAddedFooter;

    private OnLoadMoreListener loadMoreListener;

    private OnItemScrollListener scrollListener;

    private OnScrollIdleListener scrollIdleListener;

    /**
     * 是否已经添加了书的尾部
     **/
    public boolean hasAddBooksFootView;

    public ViewLoadMore(Context context) {
        super(context);
        init(context);
    }

    public ViewLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewLoadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        initFooterView();
        //设置拖动暂停图片加载
        APP.setPauseOnScrollListener(this, this);
    }


    interface OnScrollIdleListener {
        void onScrollIdle();
    }

    interface OnItemScrollListener {
        void onItemScroll();
    }

    interface OnLoadMoreListener {
        void onLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The idle callback fires when a fling or touch scroll begins, not when scrolling stops.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            if (scrollIdleListener != null)
                scrollIdleListener.onScrollIdle();
        }
        // Loads more only when scrolling stops with the last adapter row visible and at least one
        // footer present.
        if (scrollState == SCROLL_STATE_IDLE && getAdapter() != null
                && lastVisibleItem == getAdapter().getCount() - 1
                && getFooterViewsCount() > 0) {
            initView();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first 10 with 6 visible gives 15, which matches an adapter count of 16.
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        if (scrollListener != null) {
            scrollListener.onItemScroll();
        }
    }


    public void initView() {
        if (loadMoreListener != null)
            loadMoreListener.onLoadMore();
    }

    private void initFooterView() {
        footerView = View.inflate(getContext(), R.layout.booklist_channel_footerview, null);
        progressView = footerView.findViewById(R.id.load_more_progress);
        // The progress view's background must be an AnimationDrawable or this cast fails; it
        // starts animating at once.
        AnimationDrawable mFooterViewAnim = (AnimationDrawable) progressView.getBackground();
        mFooterViewAnim.start();
        footerText = (TextView) footerView.findViewById(R.id.load_more_text);
        // Disabled so taps do nothing until setNoNet enables it for a retry; nothing in this class
        // disables it again.
        footerView.setEnabled(false);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressView.setVisibility(View.VISIBLE);
                // A tap shows the progress view and a working message before requesting more data.
                footerText.setText(getResources().getString(R.string.dealing_tip));
                initView();
            }
        });
        addFooterView(footerView);
    }

    protected void removeFooter() {
        // Removes the standard footer only, not one added later.
        removeFooterView(footerView);
    }


    public void removeAddedFooter() {
        // Removes only the last added footer; any earlier extra footers stay.
        if (lastAddedFooter != null)
            super.removeFooterView(lastAddedFooter);
    }


    @Override
    public void addFooterView(View v) {
        super.addFooterView(v);
        lastAddedFooter = v;
    }

    @SuppressLint("SetTextI18n")
    protected void showEndState() {
        progressView.setVisibility(View.GONE);
        // If another footer replaced the standard one, it is removed and the standard footer is
        // added back before END is shown.
        if (lastAddedFooter != null && lastAddedFooter != footerView) {
            removeAddedFooter();
            addFooterView(footerView);
        }
        if (!footerText.isShown()) {
            footerText.setVisibility(View.VISIBLE);
        }
        footerText.setText("END");
    }


    /**
     * 隐藏加载更多
     */
    protected void hideFooter() {
        // Only the contents are hidden; the footer row itself stays in the list.
        progressView.setVisibility(View.GONE);
        footerText.setVisibility(View.GONE);
    }

    public void setNoNet() {
        // Enables the footer so a tap retries through initView.
        footerView.setEnabled(true);
        progressView.setVisibility(View.GONE);
        if (!footerText.isShown())
            footerText.setVisibility(View.VISIBLE);
        footerText.setText(getResources().getString(R.string.cloud_note_error));
    }

    /**
     * 设置是否已经添加了书的尾部
     *
     * @param hasAddBooksFootView true/false
     */
    public void setHasAddBooksFootView(boolean hasAddBooksFootView) {
        this.hasAddBooksFootView = hasAddBooksFootView;
    }

    public void setILoadMoreListener(OnLoadMoreListener iLoadMoreListener) {
        this.loadMoreListener = iLoadMoreListener;
    }

    public void setIOnScrollListener(OnItemScrollListener iOnScrollListener) {
        this.scrollListener = iOnScrollListener;
    }

    public void setIOnScrollIdleListener(OnScrollIdleListener iOnScrollIdleListener) {
        this.scrollIdleListener = iOnScrollIdleListener;
    }
}
