/*
 * Runs the cartoon reading screen. It opens a CartoonReader for the comic, chapter and page named
 * in the intent, then shows the chapter pages from one CartoonPageAdapter, either in a scrolling
 * list or in a pager that is handed the same pages. When the ends of the loaded pages come into
 * view, it loads the chapter before or after. Chapter heads, page results, fee pages and the
 * chapter list all arrive as messages in handleMessage and are merged into the adapter; failures
 * turn placeholders into retry views, whose reload callbacks ask the reader again. open resets all
 * per-book state; the reading position is saved on pause, on close and before the chapter list or
 * more menu opens.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonReader;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.ViewLifecycleListener;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ReadHeadMenu;
import com.torbedor.iReader.setting.ui.SettingNavigator;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowCartoonSetting;
import com.torbedor.iReader.ui.window.WindowUtil;

/**
 * 漫画阅读页：章节的页按顺序竖向连续展示，滑到首尾时加载相邻章节。
 * 打开参数：cartoonId（漫画id），paintId（章节id，从1开始），pageId（页序号，从1开始）。
 */
public class ActivityCartoon extends ActivityBase implements CartoonPageView.ReloadListener {
    /** 章节由阅读页自己加载时的计费类型，结果会发回阅读页 */
    private static final int FEE_TYPE_READ = 11;

    /**
     * Shared by every instance of this activity; it is read and written only through the static
     * accessors below.
     */
    private static boolean sUpdateFailed;
    private static boolean sReadTipShown;

    /**
     * Taken from the intent as a string; openChapter parses it as an int, so it must be numeric
     * there.
     */
    private String cartoonId;
    /**
     * Both ids default to 1 when the intent lacks them. openPageId is reused as the target page
     * for every chapter that loadChapter requests.
     */
    private int openPaintId;
    private int openPageId;
    private CartoonReader reader;
    private CartoonListView listView;
    private CartoonPageAdapter adapter;
    /** The chapter being opened whose head could not be had: placeholders laid out later offer its retry. */
    private int failedPaintId;
    /** the chapter count of the comic's chapter list, once it is had */
    private int paintCount;
    private WindowCartoonRead menu;
    private NightShadowView nightShadow;
    /** page-by-page reading: the pager shows the list's pages, one a screen, turned by swiping */
    private CartoonViewPager pager;
    /**
     * Non-null exactly while page-by-page mode is on. onTap, getCurrentPosition, onMenuItem and
     * onPageResult test it to choose between pager and list.
     */
    private CartoonPagerAdaper pagerAdapter;
    /**
     * The page the pager last showed. showPagerPages uses it to put the pager back on that page
     * after the page list changes.
     */
    private CartoonPaintHead.Page pagerPage;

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
        // The list must be set as content before the pager is built, because the pager is attached
        // to the list's parent, which exists only after setContentView.
        listView = new CartoonListView(this);
        listView.setOnScrollListener(new CartoonListView.CartoonScrollListener() {
            @Override
            public void onScrollStateChanged(AdapterView view, int scrollState) {
            }

            @Override
            public void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Every scroll update can request a neighbouring chapter; duplicates are dropped
                // later in onHeadLoaded when the chapter's first page is already present.
                loadAdjacentChapter(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        // These over-scroll callbacks only show the first-chapter and last-chapter toasts and load
        // nothing.
        listView.setOverScrollListener(new ViewLifecycleListener() {
            @Override
            public void onShow() {
                APP.showToast(R.string.read_pre_Chap_frist);
            }

            @Override
            public void onHide() {
                APP.showToast(R.string.read_next_Chap_last);
            }
        });
        setContentView(listView);
        pager = new CartoonViewPager(this);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The list adapter is asked for the page because the pager adapter is filled from
                // the same page list. The visible count of 1 makes the end test work page by page:
                // with 10 pages, position 9 gives 9 + 1 >= 10, which loads the next chapter.
                pagerPage = adapter.getPage(position);
                loadAdjacentChapter(position, 1, adapter.getCount());
            }
        });
        // Hidden until applyReadMode. The next statement adds it to the list's parent at full
        // size, so both views cover the same area and visibility decides which one shows.
        pager.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nightShadow = new NightShadowView(this);
        // Added after the reading views, so the night shade lies over both the list and the pager.
        addContentView(nightShadow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nightShadow.setNightMode(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new request; open then rebuilds everything
        // for it.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // The previous reader saves its position and closes before any field is overwritten, since
        // savePosition still needs the old adapter and reader.
        closeReader();
        cartoonId = intent.getStringExtra("cartoonId");
        openPaintId = intent.getIntExtra("paintId", 1);
        openPageId = intent.getIntExtra("pageId", 1);
        reader = new CartoonReader(cartoonId, openPaintId, openPageId);
        failedPaintId = 0;
        // While no chapter is loaded and a head has failed, every view the adapter hands out shows
        // the retry state for failedPaintId. For example, if chapter 3 fails before anything
        // loads, each placeholder bound afterwards offers a retry of chapter 3.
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
        // Registered after setAdapter. Every notifyDataSetChanged now also refreshes the pager;
        // showPagerPages returns at once in scroll mode.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showPagerPages();
            }
        });
        // The pager state is cleared before applyReadMode, so page mode builds a fresh pager
        // adapter for the new reader.
        pagerPage = null;
        pagerAdapter = null;
        applyReadMode();
        // The chapter list answer (910008 or 910009) fills paintCount, and the open chapter's head
        // comes back as 910012 or 910017.
        reader.loadPaintList();
        loadChapter(openPaintId);
    }

    private void loadChapter(int paintId) {
        reader.loadPaint(PATH.getPaintPath(cartoonId, String.valueOf(paintId)), paintId, openPageId, FEE_TYPE_READ);
    }

    /**
     * When the first or last placeholder comes into view, the chapter before or after the loaded
     * ones is requested; before the first chapter the reader answers the book's start (910020).
     */
    private void loadAdjacentChapter(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing is requested until a first chapter is in the adapter, so the chapter being
        // opened is not joined by neighbours while it is still pending.
        if (adapter == null || adapter.getFirstChapterId() < 1) {
            return;
        }
        // A placeholder at index 0 means an earlier chapter may exist. With the first loaded
        // chapter 5, this requests 4. At the end, first 8, visible 3 and total 11 give 8 + 3 >=
        // 11, which requests the last loaded chapter + 1.
        if (firstVisibleItem == 0 && CartoonUtil.isInvalidPage(adapter.getPage(0))) {
            loadChapter(adapter.getFirstChapterId() - 1);
        } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadChapter(adapter.getLastChapterId() + 1);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 910012 is the message PaintLoader's worker posts after reading a local epub head.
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
                // Both sentinel cases end with notifyDataSetChanged, which also passes the trimmed
                // page list on to the pager through the registered observer.
                adapter.removeTailIfSentinel();
                adapter.notifyDataSetChanged();
                return true;
            case 910020:
                adapter.removeHeadIfSentinel();
                adapter.notifyDataSetChanged();
                return true;
            case 910008:
            case 910009:
                // A null list gives 0, which openChapter treats as an unknown count and so sets no
                // upper bound.
                paintCount = msg.obj == null ? 0 : ((ParserPaints) msg.obj).getSize();
                return true;
            case 910021:
                // A null area becomes 0, which matches none of onTap's branches and does nothing.
                onTap(msg.obj == null ? 0 : (Integer) msg.obj);
                return true;
            case 910025:
                // Page preloading over the network is turned on when the network is allowed or the
                // alert is confirmed, and off when there is no network or the alert is cancelled.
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
     * A tap on the page: the centre opens or closes the menu, before or after it scrolls a screen back or on.
     */
    private void onTap(int area) {
        // Any area other than these three does nothing. ViewPager clamps setCurrentItem, so
        // stepping back from the first page leaves it in place.
        if (area == 910023) {
            toggleMenu();
        } else if (area == 910022) {
            if (pagerAdapter != null) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else {
                listView.smoothScrollBy(listView.getHeight(), 300);
            }
        } else if (area == 910024) {
            if (pagerAdapter != null) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                listView.smoothScrollBy(-listView.getHeight(), 300);
            }
        }
    }

    private int getCurrentPosition() {
        return pagerAdapter != null ? pager.getCurrentItem() : listView.getFirstVisiblePosition();
    }

    private static boolean isReadByPage() {
        // Only mode 1 means page by page; every other stored value means scrolling.
        return ConfigMgr.getInstance().getReadConfig().mCartoonReadMode == 1;
    }

    /**
     * Reading by scrolling shows the list; page by page, the pager over the same pages, at the page read.
     */
    private void applyReadMode() {
        // The page is read before the views are swapped, so the new mode opens on the same page.
        CartoonPaintHead.Page page = adapter.getPage(getCurrentPosition());
        boolean byPage = isReadByPage();
        listView.setVisibility(byPage ? View.GONE : View.VISIBLE);
        pager.setVisibility(byPage ? View.VISIBLE : View.GONE);
        // The pager adapter is created only on the switch into page mode, so repeated calls in the
        // same mode rebuild nothing.
        if (byPage && pagerAdapter == null) {
            pagerPage = page;
            pagerAdapter = new CartoonPagerAdaper(this, reader, this);
            pagerAdapter.setPages(adapter.getPages());
            showPagerPages();
        } else if (!byPage && pagerAdapter != null) {
            // Nulling the adapter first makes later showPagerPages calls return at once. If the
            // page is no longer in the list, indexOf gives -1 and the list keeps its position.
            pagerAdapter = null;
            pager.setAdapter(null);
            int position = adapter.getPages().indexOf(page);
            if (position >= 0) {
                listView.setSelection(position);
            }
        }
    }

    /**
     * The pages changed: the pager shows them again, at the page it showed or, before any, the page opened.
     */
    private void showPagerPages() {
        if (pagerAdapter == null) {
            return;
        }
        // Before the pager has shown a valid page, it goes to the opened chapter and page; after
        // that, it stays on the page it showed. A -1 from either lookup is raised to 0 below.
        int position = CartoonUtil.isInvalidPage(pagerPage) ? adapter.findPagePosition(openPaintId, openPageId) : adapter.getPages().indexOf(pagerPage);
        // Setting the adapter again makes the pager rebuild its pages from the changed list.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(Math.max(position, 0), false);
        pagerPage = adapter.getPage(pager.getCurrentItem());
    }

    private int getReadingChapterId() {
        CartoonPaintHead.Page page = adapter == null ? null : adapter.getPage(getCurrentPosition());
        // If the current page is a placeholder or has no head, the opened chapter is reported.
        return CartoonUtil.isInvalidPage(page) || page.head == null ? openPaintId : page.head.mChapID;
    }

    /**
     * The reader's menu: chapters, night, comments and settings below, the chapter slider with the
     * previous and next chapter above them, back, more and download in its head.
     */
    private void toggleMenu() {
        // A second tap closes an open menu; if the control will not open one, nothing happens.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        // Captured when the menu opens, so Reset returns to this chapter even after reading moves
        // on.
        final int chapter = getReadingChapterId();
        menu = new WindowCartoonRead(this, cartoonId, false);
        menu.setCol(4);
        menu.setMenus(IMenu.initCartoonReadMenu());
        menu.setNightCheck(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        // The slider's range is the largest of the listed count, the last loaded chapter and the
        // current chapter. For example, paintCount 0, last loaded 7 and current 6 give 7, so it
        // works before the list count arrives.
        menu.initWindowReadProgress(Math.max(Math.max(paintCount, adapter.getLastChapterId()), chapter), 1, chapter, 1);
        menu.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem item, View v) {
                onMenuItem(item.mId);
            }

            @Override
            public void onLongClickItem(MenuItem item, View v) {
            }
        });
        menu.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int menuBarId, int action, int v, int top) {
                onMenuBarItem(action, top);
            }
        });
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("Pre".equals(v.getTag())) {
                    openChapter(getReadingChapterId() - 1);
                } else if ("Next".equals(v.getTag())) {
                    openChapter(getReadingChapterId() + 1);
                } else if ("Reset".equals(v.getTag())) {
                    openChapter(chapter);
                }
            }
        });
        menu.setListenerSeek(new ListenerSeek() {
            @Override
            public void adjust(View seek, int progress, int max) {
                // The slider moves in steps of 100 per chapter: progress 349 rounds to chapter 3,
                // whose name is at zero-based index 2.
                int paint = Math.round(progress / 100f);
                menu.setRemindVisible(View.VISIBLE);
                menu.setChapName(reader.getPaintName(paint - 1));
                menu.setPagePercent(paint, max / 100);
            }

            @Override
            public void onSeek(View seek, int progress, int max) {
                openChapter(Math.round(progress / 100f));
            }
        });
        mControl.show(WindowUtil.ID_WINDOW_MENU, menu);
    }

    private void openChapter(int paintId) {
        // A chapter above paintCount is refused only when the count is known. Choosing the chapter
        // already being read does nothing and leaves the menu open.
        if (paintId < 1) {
            APP.showToast(R.string.read_pre_Chap_frist);
        } else if (paintCount > 0 && paintId > paintCount) {
            APP.showToast(R.string.read_next_Chap_last);
        } else if (paintId != getReadingChapterId()) {
            mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
            // The chapter opens at page 1, whatever page was being read.
            CartoonUtil.openCartoonPage(Integer.parseInt(cartoonId), paintId, 1);
        }
    }

    private void onMenuItem(int id) {
        switch (id) {
            case IMenu.MENU_ID_CARTOON_CATA:
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                // The position is saved before leaving for the chapter list. An empty name is sent
                // when the reader has no book item.
                savePosition();
                CartoonUtil.startCartoonChapters(cartoonId, getReadingChapterId(), reader.getBookItem() == null ? "" : reader.getBookItem().mName);
                break;
            case IMenu.MENU_ID_READ_MODE:
                // The night choice is stored in the config and applied at once to the overlay and
                // the menu.
                boolean night = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                ConfigMgr.getInstance().getGeneralConfig().changeNight(night);
                nightShadow.setNightMode(night);
                menu.setNightCheck(night);
                menu.refreshWhenNightChanged();
                break;
            case IMenu.MENU_ID_CARTOON_DANMU:
                // Only views currently attached to the shown list or pager get their page's danmu
                // reloaded and their image redrawn.
                boolean danmu = !ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
                ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(danmu);
                menu.setCartoonDanmuCheck(danmu);
                ViewGroup shown = pagerAdapter != null ? pager : listView;
                for (int i = 0; i < shown.getChildCount(); i++) {
                    CartoonPaintHead.Page page = (CartoonPaintHead.Page) shown.getChildAt(i).getTag(R.id.tag_key);
                    if (!CartoonUtil.isInvalidPage(page)) {
                        page.getDanmu(danmu);
                    }
                    ((CartoonPageView) shown.getChildAt(i)).getImageView().invalidate();
                }
                break;
            case IMenu.MENU_ID_CARTOON_SETTING:
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                showSettingWindow();
                break;
            default:
                break;
        }
    }

    /**
     * The comic settings window: reading by scrolling (left) or page by page (right), and 更多设置 (the comic
     * settings page).
     */
    private void showSettingWindow() {
        final WindowCartoonSetting setting = new WindowCartoonSetting(this);
        setting.setOnSettingClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WindowCartoonSetting.TAG_SETTING.equals(v.getTag())) {
                    mControl.dissmiss(WindowUtil.ID_WINDOW_SECOND);
                    SettingNavigator.startReaderSettingActivity(ActivityCartoon.this, "cartoon");
                } else {
                    // The right-hand tag stores mode 1 and any other non-settings tag stores 0;
                    // applyReadMode then switches views at once.
                    ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(WindowCartoonSetting.TAG_RIGHT.equals(v.getTag()) ? 1 : 0);
                    setting.setReadModeByPage(isReadByPage(), true);
                    applyReadMode();
                }
            }
        });
        mControl.show(WindowUtil.ID_WINDOW_SECOND, setting);
        // Shows the stored read mode once the window is up.
        setting.setReadModeByPage(isReadByPage(), true);
    }

    private void onMenuBarItem(int action, int top) {
        switch (action) {
            case ListenerMenuBar.CARTOON_MENU_BAR_BACK:
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                finish();
                break;
            case ListenerMenuBar.CARTOON_MENU_BAR_DOWNLOAD:
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                CartoonUtil.showSelectionsFragment(cartoonId, "", paintCount);
                break;
            case ListenerMenuBar.CARTOON_MENU_BAR_MORE:
                savePosition();
                // The more menu's own bar actions come back into this method through this
                // listener. Its bookmark entry is chosen from reader.hasBookMark().
                new ReadHeadMenu(null).show(this, mControl, new ListenerMenuBar() {
                    @Override
                    public void onMenuBar(int menuBarId, int action, int v, int top) {
                        onMenuBarItem(action, top);
                    }
                }, false, false, false, false, top, getResources().getDisplayMetrics().widthPixels / 2, reader.hasBookMark());
                break;
            case ListenerMenuBar.MENU_BAR_MARK:
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                // The bookmark is named after the current chapter's name at zero-based index
                // chapter - 1.
                reader.addBookMark(reader.getPaintName(getReadingChapterId() - 1));
                break;
            case ListenerMenuBar.MENU_BAR_DEL_MARK:
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                reader.removeBookMark();
                break;
            default:
                break;
        }
    }

    /**
     * A chapter head arrived: its pages go before or after the loaded ones; the first chapter
     * opened is scrolled to the page asked for.
     */
    private void onHeadLoaded(CartoonHeadResult result) {
        CartoonPaintHead head = result == null ? null : result.mHead;
        // Results with no head, no pages or another comic id are dropped. So is a chapter whose
        // first page is already in the adapter, so repeated requests for a chapter never add its
        // pages twice. Only a missing head shows an error toast.
        if (head == null || head.mPages == null || head.mPages.isEmpty() || !String.valueOf(cartoonId).equals(head.mBookId)
                || adapter.findPagePosition(head.mChapID, head.mPages.get(0).index) >= 0) {
            if (head == null) {
                APP.showToast(R.string.book_open_error);
            }
            return;
        }
        // True while no chapter is loaded; the first head is always appended, whatever its chapter
        // id.
        boolean first = adapter.getFirstChapterId() < 1;
        if (!first && head.mChapID < adapter.getFirstChapterId()) {
            adapter.prependPages(head.mPages);
        } else {
            adapter.appendPages(head.mPages);
        }
        adapter.notifyDataSetChanged();
        if (first) {
            // The opened page is selected and saved as the position. If that page is not found,
            // index 1 is selected.
            int position = adapter.findPagePosition(head.mChapID, openPageId);
            listView.setSelection(position < 0 ? 1 : position);
            reader.savePosition(head.mChapID, openPageId);
        }
    }

    /**
     * A page image was decoded (or failed): the page view showing it takes the result.
     */
    public void onPageResult(CartoonDownloadResult result) {
        // Results for another comic are ignored. Only attached views whose page matches both the
        // chapter id and the page index are updated.
        if (listView == null || result == null || !String.valueOf(cartoonId).equals(result.mCartoonId)) {
            return;
        }
        ViewGroup pages = pagerAdapter != null ? pager : listView;
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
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
        // The toast shows on every failure. While opening, failedPaintId is also set, so the
        // adapter's getView shows the retry state on placeholders bound later.
        APP.showToast(R.string.reminder_update_fail);
        boolean opening = adapter != null && adapter.getFirstChapterId() < 1;
        if (opening && result != null && result.mHeader != null) {
            failedPaintId = result.mHeader.paintId;
        }
        for (int i = 0; listView != null && result != null && result.mHeader != null && i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            // While opening, every placeholder child takes the failed chapter. Afterwards only
            // placeholders already tagged with that chapter id change, and only list children are
            // checked.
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
        // 4096 is the request code used when message 600 opens the fee page; only a cancelled
        // result stops the head task and the fee.
        if (requestCode == 4096 && resultCode == RESULT_CANCELED) {
            CartoonHeadManager.getInstance().cancelCurrentTask();
            FeeManager.getInstance().cancelCurrent();
        }
    }

    @Override
    public void onReloadChapter(int chapterId) {
        // Ids below 1 are ignored. Clearing failedPaintId stops getView from forcing the retry
        // state on the placeholders that rebind.
        if (chapterId >= 1) {
            failedPaintId = 0;
            loadChapter(chapterId);
        }
    }

    @Override
    public void onReloadPage(CartoonPaintHead.Page reloadPage) {
        // Page reloads use the same fee type as chapter loads, so their results come back to this
        // screen as well.
        reader.preloadPage(reloadPage, FEE_TYPE_READ);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }

    /**
     * Nothing is saved while the current page is a placeholder or has no head.
     */
    private void savePosition() {
        CartoonPaintHead.Page page = adapter == null ? null : adapter.getPage(getCurrentPosition());
        if (!CartoonUtil.isInvalidPage(page) && page.head != null) {
            reader.savePosition(page.head.mChapID, page.index);
            CartoonUtil.updateBookPinyinAndTime(reader.getBookItem());
        }
    }

    private void closeReader() {
        // Nulling reader makes a later call, such as from onDestroy after open has already closed
        // it, do nothing.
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
