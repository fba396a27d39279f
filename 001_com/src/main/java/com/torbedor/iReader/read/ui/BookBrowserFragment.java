package com.torbedor.iReader.read.ui;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.reader.util.BookTypeUtil;
import app.idea.PercentIdeaDao;
import app.trends.RelationManager;
import render.PageRenderer;
import report.openbook.OpenBookUploader;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.OnlineBookStatus;
import com.torbedor.iReader.plugin.PluginHandler;
import com.torbedor.iReader.plugin.PluginListener;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreSession;
import com.torbedor.iReader.read.Core.Class.CoreState;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindowController;
import com.torbedor.iReader.ui.view.bookCityWindow.WebViewEventListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowCloseListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowConfigListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowEventListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {

    public static boolean isDebugMode;
    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public static boolean sBookOpened = false;
    /**
     * Static, so shared by every instance; -1 means the end has not been reached yet.
     */
    private static long lastReachEndTime = -1L;
    private boolean isUpdateNotifyOn;
    private String adId;
    private String bookAdId;
    private String bookId;
    private boolean isNightMode;
    private boolean brightnessChanged;
    private boolean autoShowMenu;
    private boolean isFontDownloadPending;
    private boolean ideaGuideShown;
    private boolean ideaGuideShownAtOpen;
    private boolean mIsPaused;
    private HighLighter highLighter;
    private Searcher searcher;
    private TtsPlayController ttsController;
    private PageTurnController pageController;
    private BookLinkHandler adapter;
    private boolean hasNewChapter;
    private CountDownTimer countDownTimer;
    private View.OnKeyListener keyListener;
    private JNIDividePageCallback dividePageCallback;
    private int curMenuId;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow currentWindow;
    private boolean isOnlineBook;
    private int curPageIndex;
    private IdeaManager ideaManager;
    private boolean dict2Installed;
    private IdeaDialog ideaDialog;
    private Relation relation;
    private IdeaChangeListener ideaChapterListener;
    private boolean bottomAdjustEnabled;
    private int bottomOffset;
    private boolean addedToShelf;
    private boolean feeKnowOnly;
    private boolean chapterFeeDownloadEnabled;
    private boolean isAutoScrolling;
    private PluginHandler pluginHandler;
    private JNINavigationCallback navigationCallback;
    private BroadcastReceiver mReceiver;
    private GestureDetector mGestureDetector;
    private TouchHandler touchHandler;
    private ReadViewHelper readViewHelper;
    private ReadSettingHelper readSettingHelper;
    private ViewHighLight mHighLightView;
    private FrameLayout contentContainer;
    private PageRenderer pageRenderer;
    private LayoutInflater mInflater;
    private String ideaDigest;
    private String bookErrorKey;
    private WindowBase baseWindow;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private AbsWindow popupWindow;
    private ReadTipsHelper tipsHelper;
    private GuideManager guideController;
    private String windowUrl;
    private BookNoteData alreBexInfo;
    private SystemBarTintManager mSystemBarTintManager;
    private GalleryManager galleryManager;
    private boolean hasWindowUrl;
    public boolean isPaused;
    private boolean bookshelfVisible;
    private CommonWindow mCommonWindow;
    private WindowWebView mWindowWebView;
    private boolean isPressBookmarkMenu;
    private PluginListener pluginListener;
    private boolean bookOpened;
    private float lastTouchY;
    private int failedChapterCount;
    private Activity_BookBrowser_TXT activity;
    private View rootView;
    private boolean menuShowing;
    private IReadWidget mReadWidget;
    private AbsWindow adjustWindow;
    private AbsWindow autoReadWindow;
    private AbsWindow ttsWindow;
    private ReadDuration bookStatTask;
    private ReadDuration mDailyTaskTts;
    private Dialog mDialog;
    private boolean isTtsPlaying;
    private boolean isAutoReading;
    private boolean hasBuyChapter;
    private String bookIdCache;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BaseBook book;
    // book file path
    public String mBookPath;
    private boolean isFileExist;
    private boolean mIsOnline;
    private int screenOrientation;
    private float mBrightness;
    private boolean isSelecting;
    private boolean isLongPress;
    private Rect mSelectRect;
    private BookHighLight currentHighLight;
    private long lastClickTime;
    private boolean isMoving;
    /**
     * -1 means no touch has been recorded yet.
     */
    private int lastTouchX = -1;
    private int lastTouchRawY = -1;
    private Time mTime = new Time();
    private boolean isAutoBrightness = false;
    private MotionEvent touchDownEvent = null;
    public MotionEvent currentTouchEvent = null;
    private MotionEvent lastTouchEvent = null;
    private boolean showStatusBar = true;
    private boolean isFirstLayout = false;
    private CoreState coreState = new CoreState();
    private boolean windowUrlEnabled = true;
    private boolean mIsSerialized = false;
    public String bookType = "";
    private ArrayMap<String, String> chapterDataMap = new ArrayMap<>();
    private boolean ideaLoadEnd = false;
    private int displayMode = 1;
    /**
     * -1 means no chapter is known yet; the same holds for lastChapterId, currentChapterIndex and
     * downloadingChapId.
     */
    private int curChapterId = -1;
    private int lastChapterId = -1;
    private boolean feeBuyAlreadyDone = false;
    private boolean isChapterDeleted = false;
    private int currentChapterIndex = -1;
    private int[] mBasePadding = {0, 0, 0, 0};
    /**
     * Cursor padding of 6 dp, converted to pixels once when the fragment is built.
     */
    private int mCursorPaddingPx = Util.dipToPixel2(6);
    private boolean isLoadingNextChapter = false;
    private boolean fullFeeHtmlLoad = true;
    private int downloadingChapId = -1;
    // refreshes the current page and clears the pending flag
    private Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            refreshPending = false;
        }
    };
    boolean refreshPending = false;
    private Runnable mOpenImageRunnable = new Runnable() {

        @Override
        public void run() {
            // The status bar is restored before the image activity starts. The result returns with
            // request code 9.
            restoreSystemStatusBar();
            Intent intent = new Intent(getActivity(), ActivityLocalImage.class);
            intent.putExtra("BookPath", "");
            startActivityForResult(intent, 9);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    };
    /**
     * An empty or missing url turns off both flags. A non-empty url sets hasWindowUrl but never
     * sets windowUrlEnabled back to true here. Malformed JSON is logged and leaves every field
     * unchanged.
     */
    private WindowConfigListener mWindowConfigListener = new WindowConfigListener() {
        @Override
        public void onConfig(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                BookBrowserFragment.this.windowUrl = json.optString("url", "");
                if (TextUtils.isEmpty(BookBrowserFragment.this.windowUrl)) {
                    BookBrowserFragment.this.windowUrlEnabled = false;
                    BookBrowserFragment.this.hasWindowUrl = false;
                } else {
                    BookBrowserFragment.this.hasWindowUrl = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private WindowEventListener mWindowEventListener = new WindowEventListener() {
        @Override
        public void onEvent(int type) {
            if (BookBrowserFragment.this.mCommonWindow != null) {
                switch (type) {
                    case 1:
                        BookBrowserFragment.this.mCommonWindow.setVisibility(View.VISIBLE);
                        BookBrowserFragment.this.mCommonWindow.setShowTitleBar(true);
                        BookBrowserFragment.this.mCommonWindow.setMaskArea(BookBrowserFragment.this.mWindowWebView.getTop());
                        break;
                    case 2:
                        if (BookBrowserFragment.this.mCommonWindow.isMaskShown()) {
                            BookBrowserFragment.this.mCommonWindow.setBackgroundColor(APP.getResources()
                                    .getColor(R.color.search_harf_transparent_bg));
                        }
                        break;
                    case 3:
                        if (BookBrowserFragment.this.mCommonWindow != null && BookBrowserFragment.this.mCommonWindow.isMaskShown()) {
                            BookBrowserFragment.this.mCommonWindow.setBackgroundColor(APP.getResources()
                                    .getColor(R.color.transparent));
                        }
                        break;
                    case 4:
                        // Posted instead of called directly, so the dismissal runs on the main
                        // handler after the current event has returned.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookBrowserFragment.this.dismissCommonWindow();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Runs on the current activity's UI thread; when no activity is current, the close request is
     * dropped. Inside, nothing happens unless both the window and its web view still exist. A JSON
     * parse failure is logged and the window stays open.
     */
    private WindowCloseListener mWindowCloseListener = new WindowCloseListener() {
        @Override
        public void onClose(String jsonStr) {
            if (APP.getCurrActivity() != null) {
                APP.getCurrActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (BookBrowserFragment.this.mCommonWindow != null && BookBrowserFragment.this.mWindowWebView != null) {
                            try {
                                JSONObject json = new JSONObject(jsonStr);
                                String callBack = json.optString("callback", null);
                                String data = json.optString("data", "");
                                String beforeClose = json.optString("before_close", "");
                                String location = json.optString("location", "");
                                // The before_close script runs before the window is hidden. The
                                // data string goes in unchanged as the script's argument list.
                                if (!StringUtil.isEmpty(beforeClose) && !StringUtil.isEmpty(data)) {
                                    BookBrowserFragment.this.mWindowWebView.loadUrl("javascript:" + beforeClose + "(" + data + ")");
                                } else if (!StringUtil.isEmpty(beforeClose)) {
                                    BookBrowserFragment.this.mWindowWebView.loadUrl("javascript:" + beforeClose + "()");
                                }
                                CommonWindowController.getInstance().hide(4, BookBrowserFragment.this.mCommonWindow);
                                // A non-empty location wins over the callback, so at most one of
                                // the two runs after hiding.
                                if (!StringUtil.isEmpty(location)) {
                                    BookBrowserFragment.this.mWindowWebView.loadUrl(location);
                                } else if (!StringUtil.isEmpty(callBack) && !StringUtil.isEmpty(data)) {
                                    BookBrowserFragment.this.mWindowWebView.loadUrl("javascript:" + callBack + "(" + data + ")");
                                } else if (!StringUtil.isEmpty(callBack)) {
                                    BookBrowserFragment.this.mWindowWebView.loadUrl("javascript:" + callBack + "()");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    };
    private WebViewEventListener mWebViewEventListener = new WebViewEventListener() {
        @Override
        public void onWebViewEvent(WindowWebView webView, int eventType, Object data) {
            switch (eventType) {
                case 2:
                    // Event type 2 carries the page title as a String and is applied on the UI
                    // thread. Other event types are ignored.
                    BookBrowserFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (BookBrowserFragment.this.mCommonWindow != null) {
                                BookBrowserFragment.this.mCommonWindow.setShowTitle(true, (String) data);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };
    private RelationManager.RelationCallback mRelationCallback = new RelationManager.RelationCallback() {
        @Override
        public void onRelation(Relation relation) {
            // Storing a relation also sets autoShowMenu.
            BookBrowserFragment.this.relation = relation;
            autoShowMenu = true;
        }
    };
    /** removes a deleted idea of this book and refreshes the page */
    private ActionObservable.ActionReceiver mIdeaReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no extras, or for another book, return before abortBroadcastImp, so
            // they are left for other receivers.
            Bundle bundle = intent == null ? null : intent.getExtras();
            if (bundle != null) {
                final int bookId = bundle.getInt("bookid");
                if (bookId != book.getBookItem().mBookID)
                    return;
                mIdeaReceiver.abortBroadcastImp();

                final String unique = bundle.getString("uniquechek");
                final boolean type = bundle.getBoolean("type");

                // The lookup, deletion and refresh are posted to the fragment's handler rather
                // than run inside onReceive.
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        LocalIdeaBean pos = null;
                        // type true looks the idea up by book id and unique key among highlights;
                        // false looks it up by unique key alone among percent ideas.
                        if (type) {
                            pos = DBAdapter.getInstance().queryHighLightByUnique(bookId, unique);
                        } else {
                            pos = PercentIdeaDao.getInstance().queryByUnique(unique);
                        }
                        book.deleteIdea(pos);
                        scheduleRefresh();
                    }
                });
            }

        }
    };
    private boolean chapterDeleteDialogShown = false;

    /**
     * The presenter is set here, so mPresenter is ready when onCreateView reports the book click.
     */
    public BookBrowserFragment() {
        super();
        setPresenter(new ChapterOrderPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        activity = (Activity_BookBrowser_TXT) getActivity();
        mIsOnline = false;
        isPaused = false;
        bookOpened = false;
        failedChapterCount = 0;
        OpenBookUploader.getInstance().clearRecords();
        // Arguments are read only while no book is set, so a fragment that already holds a book
        // keeps it and its path.
        if (book == null) {
            Bundle arguments = getArguments();
            mBookPath = arguments.getString(Activity_BookBrowser_TXT.BOOK_PATH);
            bookId = arguments.getString(Activity_BookBrowser_TXT.BOOK_ID, "");
            int chapterIndex = arguments.getInt(Activity_BookBrowser_TXT.CHAP_INDEX, -1);
            boolean fromOnline = arguments.getBoolean(Activity_BookBrowser_TXT.FROM_ONLINE, false);
            boolean hideForOpen = arguments.getBoolean(Activity_BookBrowser_TXT.HIDE_FOR_OPEN, false);
            mIsOnline = arguments.getBoolean(Activity_BookBrowser_TXT.IS_ONLINE, false);
            curMenuId = arguments.getInt(Activity_BookBrowser_TXT.CURRENT_MENU, 0);
            // A missing or empty path fails the open with reason 5 and finishes the activity
            // before any book is created.
            if (mBookPath == null || "".equals(mBookPath)) {
                Activity_BookBrowser_TXT.shouldOpenBook = false;
                failOpenWithReason(5);
                getActivity().finish();
                return null;
            }
            book = BaseBook.createBook(mBookPath);
            if (book != null) {
                book.setOnline(mIsOnline);
                // The id argument takes precedence; the book item's id is used only when the
                // argument is empty, and only then is the price reminder removed.
                if (book.getBookItem() != null && TextUtils.isEmpty(bookId)) {
                    bookId = book.getBookItem().mBookID + "";
                    PriceRemindManager.getInstance().removeRemindBook(book.getBookItem().mBookID);
                }
            }
            // Jumps to the start of chapterIndex (offset 0) only for a non-negative index, not
            // from online, and while shouldOpenBook is set. An index of -1 keeps the saved
            // position.
            if (book != null && chapterIndex >= 0 && !fromOnline && Activity_BookBrowser_TXT.shouldOpenBook) {
                String pos = core.createPosition(chapterIndex, 0, false);
                if (pos != null) {
                    book.setReadPosition(pos);
                }
            }
            if (book != null && hideForOpen) {
                book.getBookItem().mShelfHide = true;
            }
            // Reset whether or not the jump happened, so later creations do not jump again.
            Activity_BookBrowser_TXT.shouldOpenBook = false;
        }

        // The reader is always forced to landscape, whatever the saved orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        rootView = View.inflate(getActivity(), R.layout.browser_txt, null);
        contentContainer = (FrameLayout) rootView.findViewById(R.id.brower_txt_id);
        ConfigMgr.getInstance().mBakDBBookOpening = false;
        CoreSession.getInstance().setTag("");

        // The storage check comes before the null-book check, so a storage failure finishes
        // without the open-fail toast or reason 4.
        if (checkSdcardAndFinish()) {
            finish();
            return null;
        }
        if (book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            failOpenWithReason(4);
            finish();
            return null;
        }
        FileDownloadManager.getInstance().removeRecommedDb(mBookPath, book.getBookItem().mType, getBookIntId());
        String pos = book.getReadPosition();
        // Stays chapter 0 when the book has no saved position; this value is reported with the
        // click.
        int chapIndex = 0;
        if (!StringUtil.isEmpty(pos)) {
            chapIndex = core.getPositionChapIndex(pos);
        }
        bookType = BookTypeUtil.getBookTypeName(book.getBookItem().mType);
        mPresenter.reportBookClick(book.getBookItem(), chapIndex, bookType);
        // True when at least one new chapter is counted.
        hasNewChapter = book.getBookItem().mNewChapCount > 0;
        mInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isFileExist = false;
        adapter = new BookLinkHandler();
        adapter.setBook(book);

        ttsController = new TtsPlayController(APP.getAppContext(), layoutCore, book);
        setTtsListener();

        OnlineBookStatus.getInstance().updateStatus(book.getBookItem().mID);
        // API 14 to 22 on one device brand only: the navigation bar is hidden through the content
        // container.
        if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT >= 14) {
            if (!TextUtils.isEmpty(Build.BRAND)
                    && "Meizu".equalsIgnoreCase(Build.BRAND)) {
                contentContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // These statics are shared by every reader window, so each opened book starts the chapter
        // list on the chapter tab, scrolled to the top.
        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
        ideaChapterListener = new IdeaChangeListener(this);
        ideaManager = new IdeaManager(book.getBookItem());
        // The book receives only a weak reference, so the fragment's ideaManager field is what
        // keeps the manager alive.
        book.setIdeaManager(new WeakReference<IdeaManager>(ideaManager));
        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(mIdeaReceiver, filter);
        // whether the idea guide bubble has already been shown
        ideaGuideShown = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
        // Snapshot at open time, so a later change to ideaGuideShown can be compared with its
        // state when the book opened.
        ideaGuideShownAtOpen = ideaGuideShown;
        // Separate duration trackers, one for reading and one for TTS.
        bookStatTask = ReadDuration.create().setReadType("read");
        mDailyTaskTts = ReadDuration.create().setReadType("TTS");
        return rootView;
    }

    /**
     * Static and weakly referenced, so a pending idea load does not keep a closed fragment alive.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapters) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().layoutCore != null && chapters.contains(fragmentRef.get().curChapterId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
        }
    }

    /**
     * Cancelling the open progress records failure reason 2 and closes the activity.
     */
    class CancelFinishListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object param) {
            failOpenWithReason(2);
            getActivity().finish();
        }
    }

    public interface BookmarkWindowListener {
        void onDismiss2();

        void onIdeasLoaded(ListView view, ArrayList<IdeaBase> ideas);
    }

    // reflective access to WindowManager.LayoutParams#buttonBrightness
    static class ButtonBrightnessHelper {
        /**
         * Cached after the first successful lookup. A failed lookup is not cached, so every call
         * retries it and returns false again.
         */
        private static Field buttonBrightnessField = null;

        static boolean isButtonBrightnessAvailable() {
            if (buttonBrightnessField == null) {
                try {
                    Class cls = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = cls.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * Does nothing unless isButtonBrightnessAvailable has found the field. Errors from the
         * write are logged, and the params stay unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
