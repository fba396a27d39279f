package com.torbedor.iReader.read.ui;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorEventHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.ZipPlugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reading screen fragment. It receives layout-core events, supplies tokens to the core and
 * observes EPUB font switches; most menu behaviour is built lazily inside loadVipInfo.
 */
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver
{
    public static boolean sBookOpened;
    public static boolean isDebugMode = false;
    public boolean isPaused;
    public String mBookPath;
    public BaseBook book;
    public BookView bookView;
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    private int lastTouchX = -1;

    private MotionEvent downEvent = null;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent lastTouchEvent = null;
    private Activity_BookBrowser_TXT activity;
    private boolean bottomAdjustEnabled;
    private String bookId;
    private boolean addedToShelf;
    private boolean isFontDownloadPending;
    private IdeaDialog ideaDialog;
    private AbsWindow activeWindow;
    private BrowserCallback browserCallback;
    private SystemBarTintManager mSystemBarTintManager;
    private TtsPlayController ttsController;
    private Relation relation;
    private BookLinkHandler adapter;
    private GalleryManager galleryManager;
    private ReadMenu_Bar readMenuBar;
    private HighLighter highLighter;
    private Searcher searcher;
    private boolean autoShowMenu;
    private boolean isUpdateNotifyOn;
    private boolean isDrmLoading;
    private boolean audioEventShown;
    boolean isFullScreenRequested = false;
    private boolean pendingRefresh;
    /**
     * Converted from 6 dp once, when the fragment is constructed.
     */
    private int mCursorPaddingPx = Util.dipToPixel2(6);
    private IdeaManager ideaManager;
    private boolean ideaLoadEnd = false;
    private boolean mHasAutoScrolled = false;
    private IdeaChangeListener ideaChapterListener;
    /**
     * -1 until a chapter is known. At -1 the idea listener's contains check matches nothing, so no
     * refresh is triggered.
     */
    private int curChapterId = -1;
    private int lastChapterId = -1;
    private GuideManager guideController;
    private FrameLayout contentContainer;

    /**
     * Static with a WeakReference so IdeaManager holding this listener does not keep the fragment
     * alive; a static nested class carries no hidden outer reference.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener
    {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment){
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean trim, ArrayList<Integer> curSyncedChapters) {
            // Does nothing once the fragment is gone, the core is not set, or the current chapter
            // is not among the synced ones. The trim flag is not consulted.
            if (fragmentRef != null && fragmentRef.get() != null && null != fragmentRef.get().layoutCore)
                if (curSyncedChapters.contains(fragmentRef.get().curChapterId)) {
                    // Order matters: the config is re-applied first, so the refresh scheduled next
                    // redraws with it.
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
        }
    }

    // Reflective access to WindowManager.LayoutParams.buttonBrightness
    static class ButtonBrightnessHelper
    {
        /**
         * Cached after the first successful lookup. It stays null after a failure, so later
         * isSupported calls retry the lookup.
         */
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field has been found. It returns false every time the lookup
         * fails; both lookup exceptions are printed and swallowed.
         */
        static boolean isSupported()
        {
            boolean supported = true;
            if (buttonBrightnessField == null)
            {
                try
                {
                    // getField only finds public fields.
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                    return supported;
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                }
                supported = false;
            }
            return supported;
        }

        /**
         * No-op until isSupported has found the field. Access errors are printed and the params
         * keep their old value.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value)
        {
            if (buttonBrightnessField != null)
            {
                try
                {
                    buttonBrightnessField.setFloat(layoutParams, value);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Toggles the read menu bar. It acts only when the core has an opened book and no guide is
     * showing. It first queues the idea-menu guide check 200 ms out. Then it closes the bar if it
     * is open, otherwise builds and shows a new one.
     */
    public void loadVipInfo(){
        if (layoutCore != null && layoutCore.isBookOpened() && (guideController == null || !guideController.isGuideShowing()))
        {
            contentContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Runs 200 ms later, so book state is checked again. The guide needs a book
                    // with a nonzero id, a page that supports ideas, and GuideHelper's per-user
                    // decision.
                    if (book != null && book.getBookItem() != null && book.getBookItem().mBookID != 0
                            && layoutCore.isCurtPageSupportWriteIdea()
                            && GuideHelper.shouldShowGuideForUser("guide_idea_menu_bottom", 1001)) {
                        // Created on first use and shared with the gift guide below.
                        if (guideController == null){
                            guideController =  new GuideManager();
                        }
                        guideController.showGuideByKey(getActivity(), contentContainer, "guide_idea_menu_bottom");
                    }
                }
            }, 200);
            dismissPopupIfShowing();

            // 900000000 is the id the menu bar is shown under (see mControl.show below). If it can
            // close, this call just closes it.
            if (mControl.canCloseMenu())
            {
                mControl.dissmiss(900000000);
            }
            else
            {
                // When the menu cannot open, the only way on is window 900000004 showing. That
                // window is closed first; otherwise nothing opens.
                if (!mControl.canOpenMenu())
                {
                    if (!mControl.isShowing(900000004))
                    {
                        return;
                    }
                    mControl.dissmiss(900000004);
                }

                // The navigation bar is opened before the bar is built.
                SystemBarUtil.openNavigationBar(getActivity());

                // Captured before posting. The build below runs 100 ms later when immersive,
                // otherwise with zero delay.
                final boolean isEnableImmersive = isImmersive2();

                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The open/close checks are repeated because window state may have changed
                        // during the delay.
                        if (mControl.canCloseMenu())
                        {
                            mControl.dissmiss(900000000);
                        }
                        else
                        {
                            if (!mControl.canOpenMenu())
                            {
                                if (!mControl.isShowing(900000004))
                                {
                                    return;
                                }
                                mControl.dissmiss(900000004);
                            }

                            boolean isGiftSwitchOn = (book instanceof ChapterPatchBook) && ((ChapterPatchBook)book).hasGiftReady();

                            // A new ReadMenu_Bar is built on every open, so the slider range and
                            // position are carried over from the previous one. On the first open
                            // all three are 0.
                            int mMax = 0;
                            int mMin = 0;
                            int mCurProgress = 0;
                            if (readMenuBar!=null) {
                                mMax = readMenuBar.mMaxValue;
                                mMin = readMenuBar.mMinValue;
                                mCurProgress = readMenuBar.mCurProgress;
                            }
                            readMenuBar = new ReadMenu_Bar(getActivity(), book.getBookItem().mBookID,
                                    layoutCore.isCurtPageSupportWriteIdea(), isGiftSwitchOn);
                            readMenuBar.setProgress(mMax, mMin, mCurProgress);
                            readMenuBar.isImmersive = isEnableImmersive;

                            // The add-to-shelf button shows only if the book was not added in this
                            // fragment and needAddToShelf agrees.
                            readMenuBar.setAddBkVisible(!addedToShelf&&needAddToShelf());
                            // Despite its name, this field holds whether the current theme name
                            // starts with theme_bg_yejian, and it drives the night check.
                            BookBrowserFragment.this.isFontDownloadPending = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
                            readMenuBar.setNightCheck(isFontDownloadPending);
                            readMenuBar.setListenerBright(new ListenerBright() {

                                @Override
                                public void onSwitchSys(boolean isChecked) {
                                    configChanger.enableAutoBrightness(isChecked);
                                    // Reads the stored flag after enableAutoBrightness has written
                                    // it, rather than isChecked. Brightness follows whatever the
                                    // config ended up with.
                                    if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness)
                                    {
                                        activity.setBrightnessToSystem();
                                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                                        map.put("tg", "1");
                                        BEvent.event("bkmu0703",map);
                                    }
                                    else
                                    {
                                        activity.setBrightnessToConfig();
                                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                                        map.put("tg", "0");
                                        BEvent.event("bkmu0703",map);
                                    }
                                }

                                @Override
                                public void onSwitchNight(boolean checked) {
                                    configChanger.enableNightMode(checked, book.isFineBook());
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("tg", checked ? "1" : "0");
                                    BEvent.event("bkmu0701",map);
                                }

                                @Override
                                public void onChangeBright(float progress) {

                                }

                            });
                            readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
                                @Override
                                public void menuOpen(int autoScrollerToTop) {
                                    // The autoScrollerToTop argument is ignored; opening the menu
                                    // only clears the auto-scrolled flag.
                                    if (mHasAutoScrolled)
                                    {
                                        mHasAutoScrolled = false;
                                    }
                                }

                                @Override
                                public void menuClose(int autoReScrollerToTop) {
                                }
                            });

                            initMenuWindow(readMenuBar);
                            LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                            // When the reader hides system bars, they are shown while the menu is
                            // open and the bar is padded by the head height. onClosed hides them
                            // again.
                            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                            {
                                SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, true);
                                activity.showSystemStatusBar();
                                readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                            }
                            readMenuBar.setMenus(IMenu.initReadMenu());
                            // Captured when the menu is built. The idea dialog gets the page
                            // content from menu-open time, not click time.
                            final String ideaFrom = layoutCore.getPageContent();
                            readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Fee preview pages refuse ideas and only show a toast.
                                    if (layoutCore.isHtmlFeePageCur())
                                    {
                                        APP.showToast(R.string.book_pre_read_idea);
                                    }
                                    else
                                    {
                                        Bundle bundle = IdeaDialog.createArguments(ideaFrom, "",
                                                ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself, book!=null&&book.getBookItem()!=null&&book.getBookItem().mBookID>0);
                                        fillIdeaBundle(bundle);
                                        ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDoneListener() {
                                            @Override
                                            public void onIdeaDone(String ideaContent, String authorSummary, boolean isShowForSelf) {
                                                // The menu window is dismissed and content is stored
                                                // even when empty; addIdea runs only for non-empty
                                                // text.
                                                mControl.dissmiss(900000002);
                                                setIdeaContent(ideaContent, authorSummary, isShowForSelf);
                                                if (!TextUtils.isEmpty(ideaContent))
                                                {
                                                    addIdea(ideaContent, authorSummary, isShowForSelf);
                                                }
                                            }
                                        }, bundle);
                                        ideaDialog.show();
                                        ArrayMap<String, String> hashMap = new ArrayMap<>();
                                        hashMap.put("way", "0");
                                        BEvent.event("bkmu_idea", hashMap );
                                        if (mControl.canCloseMenu())
                                        {
                                            mControl.dissmiss(900000000);
                                        }
                                    }
                                }
                            });
                            readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
                                @Override
                                public void onOpened(int aType) {
                                }

                                @Override
                                public void onClosed(int aType) {
                                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                                    {
                                        SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, false);
                                        activity.hideSystemStatusBar();
                                    }

                                    // The navigation bar is closed only when window 900000001 is
                                    // not showing and the activity exists and is not finishing.
                                    if (!mControl.isShowing(900000001) && null != getActivity() && !getActivity().isFinishing())
                                    {
                                        // 有可能会有activity为空情况
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                    }
                                }
                            });
                            readMenuBar.setListenerMenuBar(new ListenerMenuBar() {
                                @Override
                                public void onMenuBar(int aType, int aAction, int iParam, int iParam2) {
                                    // aAction picks the menu command; aType is the window that
                                    // raised it.
                                    switch (aAction) {
                                        case 1:{
                                            BEvent.event("bkmu01");

                                            // Only on API 21 and 22 with landscape or
                                            // sensor-landscape requested is the window's animation
                                            // turned off before dismissal.
                                            if (mControl.getWindow(aType) != null && (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) && (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE))
                                            {
                                                ((AbsWindow) mControl.getWindow(aType)).disableAnimation();
                                            }
                                            mControl.dissmiss(aType);
                                            // finish runs 100 ms after the dismiss is issued.
                                            getHandler().postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            }, 100);
                                            break;
                                        }
                                        case 2:{
                                            BEvent.event("bkmu02");

                                            showSearchWindow();
                                            break;
                                        }
                                        case 3:
                                            // 加书签。
                                            if (layoutCore.isHtmlFeePageCur())
                                            {
                                                APP.showToast(R.string.book_pre_read_book_mark);
                                            }
                                            else
                                            {
                                                BEvent.event("bkmu03");

                                                TaskMgr.getInstance().addFeatureTask(7);
                                                // A true result from onTouchArea(null, 0, 0) is
                                                // reported as a failure. Otherwise onTouchPage's
                                                // result decides success.
                                                if (book.onTouchArea(null, 0, 0))
                                                {
                                                    // 书签添加失败
                                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                                }
                                                else if (book.onTouchPage(null, 0, 0))
                                                {
                                                    if (null != highLighter)
                                                    {
                                                        // The highlighter's list is replaced from the book
                                                        // so it includes the new mark.
                                                        highLighter.setBookMarks(book.getBookMarks());
                                                    }

                                                    // EPUB 翻页特效，如果不是仿真，需要刷新一次
                                                    if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage())
                                                    {
                                                        layoutCore.onRefreshPage(false);
                                                    }
                                                }
                                                else
                                                {
                                                    // 书签添加失败
                                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                                }
                                                SystemBarUtil.closeNavigationBar(getActivity());
                                            }
                                            break;
                                        case 4:
                                            BEvent.event("func_more");

                                            // 170 at densities up to 1.5, else 150
                                            int clicklocation = Util.dipToPixel(APP.getAppContext(), getResources()
                                                    .getDisplayMetrics().density <= 1.5 ? 170 : 150);
                                            // The update option is offered only for a non-fine
                                            // book with mBookOverStatus 0 and a nonzero id.
                                            ReadHeadMenu readHead = new ReadHeadMenu(book);
                                            readHead.show(getActivity(), mControl, this, book!=null&&!book.isFineBook()
                                                    && book.getBookItem().mBookOverStatus == 0 && book.getBookItem().mBookID != 0,
                                                    isUpdateNotifyOn, true, true,
                                                    iParam2, clicklocation, highLighter.currPageIsHasBookMark(),true);
                                            break;
                                        case 9:
                                            BookBrowserFragment.this.mControl.dissmiss(aType);
                                            // The relation guide dialog takes precedence;
                                            // otherwise TTS starts directly.
                                            if (shouldShowRelationGuide())
                                            {
                                                showReadTypeDialog();
                                            }
                                            else
                                            {
                                                playTts();
                                            }

                                            // The menu is already dismissed and playback started.
                                            // Any failure while building or sending this event
                                            // (for example a null book item) is swallowed.
                                            try {
                                                ArrayMap<String, String> map = new ArrayMap<String, String>();
                                                map.put("page_type", "reading");
                                                map.put("page_name", book.getBookItem().mName);
                                                map.put("page_key", bookId);
                                                map.put("cli_res_type", "treader");
                                                map.put("cli_res_name", "真人朗读");
                                                map.put("block_type","window");
                                                map.put("block_name","tts弹窗");

                                                BEvent.clickEvent(map, true, null);
                                            } catch (Throwable e) {

                                            }
                                            break;
                                        case 38:
                                            mControl.dissmiss(aType);
                                            openMenuExtraWindow();
                                            break;
                                        case 21:
                                            // 打开关注页面
                                            if (!PluginRely.isLoginSuccess())
                                            {
                                                PluginRely.login(BookBrowserFragment.this.getActivity());

                                            }
                                            else
                                            {
                                                // getBookId runs only when push is disabled and
                                                // update notification is off; every other logged-in
                                                // case calls getChapterIdText.
                                                if (!(PushHelper.isPushEnabled()) && !isUpdateNotifyOn)
                                                {

                                                    getBookId();
                                                }
                                                else
                                                {
                                                    getChapterIdText();
                                                }
                                            }
                                            break;
                                        case 22:
                                            openMenuExtra();
                                            break;
                                        case 10:
                                        {
                                            // 打开报错页面
                                            BEvent.event("check_issues");

                                            openReportPage(aType);
                                            break;
                                        }
                                        case 12:
                                        {
                                            ArrayMap<String, String> hashMap = new ArrayMap<>();
                                            hashMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                            hashMap.put("bid", String.valueOf(book.getBookItem().mBookID));
                                            // The chapter is reported 1-based: core index 0 is
                                            // sent as "1".
                                            hashMap.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                                            hashMap.put("type", "book");
                                            BEvent.event("bkReward", hashMap);
                                            // For book id 123 this is URL_BOOK_REWARD +
                                            // "123&pk=client_reReward&type=book".
                                            String giftUrl = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                            WebNavigator.openWebPageImmediate(getActivity(), giftUrl, false, false);
                                            break;
                                        }
                                        case 14:
                                        {
                                            //打开“隐藏点评”按钮
                                            SPHelper.getInstance().setIdeaSwitch(false);
                                            // Turning ideas off only needs a redraw; no sync is
                                            // requested.
                                            scheduleRefresh();
                                            ArrayMap<String, String> hashMap = new ArrayMap<>();
                                            hashMap.put("tg", "0");
                                            BEvent.event("bkmu_hide", hashMap );
                                            break;
                                        }
                                        case 15:
                                        {
                                            SPHelper.getInstance().setIdeaSwitch(true);
                                            // The sync is requested for curChapterId + 1, e.g. 4
                                            // asks for 5. The listener refreshes again when
                                            // chapters arrive.
                                            ideaManager.syncIdeas(curChapterId + 1, ideaChapterListener);
                                            scheduleRefresh();
                                            ArrayMap<String, String> hashMap = new ArrayMap<>();
                                            hashMap.put("tg", "1");
                                            BEvent.event("bkmu_hide", hashMap );
                                            break;
                                        }
                                        case 16:
                                        {
                                            BEvent.event("bkmu03");

                                            TaskMgr.getInstance().addFeatureTask(7);
                                            // 只删除当前页书签
                                            ArrayList<BookMark> bookMarkListToDel = new ArrayList<>();
                                            // Matches are collected first and removed afterwards,
                                            // so the highlighter's list is not changed while it is
                                            // being iterated.
                                            for (BookMark bookMark : highLighter.getBookMarks())
                                                if (layoutCore.isPositionInCurPage(bookMark.mPositon))
                                                    bookMarkListToDel.add(bookMark);
                                            // With no mark on the current page nothing is removed,
                                            // but the navigation bar is still closed.
                                            if (bookMarkListToDel.size() > 0)
                                            {
                                                if (book.removeBookMarks(bookMarkListToDel))
                                                {
                                                    // The in-memory list changes only after the book
                                                    // removed the marks. Only the removed marks are
                                                    // uploaded.
                                                    highLighter.getBookMarks().removeAll(bookMarkListToDel);
                                                    uploadBookMarks(bookMarkListToDel);
                                                }
                                                else
                                                {
                                                    // 删除操作失败，还原删除前的状态
                                                    highLighter.setBookMarks(book.getBookMarks());
                                                }
                                                // EPUB 翻页特效，如果不是仿真，需要刷新一次
                                                if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage())
                                                {
                                                    layoutCore.onRefreshPage(false);
                                                }
                                            }
                                            SystemBarUtil.closeNavigationBar(getActivity());
                                            break;
                                        }
                                        case 6:
                                        {
                                            mControl.dissmiss(aType);
                                            ((ChapterOrderPresenter) mPresenter).loadVipInfo();
                                            break;
                                        }
                                        case 8:
                                        {
                                            if (BookBrowserFragment.this.book!=null&&BookBrowserFragment.this.book.getBookItem()!=null&&BookBrowserFragment.this.book.getBookItem().mBookID > 0) {
                                                // For book id 123 the key is
                                                // "circle_recent_count123". It is reset only for a
                                                // positive id.
                                                SPHelper.getInstance().setInt("circle_recent_count"+ BookBrowserFragment.this.book.getBookItem().mBookID, 0);
                                            }
                                            openBookBbs();
                                            break;
                                        }
                                        case 11:{
                                            SystemBarUtil.closeNavigationBar(getActivity());
                                            break;
                                        }
                                        case 18:
                                        {
                                            // Keeps the add-to-shelf button hidden on the next
                                            // menu build (see setAddBkVisible).
                                            BookBrowserFragment.this.addedToShelf = true;
                                            // 添加到书架
                                            APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                            ArrayMap<String, String> eventMap = new ArrayMap<>();
                                            eventMap.put("page_type","reading");
                                            eventMap.put("page_key",String.valueOf(book.getBookItem().mBookID));
                                            eventMap.put("cli_res_type","fn_join_bookshelf");
                                            PluginRely.clickEvent(eventMap,true,null);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                            });

                            readMenuBar.setIWindowMenu(new IWindowMenu() {

                                @Override
                                public void onLongClickItem(MenuItem item, View v) {

                                }

                                @Override
                                public void onClickItem(MenuItem item, View v) {
                                    // A null item is ignored.
                                    if (item != null)
                                        switch (item.mId) {
                                            case 1:
                                                BEvent.event("bkmu12");
                                                showReadFontWindow();
                                                break;
                                            case 3:
                                                if (book != null && book.getBookItem() != null) {
                                                    BehaviorEventHelper.clickBlock("reading", book.getBookItem().mName, bookId,
                                                            "light", "亮度", "button_bar",
                                                            "底部按钮栏", null);
                                                }
                                                showBrightnessWindow();
                                                break;
                                            case 5:{

                                                SystemBarUtil.closeNavigationBar(getActivity());

                                                // The navigation bar is closed first and the catalog
                                                // opens 200 ms later.
                                                getHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BEvent.event("bkmu_catalog");
                                                        showCatalogWindow(false);
                                                    }

                                                }, 200);

                                                break;
                                            }
                                            case 6:
                                                toggleNightMode();
                                                break;
                                            case 7:
                                                openBookmarkPanel();
                                                break;
                                            case 9:
                                                openReaderSetting();
                                                break;
                                            case 14:
                                                toggleScreenOrientation();
                                                break;
                                            default:
                                                break;
                                        }
                                }
                            });

                            readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                                @Override
                                public void onViewShow(int aType, View imgview) {
                                    switch (aType) {
                                        case 9:
                                            boolean show = false;
                                            String ttsDir = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                                            FileDownload task = FileDownloadManager.getInstance().getTask(ttsDir);
                                            // Defaults to 0 when no version was stored, so any
                                            // positive newest version counts as newer.
                                            float version = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
                                            ZipPlugin main = new ZipPlugin("plugin_tts");
                                            double newestVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
                                            // The dot needs all three: a download task for the TTS
                                            // plugin path, a stored version below the newest, and
                                            // the plugin itself reporting an update.
                                            if (task!=null&&version<newestVersion&&main.hasUpdate(newestVersion)) {
                                                show = true;
                                            }
                                            imgview.setVisibility(show ? View.VISIBLE : View.GONE);
                                            break;
                                        case 4:
                                            // The dot shows only for a positive unread count.
                                            int count = ReadHeadMenu.countUnread(getBookIntId());
                                            if (count > 0) {
                                                imgview.setVisibility(View.VISIBLE);
                                            } else {
                                                imgview.setVisibility(View.GONE);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            readMenuBar.setAudioShowClickListener(new PlayTrendsView.TrendsEventListener() {
                                @Override
                                public void onShown() {
                                    // The exposure event is sent once; nothing in this fragment
                                    // clears audioEventShown. onHidden sends its click event every
                                    // time.
                                    if (audioEventShown) return;
                                    Map<String, String> map = new ArrayMap<>();
                                    map.put("page_type", "reading");
                                    map.put("page_key", getBookId2());
                                    map.put("cli_res_type", "expose");
                                    map.put("block_type", "fn_play");

                                    BEvent.showEvent(map, true, null);
                                    audioEventShown = true;
                                }

                                @Override
                                public void onHidden() {
                                    Map<String, String> map = new ArrayMap<>();
                                    map.put("page_type", "reading");
                                    map.put("page_key", getBookId2());
                                    map.put("cli_res_type", "fn_play");

                                    BEvent.clickEvent(map, true, null);
                                }
                            });
                            mControl.show(900000000, readMenuBar);
                            // Resource type 1 switches the bar into magazine mode.
                            readMenuBar.isMagazine(book.getBookItem().mResourceType == 1);
                            if (book.getBookItem().mType == 10 || book.getBookItem().mType == 24) {
                                readMenuBar.VISIBLEPackOrder();
                            }
                            // 200 ms after the bar is shown, the gift guide appears only if
                            // "guide_send_gift" is still false and a gift is ready. The bar must
                            // also be null or already showing the gift entry. The flag is not set
                            // here.
                            contentContainer.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (book != null && book.getBookItem() != null && book.getBookItem().mBookID != 0) {
                                        boolean showGift = SPHelperTemp.getInstance().getBoolean("guide_send_gift", false);
                                        if (!showGift){
                                            boolean isGiftSwitchOn = (book instanceof ChapterPatchBook) && ((ChapterPatchBook)book).hasGiftReady();
                                            if (isGiftSwitchOn && (readMenuBar== null||readMenuBar.isGiftShown())) {
                                                if (guideController == null){
                                                    guideController =  new GuideManager();
                                                }
                                                guideController.showGuideByKey(getActivity(), contentContainer, "guide_send_gift");
                                            }
                                        }
                                    }
                                }
                            }, 200);
                        }
                    }
                }, isEnableImmersive ? 100 : 0);
            }
        }
    }

    /**
     * Cancelling the open progress records failure reason 2, then closes the activity.
     */
    class CancelFinishListener implements APP.ProgressCancelListener
    {
        @Override
        public void onCancel(Object obj)
        {
            failOpenWithReason(2);
            getActivity().finish();
        }
    }

    class ReadKeyListener implements View.OnKeyListener
    {

        @Override
        public boolean onKey(View aV, int aKeyCode, KeyEvent aEvent)
        {
            // While any window is showing, volume keys return false so they are not consumed here.
            if (mControl.hasShowWindow())
            {
                switch (aKeyCode)
                {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            // All other keys go to the layout core as JNI code and action; its result decides
            // whether the key is consumed.
            int jniEventCode = Util.getJNIKeyEventCode(aEvent);
            int jniEventAction = Util.getJNIKeyEventAction(aEvent);
            return layoutCore.onKey(jniEventCode, jniEventAction);
        }

    }
}
