/*
 * Builds the batch-download screen in code: a status line, a paged chapter list with a tab strip,
 * and a bar with select-all, the selected count and download. loadItems fetches chapters for a
 * comic through PaintListThread or for an audio album through an AlbumDownloader. onItemsLoaded
 * wraps them in a DownloadDataManager whose list the SelectionPagerAdapter shows. Tick broadcasts,
 * select-all and download all finish by refreshing the count from that manager, so each first
 * checks that loading has created it. Comic downloads report back through handleMessage.
 */
package com.torbedor.iReader.batch.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.adapter.SelectionPagerAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDataManager;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintListListener;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.core.download.logic.AlbumDownloader;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTaskFactory;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * 选集批量下载：按 30 集一页列出专辑（有声 26/27）或漫画（28）的章节，勾选后一起下载。
 * 参数：id 专辑或漫画 id，reqType 类型（缺省为有声 26），title 标题。
 */
public class SelectionsFragment<T extends DownloadData> extends BaseFragment {
    /**
     * The reqType value that switches loading and downloading to the comic path; any other value
     * goes to DownloadTaskFactory.
     */
    private static final int TYPE_CARTOON = 28;

    private String id;
    private int type;
    private String bookName;
    private DownloadDataManager<T> dataManager;
    private SelectionPagerAdapter<T> pagerAdapter;
    private ViewPager viewPager;
    private TextView stateView;
    private TextView countView;

    /**
     * Runs on row tick broadcasts; does nothing until chapters have loaded and the manager exists.
     */
    private ActionObservable.ActionReceiver checkReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dataManager != null) {
                dataManager.check();
                updateCount();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        // String.valueOf accepts the id whether it was stored as a number or as text; the audio
        // path later parses it back with Integer.parseInt.
        id = String.valueOf(args.get("id"));
        type = args.getInt("reqType", 26);
        bookName = args.getString("title", "");

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        stateView = new TextView(getActivity());
        stateView.setGravity(Gravity.CENTER);
        stateView.setText("加载中…");
        root.addView(stateView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        viewPager = new ViewPager(getActivity());
        // ViewPager saves and restores its state only when it has an id, and views built in code
        // start without one.
        viewPager.setId(View.generateViewId());
        PagerTabStrip tabStrip = new PagerTabStrip(getActivity());
        ViewPager.LayoutParams tabParams = new ViewPager.LayoutParams();
        tabParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        tabParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tabParams.gravity = Gravity.TOP;
        // A PagerTabStrip added as a child is laid out by ViewPager as a decoration at the top,
        // not as a page.
        viewPager.addView(tabStrip, tabParams);
        // Zero height with weight 1 lets the pager take all the height left between the status
        // line and the bottom bar.
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottom = new LinearLayout(getActivity());
        int padding = Util.dipToPixel(getActivity(), 12);
        bottom.setPadding(padding, padding, padding, padding);
        TextView selectAll = new TextView(getActivity());
        selectAll.setText("全选");
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
        bottom.addView(selectAll);
        countView = new TextView(getActivity());
        countView.setGravity(Gravity.CENTER);
        bottom.addView(countView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView download = new TextView(getActivity());
        download.setText("下载");
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSelected();
            }
        });
        bottom.addView(download);
        root.addView(bottom);

        IntentFilter checkFilter = new IntentFilter(ActionManager.ACTION_BATCH_DOWNLOAD_CHECK);
        // a comic's rows (CartoonPaintRow) tell their ticks under their own action
        checkFilter.addAction(ActionManager.ACTION_CARTOON_CHECK);
        ActionManager.registerBroadcastReceiver(checkReceiver, checkFilter);
        loadItems();
        return root;
    }

    private void loadItems() {
        if (type == TYPE_CARTOON) {
            PaintListThread thread = new PaintListThread(new PaintListThread.ListRequest(true, false, id));
            thread.setListener(new PaintListListener() {
                @Override
                public void onListEvent(final int event, final ParserPaints paints, String msg) {
                    // Results are posted to the fragment's handler, so views are touched on the
                    // handler's thread rather than on the caller's.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (event == EVENT_FAILED) {
                                onItemsLoaded(null);
                            } else if (paints != null && (event == EVENT_LOCAL_LOADED || event == EVENT_UPDATED)) {
                                bookName = paints.mCartoonName;
                                onItemsLoaded((List<T>) paints.getPaints());
                            }
                        }
                    });
                }
            });
            thread.start();
        } else {
            // Audio ids must be numeric; parseInt throws otherwise.
            AlbumDownloader loader = DownloadTaskFactory.createTask(type, Integer.parseInt(id));
            loader.loadChapterList(HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType(), new PluginRely.OnChapterLoadListener() {
                @Override
                public void onFinish(int sort, int albumId, String name, List chapters) {
                    onItemsLoaded(chapters);
                }

                @Override
                public void onError(Exception e) {
                    onItemsLoaded(null);
                }
            });
        }
    }

    private void onItemsLoaded(List<T> items) {
        // An answer that arrives after the fragment is detached is dropped, since its views are
        // gone.
        if (getActivity() == null) {
            return;
        }
        if (items == null || items.isEmpty()) {
            // null means the load failed and an empty list means there is nothing to offer; in
            // both cases the pager is left without an adapter.
            stateView.setText(items == null ? "加载失败" : "暂无内容");
            return;
        }
        stateView.setText(bookName);
        // The items are copied into a new list, so the manager's list does not change if the
        // loader later changes its own.
        dataManager = new DownloadDataManager<T>(new ArrayList<T>(items));
        pagerAdapter = new SelectionPagerAdapter<T>(type);
        pagerAdapter.setItems(dataManager.getChapterList());
        viewPager.setAdapter(pagerAdapter);
        updateCount();
    }

    private void updateCount() {
        countView.setText("已选 " + dataManager.getSelectCount() + " 集");
    }

    /** 当前页全部勾选；已全选时取消 */
    private void toggleSelectAll() {
        if (dataManager == null) {
            return;
        }
        // Select-all works on the visible page only: status 1 for the page means all its rows are
        // ticked, so they are cleared, and any other status ticks the whole page.
        int page = viewPager.getCurrentItem();
        dataManager.checkAll(page, dataManager.getCheckedStatus(page) != 1);
        refreshPages();
        updateCount();
    }

    private void refreshPages() {
        // Every page is refreshed, not only the current one, since the tick statuses of any item
        // may have changed.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.refreshPage(i);
        }
    }

    private void downloadSelected() {
        if (dataManager == null || dataManager.getSelectCount() == 0) {
            APP.showToast("请选择要下载的章节");
            return;
        }
        List<T> selected = new ArrayList<T>();
        for (T item : dataManager.getChapterList()) {
            // Status 1 marks a ticked item; 2 marks one already downloaded or queued.
            if (item.getCheckedStatus() == 1) {
                selected.add(item);
            }
        }
        if (type == TYPE_CARTOON) {
            for (T item : selected) {
                // Each comic chapter is queued on its own, by comic id and paint id.
                CartoonUtil.startDownload(id, ((CartoonPaint) item).mPaintId, 1);
                // 已加入下载的章节不可再选
                item.setCheckStatus(2);
            }
        } else {
            ArrayList<Integer> chapterIds = new ArrayList<Integer>();
            List<ChapterBean> chapters = new ArrayList<ChapterBean>();
            for (T item : selected) {
                ChapterBean chapter = (ChapterBean) item;
                // Chapters from the list may lack book data, so the book name, id and type are
                // filled in from the arguments before queuing; a non-zero book id is left as it
                // is.
                if (chapter.mBookName == null) {
                    chapter.mBookName = bookName;
                }
                if (chapter.mBookId == 0) {
                    chapter.mBookId = Integer.parseInt(id);
                    chapter.mType = type;
                }
                chapterIds.add(chapter.mChapterId);
                chapters.add(chapter);
            }
            // All audio chapters go in one batch call, with a newly created task for the album.
            BatchDownloaderManager.instance().multiFeeWithCheckNetwork(
                    DownloadTaskFactory.createTask(type, Integer.parseInt(id)), chapterIds, chapters);
        }
        // After queuing, statuses are checked again and every page and the count are redrawn, the
        // same steps a tick broadcast triggers.
        dataManager.check();
        refreshPages();
        updateCount();
        APP.showToast("已加入下载");
    }

    /** A comic chapter done or failed: the queue goes on to the next waiting one, as the comic's download screens do. */
    @Override
    public boolean handleMessage(Message msg) {
        // Only these two codes are handled here; every other message goes to the base fragment.
        if (msg.what == 910003) {
            CartoonDownloadManager.getInstance().finishPaint((CartoonDownloadResult) msg.obj);
            return true;
        } else if (msg.what == 910004) {
            CartoonDownloadManager.getInstance().retryPaint((CartoonDownloadResult) msg.obj);
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreateView.
        ActionManager.unregisterBroadcastReceiver(checkReceiver);
        super.onDestroy();
    }
}
