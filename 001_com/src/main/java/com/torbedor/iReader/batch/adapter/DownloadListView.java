/*
 * Creates and holds the parts of one download list page: a RecyclerView with a
 * LinearLayoutManager, a manage bar, a bottom delete bar and an empty view, all built in the
 * constructor. No view here is added to a parent; the getters hand them out with layout params and
 * starting visibility already set. The title decides the manage bar's type. Paging and over-scroll
 * flags are only stored, for outside code to set and read.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;

public class DownloadListView {

    private Context context;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private String title;
    private EmptyView emptyView;
    private ManageView manageView;
    private DeleteView deleteView;
    private boolean firstLoadSuccess = false;
    private boolean canOverScroll = false;
    private boolean isOverScroll = false;
    private int currentPage = 0;
    public static final String TAG = DownloadListView.class.getSimpleName();
    /**
     * Only a title equal to STR_DOWNLOADED puts the manage bar into manage type.
     */
    public static final String STR_DOWNLOADING = "下载中";
    public static final String STR_DOWNLOADED = "已下载";

    public DownloadListView(Context context, String title, RecyclerView.Adapter adapter) {
        // The title must be stored before initRecyclerView, because initViews reads it to choose
        // the manage bar type.
        this.title = title;
        this.context = context;
        initRecyclerView(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // Only the RecyclerView gets the new adapter, so getAdapter keeps returning the adapter
        // given to the constructor.
        recyclerView.setAdapter(adapter);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public EmptyView getEmptyView() {
        return emptyView;
    }

    public String getTitle() {
        return title;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ManageView getManageView() {
        return manageView;
    }

    private void initRecyclerView(RecyclerView.Adapter adapter) {
        this.adapter = adapter;

        recyclerView = new RecyclerView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        // The top margin equals the manage bar's height, so in a FrameLayout parent the list
        // starts below that bar.
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Over-scroll effects are off and the item animator is removed, so changes redraw rows in
        // place without animation.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setItemAnimator(null);
        initViews();
    }

    private void initViews() {
        manageView = new ManageView(context);
        manageView.setLayoutParams(new ViewGroup.LayoutParams(-1, context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height)));
        // A null or empty title leaves ManageView's default type, and any title other than
        // STR_DOWNLOADED passes false.
        if (!TextUtils.isEmpty(title)) {
            manageView.setIsManageType(title.equals(STR_DOWNLOADED));
        }
        // Each callback only writes a debug log.
        manageView.setActionListener(new ManageView.ManageActionListener() {
            @Override
            public void onEnterManage() {
                Log.d(TAG, "onManageClicked");
            }

            @Override
            public void onExitManage() {
                Log.d(TAG, "onCancelClicked");
            }

            @Override
            public void onSelectAllChanged(boolean isChecked) {
                Log.d(TAG, "onSelectAllClicked " + isChecked);
            }

            @Override
            public void onStartAll() {
                Log.d(TAG, "onPauseAllClicked");
            }

            @Override
            public void onStopAll() {
                Log.d(TAG, "onStartAllClicked");
            }

            @Override
            public void onClear() {
                Log.d(TAG, "onClearAllClicked");
            }
        });

        deleteView = new DeleteView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,
                context.getResources().getDimensionPixelSize(R.dimen.download_delete_view_height));
        // Bottom gravity pins the delete bar to the bottom of a FrameLayout parent; it starts
        // hidden, as does the empty view.
        params.gravity = Gravity.BOTTOM;
        deleteView.setLayoutParams(params);
        deleteView.setVisibility(View.GONE);

        emptyView = new EmptyView(context);
        emptyView.setVisibility(View.GONE);
    }

    public DeleteView getDeleteView() {
        return deleteView;
    }

    /**
     * The page number and the flags below are only stored here; nothing in this class reads them.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int mCurrentPage) {
        this.currentPage = mCurrentPage;
    }

    public boolean isFirstLoadSuccess() {
        return firstLoadSuccess;
    }

    public void setFirstLoadSuccess(boolean mFirstLoadSuccess) {
        this.firstLoadSuccess = mFirstLoadSuccess;
    }

    public boolean canOverScroll() {
        return canOverScroll;
    }

    public void setCanOverScroll(boolean mCanOverScroll) {
        this.canOverScroll = mCanOverScroll;
    }

    public boolean isOverScroll() {
        return isOverScroll;
    }

    public void setOverScroll(boolean mIsOverScroll) {
        this.isOverScroll = mIsOverScroll;
    }

}
