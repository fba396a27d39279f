/*
 * Generic base activity for a paged list with a tap-to-retry footer. onCreate calls the subclass
 * setLayout; initViews then builds the footer and adapter and requests page 1, and a scroll
 * listener requests the next page when the list bottom is reached. requestPage reports to
 * requestListener, which passes data to the subclass handleResponse. showData appends items and
 * advances page, and addLoadedCount decides whether another page remains. hasMore also works as a
 * request lock: loadNextPage clears it before each request, and only addLoadedCount or a footer
 * tap sets it again.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;

/**
 * Book list detail "Load more" page base class
 */
public abstract class AbsActivityDetailLoadMore<T> extends ActivityBase {
    protected BaseDetailAdapter<T> adapter;
    protected ListView listView;
    protected ArrayList<T> dataList;
    protected int page = 1;
    protected int totalCount;
    protected String bookListId;
    protected int loadedCount = 0;
    protected boolean hasMore = true;
    protected View footerView;
    protected TextView footerTextView;
    protected View footerProgress;
    protected PlayTrendsView playTrendsView;
    protected View unusedView;

    protected abstract BaseDetailAdapter<T> createAdapter();

    protected abstract void requestPage(int page,
                                        HttpCallback requestListener);

    protected abstract void handleResponse(Object arg);

    protected abstract void setLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayout must run first, because initViews looks up R.id.booklist_lv in the content
        // view that setLayout sets.
        setLayout();
        initViews();
        initScrollListener();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter receives configuration changes only in multi-window mode.
        if (APP.isInMultiWindowMode && adapter != null) {
            adapter.onConfigurationChanged(newConfig);
        }
    }

    protected void initScrollListener() {
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            private int lastVisibleIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                // Loads only after scrolling stops with the last data row visible and a footer
                // attached.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount() - 1
                        && listView.getFooterViewsCount() > 0) {
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Subtracts one to get the last visible index and one more for the footer row.
                // Example: firstVisibleItem 5 with 7 visible rows gives 10, which triggers a load
                // when the adapter holds 11 items.
                lastVisibleIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });

        listView.setOnItemClickListener(null);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.booklist_lv);
        listView.setDrawingCacheEnabled(true);
        initFooter();
        adapter = createAdapter();
        listView.setAdapter(adapter);
        loadNextPage();
    }

    private void initFooter() {
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);

        footerProgress = footerView.findViewById(R.id.load_more_progress);
        AnimationDrawable mFooterViewAnim = (AnimationDrawable) footerProgress.getBackground();
        mFooterViewAnim.start();

        footerTextView = (TextView) footerView.findViewById(R.id.load_more_text);

        // The footer starts disabled, so taps do nothing until a network error enables it.
        footerView.setEnabled(false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry requests the current page again, since page advances only in showData.
                footerView.setEnabled(false);
                hasMore = true;
                footerProgress.setVisibility(View.VISIBLE);
                footerTextView.setText(getResources().getString(R.string.dealing_tip));
                loadNextPage();
            }
        });
        listView.addFooterView(footerView);
    }

    private void loadNextPage() {
        if (hasMore) {
            // Clearing hasMore before the request stops a second request for the same page until
            // addLoadedCount or a retry sets it again.
            hasMore = false;
            requestPage(page, requestListener);
        }
    }

    private HttpCallback requestListener = new HttpCallback() {

        @Override
        public void onHttpEvent(int what, Object arg) {
            switch (what) {
                // 数据返回
                case 5:
                    handleResponse(arg);
                    break;
                // 网络错误
                case 0:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a network error the footer turns into the retry button and its
                            // progress animation is hidden.
                            footerView.setEnabled(true);
                            hasMore = false;
                            footerProgress.setVisibility(View.GONE);
                            footerTextView
                                    .setText(getResources().getString(R.string.cloud_note_error));
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("")
    protected void showEnd() {
        hasMore = false;
        footerProgress.setVisibility(View.GONE);
        footerTextView.setText("END");
    }

    protected void showData(final ArrayList<T> arrayList) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // dataList holds only the most recent page passed in.
                dataList = arrayList;
                adapter.addItems(dataList);
                adapter.notifyDataSetChanged();
                page++;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    protected void addLoadedCount(final int size) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadedCount += size;
                // Example: with totalCount 12 and pages of 10, the first 10 keep hasMore true; 2
                // more make 12, which is not below 12, so showEnd marks the end. A totalCount of 0
                // ends paging after the first page.
                if (loadedCount < totalCount) {
                    hasMore = true;
                } else {
                    hasMore = false;
                    showEnd();
                }
            }
        });

    }
}
