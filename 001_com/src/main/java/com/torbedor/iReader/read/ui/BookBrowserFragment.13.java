package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.AbstractIdeaFetcher;
import com.torbedor.iReader.idea.IdeaCacheManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import app.syvetia.ReadOrderTaskManager;
import app.trends.RelationManager;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
    public static final String DICT_DIR = "dict";
    public static boolean isDebugMode = false;
    public BookView bookView;

    private boolean hasResumed;

    public static boolean sBookOpened;

    public boolean isVerticalLayout;
    public LayoutCore layoutCore;
    private TtsPlayController ttsController;
    private ReadDuration bookStatTask;
    private ReadDuration mDailyTaskTts;


    public BaseBook book;
    private HighLighter highLighter;

    private GuideManager guideController;

    private BrowserCallback browserCallback;


    public ConfigChanger configChanger;

    private boolean autoShowMenu;

    private boolean isFontDownloadPending;

    private boolean relationLoaded;

    public String mBookPath;

    private ReadMenuWindow readMenu;

    private View.OnKeyListener keyListener;

    private boolean mIsPaused;

    private JNIDividePageCallback dividePageCallback;

    private JNINavigationCallback navigationCallback;

    private BroadcastReceiver broadcastReceiver;

    private GestureDetector gestureDetector;

    private Activity_BookBrowser_TXT activity;

    private IdeaManager ideaManager;
    private IdeaChangeListener ideaChapterListener;
    private int failedChapterCount;
    private int curMenuId;
    private Rect mSelectRect;

    private int mDrmChapterId;

    private int loadingChapterId;

    private boolean isOnlineBook;
    private String bookId;
    private String bookAdId;
    private String adId;
    private boolean mIsReported;

    private boolean drmPendingResume;

    private boolean pendingRefresh;
    private boolean layoutFlag;

    private int lastPageIndex = -1;
    private Time currentTime = new Time();
    public MotionEvent lastTouchEvent = null;

    private static long lastReachEndTime = -1L;

    private GalleryManager galleryManager;

    private RelationManager.RelationCallback mRelationCallback = new RelationManager.RelationCallback() {
        @Override
        public void onRelation(Relation relation) {
            // mRelation is stored before the loaded flag is raised, so a reader seeing
            // relationLoaded also sees the relation.
            BookBrowserFragment.this.mRelation = relation;
            BookBrowserFragment.this.relationLoaded = true;
        }
    };

    /**
     * This holds the fragment weakly so that pending idea loads do not keep a closed fragment
     * alive.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isAutoSync, ArrayList<Integer> availableChapter) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // The layout is refreshed only when the loaded chapters include the one on screen.
                if (availableChapter.contains(fragmentRef.get().curChapterId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
        }
    }

    private static class ItemHolder {
        public ViewGroup root;
        public TextView nameView;
        public AnimateCircleImageView avatarView;
        public ImageView iconView;
        public ImageView badgeView;
        public ImageView markView;
        public ImageView actionView;
        public TextView contentView;
        public TextView timeView;
        public TextView countView;
        public View lineView;
        public TextView replyView;
        public String itemId;
    }

    public interface IdeaListListener {
        void onEmpty();

        void onLoaded(ListView listView, ArrayList<IdeaItem> ideas);
    }

    // Reflective access to WindowManager.LayoutParams.buttonBrightness
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isSupported() {
            boolean supported = true;
            // The lookup is retried on every call until it succeeds. Once the field is found,
            // later calls return true without reflection.
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                    return supported;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                supported = false;
            }
            return supported;
        }

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
            // This does nothing until isSupported() has resolved the field.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private AbsWindow currentWindow;
    boolean isFullScreenRequested = false;

    private BookLinkHandler adapter;
    private boolean ideaLoadEnd = false;

    private int curChapterId = -1;

    private IReadWidget mReadWidget;

    private boolean mIsSerialized = false;

    private FrameLayout contentContainer;

    private boolean fullFeeHtmlLoad = true;

    private int bottomOffset;

    class DownloadCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object param) {
            // param is expected to be the String task key passed when the progress dialog was
            // shown.
            ChapDownloadManager.getInstance().cancelTask((String) param);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is shown, volume keys are not consumed, so the system handles them.
            // All other keys go to the layout engine.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            int jniKeyCode = Util.getJNIKeyEventCode(event);
            int jniKeyAction = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(jniKeyCode, jniKeyAction);
        }
    }

    private void showCustomDistance(final OrderedItem summary) {
        // 引导-文字间距
        if (GuideHelper.shouldShow("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }

        final WindowReadCustomDistance win = new WindowReadCustomDistance(getActivity().getApplicationContext());
        this.currentWindow = win;
        win.isImmersive = isImmersive2();
        win.setCustomSummary(summary);
        win.setListenerSeek(new ListenerSeek() {
            @Override
            public void onSeek(View v, int progress, int max) {
            }

            @Override
            public void adjust(View v, int progress, int max) {
                // The stored custom style and layout are applied first, so that the single value
                // changed by this seek bar is set on top of them.
                OrderedItem summary = win.getCustomSummary();
                if (summary != null) {
                    configChanger.styleTo(summary.thumb);
                    configChanger.layoutTo(summary.thumb, 0, layoutFlag, isBookEmptyOrNull());
                }

                if (win.mDuanLine_SeekBar == v) {
                    // Spacing seek bars work in tenths, so a progress of 15 sets 1.5.
                    float r = ((int) (progress)) / 10.0f;
                    configChanger.sectSpaceTo(r);
                } else if (win.mLineLine_SeekBar == v) {
                    float r = ((int) (progress)) / 10.0f;
                    configChanger.lineSpaceTo(r);
                } else if (win.mUDLine_SeekBar == v) {
                    // Padding seek bars work in hundredths of an inch, so a progress of 25 becomes
                    // 0.25 in and is then converted to pixels for this device.
                    float r = ((int) (progress)) / 100.0f;
                    int p = Util.inToPixel(getActivity().getApplicationContext(), r);
                    configChanger.paddingTBTo(p, isBookEmptyOrNull());
                } else if (win.mLRLine_SeekBar == v) {
                    float r = ((int) (progress)) / 100.0f;
                    int p = Util.inToPixel(getActivity().getApplicationContext(), r);
                    configChanger.paddingLRTo(p, isBookEmptyOrNull());
                }

                WindowReadFont fontWin = (WindowReadFont) mControl.getWindow(900000001);
                if (fontWin != null) {
                    fontWin.changeStyleSelected(summary);
                }

                BEvent.event("bkmu0605");
            }
        });

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int id) {
                currentWindow = null;
            }

            @Override
            public void onOpened(int id) {
            }
        });

        win.setOnResetListener(new Runnable() {
            @Override
            public void run() {
                OrderedItem summary = win.getCustomSummary();
                if (summary != null) {
                    configChanger.styleTo(summary.thumb);
                    WindowReadFont fontWin = (WindowReadFont) mControl.getWindow(900000001);
                    OrderedItem temp = fontWin.getStyle2Layout(summary.thumb);

                    configChanger.layoutTo(temp.thumb, 0, layoutFlag, isBookEmptyOrNull());

                    scheduleRefresh();
                }

                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getBookId2();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);
            }
        });
        mControl.show(900000002, win);

        ReadStyle rS = ReadStyle.load(ConfigMgr.getInstance().getReadConfig().mUseStyle);
        LayoutConfig rL = LayoutConfig.load(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);

        // 像素变百分比
        float paddingTop = rL.paddingTop * 100.0F;
        float paddingLeft = rL.paddingLeft * 100.0F;

        // The config values are scaled by the same factors the seek bars use and rounded to the
        // nearest step. For example, a stored 0.253 becomes 25.3 and then 25.
        int currPaddingTop = (int) Math.rint(paddingTop);
        int currPaddingLeft = (int) Math.rint(paddingLeft);

        float currSpaceF = rS.lineSpace * 10.0F;
        float currSectF = rS.sectSpace * 10.0F;

        int currSpace = (int) Math.rint(currSpaceF);
        int currSect = (int) Math.rint(currSectF);

        // Each limit is scaled by the same factor as its current value, so the bar and the stored
        // setting share units.
        int defDividePadding = (int) (LayoutConfig.screenPaddingHorizontalLarge * 100.0F);
        win.setLRDistance(defDividePadding, 0, 1, currPaddingLeft);

        defDividePadding = (int) (LayoutConfig.screenPaddingVerticalLarge * 100.0F);
        win.setUDDistance(defDividePadding, 0, 1, currPaddingTop);
        defDividePadding = (int) (ReadStyle.fontSizeScale * 10.0F);
        win.setLineDistance(defDividePadding, 0, 1, currSpace);

        defDividePadding = (int) (ReadStyle.indentCharRatio * 10.0F);
        win.setDuanDistance(defDividePadding, 0, 1, currSect);
        // This is marked inited only after all four bars have their ranges and positions.
        win.setInited(true);
    }

    private void initReader() {
        // A book that is not open yet opens asynchronously. In that case touch and key listeners
        // are attached later in onBookOpened.
        if (book != null) {
            book.setLayoutCore(layoutCore);
            if (!book.isBookOpened()) {
                book.openBookAsync();
            } else {
                initTouchListener();
                initKeyListener();
            }
        }
    }

    private void stopReading() {
        activity.onOpenStart();
    }


    private void finishWithError(boolean fontInvalid) {
        // Reason 4 marks an invalid font, and 1 covers every other open failure.
        int reason = fontInvalid ? 4 : 1;
        failOpenWithReason(reason);
        finish();
    }

    private void openBookFromStart() {
        onBookOpened(-9527);
    }

    private void onBookOpened(int curChapIndex) {
        activity.onOpenFinish();
        mDrmChapterId = -1;
        isOnlineBook = false;
        mIsReported = false;

        // Fine chapter-fee books get their catalog and chapter adverts before the layout check.
        // Non-fine ones get them after it.
        if (isChapFeeBook()) {
            if (book.isFineBook()) {
                if (fillSerialEpubCatalog()) {
                    insertChapPageAdv();
                    layoutCore.setCatalogStatus(((SerializedEpubBook) book).buildBbsItem());
                    if (book.getBookItem() != null) {
                        book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).buildBbsItem() ? 1 : 0;
                    }
                }
            }
        } else {
            if (book.getBookItem() != null && book.getBookItem().mBookOverStatus == 1) {
                layoutCore.setCatalogStatus(true);
            }
        }

        if (!isChapFeeBook()) {
            if (book.isFineBook()) {
                insertChapPageAdv();
            }
        }

        boolean ret = book.isFixedLayout();
        fullFeeHtmlLoad = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);

        // A book that does not report fixed layout, and did not hit one of the waiting errors,
        // fails with reason 9 and closes. The engine error code is -1 in the message when none is
        // available.
        if (!ret) {
            if (isChapFeeBook()) {
                ZLError error = layoutCore.getOpenError();
                // For chapter-fee books, these open errors keep the fragment alive behind a
                // progress dialog instead of failing. The method returns before menus, listeners
                // and idea sync are set up.
                if (error != null && (error.code == 601
                        || error.code == 603
                        || error.code == 607
                        || error.code == 608
                        || error.code == 609
                        || error.code == 610
                        || error.code == 613)) {

                    if (error.code == 601 || error.code == 603) {
                        // Only 601 and 603 are counted. 613 instead marks the book as online
                        // below.
                        failedChapterCount++;
                    }

                    showProgressDialog(getResources().getString(com.vellelor.xincao.kuaidiankanshu.R.string.opening_tip), new APP.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object param) {
                            // drmPendingResume is set to true only at the end of a successful
                            // open. After that, cancelling this dialog no longer finishes the
                            // fragment.
                            if (!drmPendingResume) {
                                mIsReported = true;
                                ReadOrderTaskManager.getInstance().cancelFrontTask();
                                BookBrowserFragment.this.finish();
                            }
                        }
                    }, null);

                    if (error.code == 613) {
                        isOnlineBook = true;
                    }

                    return;
                }
            }

            int errorCode = -1;
            if (layoutCore != null && layoutCore.getOpenError() != null) {
                errorCode = layoutCore.getOpenError().code;
            }
            failOpenWithDetail(9
                    , null, "on onJNIEventBookOpenSuccess -- getOpenError=" + errorCode + "::");

            finish();
            return;
        }

        if (isChapFeeBook() && !book.isFineBook()) {
            if (fillSerialEpubCatalog()) {
                insertChapPageAdv();
                layoutCore.setCatalogStatus(((SerializedEpubBook) book).buildBbsItem());
                if (book.getBookItem() != null) {
                    book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).buildBbsItem() ? 1 : 0;
                }
            }
        }

        if (isChapFeeBook() && !book.isFineBook()) {
            // These are static fields, so every open overwrites them for all readers. Chapter-fee
            // books that are not fine books preload 5 chapters each way with batches of 20. Every
            // other book uses 1 each way with batches of 4.
            IdeaCacheManager.PRELOAD_PREV_COUNT = 5;
            IdeaCacheManager.PRELOAD_NEXT_COUNT = 5;
            AbstractIdeaFetcher.lookBehindRange = 5;
            AbstractIdeaFetcher.lookAheadRange = 5;
            AbstractIdeaFetcher.maxBatchSize = 20;
        } else {
            IdeaCacheManager.PRELOAD_PREV_COUNT = 1;
            IdeaCacheManager.PRELOAD_NEXT_COUNT = 1;
            AbstractIdeaFetcher.lookBehindRange = 1;
            AbstractIdeaFetcher.lookAheadRange = 1;
            AbstractIdeaFetcher.maxBatchSize = 4;
        }

        // engine chapter index is 0-based, app chapter id is 1-based
        curChapterId = layoutCore.getChapIndexCur() + 1;
        ideaManager.syncIdeas(curChapterId, ideaChapterListener);

        setBookChapter(book.getChapIndex());

        loadCloudProgress();
        initTouchListener();
        initKeyListener();

        // A new menu window is built on every successful open, bound to the current engine and
        // book.
        readMenu = new ReadMenuWindow(activity, bookView, highLighter, layoutCore, book);

        if (book instanceof ChapterPatchBook) {
            ChapterPatchBook chapterPatchBook = (ChapterPatchBook) book;
            chapterPatchBook.startChapAdvertise();

            chapterPatchBook.loadDanMu(false, null);
            chapterPatchBook.applyPatches();
        }

        // The widget is created at most once per fragment, even if the book is reopened.
        if (mReadWidget == null) {
            mReadWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(getActivity(), contentContainer);
            if (mReadWidget != null) {
                mReadWidget.initDataManager(String.valueOf(book.getBookItem().mBookID), getBookPosition());
                mReadWidget.setBookName(book.getBookItem().mName);
                mReadWidget.setFileName(mBookPath);
            }
        }

        // 下载封面
        BookItem item = book.getBookItem();
        // "0" stands in when there is no book item. The cover is fetched only for a non-zero book
        // id whose cover file is missing.
        bookId = item == null ? "0" : String.valueOf(item.mBookID);
        if (item != null && item.mBookID != 0) {
            String coverFilePath = item.mCoverPath;
            if (!FILE.isExist(coverFilePath)) {
                String url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
                String coverPath = PATH.getCoverPathName(item.mFile);
                VolleyLoader.getInstance().get(url, coverPath, null);
            }
        }

        if (book.getBookItem().mResourceType == 1) {
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("bid", String.valueOf(book.getBookItem().mBookID));
            hashMap.put("magazingID", String.valueOf(book.getBookItem().mResourceId));
            hashMap.put("src", String.valueOf(book.getBookItem().mBookSrc));
            hashMap.put("bookname", book.getBookItem().mName);
            BEvent.event("bk_magazine", hashMap);
            browserCallback = new BrowserCallback(activity, layoutCore, book);
            // Once set, this stays true. Otherwise it is derived first from a saved flag keyed by
            // the resource id, then from pending downloads for that resource.
            if (!isChapterLoading) {
                isChapterLoading = SPHelper.getInstance().getInt(String.valueOf(book.getBookItem().mResourceId), 0) != 0;
            }
            if (!isChapterLoading) {
                isChapterLoading = DownloadManager.getInstance().getDownloadCount(book.getBookItem().mResourceId) > 0;
            }
            if (isChapterLoading) {
                browserCallback.onRecordFound();
            }
        }

        // The reading guide keeps showing on each open until its flag is stored as true.
        if (!SPHelperTemp.getInstance().getBoolean("guideNew12", false)) {
            if (guideController == null) {
                guideController = new GuideManager();
            }
            guideController.show(getActivity(), "guideNew12");
            guideController.setDismissListener(new GuideManager.GuideDismissListener() {
                @Override
                public void onGuideDismissed(String type) {
                    if ("guideNew12".equals(type)) {
                        BookBrowserFragment.this.onReadGuideFinished();
                    }
                }
            });
        }

        galleryManager = new GalleryManager(activity, layoutCore);
        checkCircleUpdate();
        // curMenuId is 1-based and 0 means no pending jump. The engine position takes a 0-based
        // chapter.
        if (curMenuId != 0) {
            layoutCore.onGotoPosition(core.createPosition(curMenuId - 1, 0, false));

        }

        if (book.getBookItem().mBookID != 0) {
            RelationManager.getInstance().fetchRelation(book.getBookItem().mBookID, 3, 1,
                    mRelationCallback);
        }

        // From here on, cancelling the opening dialog no longer closes the reader.
        drmPendingResume = true;

        mDailyTaskTts.setBookId(bookId);
        bookStatTask.setBookId(bookId);
        String chapter = String.valueOf(getCurrentChapterId());
        // Chapters read while TTS is playing are credited to the TTS daily task, and all others to
        // reading statistics.
        if (ttsController != null && ttsController.isPlaying()) {
            mDailyTaskTts.addChapter(chapter);
        } else {
            bookStatTask.addChapter(chapter);
        }

        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("page_type", "reading");
        data.put("page_key", bookId);
        data.put("cli_res_type", "show");
        BEvent.showEvent(data, true, null);
        if (book != null && book.getBookItem() != null && book.getBookItem().mNewChapCount > 0) {
            layoutCore.setNetMaxChapterIndex(book.getBookItem().mNewChapCount);
        }
        // Chapter updates are requested only for non-fine books with a real id whose over status
        // is 0.
        if (book != null && book.getBookItem() != null && !book.isFineBook() && book.getBookItem().mBookID != 0
                && book.getBookItem().mBookOverStatus == 0) {
            requestChapterUpdate();
        }

        showChapterDeleteDialog();
    }

    private int getBookPosition() {
        // This falls back to chapter 0 when no book is loaded.
        return book != null ? book.getChapIndex() : 0;
    }

    private boolean isChapterLoading;

    private final void onReachFirstPage() {
        ttsController.stop(BID.TTSStopBy.reachEnd, true);
        APP.showToast(com.vellelor.xincao.kuaidiankanshu.R.string.tip_already_first_page);
    }

    private final void handleReachEnd(boolean reachPageEnd) {
        if (Util.inQuickClick()) return;
        // This is read before stop() below, because stop() changes the TTS status. The tail page
        // is offered only when speech was not playing at the moment the end was reached.
        boolean showMoreBookTip = !ttsController.isInStatus(TTSStatus.Play);

        ttsController.stop(BID.TTSStopBy.reachEnd, true);
        if (book.isZYEpubTrail()) {
            return;
        }

        dismissPopupIfShowing();
        dismissFooterWindow();
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }

        // A call counts as a fast repeat only if it comes within 1000 ms of the last time the tail
        // page was opened. For example, a last open at 10000 and a call at 10600 give 600, which
        // is skipped. The first call compares against the initial -1, so the gap is far above 1000
        // and it proceeds.
        boolean isFastClick = System.currentTimeMillis() - lastReachEndTime > 0
                && System.currentTimeMillis() - lastReachEndTime < 1000;
        if (!showMoreBookTip || isFastClick) {
            return;
        }

        openChapterTailPage(!reachPageEnd);

        // This is stamped only after the tail page actually opens. It is static, so it is shared
        // by every fragment instance.
        lastReachEndTime = System.currentTimeMillis();
    }

    private final void onAdMessage(JNIMessageStrs message, int type, int subType) {
        // bookAdId is overwritten even when the message string is empty.
        bookAdId = message.str1;
        if (!TextUtils.isEmpty(message.str1)) {
            if (message.str1.startsWith("insertTailPageAD:")) {
                // The prefix is stripped to leave the ad id, so "insertTailPageAD:123" gives
                // "123". This path returns before the log report used for other ads.
                int index = "insertTailPageAD:".length();
                adId = message.str1.substring(index);
                if (adapter != null) {
                    adapter.setTailAdId(adId);
                }
                reportChapAdShowEvent(adId);
                return;
            } else {
                ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
                params.put("p1", Account.getInstance().getDeviceId());
                params.put("user", Account.getInstance().getUserName());
                params.put("type", String.valueOf(1));
                params.put("adid", message.str1);
                params.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());
                com.torbedor.ad.AdManager.getInstance().reportLog(getActivity(), 0, params);
            }
        }

        if (book != null && book.getBookItem() != null) {
            String bookName = book.getBookItem().mName;
            String bookID = String.valueOf(book.getBookItem().mBookID);
        }
    }
}
