/*
 * Coordinates danmu for the pages of a cartoon reader whose pages sit in a list or pager
 * container. bind attaches the container and starts one background HandlerThread.
 * updateVisibleItems shows or hides each page's overlay, and while the scroll state is 0 it posts
 * adapter positions to that thread, which asks each page to load its danmu. setScrollState and
 * setVisibility pass paused and visibility flags to each child's ZoomImageView. The long-press
 * guide appears only after condition bits 1 and 2 have both been collected, and its hiding is
 * driven by app-wide message codes. destroy releases danmu on every adapter page and quits the
 * thread; a later bind starts a new one.
 */
package app.danmu.view;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.ui.CartoonPageAdapter;
import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.List;

public class CartoonDanmuManager {
    /**
     * Milliseconds the guide stays up before a hide is posted; showGuide and scheduleHideDanmu
     * measure from guideShownTime against it.
     */
    public static final long HIDE_DELAY = 5000l;
    public static final int STATE_TOUCH_SCROLL = 1;
    public static final int STATE_SCROLLING = 2;
    public static final int STATE_NONE = -1;
    /**
     * Message code for background loading; its obj holds the adapter position as an Integer.
     */
    private static final int MSG_UPDATE_DANMU = 0x110;
    private HandlerThread handlerThread;
    private Handler handler;
    private ViewGroup container;
    private CartoonPaintHead.Page currentPage;
    /**
     * Zero is the idle value; only states other than 0 and STATE_NONE pause danmu, and loads are
     * queued only at 0.
     */
    private int scrollState;
    private boolean isResumed;
    private GuideManager guide;
    /**
     * Bitmask that showGuide ORs condition flags into; this class never clears it.
     */
    private int guideConditions;
    private long guideShownTime;
    private int visibility = View.VISIBLE;

    public void bind(ViewGroup container) {
        this.container = container;
        // The thread is created once per manager, so a repeat bind only swaps the container and
        // reuses the thread.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("handler-thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_UPDATE_DANMU:
                            // Runs on the background thread and reads the container field when the
                            // message is handled, so a rebind in between resolves the position
                            // against the new container; pager containers are ignored here.
                            if (CartoonDanmuManager.this.container instanceof CartoonListView &&
                                    ((CartoonListView) CartoonDanmuManager.this.container).getAdapter() != null) {
                                int index = (Integer) msg.obj;
                                CartoonPaintHead.Page page = (CartoonPaintHead.Page) ((CartoonListView) CartoonDanmuManager.this.container).getAdapter().
                                        getItem(index);
                                if (page != null) {
                                    // The open flag is read for each message, so a settings change
                                    // applies to loads queued after it.
                                    page.getDanmu(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
                                }
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
        refresh();
        // This is a no-op if the manager is already resumed with the same state, because
        // setScrollState returns early on unchanged values.
        setScrollState(scrollState, true);
        if (this.container != null) {
            // A second visibility pass at 700 ms, after refresh's 300 ms pass has reset the
            // images.
            this.container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVisibleItems(CartoonDanmuManager.this.container.getChildCount());
                }
            }, 700);
        }
    }

    public void setCurrentPage(CartoonPaintHead.Page currentPage) {
        this.currentPage = currentPage;
    }

    public void onScrollStateChanged(int state) {
        this.setScrollState(state, this.isResumed);
    }

    public void onResumedChanged(boolean resumed) {
        this.setScrollState(this.scrollState, resumed);
    }

    /**
     * Walks children 0 to visibleItemCount-1 and casts each to CartoonPageView, so the container
     * must hold only page views in that range.
     */
    public void updateVisibleItems(int visibleItemCount) {
        if (this.container == null)
            return;
        if (visibleItemCount > 0) {
            CartoonPageView pageView;
            for (int index = 0; index < visibleItemCount; index++) {
                pageView = (CartoonPageView) this.container.getChildAt(index);
                if (pageView != null) {
                    int ot = container.getTop();
                    int ob = container.getBottom();
                    // The overlay spans top to top+overlayBottom. It counts as visible if its
                    // bottom falls in (ot, ob], its top falls in [ot, ob), or it covers the whole
                    // range. Example: ot=0, ob=1000, top=-300, overlayBottom=500 gives a bottom of
                    // 200, so it is visible.
                    if (((pageView.getTop() + pageView.getOverlayBottom()) > ot
                            && (pageView.getTop() + pageView.getOverlayBottom()) <= ob)
                            || (pageView.getTop() < ob
                            && pageView.getTop() >= ot)
                            || (pageView.getTop() <= ot
                            && (pageView.getTop() + pageView.getOverlayBottom()) >= ob)) {
                        pageView.setOverlayVisible(true);
                        if (container instanceof CartoonListView &&
                                ((CartoonListView) container).getAdapter() != null) {
                            // Loads are queued only while idle, so a fling or touch scroll passes
                            // by pages without requesting their danmu.
                            if (scrollState == 0) {
                                int first = ((CartoonListView) container)
                                        .getFirstVisiblePosition();
                                final Message message = Message.obtain();
                                message.what = MSG_UPDATE_DANMU;
                                // Adapter position is the first visible position plus the child
                                // index, e.g. 12 + 2 = 14.
                                message.obj = first + index;
                                if (handler != null)
                                    handler.sendMessage(message);
                            }
                        }
                    } else {
                        pageView.setOverlayVisible(false);
                    }
                }
            }
        }
    }

    /**
     * For a list this queues one load per child position. For a pager it rebinds the current page
     * into the current view. The list branch uses handler without a null check, so bind must have
     * run first.
     */
    public void loadDanmuForVisible(boolean cartoonDanmuOpened) {
        if (cartoonDanmuOpened) {
            if (container instanceof CartoonListView) {
                int index = ((CartoonListView) container).getFirstVisiblePosition();
                int count = container.getChildCount();
                for (int i = index; i < index + count; i++) {
                    final Message message = Message.obtain();
                    message.what = MSG_UPDATE_DANMU;
                    message.obj = i;
                    handler.sendMessage(message);
                }
            } else if (container instanceof CartoonViewPager) {
                CartoonPagerAdaper adapter = (CartoonPagerAdaper) ((CartoonViewPager) container).getPagerAdapter();
                if (adapter != null)
                    adapter.bindPageView(currentPage, adapter.getCurrentView());
            }
        }
    }

    public void sendDanmu(String content) {
        if (currentPage == null) {
            return;
        }
        currentPage.setDanmuContent(content);
    }

    public void cancelLoading() {
        APP.cancelProgressDialog();
        // Recycles the current page after dismissing the dialog that the send flow opened.
        if (currentPage != null)
            currentPage.recycle();
    }

    public CartoonPaintHead.Page getCurrentPage() {
        return currentPage;
    }

    public void setScrollState(int state, boolean isResumed) {
        // Unchanged values return before anything else, including the guide cancel and the child
        // walk.
        if (this.scrollState == state && this.isResumed == isResumed) {
            return;
        }
        this.scrollState = state;
        this.isResumed = isResumed;
        if (container == null)
            return;
        // Any real state change cancels pending guide-show messages.
        CartoonDanmuManager.removeGuideShowMessages();
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            if (!(container.getChildAt(i) instanceof CartoonPageView)) {
                continue;
            }
            ZoomImageView image = (ZoomImageView) container.getChildAt(i)
                    .findViewById(R.id.cartoon_viewpager_item_iv);
            if (image != null) {
                // First argument pauses while scrolling; second is true when not resumed. Both use
                // the fields just updated.
                image.setDanmuPaused(scrollState != 0 && scrollState != STATE_NONE, !this.isResumed);
            }
        }
    }

    public void refresh() {
        if (null != container) {
            container.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Resets every page image, then recomputes overlay visibility from the current
                    // child count.
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (container.getChildAt(i) instanceof CartoonPageView)
                            ((CartoonPageView) container.getChildAt(i)).resetImage();
                    }
                    updateVisibleItems(container.getChildCount());
                }
            }, 300);
        }
    }

    public void destroy(CartoonPageAdapter adapter, CartoonPagerAdaper pagerAdaper) {
        if (adapter != null) {
            List<CartoonPaintHead.Page> pages = adapter.getPages();
            // A null page list is treated as empty.
            int size = pages == null ? 0 : pages.size();
            CartoonPaintHead.Page page;
            for (int i = 0; i < size; i++) {
                page = pages.get(i);
                if (page != null) {
                    page.releaseDanmu();
                }
            }
        }
        if (pagerAdaper != null) {
            List<CartoonPaintHead.Page> pages = pagerAdaper.getPages();
            int size = pages == null ? 0 : pages.size();
            CartoonPaintHead.Page page;
            for (int i = 0; i < size; i++) {
                page = pages.get(i);
                if (page != null) {
                    page.releaseDanmu();
                }
            }
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            // Once handler is null, updateVisibleItems stops queuing loads.
            handler = null;
        }
        if (handlerThread != null) {
            // Stops the looper; because the field is nulled, the next bind creates a fresh thread.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    public int getScrollState() {
        return scrollState;
    }

    public void setVisibility(int visibility) {
        // Calls made before bind are dropped without storing the value, as are repeats of the
        // current value.
        if (container == null || this.visibility == visibility)
            return;
        this.visibility = visibility;
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            if (!(container.getChildAt(i) instanceof CartoonPageView)) {
                continue;
            }
            ZoomImageView image = (ZoomImageView) container.getChildAt(i)
                    .findViewById(R.id.cartoon_viewpager_item_iv);
            if (image != null) {
                image.setDanmuVisibility(this.visibility);
            }
        }
    }

    /**
     * 显示教程
     *
     * @param activity
     * @param firePointView 指向view
     * @param condition     满足的条件标志位
     */
    public void showGuide(Activity activity, View firePointView, int condition) {
        // Once this key is true, the guide is never shown again and conditions stop accumulating.
        boolean guideShown = SPHelperTemp.getInstance().getBoolean("guide_long_press_hide_danmu", false);
        if (guideShown) {
            return;
        }

        // Example: a call with 1 gives a mask of 1 and returns below; a later call with 2 gives 3,
        // so the guide shows.
        guideConditions |= condition;
        // 两个条件标志位都满足时才显示
        boolean isConditionOk = (guideConditions & 1) == 1
                && (guideConditions & 2) == 2;

        if (!isConditionOk) {
            return;
        }

        if (guide == null) {
            guide = new GuideManager();
        }
        guide.showGuideByKey(activity, firePointView, "guide_long_press_hide_danmu");
        // Records the show time so scheduleHideDanmu can hide after the remaining part of
        // HIDE_DELAY.
        guideShownTime = System.currentTimeMillis();
        postHideDanmu(HIDE_DELAY);
    }

    public void scheduleHideDanmu(boolean isDelay) {
        if (isDelay) {
            // Example: shown 2000 ms ago gives 3000 ms; shown 7000 ms ago gives -2000, clamped to
            // 0, which hides at once.
            long delay = HIDE_DELAY - (System.currentTimeMillis() - guideShownTime);
            delay = delay < 0 ? 0 : delay;
            postHideDanmu(delay);
        } else {
            postHideDanmu(0);
        }
    }

    public void hideDanmuImmediately() {
        postHideDanmu(0);
    }

    public void postHideDanmu(long delay) {
        // A positive delay replaces any pending hide message with a new one. Zero cancels the
        // pending one and dismisses a showing guide right away.
        if (delay > 0l) {
            APP.removeMessage(920031);
            APP.sendEmptyMessage(920031, delay);
        } else {
            APP.removeMessage(920031);
            if (guide != null && guide.isGuideShowing()) {
                guide.dismissAll();
            }
        }
    }

    public static void postGuideMessages() {
        // Clears all show and dismiss messages so only one set is pending. The second show message
        // lands 200 ms after the long-press timeout.
        removeGuideMessages();
        APP.getCurrHandler().sendEmptyMessageDelayed(920027, ViewConfiguration.getLongPressTimeout());
        APP.getCurrHandler().sendEmptyMessageDelayed(920029, ViewConfiguration.getLongPressTimeout() + 200);
    }

    public static void postGuideDismiss() {
        // Both dismiss messages are sent with no delay after pending ones are cleared.
        removeGuideMessages();
        APP.getCurrHandler().sendEmptyMessage(920028);
        APP.getCurrHandler().sendEmptyMessage(920030);
    }

    public static void removeGuideMessages() {
        removeGuideShowMessages();
        removeGuideDismissMessages();
    }

    public static void removeGuideShowMessages() {
        APP.getCurrHandler().removeMessages(920027);
        APP.getCurrHandler().removeMessages(920029);
    }

    public static void removeGuideDismissMessages() {
        APP.getCurrHandler().removeMessages(920028);
        APP.getCurrHandler().removeMessages(920030);
    }
}
