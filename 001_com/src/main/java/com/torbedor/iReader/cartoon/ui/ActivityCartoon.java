package com.torbedor.iReader.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonReader;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.ActivityFee;

/**
 * 漫画阅读页：章节的页按顺序竖向连续展示，滑到首尾时加载相邻章节。
 * 打开参数：cartoonId（漫画id），paintId（章节id，从1开始），pageId（页序号，从1开始）。
 */
public class ActivityCartoon extends ActivityBase implements CartoonPageView.ReloadListener {
    /** 章节由阅读页自己加载时的计费类型，结果会发回阅读页 */
    private static final int FEE_TYPE_READ = 11;

    private static boolean sUpdateFailed;
    private static boolean sReadTipShown;

    private String cartoonId;
    private int openPaintId;
    private int openPageId;
    private CartoonReader reader;
    private CartoonListView listView;
    private CartoonPageAdapter adapter;
    /** The chapter being opened whose head could not be had: placeholders laid out later offer its retry. */
    private int failedPaintId;

    public static boolean hasUpdateFailed() {
        return sUpdateFailed;
    }

    public static void setUpdateFailed(boolean failed) {
        sUpdateFailed = failed;
    }

    public static void setReadTipShown(boolean shown) {
        sReadTipShown = shown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new CartoonListView(this);
        listView.setOnScrollListener(new CartoonListView.CartoonScrollListener() {
            @Override
            public void onScrollStateChanged(AdapterView view, int scrollState) {
            }

            @Override
            public void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                loadAdjacentChapter(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        setContentView(listView);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        closeReader();
        cartoonId = intent.getStringExtra("cartoonId");
        openPaintId = intent.getIntExtra("paintId", 1);
        openPageId = intent.getIntExtra("pageId", 1);
        reader = new CartoonReader(cartoonId, openPaintId, openPageId);
        failedPaintId = 0;
        adapter = new CartoonPageAdapter(this, reader, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CartoonPageView item = (CartoonPageView) super.getView(position, convertView, parent);
                if (failedPaintId > 0 && getFirstChapterId() < 1) {
                    item.setChapterId(failedPaintId);
                    item.showRetryState();
                }
                return item;
            }
        };
        adapter.resetPages();
        listView.setAdapter(adapter);
        reader.loadPaintList();
        loadChapter(openPaintId);
    }

    private void loadChapter(int paintId) {
        reader.loadPaint(PATH.getPaintPath(cartoonId, String.valueOf(paintId)), paintId, openPageId, FEE_TYPE_READ);
    }

    /**
     * When the first or last placeholder comes into view, the chapter before or after the loaded
     * ones is requested.
     */
    private void loadAdjacentChapter(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter == null || adapter.getFirstChapterId() < 1) {
            return;
        }
        if (firstVisibleItem == 0 && adapter.getFirstChapterId() > 1) {
            loadChapter(adapter.getFirstChapterId() - 1);
        } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadChapter(adapter.getLastChapterId() + 1);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 910012:
            case 910017:
                onHeadLoaded((CartoonHeadResult) msg.obj);
                return true;
            case 600:
                // a chapter's order page (its fee step's answer): the payment page opens over the reader
                APP.hideProgressDialog();
                Intent fee = new Intent(this, ActivityFee.class);
                fee.putExtra("start_from", 2);
                startActivityForResult(fee, 4096);
                return true;
            case 910015:
            case 910016:
                CartoonHelper.onSendResult((CartoonDownloadResult) msg.obj);
                return true;
            case 910018:
                CartoonHelper.onHeadResult((CartoonHeadResult) msg.obj);
                return true;
            case 910019:
                adapter.removeTailIfSentinel();
                adapter.notifyDataSetChanged();
                return true;
            case 910025:
                CartoonEditHelper.checkNetAndShowAlert(this, R.array.alert_btn_d, new CartoonEditHelper.NetAlertCallback() {
                    @Override
                    public void onShowAlert() {
                    }

                    @Override
                    public void onNetAllowed() {
                        reader.preloader.setLoadMode(true);
                    }

                    @Override
                    public void onNoNetwork() {
                        reader.preloader.setLoadMode(false);
                    }

                    @Override
                    public void onCancelled() {
                        reader.preloader.setLoadMode(false);
                    }

                    @Override
                    public void onConfirmed() {
                        reader.preloader.setLoadMode(true);
                    }
                });
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    /**
     * A chapter head arrived: its pages go before or after the loaded ones; the first chapter
     * opened is scrolled to the page asked for.
     */
    private void onHeadLoaded(CartoonHeadResult result) {
        CartoonPaintHead head = result == null ? null : result.mHead;
        if (head == null || head.mPages == null || head.mPages.isEmpty() || !String.valueOf(cartoonId).equals(head.mBookId)
                || adapter.findPagePosition(head.mChapID, head.mPages.get(0).index) >= 0) {
            if (head == null) {
                APP.showToast(R.string.book_open_error);
            }
            return;
        }
        boolean first = adapter.getFirstChapterId() < 1;
        if (!first && head.mChapID < adapter.getFirstChapterId()) {
            adapter.prependPages(head.mPages);
        } else {
            adapter.appendPages(head.mPages);
        }
        adapter.notifyDataSetChanged();
        if (first) {
            int position = adapter.findPagePosition(head.mChapID, openPageId);
            listView.setSelection(position < 0 ? 1 : position);
            reader.savePosition(head.mChapID, openPageId);
        }
    }

    /**
     * A page image was decoded (or failed): the page view showing it takes the result.
     */
    public void onPageResult(CartoonDownloadResult result) {
        if (listView == null || result == null || !String.valueOf(cartoonId).equals(result.mCartoonId)) {
            return;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (!(child instanceof CartoonPageView)) {
                continue;
            }
            CartoonPaintHead.Page page = (CartoonPaintHead.Page) child.getTag(R.id.tag_key);
            if (page != null && page.head != null && page.head.mChapID == result.mPaintId && page.index == result.mPageId) {
                if (result.mBitmap != null) {
                    ((CartoonPageView) child).setImageBitmap(result.mBitmap);
                } else {
                    ((CartoonPageView) child).showRetryState();
                }
            }
        }
    }

    /**
     * The head of a chapter could not be had: its placeholder offers a retry. Before any chapter
     * has loaded, the placeholders stand for the chapter being opened.
     */
    public void onHeadResult(CartoonHeadResult result) {
        APP.showToast(R.string.reminder_update_fail);
        boolean opening = adapter != null && adapter.getFirstChapterId() < 1;
        if (opening && result != null && result.mHeader != null) {
            failedPaintId = result.mHeader.paintId;
        }
        for (int i = 0; listView != null && result != null && result.mHeader != null && i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof CartoonPageView && (opening || ((CartoonPageView) child).getChapterId() == result.mHeader.paintId)
                    && CartoonUtil.isInvalidPage((CartoonPaintHead.Page) child.getTag(R.id.tag_key))) {
                if (opening) {
                    ((CartoonPageView) child).setChapterId(result.mHeader.paintId);
                }
                ((CartoonPageView) child).showRetryState();
            }
        }
    }

    /**
     * The payment page closed unpaid: the chapter's head waiting on its fee is cancelled, which leaves its
     * retry state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4096 && resultCode == RESULT_CANCELED) {
            CartoonHeadManager.getInstance().cancelCurrentTask();
            FeeManager.getInstance().cancelCurrent();
        }
    }

    @Override
    public void onReloadChapter(int chapterId) {
        if (chapterId >= 1) {
            failedPaintId = 0;
            loadChapter(chapterId);
        }
    }

    @Override
    public void onReloadPage(CartoonPaintHead.Page reloadPage) {
        reader.preloadPage(reloadPage, FEE_TYPE_READ);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }

    private void savePosition() {
        CartoonPaintHead.Page page = adapter == null ? null : adapter.getPage(listView.getFirstVisiblePosition());
        if (!CartoonUtil.isInvalidPage(page) && page.head != null) {
            reader.savePosition(page.head.mChapID, page.index);
            CartoonUtil.updateBookPinyinAndTime(reader.getBookItem());
        }
    }

    private void closeReader() {
        if (reader != null) {
            savePosition();
            reader.close();
            reader = null;
        }
    }

    @Override
    protected void onDestroy() {
        closeReader();
        super.onDestroy();
    }
}
