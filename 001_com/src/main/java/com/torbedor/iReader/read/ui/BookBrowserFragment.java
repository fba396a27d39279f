package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.idea.PercentIdeaDao;
import app.idea.ServerIdeaNumTable;
import app.idea.ServerIdeaTable;
import app.mine.MineUrls;
import app.reader.util.BookTypeUtil;
import app.reader.util.ThemeColors;
import app.rennelio.ChapterAdapter;
import app.rennelio.ChapterListController;
import app.rennelio.DragListener;
import app.rennelio.MarkAdapter;
import app.rennelio.NoteAdapter;
import app.syvetia.DrmTokenTask;
import app.syvetia.EpubDownloadTask;
import app.syvetia.FeeDispatcher;
import app.syvetia.ReadOrderTask;
import app.syvetia.ReadOrderTaskManager;
import app.trends.RelationManager;
import render.PageRenderer;
import chapter.vote.ChapterVotes;
import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorEventHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.account.ui.ReadExperienceManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.item.ShelfBookMeta;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonReader;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmCallback;
import com.torbedor.iReader.core.ebk3.BulkDownloadListener;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadQueue;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.AbstractIdeaFetcher;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaCacheManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineBookStatus;
import com.torbedor.iReader.plugin.PluginHandler;
import com.torbedor.iReader.plugin.PluginListener;
import com.torbedor.iReader.online.OnlineManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.DictEnginePlugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.ZipPlugin;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.LocalBookBase;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.DayTheme;
import com.torbedor.iReader.read.Config.LastReadStyle;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.read.Core.Class.CoreDataHolder;
import com.torbedor.iReader.read.Core.Class.CoreSession;
import com.torbedor.iReader.read.Core.Class.CoreState;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.AppFlags;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ViewMeasureHelper;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.ReadTTSListener;
import com.torbedor.iReader.ui.extension.view.listener.StyleItemListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.OnCloseListener;
import com.torbedor.iReader.ui.view.bookCityWindow.OnJsonCallbackA;
import com.torbedor.iReader.ui.view.bookCityWindow.OnJsonCallbackC;
import com.torbedor.iReader.ui.view.bookCityWindow.OnWebViewEventListener2;
import com.torbedor.iReader.ui.view.bookCityWindow.OnJsonCallbackB;
import com.torbedor.iReader.ui.view.bookCityWindow.OnPageStateListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowIdea;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.ui.window.WindowReadType;
import com.torbedor.iReader.ui.window.WindowSite;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.ui.window.WindowUtil;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;
import com.vellelor.xincao.kuaidiankanshu.R;
import galvono.GiftEventTracker;
import galvono.GiftResponse;
import galvono.GiftResponse.GiftItem;
import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import report.openbook.BookFileChecker;
import report.openbook.OpenBookUploader;
import solmeren.ChapPageAdvLoader;
import app.syvetia.ChapPackDownloadTask;
import task.TaskObservable;
import task.TaskObserver;

/**
 * Reading screen fragment. It also receives layout-core events and token requests and is told when
 * the EPUB font changes. Most lifecycle steps assume book, bookStatTask and activity are already
 * set.
 */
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
    private boolean nightMode;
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
    private int mCursorPaddingPx = Util.dipToPixelRounded(6);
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
    private interface JsonCallback extends OnJsonCallbackB, OnJsonCallbackC {
    }

    private JsonCallback mJsCallback = new JsonCallback() {
        @Override
        public void onJsonB(String jsonStr) {
            onJsonC(jsonStr);
        }

        @Override
        public void onJsonC(String jsonStr) {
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
    private OnPageStateListener mWebAction = new OnPageStateListener() {
        @Override
        public void onPageState(int type) {
            if (BookBrowserFragment.this.mCommonWindow != null) {
                switch (type) {
                    case 1:
                        BookBrowserFragment.this.mCommonWindow.setVisibility(View.VISIBLE);
                        BookBrowserFragment.this.mCommonWindow.setShowTitleBar(true);
                        BookBrowserFragment.this.mCommonWindow.setMaskArea(BookBrowserFragment.this.mWindowWebView.getTop());
                        break;
                    case 2:
                        if (BookBrowserFragment.this.mCommonWindow.isShowMask()) {
                            BookBrowserFragment.this.mCommonWindow.setBackgroundColor(APP.getResources()
                                    .getColor(R.color.search_harf_transparent_bg));
                        }
                        break;
                    case 3:
                        if (BookBrowserFragment.this.mCommonWindow != null && BookBrowserFragment.this.mCommonWindow.isShowMask()) {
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
                                BookBrowserFragment.this.releaseCommonWindow();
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
    private OnJsonCallbackA mWebCloseCallback = new OnJsonCallbackA() {
        @Override
        public void onJsonA(String jsonStr) {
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
                                BookCityWindowManager.getInstance().unregisterWindow(4, BookBrowserFragment.this.mCommonWindow);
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
    private OnWebViewEventListener2 mWebEventCallback = new OnWebViewEventListener2() {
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

        // The activity replaces the requested orientation with the saved one.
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
        void onRetry();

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
	private CoreDataHolder coreDataHolder = new CoreDataHolder();
	private BrowserCallback browserCallback;
	private ReadMenuWindow readMenu;
	private VideoAdView mCustomObserver;
	private ImageAdView imageAdView;
	private AudioAdView audioAdView;
	private boolean isRestReminderDisabled;
	private int mPageIndex;
	private boolean feeVipClicked;
	private boolean mLoadFinished;
	private boolean drmPendingResume;
	private String mCachedBookId;
	private long mStartTime;
	private boolean mFirstShow = true;
	private boolean mMenuOpened = false;
	private int mPrevChapterId = -1;
	boolean mReadStarted = false;
	private boolean flagO, flagR;
	private boolean flagS;

	private void checkCircleUpdate() {
		// The timestamp is kept per book id. Missing defaults to 0, so the first call always makes
		// the request.
		long temp = SPHelper.getInstance().getLong("circle_update_time" + book.getBookItem().mBookID, 0);
		final long nowTime = System.currentTimeMillis();
		// Throttles the request to at most one per 12 hours (12 * 60 * 60 * 1000 = 43,200,000 ms).
		if (nowTime - temp > 12 * 60 * 60 * 1000) {
			HttpChannel httpChannel = new HttpChannel();
			httpChannel.setEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(HttpClientBase httpBase, int evType, Object obj) {
					switch (evType) {
					case 5:
						if (obj != null) {
							// The time is saved only when a response body arrives, so failed
							// requests are retried on the next check. It is saved before parsing,
							// so a malformed body still counts as fetched.
							SPHelper.getInstance().setLong("circle_update_time" + book.getBookItem().mBookID, nowTime);
							String ret = (String) obj;
							try {
								JSONObject json = new JSONObject(ret);
								int updateNum = json.optInt("recentCount");
								SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, updateNum);
								if (book != null) {
									// The chapter-end text goes under one key for all books. Only
									// the first discussion entry is used. The key is cleared to
									// null when the list is missing or empty.
									if (book instanceof Ebk3Book) {
										JSONArray chapterDiscussion = json.optJSONArray("chapterDiscussion");
										if (chapterDiscussion != null && chapterDiscussion.length() > 0) {
											try {
												JSONObject chapterDiscussionObj = (JSONObject) chapterDiscussion.get(0);
												if (chapterDiscussionObj != null) {
													String text = chapterDiscussionObj.optString("text");
													SPHelper.getInstance().setString("circle_read_chap_end_text", text);
												} else {
													SPHelper.getInstance().setString("circle_read_chap_end_text", null);
												}
											} catch (Exception e) {

											}
										} else {
											SPHelper.getInstance().setString("circle_read_chap_end_text", null);
										}
									}
								}
							} catch (Exception e) {
							}

						}
						break;

					default:
						break;
					}
				}
			});
			httpChannel.get2(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Any failure while building the layout core or highlighter closes the activity instead of
		// showing a half-initialised reader.
		try {
			initLayoutCore();
			initHighLighter();
			initReader();
		} catch (Throwable e) {
			getActivity().finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		isRestReminderDisabled = false;
		// 同步当前书籍的自动订购状态
		syncAutoOrderState();
		initDictPlugin();

		// Returns when storage is unavailable. The method is assumed to close the screen itself.
		if (checkSdcardAndFinish()) {
			return;
		}
		// If the book changed online and is no longer valid, the local copy is deleted and the
		// screen closed. The online state is reset only after that.
		if (OnlineManager.getInstance().isBookChanged()) {
			flagO = false;
			if (!OnlineManager.getInstance().isBookValid()) {
				BaseBook.deleteBook(book.getBookItem());
				finish();

				OnlineManager.getInstance().reset();
				return;
			}
		}

		// A pending fee flow marks the reader as paused before any reopen or refresh below.
		if (FeeManager.getInstance().isPending()) {
			isPaused = true;
			// 设置订购任务为自动订购
			if (FeeManager.getInstance().isAutoOrderEnabled() && book.getBookItem() != null) {
				book.getBookItem().mAutoOrder = 1;
			}
			boolean isEBK3Downlaod = FeeManager.getInstance().isCurrentPaid();

			String currDownloadPath = FeeManager.getInstance().getCurrentInfo();
			// For serialized books the downloaded file is dropped and the book is reopened with
			// chapter -9527. The same value is written to the open-book log first.
			if (mIsSerialized) {
				FeeManager.getInstance().deleteBookFile();
				OpenBookUploader.getInstance().clearRecords();

				OpenBookUploader.getInstance().appendRecord("chapFee,onResume,bookId=" + book.getBookItem().mBookID + ",chapter=-9527");
				openChapter(book.getBookItem().mBookID, -9527);
			} else {
				// 书籍下载完后更新一次download状态
				if (isEBK3Downlaod) {
					// For resource type 1, the item is marked downloaded only when its file is the
					// one just paid for. Other types are marked unconditionally.
					if (book.getBookItem().mResourceType == 1) {
						if (book.getBookItem().mFile.equals(currDownloadPath)) {
							book.getBookItem().mDownStatus = 3;
							book.getBookItem().mDownUrl = FeeManager.getInstance().getCurrentName();
						}
					} else {
						book.getBookItem().mDownStatus = 3;
						book.getBookItem().mDownUrl = FeeManager.getInstance().getCurrentName();

					}
				}
				FeeManager.getInstance().resumePending();
			}
			// After a paid download, a type-1 book whose file differs is only refreshed. A
			// matching file or another type closes the screen unless serialized. Those returns
			// skip the reset of mIsSerialized below.
			if (isEBK3Downlaod) {
				if (book.getBookItem().mResourceType == 1) {
					if (!book.getBookItem().mFile.equals(currDownloadPath)) {
						if (browserCallback != null) {
							browserCallback.refresh();
						}
					} else {
						if (!mIsSerialized) {
							finish();
							return;
						}
					}

				} else {
					if (!mIsSerialized) {
						finish();
						return;
					}
				}
			}
			mIsSerialized = false;
		} else if (DownloadManager.getInstance().isNeedExit()) {
			flagO = false;
			DownloadManager.getInstance().setNeedExit(false);
			finish();
			return;
		}

		// The charged flag is consumed here, so it pauses the reader only once.
		if (FeeDispatcher.getInstance().isFeeCharged()) {
			isPaused = true;
			FeeDispatcher.getInstance().setFeeCharged(false);
		}

		refreshEyeProtect();
		applySystemBarFlags();
		registerTimeBatteryReceiver();
		restoreScreenTimeout();

		bookView.setEnabled(true);
		ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
		closeNavigationBarIfHidden();

		//设置apk的全局亮度
		activity.setBrightnessToConfig();

		if (browserCallback != null) {
			browserCallback.refresh();
		}

		if (browserCallback != null && browserCallback.contentView != null) {
			browserCallback.contentView.setEnabled(true);
		}

		// Auto-scroll resumes only while window 900000001 is not showing.
		if (layoutCore != null && mControl != null && !mControl.isShowing(WindowUtil.ID_WINDOW_SECOND)) {
			layoutCore.onResumeAutoScroll();
		}
		if (Build.VERSION.SDK_INT >= 14) {
			// Resets the page offset only if no 910038 message is queued and the view is still
			// shifted.
			if (readMenu != null && !getHandler().hasMessages(910038) && bookView != null && bookView.getTranslationY() != 0) {
				readMenu.resetTranslation(1);
			}
		}

		// Reading-time stats are not started while TTS is playing.
		if (ttsController == null || !ttsController.isPlayerActive()) {
			// Falls back to the numeric book id when no string id was given.
			bookStatTask.setBookId(TextUtils.isEmpty(bookId) ? String.valueOf(book.getBookItem().mBookID) : bookId).setBookType(bookType).setBookSource(book.getBookItem().mBookSrc);
			bookStatTask.start();
		}

		// Runs once per VIP click. The flag and chapter index are reset so the next resume does
		// nothing.
		if (feeVipClicked) {
			resumeChapterAfterDrm();
			feeVipClicked = false;
			currentChapterIndex = -1;
		}

		loadUpdateNotifyState();
		if (ideaDialog != null && ideaDialog.isShowing()) {
			ideaDialog.resumeEditor();
		}
		if (readMenuBar != null && readMenuBar.isShown()) {
			readMenuBar.refreshChapUI();
		}
	}

	/**
	 * 有待处理的订购时启动订购任务，完成后重新打开书籍或章节
	 */
	private void retryDrmOrder(boolean isFromDrm, int drmFailChapterId) {
		// Only chapter-fee books with a pending order. The pending flag is cleared before the task
		// starts so the same order is not started twice.
		if (isChapFeeBook() && FeeDispatcher.getInstance().isOrderPending()) {
			isPaused = true;
			FeeDispatcher.getInstance().resetPendingOrder();
			APP.showProgressDialog(getActivity(), AppStrings.PROGRESS_TIP, new FeeDispatcher.CancelListener());
			ReadOrderTaskManager.getInstance().startFrontTask(new TaskObserver() {

				@Override
				public void onUpdate(TaskObservable taskObservable, boolean result, Object obj) {
					APP.hideProgressDialog();
					if (result) {
						// Without a pending DRM resume the book reopens from the start. With one,
						// the failed chapter is reopened directly when the call came from DRM,
						// otherwise it is reloaded as downloaded.
						if (!drmPendingResume) {
							openBookFromStart();
						} else {
							if (isFromDrm && book != null && book.getBookItem() != null) {
								OpenBookUploader.getInstance().clearRecords();

								OpenBookUploader.getInstance().appendRecord("chapFee,tryStartSerializedEpubOrderTask,bookId=" + book.getBookItem().mBookID + ",chapter=" + drmFailChapterId);
								openChapterInternal(book.getBookItem().mBookID, drmFailChapterId, true);
							} else {
								mCachedBookId = "tryStartSerializedEpubOrderTask";
								onChapterDownloaded(getBookIntId(), drmFailChapterId, false);
								reloadFeeChapter(-1);
							}

						}
					} else {
						// On failure auto-scroll stops and the core is told the chapter download
						// failed.
						layoutCore.onStopAutoScroll();
						layoutCore.notifyDownLoadChapFinish(false);
					}
				}
			});
		}
	}

	private void refreshEyeProtect() {
		AbsWindow view = mControl.getMenuWindows();
		if (view != null && view instanceof WindowMenu_Bar) {
			((WindowMenu_Bar) view).refreshEyeProtectImage();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isRestReminderDisabled = true;
		dismissPopupIfShowing();

		if (layoutCore != null) {
			layoutCore.onSuspendAutoScroll();
			layoutCore.exitHighlight();
		}
		if (mControl != null) {
			mControl.dissmiss(WindowUtil.ID_WINDOW_HIGHLIGHT);
		}
		if (book != null) {
			// Resets the scroll offset so the page is not left part-way scrolled on return.
			book.setScrollOffset(0, 0);
		}
		unregisterTimeBatteryReceiver();
		resetRestReminder();
		// Pairs with openBook in onResume. The flagS value is passed with the close.
		if (ExperienceOpenBookManager.getInstance().isBookOpened()) {
			ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), flagS);
		}
		if (ttsController != null && ttsController.isInStatus(TTSStatus.Play)) {
			BEvent.event("bkmu1304"); //tts书籍界面切换到后台
		}
		// Only paused here. The session is finished in onStop.
		bookStatTask.pause();
		if (ideaDialog != null && ideaDialog.isShowing()) {
			ideaDialog.pauseEditor();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		bookStatTask.finish(false);
	}

	/**
	 * 同步当前书籍的自动订购状态
	 */
	private void syncAutoOrderState() {
		if (book != null) {
			BookItem bookItem = book.getBookItem();
			if (bookItem != null) {
				if (ReadAutoOrderManager.getInstance().hasAutoOrderSetting(bookItem.mBookID)) {
					bookItem.mAutoOrder = ReadAutoOrderManager.getInstance().isAutoOrder(bookItem.mBookID) ? 1 : 0;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static manager's callback is cleared so it does not keep reaching this fragment
		// after destroy.
		BookCityWindowManager.getInstance().setSecondaryJsonCallback((OnJsonCallbackC) null);
		ReadAutoOrderManager.getInstance().clear();
		GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

		if (highLighter != null) {
			highLighter.recycle();
		}
		if (ttsController != null) {
			ttsController.stop(BID.TTSStopBy.notRecord, true);
		}
		if (layoutCore != null) {
			layoutCore.close();
		}
		if (mControl != null) {
			mControl.clear();
		}
		dismissFooterWindow();

		//释放时，需要将对系统的亮度做一次改变。
		activity.setBrightnessToSystem();

		//销毁绑定的通知
		if (ttsController != null) {
			ttsController.unregisterReceiver();
			ttsController.clearNotification();
			ttsController.setControlListener((TtsListener) null);
		}

		if (ideaManager != null) {
			ideaManager.release(curChapterId);
		}
		// References are dropped so the idea manager and book no longer point back at this
		// fragment.
		ideaManager = null;
		ideaChapterListener = null;
		if (book != null) {
			book.setIdeaManager((WeakReference) null);
		}
		// An exception from unregistering is ignored.
		try {
			ActionManager.unregisterBroadcastReceiver(mIdeaReceiver);
		} catch (Exception e) {
		}

		FeeManager.getInstance().clearPayInfo();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 屏幕常亮
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			activity.restScreenOn();
		}
		// In immersive mode BACK first hides window 900000000 and closes the screen 100 ms later.
		// The key is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(WindowUtil.ID_WINDOW_MENU) && isReadImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		} else if (guideController != null && guideController.isGuideShowing()) {
			// 先执行去除引导
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				guideController.dismissAll();
			} else if (ttsController != null && ttsController.isPlayerActive() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			} else if (guideController != null && guideController.isGuideShowing()) {
				return true;
			} else {
				if (!mControl.dispathKey(event)) {
					return super.dispatchKeyEvent(event);
				}
			}
		} else {
			if (!mControl.dispathKey(event)) {
				return super.dispatchKeyEvent(event);
			}
		}
		// Reaching here means the key was handled and is consumed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Order sets priority. Gallery, image ad, video ad and a showing audio ad get the key
		// first. Then web history, the common window, the browser callback on BACK, and
		// keyListener.
		if (galleryManager != null) {
			if (galleryManager.onKeyEvent(keyCode, event)) {
				return true;
			}
		}
		if (imageAdView != null) {
			if (imageAdView.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		if (mCustomObserver != null) {
			if (mCustomObserver.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		if (audioAdView != null && audioAdView.isShowing()) {
			if (audioAdView.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		boolean b = false;

		// If the web view has history, the key steps back one page instead of going further.
		if (mWindowWebView != null && mWindowWebView.canGoBack()) {
			mWindowWebView.goBack();

			return true;
		}

		if (mCommonWindow != null && mCommonWindow.isShown()) {
			BookCityWindowManager.getInstance().unregisterWindow(4, mCommonWindow);

			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && browserCallback != null && browserCallback.isShowing()) {
			browserCallback.dismiss();
			return true;
		}
		if (keyListener != null) {
			b = keyListener.onKey(null, keyCode, event);
			if (b)
				return true;
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SEARCH:
			// Search opens only when no other window is shown.
			if (!mControl.hasShowWindow())
				showSearchWindow();
			break;
		default:

			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the video ad and keyListener see key-up events.
		if (mCustomObserver != null) {
			if (mCustomObserver.handleKeyUp(keyCode, event)) {
				return true;
			}
		}
		if (keyListener != null) {
			boolean b = keyListener.onKey(null, keyCode, event);
			if (b)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Stores the touch-down Y in mBrightness.
			mBrightness = ev.getY();
			activity.restScreenOn();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A queued 8000 message at finger-up is cancelled and the highlight cleared.
			if (getHandler() != null && getHandler().hasMessages(8000)) {
				getHandler().removeMessages(8000);
				clearHighlight();
			}
		}
		// The highlight view sees every event while highlighting, but the event is still
		// dispatched normally.
		if (mHighLightView != null && mHighLightView.isHighlighting()) {
			mHighLightView.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	private boolean pendingRefresh;
	private boolean menuLocked;
	private boolean skipRestore;
	private boolean autoScrollPaused;
	private ChapterListController mDialogView;
	private boolean isRestoredFromPause;
	private boolean mIsReported;
	private boolean isInnerOpen;
	private boolean openedFromOnline;
	private boolean restoring;
	private boolean isExperienceRead;
	private boolean openFailed;
	private int lastChapterIndex = -1;
	private int lastPageIndex = -1;
	private Time currentTime = new Time();
	private boolean layoutReady = false;
	public MotionEvent lastMotionEvent = null;
	private boolean isRestFeatureEnabled = true;
	private boolean feeChecked = false;
	boolean themeChanged = false;

	class BundleKeys
	{
		static final String CALLBACK = "callback";
		static final String DATA = "data";
		static final String BEFORE_CLOSE = "before_close";
		static final String LOCATION = "location";
	}

	class ReadKeyListener implements View.OnKeyListener
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// While a window is showing, volume keys return false so they are not consumed here
			// and get default handling. Every other key still goes to the layout core.
			if (BookBrowserFragment.this.mControl.hasShowWindow())
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						return false;
					default:
						break;
				}
			}
			int code = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);
			return BookBrowserFragment.this.layoutCore.onKey(code, action);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Requests 17 and 18 also close the navigation bar and request a layout. Request 9
			// instead re-syncs the custom background theme.
			case 17:
			case 18:
				applyReadConfig();
				closeNavigationBarIfHidden();
				setTouchListeners();
				isDebugMode = true;
				bookView.requestRender();
				bookView.requestLayout();
				break;
			case 9:

				applyReadConfig();

				setTouchListeners();
				isDebugMode = true;
				bookView.requestRender();

				// The font window, when open, is told the new custom theme summary so its
				// selection matches the theme just reset.
				if (backgroundThemeWindow != null)
				{
					backgroundThemeWindow.resetCurrentTheme();
					WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(WindowUtil.ID_WINDOW_SECOND);
					if (windowReadFont != null)
					{
						windowReadFont.changeThemeSelected(backgroundThemeWindow.getCustomSummary());
					}
				}

				break;
			case 4096:
				if (resultCode == Activity.RESULT_CANCELED)
				{
					layoutCore.onStopAutoScroll();
					// The 627 message is sent at most once per restore, because the flag is
					// cleared right after.
					if (isRestoredFromPause && isRestFeatureEnabled)
					{
						getHandler().sendEmptyMessage(627);
						isRestoredFromPause = false;
					}
					ttsController.stop(BID.TTSStopBy.fee, true);
					if (mControl.isShowing(900000004))
					{
						mControl.dissmiss(900000004);
					}
					// After a fee purchase flow, a cancel keeps the reader open only for a
					// chapter-fee book waiting on DRM. Otherwise the reader closes. These returns
					// skip the resets and applySystemBarFlags below.
					if (feeBuyAlreadyDone)
					{
						feeBuyAlreadyDone = false;
						currentChapterIndex = -1;
						if (isChapFeeBook() && drmPendingResume)
						{
							return;
						}
						finish();
						return;
					}
					if (!drmPendingResume)
					{
						finish();
					}
				} else if (resultCode == Activity.RESULT_OK)
				{
					if (data != null && data.getBooleanExtra("downloadWholeBook", false))
					{
						requestChapPackDownload();
					}

					if (feeBuyAlreadyDone && !isChapFeeBook())
						PluginRely.mRefreshBookDetail = true;// 刷新书籍详情页数据
					// This must run before the flags are reset below, because it reads the
					// purchase state and chapter index.
					retryDrmOrder(feeBuyAlreadyDone, currentChapterIndex);


					if (data != null && data.getBooleanExtra("from_login", false))
					{
						orderChapter(0);
					}

					if (mDialogView != null)
					{
						FeeDispatcher.getInstance().attachChapPackListener(getBookIdString(), getPaymentHelper());
					}
				}

				// Reached after either result of request 4096, unless an early return above
				// skipped it.
				feeBuyAlreadyDone = false;
				currentChapterIndex = -1;

				isRestFeatureEnabled = true;
				break;
			case 8451:
				layoutCore.onStopAutoScroll();
				if (feeBuyAlreadyDone)
				{
					if (Activity.RESULT_OK == resultCode)
					{
						// This path returns with feeBuyAlreadyDone and currentChapterIndex still
						// set.
						getHandler().sendEmptyMessage(413);
						return;
					}
					feeBuyAlreadyDone = false;
					currentChapterIndex = -1;
					if (isChapFeeBook() && drmPendingResume) return;
					finish();
					return;
				}
				break;
			case 36866:
				if ((Activity.RESULT_OK == resultCode))
				{
					toggleUpdateNotify();
				}
				break;

			case PluginRely.CODE_LOGIN_ACTIVITY:
				if (resultCode == Activity.RESULT_OK)
				{
					if (ideaDialog != null && ideaDialog.isShowing())
					{
						if (ideaDialog.submitted)
						{
							ideaDialog.submitIdea();
						}
					}
				}
				break;

			case 8457:
				if ((Activity.RESULT_OK == resultCode) && data != null && data.getStringExtra("gift") != null)
				{
					try
					{
						String gift = data.getStringExtra("gift");
						JSONObject jsonObject = new JSONObject(gift);
						GiftItem danMu = new GiftItem();
						danMu.giftId = jsonObject.optInt("gift_id");
						danMu.image = jsonObject.optString("image");
						danMu.userName = jsonObject.optString("user_name");
						danMu.userNick = jsonObject.optString("user_nick");
						danMu.commentStyle = jsonObject.optInt("comment_style");
						danMu.defaultComment = jsonObject.optString("default_comment");
						danMu.giftName = jsonObject.optString("gift_name");
						danMu.arc = jsonObject.optInt("arc");
						setDanmu(danMu);

					} catch (Exception ex)
					{
					}
				}
			default:
				break;
		}

		// This check uses only the result code, so it fires for any request. It requires book and
		// its item to be non-null.
		if (resultCode == 8449)
		{
			ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
			params.put("p1", Account.getInstance().getDeviceId());
			params.put("user", Account.getInstance().getUserName());
			params.put("type", String.valueOf(1));
			params.put("adid", bookAdId);
			// The position id joins the book id and current chapter index, e.g. 1234_pos_5.
			params.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());

			AdManager.getInstance().reportLog(getActivity(), 4, params);
		}
		applySystemBarFlags();
	}

	/**
	 * Whether the opened book should be offered for adding to the bookshelf.
	 */
	private boolean needAddToShelf()
	{
		BookItem item = null;
		if (book != null && book.getBookItem() != null)
		{
			item = DBAdapter.getInstance().queryBookIDWithoutPath(book.getBookItem().mBookID, book.getBookItem().mFile);
		}
		final boolean isNew = (openedFromOnline && book != null && book.isNewBook());
		// True only for a new book opened from online that is not paused, not in the database, not
		// fully downloaded, while the chapter queue is running and no backup database is opening.
		if (isNew && !isPaused && item == null)
		{
			// With no book or item, the fragment's hash code stands in as the key, so the download
			// check cannot match a real file.
			String bookPath = (book == null ? null : book.getBookItem()) == null ? String.valueOf(hashCode()) : (book == null ? null : book.getBookItem()).mFile;
			final boolean allDownloaded = PackDownloadManager.getInstance().isFinished(bookPath);
			if (!ChapDownloadQueue.getInstance().isPaused() && !allDownloaded && !ConfigMgr.getInstance().mBakDBBookOpening)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void finish()
	{
		try
		{
			if (null != ttsController)
			{
				ttsController.unregisterReceiver();
			}

			// Closing proceeds only if the core is absent, a book is open, or night mode is set,
			// and the download-task confirmation did not take over.
			if ((layoutCore == null || layoutCore.isBookOpened() || isNightMode) && !confirmExitWithDownloadTask())
			{
				OnlineManager.getInstance().reset();

				final boolean isNew = (openedFromOnline && book != null && book.isNewBook());
				BookItem item = book == null ? null : book.getBookItem();
				String bookPath = item == null ? String.valueOf(hashCode()) : item.mFile;
				final boolean allDownloaded = PackDownloadManager.getInstance().isFinished(bookPath);

				if (isNew && !isPaused)
				{
					// A paused chapter queue is resumed and the close goes on. Only an unpaused,
					// incomplete download reaches the shelf check.
					if (ChapDownloadQueue.getInstance().isPaused())
					{
						ChapDownloadQueue.getInstance().setPaused(false);
					} else if (!allDownloaded)
					{
						// check if book in db or not
						BookItem dbItem = null;
						if (item != null)
						{
							dbItem = DBAdapter.getInstance().queryBookIDWithoutPath(item.mBookID, item.mFile);
						}
						if (dbItem != null)
						{
							// A partly downloaded new book already in the database is removed
							// instead of prompting.
							DBAdapter.getInstance().deleteBook(dbItem.mID);
						} else if (!ConfigMgr.getInstance().mBakDBBookOpening && !addedToShelf)
						{
							showAddShelfDialog();
							// Closing is deferred here; the dialog callback calls releaseBook
							// itself.
							return;
						}
					}
				}

				// clear the chapter order cache
				if (ChapterOrderPresenter.readOrderCache != null)
					ChapterOrderPresenter.readOrderCache.clear();
				releaseBook();
			}
		} catch (Exception e)
		{
			// On any failure the book status is still cleared and the activity finished, so the
			// user is never stuck in the reader.
			APP.clearBookStatus();
			getActivity().finish();
		}
	}

	private void releaseBook()
	{
		// Any exception inside the try below skips its remaining steps. The steps after the catch
		// always run, so the activity is always finished.
		APP.clearBookStatus();
		try
		{

			ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
			String bt = String.valueOf(book.getBookItem().mBookID);

			// For resource type 1 the resource id is reported as bid and the book id as cid.
			// Otherwise cid is the chapter index at the current position.
			if (book.getBookItem().mResourceType == 1)
			{
				hashMap.put("bid", String.valueOf(book.getBookItem().mResourceId));
				hashMap.put("cid", bt);
			} else
			{
				hashMap.put("bid", bt);
				hashMap.put("cid", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition())));
			}
			BEvent.event("bk01", hashMap);
			if (ExperienceOpenBookManager.getInstance().isBookOpened())
			{
				ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isExperienceRead);
			}
			isPaused = false;
			openedFromOnline = false;
			URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
			if (book != null)
			{
				book.setScrollOffset(0, 0);
				layoutCore.cancelOpen();
				if (book instanceof ChapterPatchBook)
				{
					((ChapterPatchBook) book).pauseChapAdvertise();
					((ChapterPatchBook) book).resumeChapAdvertise();
				}
			}

			if (highLighter != null)
			{
				highLighter.recycle();
			}

			if (layoutCore != null)
			{
				layoutCore.close();
			}
			// A failed open already set its own result in failOpenWithDetail, so result 4 with
			// isOverStatus is set only for a successful outside open.
			if (!isInnerOpen && !openFailed)
			{

				Intent intent = new Intent();
				intent.putExtra("isOverStatus", isBookInvalid());
				setResult(4, intent);
				getActivity().setResult(4, intent);

				isInnerOpen = false;
			}

			BookItem item = book.getBookItem();

			// cloud sync
			CloudSyncManager.getInstance().backupItem(item.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber);

			PackDownloadManager.getInstance().cancelDownload(item.mFile);

			if (browserCallback != null)
			{
				browserCallback.onBookClosed();
			}

			//  Bookshelf update single book
			if (APP.mBookShelfHandler != null)
			{

				ShelfBookMeta mBookShelfAnimBean = new ShelfBookMeta();

				mBookShelfAnimBean.count = item.mResourceType; // 书的类型
				mBookShelfAnimBean.path = item.mFile; // 文件名
				mBookShelfAnimBean.title = item.mCoverPath; // 书的封面路径
				mBookShelfAnimBean.size = item.mType;
				mBookShelfAnimBean.url = item.mName; // 书名
				mBookShelfAnimBean.status = item.mBookID;
				mBookShelfAnimBean.isChecked = DBAdapter.isFolderTypeBookShelf(item.mClass); // if book in book group

				Message msg = Message.obtain();
				msg.what = 1111115;
				msg.obj = mBookShelfAnimBean;

				APP.mBookShelfHandler.sendMessage(msg);
			}
			if (null != mReadWidget)
				mReadWidget.finish();
		} catch (Exception e)
		{
			LOG.I("LOG", "===iReader Browser exitReader sava book===");
		}
		ChapterVotes.uploadFailedVotes();
		// remove serialized epub tasks
		SerializedEpubHelper.removeBookTasks(getBookIntId());
		DrmTokenTask.clearLocks();
		getActivity().finish();
		// Plays only the exit animation; the enter animation is 0.
		Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);

	}

	private void failOpenWithReason(int code)
	{
		failOpenWithMessage(code, null);
	}

	private void failOpenWithMessage(int code, String msg)
	{
		failOpenWithDetail(code, msg, "");
	}

	private void failOpenWithDetail(int code, String msg, String message)
	{
		// Inner opens report result 0 and outside opens report 4. The third argument is never
		// toasted; it only prefixes the reported error_msg.
		int resultCode = isInnerOpen ? 0 : 4;
		Intent intent = new Intent();
		intent.putExtra("OpenFailCode", code);
		intent.putExtra("OpenFailMessage", msg);
		setResult(resultCode, intent);
		// showOpenFailToast reads these fields, so they must be set before it is called.
		coreDataHolder.errorCode = code;
		coreDataHolder.errorMessage = msg;
		openFailed = true;

		showOpenFailToast(message);
	}

	private void showOpenFailToast(String detailMessage)
	{
		// A zero code means no failure was recorded, so neither a toast nor an open_error event is
		// produced.
		if (coreDataHolder == null || coreDataHolder.errorCode == 0)
		{
			return;
		}
		int coreErrorCode = coreDataHolder.errorCode;
		String msgStr = coreDataHolder.errorMessage;
		switch (coreErrorCode)
		{
			case 1:
			case 9:
				msgStr = getString(R.string.tip_openbook_fail);
				if(!mIsReported && BookFileChecker.isBookFile(mBookPath)){
					ArrayMap<String, String> originReportData = new ArrayMap<>();
					originReportData.put("book_id", getBookIdString());
					originReportData.put("bookPath", mBookPath);

					ZLError error;
					// Chapter-fee books report the last error and a one-based chapter number, e.g.
					// index 4 is sent as 5.
					if(isChapFeeBook()){
						error = layoutCore.getLastError();
						originReportData.put("serialized_epub_mark", String.valueOf(1));
						originReportData.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
					}else{
						error = layoutCore.getOpenError();
					}

					if(error != null && error.code > 0){
						// Error 408 marks the book for re-download instead of sending a report.
						if(error.code == 408){
							APP.setReDownloadBookItem(book.getBookItem());
						}else{
							originReportData.put("scene_reason_code", String.valueOf(error.code));

							String msg = error.toString();
							if(isChapFeeBook()){
								msg = "getLastError="+msg+" ; getOpenError="+(layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
							}
							originReportData.put("error_msg", (detailMessage == null ? "" : detailMessage)+msg);
							// Code 1 maps to scene reason 6 and code 9 maps to 7.
							originReportData.put("scene_reason", coreErrorCode == 1 ? "6" : "7");
							originReportData.put("isOpenBook", drmPendingResume ? "0" : "1");

							// While a DRM resume is pending, the report goes through the open-book
							// uploader and is flagged as not an open.
							if(drmPendingResume){
								OpenBookUploader.getInstance().upload(originReportData);
							}else{
								ReportSender.report(ReportField.OPEN_BOOK, originReportData);
							}
						}
					}
				}
				break;
			case 2:
			case 3:
				msgStr = getString(R.string.tip_openbook_fail);
				break;
			case 4:
				msgStr = getString(R.string.tip_openbook_fail_nosupport);
				break;
			case 6:
				msgStr = getString(R.string.tip_openbook_fail_drm_net_invalid);
				break;
			case 7:
				msgStr = getString(R.string.tip_openbook_fail_drm_no_timestamp);
				break;
			case 8:
				msgStr = getString(R.string.tip_openbook_fail_drm_invalid);
				break;
			case 10:
				msgStr = getString(R.string.tip_net_error);
				break;
			// The core's own message is kept when present and the generic expiry text is used only
			// when it is empty.
			case 20704:
				if (TextUtils.isEmpty(msgStr))
				{
					msgStr = getString(R.string.tip_openbook_fail_drm_expired);
				}
				break;
			// The core message is shown unchanged, and no toast appears if it is empty.
			case 20706:
				break;
			case 20707:
				msgStr = getString(R.string.tip_openbook_fail_drm_usr_invalid);
				break;
			default:
				if (isChapFeeBook() && drmPendingResume)
				{
					msgStr = getString(R.string.chapter_accept_fail);
				} else
				{
					msgStr = getString(R.string.tip_openbook_fail);
				}
				break;
		}

		//  unable to open book
		ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
		hashMap.put("reason", String.valueOf(coreErrorCode));
		hashMap.put("bookid", bookId);
		hashMap.put("bookname", mBookPath);
		BEvent.event("open_error", hashMap);
		// The open_error event above is logged for every nonzero code even when no toast is shown.
		if (!TextUtils.isEmpty(msgStr))
		{
			APP.showToast(msgStr);
		}
	}

	// show the add-to-bookshelf dialog
	private void showAddShelfDialog()
	{

		String content = APP.getString(R.string.wether_add_shelf);// 是否添加至书架
		if (null != mReadWidget && mReadWidget.isHaveReadingPendant())
			content = APP.getString(R.string.wether_add_shelf_hava_readingpendant);

		APP.showDialog(APP.getString(R.string.add_to_bookshelf), content, new IDefaultFooterListener()
		{
			@Override
			public void onEvent(int what, Object msg)
			{
				BookItem item = null;
				// Operator precedence makes this read what != 1 || (chap-fee &&
				// !drmPendingResume). Result 1 otherwise does nothing, leaving the reader open.
				if (what != 1 || BookBrowserFragment.this.isChapFeeBook() && !drmPendingResume)
				{
					switch (what)
					{
						case 1:
						case 12:
						case 13:
							// Results 1, 12 and 13 delete the book and its stored idea counts
							// before closing.
							if (book != null)
							{
								item = book.getBookItem();
							}
							BaseBook.deleteBook(item);

							// delete notes
							if (item != null)
							{
								ServerIdeaTable.getInstance().deleteByBookId(item.mBookID);
								ServerIdeaNumTable.getInstance().deleteByBookId(item.mBookID);
							}
							break;
						// Result 11 only logs the confirm click; the book is kept and the reader
						// still closes.
						case 11:

							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("page_type", "reading");
							params.put("page_key", String.valueOf(book.getBookItem().mBookID));
							params.put("cli_res_type", "confirm");
							params.put("block_type", "window");
							params.put("block_name", "加入书架弹窗");
							BEvent.clickEvent(params, true, null);
							break;
						default:
							break;
					}

					releaseBook();
				}
			}
		}, null);

		// The read menu is refreshed 200 ms after the dialog is shown, not after it is answered.
		getHandler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (readMenu != null)
				{
					readMenu.refresh();
				}
			}
		}, 200);

	}
    public static final String DICT_FILE = "dict.utf8.xdb";
    private boolean isFirstResume;
    private boolean isBookOpenDone;
    private boolean isLandscape;
    private boolean isIdeaEnabled;
    private boolean chapAdvInserted;
    private PagePreviewController pagePreview;
    private boolean suppressFeeProgress;
    private float previewScale;
    private int openRetryCount;
    private boolean isResumed;
    private int loadingChapterId;
    private float mTouchOffset;
    private boolean isMenuShowing;
    private Rect mClickRect;
    private boolean isScreenOn;
    private int mViewWidth = -1;
    private int mViewHeight = -1;
    private boolean isBookmarkType = true;
    boolean isFeeRefreshing = false;

    class DownloadCancelListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object param) {
            // param is the task id given to showProgressDialog when the download was queued.
            ChapDownloadManager.getInstance().removeTask((String) param);
            // 关闭自动滚屏
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            // When a fee purchase has just finished, the purchase state is cleared and the screen
            // closes. The exception is a chapter-fee book waiting on a DRM resume, which stays
            // open.
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                if (feeBuyAlreadyDone) {
                    feeBuyAlreadyDone = false;
                    currentChapterIndex = -1;
                    if (!isChapFeeBook() || !drmPendingResume) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                // msg.obj must be an Integer, and the catalog counts as complete only when it is
                // 1.
                book.getBookItem().mBookOverStatus = (Integer) msg.obj;
                layoutCore.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
                break;
            // The break at the chapter-id mismatch leaves the whole switch, not just the else. For
            // a chapter other than the awaited one, reloadFeeChapter and hideProgressDialog below
            // are therefore skipped.
            case 111:
                try {
                    if (isChapFeeBook()) {
                        String chapPathName = (String) msg.obj;
                        if (!StringUtil.isEmpty(chapPathName) && FILE.isExist(chapPathName)) {
                            layoutCore.notifyDownLoadChapFinish(true);// 下载结束，通知jni
                        } else if (!drmPendingResume) {
                            failOpenWithDetail(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
                        if (chapId != loadingChapterId) {
                            break;
                        }
                        // Clear the awaited id before appending so a repeated finish message for
                        // the same chapter fails the check above and is not appended twice.
                        loadingChapterId = -1;
                        String chapFile = PATH.getChapPathName(book.getBookItem().mBookID, chapId);
                        LOG.E("LOG", "append chap:" + chapFile);
                        ZLError error = new ZLError();
                        boolean appendChapResult = layoutCore.appendChap(chapFile, book.getBookItem().mType, error);
                        layoutCore.notifyDownLoadChapFinish(appendChapResult);// 下载结束，通知jni
                        // Report only when the checker wants this book, the append failed, and the
                        // error code is not 205.
                        if (BookFileChecker.isBookFile(mBookPath) && !appendChapResult && error.code != 205) {
                            ArrayMap<String, String> originReportData = new ArrayMap<>();
                            originReportData.put("book_id", getBookIdString());
                            originReportData.put("bookPath", mBookPath);
                            String reportPath = chapFile;
                            // If a ".error" file sits next to the chapter file, report that path
                            // instead.
                            if (FILE.isExist(reportPath + ".error")) {
                                reportPath = reportPath + ".error";
                            }
                            originReportData.put("chapPath", reportPath);
                            originReportData.put("scene_reason_code", String.valueOf(error.code));
                            originReportData.put("error_msg",
                                    "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
                            originReportData.put("scene_reason", String.valueOf(4));
                            ReportSender.report(ReportField.OPEN_BOOK, originReportData);
                        }
                    }
                    reloadFeeChapter(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideProgressDialog();
                break;
            case 112: {
                int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
                // Only the chapter being awaited gets the failure toast and has its id cleared. In
                // every case the engine is told the download failed.
                if (chapId == loadingChapterId) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    loadingChapterId = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            }
            case 113:
                showCatalogWindow(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            // These codes are consumed with no action, so the base class never sees them.
            case 117:
            case 118:
            case 363:
            case 450:
            case 1000:
            case 90039:
            case 90040:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_RECV: {
                // The percentage runs only for the chapter being downloaded, found by the tag
                // "<bookId>/c-<chapId>.zycp" at the end of the path. It also needs a total over
                // 150000, so the divisor is at least 1500 and never zero. For example, 50000 of
                // 200000 gives 50000 / 2000 = 25%.
                DOWNLOAD_INFO info = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
                if (downloadingChapId > 0) {
                    String mChapTag = bookId + "/c-" + downloadingChapId + ".zycp";
                    if (info != null && !TextUtils.isEmpty(info.filePathName)
                            && info.filePathName.endsWith(mChapTag) && info.fileTotalSize > 150000
                            && (info.downloadStatus == 1 || info.downloadStatus == 4)) {
                        APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
                                + info.fileCurrSize / (info.fileTotalSize / 100) + "% ");
                    }
                }
                if (browserCallback != null) {
                    browserCallback.onDownloadUpdate(info.filePathName);
                }
                break;
            }
            case PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_FINISH:
                if (browserCallback != null) {
                    browserCallback.onStartGetInfo();
                }
                break;
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (browserCallback != null) {
                    browserCallback.onDownloadUpdate((String) msg.obj);
                }
                break;
            case 141:
                if (fillEbk3Catalog()) {
                    insertChapPageAdv();
                    // The catalog is marked updated only when msg.obj is Boolean true.
                    if (msg.obj != null && msg.obj instanceof Boolean && (Boolean) msg.obj) {
                        layoutCore.setCatalogUpdated();
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                loadingChapterId = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(false);
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookMarks());
                }
                break;
            case 361: {
                ChapDownloadManager.getInstance().requestChap(msg.arg1, msg.arg2, 1);
                break;
            }
            case 362: {
                // A net type of -1 aborts before the awaited id or any task is touched.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int bookID = book.getBookItem().mBookID;
                int chapID = (Integer) msg.obj;
                PATH.getChapPathName(bookID, chapID);
                // Set the awaited id before queueing, so the finish (111) and fail (112) messages
                // can match it.
                loadingChapterId = chapID;
                // Cancel this book's type-1 tasks and drop any old task for the same path, so a
                // fresh type-0 task is queued. The returned task id becomes the cancel parameter
                // for DownloadCancelListener.
                ChapDownloadManager.getInstance().removeWaitingByBook(bookID, 1);
                ChapDownloadManager.getInstance().removeTask(PATH.getChapPathName(bookID, chapID));
                String taskId = ChapDownloadManager.getInstance().requestChap(bookID, chapID, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), taskId);
                break;
            }
            case 405:
                hideProgressDialog();
                if (isChapFeeBook() && drmPendingResume) {
                    break;
                }
                finish();
                break;
            case 406:
                hideProgressDialog();
                if (isChapFeeBook() && drmPendingResume) {
                    break;
                }
                finish();
                break;
            case 410:
                orderChapter(0);
                break;
            case 411:
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefresh();
                break;
            case 413:
                if (isFinishing()) {
                    return true;
                }
                if (book != null && book.getBookItem() != null) {
                    feeBuyAlreadyDone = true;
                    mIsSerialized = true;
                    int tmpBookId = book.getBookItem().mBookID;
                    if (isChapFeeBook()) {
                        // Chapter-fee books need a chapter index of at least 1 before the fee
                        // request. Other books reopen through the epub URL instead.
                        if (currentChapterIndex < 1) {
                            return true;
                        }
                        APP.showProgressDialog(APP.getString(R.string.loading_order),
                                new FeeDispatcher.CancelListener() {
                            @Override
                            public void onCancel(Object param) {
                                super.onCancel(param);
                                if (!BookBrowserFragment.this.drmPendingResume) {
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);
                        OpenBookUploader.getInstance().appendRecord(
                                "chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + tmpBookId + ",chapter=" + currentChapterIndex);
                        FeeDispatcher.getInstance().requestChapFee(tmpBookId, currentChapterIndex, new TaskObserver() {
                            @Override
                            public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                if (!BookBrowserFragment.this.drmPendingResume) {
                                    BookBrowserFragment.this.openBookFromStart();
                                }
                            }
                        }, false);
                        break;
                    }
                    String strUrl = "iReaderEpub://book?bookid=" + tmpBookId;
                    adapter.openUrl(getActivity(), book, strUrl);
                    break;
                }
                return true;
            case 451: {
                Intent restReminderIntent = new Intent();
                restReminderIntent.setClass(getActivity(), Activity_RestMinder.class);
                if (book != null && book.getBookItem() != null) {
                    restReminderIntent.putExtra("bname", book.getBookItem().mName);
                    restReminderIntent.putExtra("bid", book.getBookItem().mBookID);
                }
                startActivity(restReminderIntent);
                getHandler().removeMessages(451);
                long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (rstTime > 0L) {
                    // Earlier pending reminders are removed above, so at most one stays queued.
                    // The delay is minutes times 60000 ms, so 30 minutes gives 1800000 ms, and a
                    // value of zero or less stops the reminders.
                    getHandler().sendEmptyMessageDelayed(451, 60000L * rstTime);
                }
                break;
            }
            case 600:
                BookCityWindowManager.getInstance().setPrimaryJsonCallback(mJsCallback);
                // When no TTS is playing and the fragment is stopped or the page view is disabled,
                // the book file is deleted instead of opening the fee screen.
                if (!ttsController.isPlayerActive() && (isStoped() || !bookView.isEnabled())) {
                    FeeManager.getInstance().deleteBookFile();
                } else {
                    if (ttsController.isPlayerActive()) {
                        // Auto pause is switched off only around this explicit pause, then
                        // restored.
                        ttsController.setAutoPauseEnabled(false);
                        ttsController.pause();
                        ttsController.setAutoPauseEnabled(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    startActivityForResult(intent, 4096);
                    // The page view stays disabled until the fee screen returns with request code
                    // 4096. While it is disabled, another 600 takes the delete branch above.
                    bookView.setEnabled(false);
                    if (browserCallback != null && browserCallback.downloadView != null) {
                        browserCallback.downloadView.setEnabled(false);
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            case 607:
                isPaused = true;
                break;
            case 627:
                // Re-purchase needs a non-empty error key and a network; otherwise the message is
                // consumed silently.
                if (TextUtils.isEmpty(bookErrorKey)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", bookErrorKey);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    FeeManager.getInstance().deleteBookFile();
                }
                APP.hideProgressDialog();
                break;
            case 1141:
                if (drmPendingResume) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                if (isOnlineBook) {
                    hideProgressDialog();
                    openBookFromStart();
                } else if (drmPendingResume) {
                    // After the serialized catalog is filled, the book's over status is set to 1
                    // or 0 to match the catalog completion flag.
                    if (fillSerialEpubCatalog()) {
                        insertChapPageAdv();
                        boolean isCompleted = ((SerializedEpubBook) book).isChapterListCompleted();
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = isCompleted ? 1 : 0;
                        }
                        layoutCore.setCatalogStatus(isCompleted);
                        layoutCore.setCatalogUpdated();
                    }
                    promptCloudProgressSync();
                }
                if (mDialogView != null) {
                    // A missing root view gives the dialog a size of 0 by 0.
                    mDialogView.show(mControl, book, layoutCore, configChanger.getRenderConfig(),
                            rootView != null ? rootView.getWidth() : 0,
                            rootView != null ? rootView.getHeight() : 0);
                }
                break;
            case 2000: {
                if (msg.obj == null) {
                    return true;
                }
                TwoPointF twoPointF = (TwoPointF) msg.obj;
                showHighlightToolbar(twoPointF, false, false);
                break;
            }
            case 2001:
                // Only the line selection mode adds a highlight, using the stored color or the
                // fixed default. The selection is cleared in every mode.
                if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        book.addHighLight((String) null, color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_16);
                }
                clearHighlight();
                break;
            case 2003:
                mControl.dissmiss(WindowUtil.ID_WINDOW_HIGHLIGHT);
                break;
            case 2006:
                if (isFinishing()) {
                    return true;
                }
                if (layoutCore == null) {
                    return true;
                }
                layoutCore.clearHighlightItems();
                book.loadHighLights();
                if (mControl != null && layoutCore.isBookOpened()) {
                    scheduleRefresh();
                }
                if (ideaManager != null) {
                    ideaManager.reloadIdeas(book.getIdeas());
                }
                promptCloudProgressSync();
                break;
            case 7007:
                if (mHighLightView != null && msg.obj != null && msg.obj instanceof TwoPointF) {
                    mHighLightView.setPoints((TwoPointF) msg.obj, msg.arg1);
                }
                break;
            case 7008:
                if (mHighLightView != null) {
                    mHighLightView.invalidate();
                }
                break;
            case 7009:
                if (msg.arg1 == 1) {
                    addHighLightView();
                } else {
                    removeHighLightView();
                }
                break;
            case 8000:
                loadVipInfo();
                break;
            case 8001:
                dismissMenuWindow(WindowUtil.ID_WINDOW_MENU);
                break;
            case 10101:
                adapter.openLink(getActivity(), book, (String) msg.obj);
                break;
            case 10102:
                adapter.openLink(getActivity(), book, (String) msg.obj);
                break;
            case 90001:
                onPageStart();
                break;
            case 90002:
                onPageReady();
                break;
            case 90003:
                finishWithError(false);
                break;
            case 90004:
                try {
                    openBookFromStart();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            case 90005:
                finishWithError(true);
                break;
            case 90006:
                stopReading();
                break;
            case 90007:
                onPageNavigated(false);
                break;
            case 90008:
                onPageNavigated(true);
                break;
            case 90009:
                // Without a pending DRM resume, more than two open retries end the open with code
                // 9 instead of another download.
                if (!drmPendingResume && openRetryCount > 2) {
                    failOpenWithDetail(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                loadChapter(msg.arg1, msg.arg2);
                break;
            case 90010:
                onSerializedEpubTurnChap(msg.arg1, msg.arg2);
                break;
            case 90012:
            case 90013:
                openBookmarkMenu(msg.arg1);
                break;
            case 90014:
                scheduleRefresh();
                break;
            case 90016:
                if (!isChapFeeBook()) {
                    setBookChapter(msg.arg1);
                }
                break;
            case 90017:
                enableScreenOn();
                break;
            case 90018:
                quitAutoRead();
                break;
            case 90019:
                onReachFirstPage();
                break;
            case 90020:
                handleReachEnd(true);
                break;
            case 90022:
                ttsController.updateNotification();
                break;
            case 90023:
                onHighLightClick(msg.arg1);
                break;
            case 90024: {
                // The chapter index passed on is 1-based: the message's x plus 1, or the current
                // chapter plus 1 when msg.obj is null.
                int chapIndex = msg.obj != null ? ((JNIMessageInts) msg.obj).x + 1 : layoutCore.getChapIndexCur() + 1;
                onMarkActionRect(msg.arg1, msg.arg2, chapIndex, mClickRect);
                break;
            }
            case 90025:
                ignoreImageAction((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90026:
                handleHtmlAction((JNIMessageStrs) msg.obj);
                break;
            case 90028:
                handleLinkAction((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90029:
                handleActionLink((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90030:
                showPinchImage((JNIMessageStrs) msg.obj, msg.arg1, mClickRect, false);
                break;
            case 90031:
                showPinchImage((JNIMessageStrs) msg.obj, msg.arg1, mClickRect, true);
                break;
            case 90032:
                showVideoAd((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90034:
                onPageProgress(msg.arg1);
                break;
            case 90035:
                showLongPressTip();
                break;
            case 90036: {
                JNIMessageInts rectMsg = (JNIMessageInts) msg.obj;
                setTouchRect(msg.arg1, msg.arg2, rectMsg.x, rectMsg.y);
                break;
            }
            case 90037:
                try {
                    dismissPopupIfShowing();
                    logVisibility(msg.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        // The reset button is enabled only when the reader has moved away from the
                        // starting position.
                        readMenuBar.setResetButtonStatus(!book.getLayoutPosition().equals(book.getReadPosition()));
                    }
                    if (mReadWidget != null) {
                        mReadWidget.onPaging();
                    }
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            case 90038:
                stopAutoScroll();
                break;
            case 90041:
                ttsController.stop(BID.TTSStopBy.notRecord, false);
                // The TTS window's timeout is reset to 0 before the window is closed.
                if (mControl.isShowing(900000004)) {
                    AbsWindow win = mControl.getWindow(900000004);
                    if (win != null && win instanceof WindowReadTTS) {
                        win = (WindowReadTTS) win;
                        ((WindowReadTTS) win).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                ttsController.stop(BID.TTSStopBy.back, true);
                break;
            case 90043:
                ttsController.nextSentence();
                break;
            case 90044:
                ttsController.preSentence();
                break;
            case 90045:
                ttsController.setAutoPauseEnabled(false);
                ttsController.pause();
                ttsController.setAutoPauseEnabled(true);
                break;
            case 90046:
                ttsController.resume();
                break;
            case 90047:
                ttsController.play();
                break;
            case 90048:
                onAdMessage((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90049:
                if (guideController != null && guideController.isGuideShowing()) {
                    guideController.dismissAll();
                }
                // A tap while the TTS window is shown only closes it, and the menu is not opened.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000004);
                    break;
                }
                // A tap during auto-scroll opens its speed window in place of the menu.
                if (layoutCore.mIsAutoScrolling) {
                    showAutoScrollWindow();
                    break;
                }
                loadVipInfo();
                break;
            case 90050:
                loadChapterByScroll(msg.arg1, msg.arg2);
                break;
            case 90052:
                if (galleryManager != null) {
                    galleryManager.show(mClickRect, 2, msg.arg2, msg.arg1, true);
                }
                break;
            case 90053:
                if (galleryManager != null) {
                    galleryManager.show(mClickRect, 1, msg.arg2, msg.arg1, false);
                }
                break;
            case 90054:
                if (galleryManager != null) {
                    galleryManager.show(mClickRect, 2, msg.arg2, msg.arg1, false);
                }
                break;
            case 90055:
                reportAdvertisementShow((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90056:
                OpenBookUploader.getInstance().clearRecords();
                // Chapter-fee books send the 1-based chapter. Other books use the fixed value
                // -9527, and the record and the request must use the same value.
                OpenBookUploader.getInstance()
                        .appendRecord(new StringBuilder().append("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=").append(msg.arg1)
                        .append(",chapter=").append(isChapFeeBook() ? msg.arg2 + 1 : -9527).toString());
                onDrmTokenNeeded(msg.arg1, isChapFeeBook() ? msg.arg2 + 1 : -9527);
                break;
            case 90057:
                hideProgressDialog();
                downloadDrmTimeStamp();
                break;
            case 90058:
                OpenBookUploader.getInstance().clearRecords();
                OpenBookUploader.getInstance()
                        .appendRecord(new StringBuilder().append("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=").append(msg.arg1)
                        .append(",chapter=").append(isChapFeeBook() ? msg.arg2 + 1 : -9527).toString());
                onDrmTokenExpired(msg.arg1, isChapFeeBook() ? msg.arg2 + 1 : -9527);
                break;
            case 90059:
                dismissPopupIfShowing();
                // The preview follows the finger only on API 14 or later, and never on an HTML fee
                // page. Any open gallery is hidden first.
                if (Build.VERSION.SDK_INT >= 14 && pagePreview != null && !layoutCore.isHtmlFeePageCur()) {
                    if (galleryManager != null) {
                        galleryManager.reset();
                    }
                    pagePreview.onMove(msg.arg1, msg.arg2, previewScale);
                }
                break;
            case 90060:
                if (Build.VERSION.SDK_INT >= 14 && pagePreview != null) {
                    pagePreview.onEnd(msg.arg1);
                }
                break;
            case 90062: {
                JNIMessageStrs strs = (JNIMessageStrs) msg.obj;
                // A null msg.obj is ignored. Otherwise str1 maps to str2, and a later value for
                // the same key replaces the earlier one.
                if (strs != null) {
                    chapterDataMap.put(strs.str1, strs.str2);
                }
                break;
            }
            case 90064:
                showAudioPlayer((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90065:
                forwardToTts((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90066: {
                ConfigMgr mgr = ConfigMgr.getInstance();
                mgr.load();
                RenderConfig renderCfg = mgr.getReadConfig().buildRenderConfig();
                // The bar is centered when the view width is known: width 1080 and bar 400 give
                // left 340 and right 740. With no measured width, left is half the display width.
                float left = (mViewWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                        : mViewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
                float bottom;
                // With no measured height, the bottom is the display height minus the status bar,
                // and the status bar is subtracted only when the system bar is shown.
                if (mViewHeight <= 0) {
                    bottom = DeviceInfor.DisplayHeight(getActivity())
                            - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0);
                } else {
                    bottom = mViewHeight;
                }
                // The window spans the info bar's height, measured up from the bottom edge.
                float top = bottom - renderCfg.getInfoBarHeight();
                showIdeaPopup(new Rect((int) left, (int) top, (int) right, (int) bottom), false,
                        layoutCore.getChapIndexCur() + 1, 0, 0);
                break;
            }
            case 90067: {
                int bookId = msg.arg1;
                int arg2 = msg.arg2;
                String downloadUrl = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId;
                String resFilePath = PATH.getSerializedEpubResPathName(bookId, 0);
                EpubDownloadTask resDownloadTask = new EpubDownloadTask(bookId, downloadUrl, resFilePath);
                ReadOrderTaskManager.getInstance().addTask(resDownloadTask, new TaskObserver() {
                    @Override
                    public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                        APP.hideProgressDialog();
                        // A finished task counts as success unless the rename below fails and the
                        // target file is also missing.
                        boolean isSuccess = taskFinish;
                        String newResPath = "";
                        String errorMsgPre = "";
                        if (taskFinish) {
                            // The downloaded file is gone but the public resource is already in
                            // place, so reopen without renaming.
                            if (!BookBrowserFragment.this.drmPendingResume && !FILE.isExist(resFilePath)
                                    && SerializedEpubHelper.hasSerializedResources(bookId)) {
                                BookBrowserFragment.this.openBookFromStart();
                                return;
                            }
                            // The file is renamed to the path for its embedded version. A rename
                            // that fails still succeeds if a file already exists at that path.
                            int resVersion = core.getSerialEpubPubResVersion(resFilePath);
                            newResPath = PATH.getSerializedEpubResPathName(bookId, resVersion);
                            // The state before the rename is kept so the failure text can show it
                            // next to the state after.
                            errorMsgPre = BookBrowserFragment.this.buildRenameLog(resFilePath, newResPath, true);
                            isSuccess = FILE.rename(resFilePath, newResPath);
                            if (!isSuccess) {
                                isSuccess = FILE.isExist(newResPath);
                            }
                            if (isSuccess) {
                                if (!BookBrowserFragment.this.drmPendingResume) {
                                    BookBrowserFragment.this.openBookFromStart();
                                } else {
                                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                }
                            }
                        }
                        // During a pending DRM resume a failure only stops auto scroll and tells
                        // the engine the download failed. Otherwise the open fails with code 9 and
                        // the screen closes.
                        if (!isSuccess) {
                            if (!BookBrowserFragment.this.drmPendingResume) {
                                StringBuilder errorMsg = new StringBuilder();
                                errorMsg.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                                errorMsg.append(taskFinish);
                                if (!taskFinish) {
                                    errorMsg.append(" ; data=");
                                    errorMsg.append(data == null ? "null" : data.toString());
                                } else {
                                    errorMsg.append(" \uff1b ");
                                    errorMsg.append(Util.testWriteFile());
                                    errorMsg.append(" \uff1b ");
                                    errorMsg.append(errorMsgPre);
                                    errorMsg.append(" \uff1b ");
                                    errorMsg.append(BookBrowserFragment.this.buildRenameLog(resFilePath, newResPath, false));
                                }
                                errorMsg.append("::");
                                BookBrowserFragment.this.failOpenWithDetail(9, null, errorMsg.toString());
                                BookBrowserFragment.this.finish();
                            } else {
                                BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                            }
                        }
                    }
                });
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                    // The jump is made only when TTS stops on a different chapter from the one
                    // being read.
                    if (book.getChapIndex() != msg.arg1) {
                        layoutCore.onGotoChap(msg.arg1);
                    }
                }
                break;
            case 90070:
                ttsController.updateNotification();
                if (book.getChapIndex() != msg.arg1) {
                    layoutCore.onNextPage(0, 0);
                }
                break;
            case 90071:
                if (msg.obj != null && book != null && !book.isFineBook()) {
                    ReadOrder readOrder = (ReadOrder) msg.obj;
                    if (readOrder != null && readOrder.downloadInfo != null
                            && readOrder.downloadInfo.bookId == book.getBookItem().mBookID) {
                        // The cache key is the book id and chapter id joined as text. Book 123 and
                        // chapter 45 give "12345", and the same key is rebuilt at the put below
                        // and in case 90072.
                        String key = String.valueOf(readOrder.downloadInfo.bookId) + readOrder.downloadInfo.chapterId;
                        ReadOrder oldReadOrder = ChapterOrderPresenter.readOrderCache.get(key);
                        if (oldReadOrder != null) {
                            ChapterOrderPresenter.readOrderCache.remove(oldReadOrder);
                            // Keep preview text already loaded for this chapter in the new order,
                            // unless it is the error marker.
                            if (!TextUtils.isEmpty(oldReadOrder.mPreReadValue)
                                    && !"fee_preview_load_error".equals(oldReadOrder.mPreReadValue)) {
                                readOrder.mPreReadValue = oldReadOrder.mPreReadValue;
                            }
                        }
                        ChapterOrderPresenter.readOrderCache.put(String.valueOf(readOrder.downloadInfo.bookId)
                                + readOrder.downloadInfo.chapterId, readOrder);
                        if (readOrder.downloadInfo != null && readOrder.chargingInfo != null
                                && readOrder.chargingInfo.price > 0.0F) {// 设置价格之后筛掉免费的
                            // The chapter list is reloaded with -2 only when the first priced
                            // order arrives, while batchType is still 0. After that, batchType
                            // holds the order's fee unit.
                            boolean isRefresh = (mPresenter.batchType == 0);
                            mPresenter.batchType = readOrder.downloadInfo.feeUnit;
                            if (isRefresh) {
                                reloadFeeChapter(-2);
                            }
                        }
                        // Free chapters need no preview, so the preview flag is left as it was.
                        if (readOrder.chargingInfo != null && readOrder.chargingInfo.price == 0.0F) {
                            break;
                        }
                        // No preview text yet: with no preview URL the chapter is reloaded without
                        // a preview. Otherwise the preview is downloaded, and the reload is left
                        // to that path.
                        if (TextUtils.isEmpty(readOrder.mPreReadValue)) {
                            if (TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
                                mPresenter.showPreview = false;
                                reloadFeeChapter(readOrder.downloadInfo.chapterId);
                                break;
                            }
                            mPresenter.showPreview = true;
                            mPresenter.downloadPreRead(String.valueOf(readOrder.downloadInfo.bookId), readOrder);
                            break;
                        }
                        mPresenter.showPreview = true;
                    }
                }
                break;
            case 90072:
                if (book != null && !book.isFineBook()) {
                    int downloadBookId = msg.arg1;
                    if (downloadBookId != book.getBookItem().mBookID) {
                        break;
                    }
                    int chapterId = msg.arg2;
                    String key = String.valueOf(downloadBookId) + chapterId;
                    ReadOrder readOrder = ChapterOrderPresenter.readOrderCache.get(key);
                    if (readOrder == null) {
                        // Store the error marker so the chapter can render its preview-failed
                        // state. Case 90071 will not copy this marker into a newer order.
                        ReadOrder errorOrder = new ReadOrder();
                        errorOrder.mPreReadValue = "fee_preview_load_error";
                        ChapterOrderPresenter.readOrderCache.put(key, errorOrder);
                        reloadFeeChapter(chapterId);
                    } else if (TextUtils.isEmpty(readOrder.mPreReadValue)) {
                        readOrder.mPreReadValue = "fee_preview_load_error";
                        reloadFeeChapter(chapterId);
                    }
                }
                // The chapter UI in the menu refreshes whatever happened to the preview above.
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 90073:
                try {
                    if (msg.obj != null && book != null && !book.isFineBook()) {
                        int chapterId = (Integer) msg.obj;
                        reloadFeeChapter(chapterId);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 910034:
                SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                if (guideController != null && guideController.getGuideType() == 19) {
                    guideController.dismissAll();
                }
                break;
            case 920001:
                // suppressFeeProgress holds for one message only and is cleared after use.
                if (!suppressFeeProgress && msg.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadFeeChapter(-1);
                suppressFeeProgress = false;
                break;
            case 920002:
                if (isOnlineBook) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                // Falls through on purpose, so 920003 also gets the finish or menu refresh of
                // 920004.
                if (!suppressFeeProgress) {
                    APP.showProgressDialog(AppStrings.PROGRESS_TEXT, new FeeDispatcher.CancelListener());
                }
                // falls through
            case 920004:
                if (!drmPendingResume) {
                    finish();
                } else if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920005:
                if (!drmPendingResume) {
                    String s;
                    if (msg.obj == null) {
                        s = "";
                    } else {
                        s = String.valueOf(msg.obj);
                    }
                    failOpenWithDetail(9, null,
                            "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                            + (s.length() > 3000 ? s.substring(0, 3000) : s));
                    finish();
                } else {
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920008:
                reloadBookInBackground(0);
                break;
            case 920017:
                reloadFeeChapter(-1);
                break;
            case 920018:
                handleChapPackFee(msg);
                break;
            default:
                ret = false;
                break;
        }
        // Only the default branch clears ret, so only unhandled codes reach the base class. Every
        // listed code, including the ones that do nothing, is consumed here.
        return ret || super.handleMessage(msg);
    }

    private MotionEvent downEvent = null;
    private long highLightId;

    /**
     * 是否竖排版
     */
    private boolean isVerticalLayout;

    private boolean mIsStarted;
    private boolean mIsReady;

    private void initLayoutCore() {
        bookView = (BookView) rootView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.bookview);
        // The core is built once per fragment. applyReadConfig dereferences layoutCore, so it runs
        // only after the core exists.
        if (layoutCore == null) {
            layoutCore = new LayoutCore(bookView);
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);

            applyReadConfig();
        }

        layoutCore.setFineBook(book.isFineBook());
        ttsController.setCore(layoutCore);

        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            setSearchListener();
        }

        // Fine books follow the user's font setting. All other books always use the system font
        // for body text.
        if (book.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }

        bookView.setSurfaceCallback(null);
        bookView.setSurfaceListener(new BookView.SurfaceListener() {
            @Override
            public void onSurfaceCreated() {

            }

            @Override
            public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // A surface size change clears any highlight, since its coordinates belong to the
                // old size.
                dismissHighlight(false);
            }

            @Override
            public void onSurfaceDestroyed() {

            }
        });
        // The GL renderer is installed only once, even if this method runs again.
        if (!bookView.isRendererStarted()) {
            bookView.initRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    layoutCore.onSurfaceCreate();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // lastTouchX and lastTouchRawY hold the surface width and height here. They
                    // are set before applyReadConfig because it reads them for the highlighter
                    // size and the idea rect. Equal sizes skip the whole re-layout.
                    if (lastTouchX != width || lastTouchRawY != height) {
                        lastTouchX = width;
                        lastTouchRawY = height;
                        applyReadConfig();
                        updateFullscreenBackground();
                        layoutCore.onSurfaceChange(width, height);
                        isDebugMode = false;
                        isNightMode = true;
                    }
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    // Runs on the GL thread. The re-layout uses the last surface size seen in
                    // onSurfaceChanged.
                    if (layoutCore != null && isDebugMode) {
                        applyReadConfig();
                        layoutCore.onSurfaceChange(lastTouchX, lastTouchRawY);
                        isDebugMode = false;
                    }
                    layoutCore.onSurfaceDrawFrame();
                    bookView.wakeUpSurface();
                }
            });
        }
    }

    /**
     * This dereferences layoutCore and book, so it needs initLayoutCore to have run and a book to
     * be set.
     */
    private void initHighLighter() {
        if (highLighter == null) {
            highLighter = new HighLighter(getHandler());
        }
        highLighter.setIsVertical(isVerticalLayout);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(layoutCore);
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(book.getBookMarks());
    }

    private void initTouchListener() {
        mGestureDetector = new TouchGestureDetector(new GestureHandler());
        if (book != null && bookView != null) {
            bookView.setLongClickable(true);
            bookView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch counts as activity for the TTS controller.
                    ttsController.updateActiveTime();
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (mReadWidget != null) {
                            mReadWidget.closeMenu();
                        }
                    }
                    int ptCount = event.getPointerCount();
                    if (ptCount > 1) {
                        if (imageAdView != null && (imageAdView.isZooming() || imageAdView.isDragging())) {
                            if (downEvent != null) {
                                imageAdView.onTouch(v, downEvent);
                                downEvent.recycle();
                                downEvent = null;
                            }
                            boolean b = imageAdView.onTouch(v, event);
                            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                imageAdView.setActive(false);
                            }
                            return b;
                        } else {
                            if (galleryManager != null && galleryManager.getCurrentPinchImage() != null) {
                                if (lastMotionEvent != null) {
                                    galleryManager.getCurrentPinchImage().onTouchEvent(lastMotionEvent);
                                    lastMotionEvent.recycle();
                                    lastMotionEvent = null;
                                }
                                return galleryManager.getCurrentPinchImage().onTouchEvent(event);
                            } else if (action == MotionEvent.ACTION_POINTER_DOWN && ptCount == 2
                                    && layoutCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0),
                                    (int) event.getX(1), (int) event.getY(1))) {
                                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                    // This rewrites the caller's event to CANCEL so the gesture
                                    // detector drops the one-finger gesture it started. Code after
                                    // this line sees CANCEL, not POINTER_DOWN.
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                    mGestureDetector.onTouchEvent(event);
                                }
                                // These copies are replayed once to the ad view or the pinch image
                                // on the next multi-finger event, so they see the gesture start.
                                // They are recycled after the replay.
                                downEvent = MotionEvent.obtain(event);
                                downEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                                lastMotionEvent = MotionEvent.obtain(event);
                                lastMotionEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                                return true;
                            }
                        }
                    }
                    if (ptCount == 1) {
                        // && binds before ||. Once the gallery has intercepted, any event other
                        // than DOWN goes to it, even outside its rect, until the flag is cleared.
                        if (galleryManager != null && (event.getAction() != MotionEvent.ACTION_DOWN && isAutoBrightness || galleryManager.isTouchInRect(event))) {
                            if (lastTouchEvent != null) {
                                galleryManager.onTouchViewPager(lastTouchEvent);
                                lastTouchEvent.recycle();
                                lastTouchEvent = null;
                            }

                            boolean intercept = galleryManager.onTouchViewPager(event);
                            if (intercept) {
                                // The flag stays true while the gallery drag is running and clears
                                // on UP, CANCEL or OUTSIDE.
                                isAutoBrightness = event.getAction() != MotionEvent.ACTION_CANCEL && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_OUTSIDE;
                                return intercept;
                            }
                        } else {
                            isAutoBrightness = false;
                        }

                        if (action == MotionEvent.ACTION_DOWN && ptCount == 1) {
                            // This keeps a copy of DOWN so the gallery can be given the start of
                            // the gesture if a later event of the same touch reaches it.
                            lastTouchEvent = MotionEvent.obtain(event);
                            lastTouchEvent.setAction(MotionEvent.ACTION_DOWN);
                        }
                    }

                    boolean result = false;
                    // While the menu popup shows, the gesture detector gets nothing and the event
                    // is not consumed.
                    if (!isMenuPopupShowing()) {
                        result = mGestureDetector.onTouchEvent(event);
                    }
                    return result;
                }
            });
        }
    }

    private void initKeyListener() {
        keyListener = new ReadKeyListener();
    }

    private void registerTimeBatteryReceiver() {
        // The receiver is registered only once. unregisterTimeBatteryReceiver clears it so it can
        // be registered again.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // TIME_TICK arrives once a minute. The clock is written as "%H:%M", and each
                    // tick also saves a read record for the open book.
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        mTime.setToNow();
                        // Before a core exists, the value goes to the static setter.
                        if (layoutCore == null) {
                            core.setInformationTimeStatic(mTime.format("%H:%M"));
                        } else {
                            layoutCore.setInformationTimeParam(mTime.format("%H:%M"));
                        }
                        if (book != null) {
                            BookItem mBook = book.getBookItem();
                            if (mBook != null) {
                                ReadExperienceManager.getInstance().saveReadRecord(mBook.mName, mBook.mFile, mBook.mBookID, 1);
                            }
                        }

                        if (mDialogView != null) {
                            mDialogView.refreshIdeaPage();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // The power level is level/scale, for example 45/100 = 0.45. A missing
                        // level reads as 0.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        if (layoutCore == null) {
                            core.setInformationPowerStatic((float) level / scale);
                        } else {
                            layoutCore.setInformationPowerParam((float) level / scale);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            // BATTERY_CHANGED is sticky, so registering delivers the current level right away.
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            try {
                getActivity().registerReceiver(mReceiver, filter);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    private void unregisterTimeBatteryReceiver() {
        try {
            // Failures are swallowed, for example when nothing is registered. The field is cleared
            // either way.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mReceiver = null;
        }
    }

    private void applyReadConfig() {
        ConfigMgr configMgr = ConfigMgr.getInstance();
        // The config is reloaded from storage on every apply.
        configMgr.load();
        Config_Read mConfig_Read = configMgr.getReadConfig();
        RenderConfig conf = mConfig_Read.buildRenderConfig();
        // The minimum move is 1.5 times the system touch slop. For example, a slop of 16 px gives
        // 24 px.
        core.setMinMoveDistance((int) (ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 1.5));
        layoutCore.setConfigEffectMode(mConfig_Read.mBookEffectMode);
        layoutCore.setConfigEnableFlag(mConfig_Read.getEnableFlag());
        layoutCore.setConfigBg(conf.getBgColor(), conf.getBgImgPath(), conf.isUseBgImgPath());
        layoutCore.setConfigFontColor(conf.getFontColor());
        // The inner line spacing is half the value passed to setConfigLineSpacePer. For example,
        // 1.0 gives 0.5.
        layoutCore.setConfigLineSpaceInnerPer(mConfig_Read.mRead_Style.lineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(mConfig_Read.mRead_Style.lineSpace);
        layoutCore.setConfigSectSpaceInnerPer(mConfig_Read.mRead_Style.sectSpace);
        layoutCore.setConfigSectSpacePer(mConfig_Read.mRead_Style.sectSpace);
        layoutCore.setConfigScrollMode(mConfig_Read.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(mConfig_Read.mAutoScrollSpeed);
        layoutCore.setConfigFontFamily(mConfig_Read.mFontFamily);
        // When the English family equals this fixed marker string, the Chinese font family is used
        // for English text as well.
        layoutCore.setConfigFontEnFamily("\u8ddf\u968f\u4e2d\u6587".equals(mConfig_Read.mFontEnFamily) ? mConfig_Read.mFontFamily : mConfig_Read.mFontEnFamily);
        layoutCore.setConfigDefFontSize(conf.getDefFontSize());
        layoutCore.setConfigFontSize(conf.getFontSize());
        layoutCore.setConfigInfobarFontSize(conf.getInfobarFontSize());
        layoutCore.setConfigActiveImageBorder(3f);
        layoutCore.setConfigMargin(conf.getMarginLeft(), conf.getMarginTop(), conf.getMarginRight(), conf.getMarginBottom());

        boolean hasNav = false;
        boolean isScreenPortrait = true;
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof ActivityBase) {
            hasNav = ((ActivityBase) activity).phoneHasNav();
            isScreenPortrait = APP.isScreenPortrait;
        }

        /* 当顶部不展示信息栏，也不展示系统bar 是否展示顶部padding */
        boolean showTopPadding = false;
        // On notch screens with no top info bar and no system bar, the top padding becomes the
        // notch height, in portrait or in the top pane of a split screen.
        if (Device.isNotchScreen && !mConfig_Read.mEnableShowTopInfobar && !mConfig_Read.mEnableShowSysBar && !isBookEmptyOrNull()) {
            showTopPadding = isScreenPortrait || (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom);
        }
        /* 竖屏、底部不展示信息栏且无虚拟按键时 展示底部padding */
        boolean showBottomPadding = false;
        // On notch screens in portrait, with no bottom info bar and no nav bar, the bottom padding
        // becomes the notch height.
        if (Device.isNotchScreen && !mConfig_Read.mEnableShowBottomInfobar && !hasNav && !isBookEmptyOrNull()) {
            showBottomPadding = isScreenPortrait;
        }
        /* 横屏 不拥有虚拟按键 展示右侧padding*/
        boolean showPaddingRight = false;
        if (Device.isNotchScreen && !hasNav) {
            showPaddingRight = !isScreenPortrait;
        }
        layoutCore.setConfigPadding(
                (int) (Device.isNotchScreen && !isScreenPortrait ? Math.max(conf.getPaddingLeft(), mBasePadding[0] * 1.2) : conf.getPaddingLeft()),
                showTopPadding ? Device.padding_top : conf.getPaddingTop(),
                showPaddingRight ? Math.max(Device.padding_top * 2 / 3, conf.getPaddingRight()) : conf.getPaddingRight(),
                showBottomPadding ? Device.padding_top : conf.getPaddingBottom());
        layoutCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), mConfig_Read.mMiddleRidgeWidth));
        layoutCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));

        // Layout infobar
        /* vivo竖屏且无虚拟按键时 适当增加信息栏高度 */
        if (Device.isNotchScreen && Util.isVivoPhone() && isScreenPortrait && !hasNav) {
            layoutCore.setConfigInfobarH(conf.getInfoBarHeight(), conf.getInfoBarHeight() + mCursorPaddingPx);
        } else {
            layoutCore.setConfigInfobarH(conf.getInfoBarHeight());
        }
        // An opened book's own layout direction wins over the config setting.
        if (book != null && book.isBookOpened()) {
            isVerticalLayout = book.isVerticalLayout();
        } else {
            isVerticalLayout = mConfig_Read.mIsVLayout;
        }
        layoutCore.setConfigIsVerticalLayout(isVerticalLayout);
        // The highlighter can still be null on the first apply from initLayoutCore.
        if (highLighter != null) {
            highLighter.setIsVertical(isVerticalLayout);
            highLighter.setCurrentWidth(lastTouchX, lastTouchRawY);
        }
        // A new ConfigChanger is bound to the current core on every apply.
        configChanger = new ConfigChanger(layoutCore);

        // The idea rect is centred horizontally: a width of 1080 and a dimen of 200 give left 440
        // and right 640. Before the first surface size is known, the display size is used instead.
        float left = (lastTouchX <= 0 ? DeviceInfor.DisplayWidth(getActivity()) : lastTouchX - APP.getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.txt_idea_bottom_width)) / 2;
        float right = left + APP.getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.txt_idea_bottom_width);
        // The bottom edge is the surface height, or the display height less the status bar when
        // the system bar is shown.
        float bottom = lastTouchRawY <= 0 ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0) : lastTouchRawY;
        float top = bottom - conf.getInfoBarHeight();
        RectF rectF = new RectF(left, top, right, bottom);
        layoutCore.setInformationIdeaRectParam(rectF);
        // Full serial progress is enabled only when the custom progress mode is 0.
        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0);
    }

    private void updateFullscreenBackground() {
        // Portrait screens with a height/width ratio below 1.89 keep the background out of the
        // layout. For example, 2040/1080 ≈ 1.889 is not forced, while 2160/1080 = 2.0 is forced.
        if (activity.isScreenPortrait() && !(lastTouchRawY * 1.0f / lastTouchX >= 1.89f)) {
            layoutCore.setForceFullscreenBgContainLayout(false);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(true);
        }
    }

    boolean isFullScreenRequested = false;
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            isFullScreenRequested = false;
        }
    };

    /**
     * Calls are merged: while a refresh is pending, further calls are dropped. The page refreshes
     * once, 200 ms after the first call.
     */
    private void scheduleRefresh() {
        if (!isFullScreenRequested) {
            isFullScreenRequested = true;
            getHandler().removeCallbacks(mRefreshRunnable);
            getHandler().postDelayed(mRefreshRunnable, 200);
        }
    }
    private                  boolean isDrmLoading;
    private                  boolean        stateFlag;
    private ArrayMap<String, String> paramMap = new ArrayMap<>();


    private void setTtsListener() {
        ttsController.setControlListener(new TtsListener() {
            // TTS状态监听，
            @Override
            public void onStatusChanged(TTSStatus status) {
                switch (status) {
                    case Play://如果播放,开始日常任务
                        // Prefers the fragment's bookId. A null or empty id falls back to the book
                        // item's numeric id. The local name shadows the field, hence the qualified
                        // reference.
                        String bookId= TextUtils.isEmpty(BookBrowserFragment.this.bookId)?String.valueOf(book.getBookItem().mBookID):BookBrowserFragment.this.bookId;
                        String chapterId=String.valueOf(getCurrentChapterId());
                        // Each Play status adds the current chapter to the daily task before
                        // starting it again.
                        mDailyTaskTts.setBookId(bookId).addChapter(chapterId);
                        mDailyTaskTts.start();
                        break;
                    case Pause:
                    case Stop:
                    	// Pause and Stop only pause the daily task; it is finished in onStop.
                    	mDailyTaskTts.pause();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPlay() {
                if(!mControl.isShowing(900000004))
                {
                    showTtsWindow(1);
                }
            }

            @Override
            public void onPause() {
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(WindowUtil.ID_WINDOW_THREE);
                }
            }

            @Override
            public void onStop() {
                scheduleRestReminder();
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String chapterId=String.valueOf(book.getChapIndex());
                //  日常任务
                mDailyTaskTts.finish(false);
                // 在线听书
                bookStatTask.setBookId(bookId).setBookType(bookType).addChapter(chapterId);
                bookStatTask.start();
            }

            @Override
            public void onError() {
                cancelRestReminder();

                // autoShowMenu gates only this error path; onPlay shows the window whenever it is
                // not already showing.
                if (autoShowMenu && !mControl.isShowing(900000004)) {
                    showTtsWindow(0);
                }
                //  统计在线听书
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String chapterId=String.valueOf(book.getChapIndex());
                bookStatTask.pause();
                mDailyTaskTts.setBookId(bookId).setBookType(bookType);
                mDailyTaskTts.start();
            }

            @Override
            public void onProgress(int progress) {
                // The progress is written to the config before the window is refreshed, so it is
                // kept even while the TTS window is hidden.
                configChanger.ttsModeTo(progress);
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    // instanceof already rejects null. A window of another type under this id is
                    // left untouched.
                    if(window!=null && window instanceof WindowReadTTS){
                        ((WindowReadTTS) window).setTTSCheckText(progress,ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onSpeedChanged(int speed) {
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if(window!=null && window instanceof WindowReadTTS){
                        ((WindowReadTTS) window).setTTSTimeout(speed);
                    }
                }
            }
        });
    }

    private void setSearchListener() {
        searcher.setListener(new Searcher.OnSearchListener() {
            private WindowReadSearch getSearchWindow() {
                AbsWindow window = mControl.getWindow(WindowUtil.ID_WINDOW_SERACH);
                // Returns null when no window is registered under this id or it is not a search
                // window, so every search callback becomes a no-op.
                return window instanceof WindowReadSearch ? (WindowReadSearch) window : null;
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch windowSearch = getSearchWindow();

                if (windowSearch != null) {
                    windowSearch.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean finish, boolean hasMore) {
                WindowReadSearch windowSearch = getSearchWindow();

                if (windowSearch != null) {
                    // finish reports the end together with hasMore; otherwise an intermediate
                    // result is reported through onSearchOK.
                    if (finish) {
                        windowSearch.onSearchEnd(hasMore);
                    } else {
                        windowSearch.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch windowSearch = getSearchWindow();

                if (windowSearch != null) {
                    windowSearch.onSearchChange();
                }
            }
        });
    }

    private void setTouchListeners() {
        // Without a bookView neither listener is created, and keyListener stays null.
        if (bookView != null) {
            // Both listeners return false, so touch and key events are never consumed here and
            // fall through to the view's own handling.
            bookView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }

    /**
     * 字体设置 change
     * @param epubFontSwitchStatus true开 false关
     */
    @Override
    public void onEpubFontSwitchRefresh(boolean epubFontSwitchStatus) {
        // layoutCore may still be null; then only the click event below is sent.
        if (layoutCore != null) {
            if (book instanceof SerializedEpubBook && book.isFineBook()) {
                layoutCore.setIsMainTextUseSystemFont(epubFontSwitchStatus);
            } else {
                layoutCore.setIsMainTextUseSystemFont(epubFontSwitchStatus);
            }
        }

        // The event is sent on every switch, whether or not a layoutCore exists.
        EventMapData mapData = new EventMapData();
        mapData.page_type = "font";
        mapData.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        // "open" and "close" mirror the switch state passed in.
        ext.put("type", epubFontSwitchStatus ? "open" : "close");
        mapData.ext = ext;
        Util.clickEvent(mapData);
    }
    private AbsWindow activeWindow;
    private boolean audioEventShown;
    private boolean mHasAutoScrolled = false;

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
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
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
                final boolean isEnableImmersive = isReadImmersive();

                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The open/close checks are repeated because window state may have changed
                        // during the delay.
                        if (mControl.canCloseMenu())
                        {
                            mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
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
                            // nightMode holds whether the current theme name starts with
                            // theme_bg_yejian, and it drives the night check.
                            BookBrowserFragment.this.nightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
                            readMenuBar.setNightCheck(nightMode);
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

                            setupReadMenu(readMenuBar);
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
                                                mControl.dissmiss(WindowUtil.ID_WINDOW_THREE);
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
                                            mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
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
                                    if (!mControl.isShowing(WindowUtil.ID_WINDOW_SECOND) && null != getActivity() && !getActivity().isFinishing())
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
                                                mControl.getWindow(aType).disableAnimation();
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

                                                TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_7);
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
                                            openSendGiftPage();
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

                                                    showPushPermissionDialog();
                                                }
                                                else
                                                {
                                                    toggleUpdateNotify();
                                                }
                                            }
                                            break;
                                        case 22:
                                            openReportPage();
                                            break;
                                        case 10:
                                        {
                                            // 打开报错页面
                                            BEvent.event("check_issues");

                                            openReportPage();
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

                                            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_7);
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
                                                if (book.deleteBookMarks(bookMarkListToDel))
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
                                            mPresenter.loadVipInfo();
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
                                            case 14:
                                                toggleNightMode();
                                                break;
                                            case 7:
                                                showProgressWindow();
                                                break;
                                            case 9:
                                                openReaderSetting();
                                                break;
                                            case 6:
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
                                    map.put("page_key", getBookIdString());
                                    map.put("cli_res_type", "expose");
                                    map.put("block_type", "fn_play");

                                    BEvent.showEvent(map, true, null);
                                    audioEventShown = true;
                                }

                                @Override
                                public void onHidden() {
                                    Map<String, String> map = new ArrayMap<>();
                                    map.put("page_type", "reading");
                                    map.put("page_key", getBookIdString());
                                    map.put("cli_res_type", "fn_play");

                                    BEvent.clickEvent(map, true, null);
                                }
                            });
                            mControl.show(WindowUtil.ID_WINDOW_MENU, readMenuBar);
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

    public void toggleUpdateNotify() {
        if (!StringUtil.isEmpty(bookId)) {
            // The requested value is the inverse of the current state: currently on sends set=0,
            // currently off sends set=1. The field is not changed here. It only takes the value
            // the server sends back.
            String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set="
                    + (isUpdateNotifyOn ? 0 : 1);

            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {

                @Override
                public <T> void onHttpEvent(final int type, Object obj, Object... args) {
                    String data = String.valueOf(obj);

                    // Type 0 only shows the no-network toast and leaves the state unchanged. Type
                    // 5 carries the response text. Every toast is posted to the application
                    // handler rather than shown from the callback.
                    switch (type) {
                        case 0:
                            (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    APP.showToast(R.string.open_book_drm_no_net);
                                }
                            });

                            break;
                        case 5:
                            if (data != null) {
                                try {
                                    JSONObject js = new JSONObject(data);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            // The server's "state" is taken as the truth, not the
                                            // value that was requested. It is saved locally before
                                            // the click is reported, so the report carries the
                                            // stored state.
                                            isUpdateNotifyOn = jsonObject.optBoolean("state");
                                            CartoonReader.saveUpdateNotifyState(bookId, isUpdateNotifyOn);

                                            // 上报点击
                                            if (book != null && book.getBookItem() != null) {
                                                reportUpdateNoticeEvent(bookId, book.getBookItem().mName, isUpdateNotifyOn);
                                            }
                                        }
                                        (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(isUpdateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                            }
                                        });
                                    } else {
                                        (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(R.string.toast_update_notify_failed);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }
            };

            PluginRely.getUrlString(false, PluginRely.appendURLParam(url), netListener, null);
        }
    }

    private void setDanmu(final GiftResponse.GiftItem danMu) {

        // Danmu items are only applied to ChapterPatchBook books. Any other book type ignores
        // them.
        if (book instanceof ChapterPatchBook) {
            ChapterPatchBook chapterPatchBook = (ChapterPatchBook) book;
            chapterPatchBook.loadDanMu(true, danMu);
        }
    }

    /**
     * Static, so callers outside the fragment can report the same update-notice click. "open" or
     * "close" reflects the new state.
     */
    public static void reportUpdateNoticeEvent(String bookId, String bookName, boolean toggleSet) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.cli_res_type = "update_notice";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", toggleSet ? "open" : "close");
        data.ext = ext;
        Util.clickEvent(data);
    }

    /**
     * 获取书籍更新提醒的状态
     */
    public void fetchUpdateNotifyState() {

        // When the network type is -1, the state is read from the local list and no request is
        // sent.
        if (Device.getNetType() == -1) {
            loadUpdateNotifyState();
            return;
        }

        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(final int type, Object obj, Object... args) {
                String data = String.valueOf(obj);

                switch (type) {
                    case 5:
                        if (data != null) {
                            try {
                                JSONObject js = new JSONObject(data);
                                int code = js.optInt("code");
                                // Unlike the toggle, a failed or unparsable answer here is silent
                                // and keeps the previous value.
                                if (code == 0) {
                                    JSONObject jsonObject = js.optJSONObject("body");
                                    if (jsonObject != null) {
                                        isUpdateNotifyOn = jsonObject.optBoolean("state");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), netListener, null);
    }

    private void loadUpdateNotifyState() {
        // "serialNotify" is a comma-separated list of hash keys. An empty or missing entry means
        // notifications are off.
        String bookIds = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(bookIds)) {
            isUpdateNotifyOn = false;
        } else {
            String[] split = bookIds.split(",");
            if (split.length == 0) {
                isUpdateNotifyOn = false;
            } else {
                String userName = Account.getInstance().getUserName();
                if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(bookId)) {
                    // Without a user name or book id this returns with isUpdateNotifyOn unchanged,
                    // so any earlier value stays in place.
                    return;
                }
                // The local list stores String.hashCode() of bookId followed by userName, written
                // as a decimal string. For example, bookId "1" with userName "a" gives "1a", whose
                // hash is 49 * 31 + 97 = 1616, so the list must contain "1616". Negative hashes
                // are matched with their leading minus sign.
                int key = (bookId + userName).hashCode();
                for (String aSplit : split) {
                    if (aSplit.equals(String.valueOf(key))) {
                        isUpdateNotifyOn = true;
                        return;
                    }
                }
                isUpdateNotifyOn = false;
            }
        }
    }

    private void showReadTypeDialog() {
        // Only one read-type dialog exists at a time. A dialog that is already showing is left
        // alone, and an existing hidden one is reused.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = ZYDialog.newDialog(getActivity()).setRootView(new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.OnTypeSelectedListener() {
                @Override
                public void onTypeSelected(int type) {

                    switch (type) {
                        case 1:
                            playTts();
                            sendReportForReadTypeClick(true);
                            break;
                        case 2:
                            // The chapter passed here is 1-based: page chapter index 0 becomes 1.
                            // The TTS player is stopped only when the relation playback actually
                            // starts.
                            if (RelationManager.getInstance().handleRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
                                ttsController.stop(BID.TTSStopBy.notRecord, true);
                            }
                            sendReportForReadTypeClick(false);
                            break;
                        default:
                            break;
                    }
                    // The per-book counter goes up on every selection, including unknown types.
                    // The dialog is then dropped so the next call builds a new one.
                    int count = TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0);
                    TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, ++count);
                    mDialog.dismiss();
                    mDialog = null;
                }
            })).setGravity(Gravity.CENTER).create();
        }
        mDialog.show();
        sendReportForReadTypeExposure();
    }

    private void sendReportForReadTypeClick(boolean isTTs) {
        // Any failure, such as a missing book item, is swallowed and the report is skipped.
        // Showing the dialog never depends on the report.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookId);
            map.put("cli_res_type", isTTs ? "tts" : "treader");
            map.put("cli_res_name", isTTs ? "语音朗读" : "真人朗读");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.clickEvent(map, true, null);
        } catch (Throwable throwable) {
        }
    }

    private void sendReportForReadTypeExposure() {
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookId);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable throwable) {
        }
    }
    private void addIdea(String content, String summary, boolean isOnlyForSelf) {
        final PercentIdeaBean bean = new PercentIdeaBean();
        bean.bookId = book.getBookItem().mID;
        // The stored chapterId is 1-based, while the layout core index is 0-based.
        bean.percent = layoutCore.getPageMaxPercentInChapter();
        bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
        bean.positionS = layoutCore.getPageMinPosition();
        bean.positionE = layoutCore.getPageMaxPosition();
        // style holds the creation time in milliseconds.
        bean.style = System.currentTimeMillis();
        // 没有章节名字的书使用默认章节名
        bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), layoutCore.getChapIndexCur() + 1) : layoutCore.getChapterNameCur();
        bean.remark = content;
        bean.noteType = isOnlyForSelf ? 1 : 2;
        // The unique key starts with the percent and ends with a random UUID, so two ideas at the
        // same percent still get different keys.
        bean.unique = bean.percent + "_" + UUID.randomUUID().toString();
        bean.summary = summary;
        // The idea is saved, written to the local table and added to the in-memory list before the
        // info bar refreshes, so the refresh can include the new idea.
        ideaManager.saveIdea(bean, false, null);
        PercentIdeaDao.getInstance().insertIfNew(bean);
        ideaManager.addPercentIdea(bean);

        layoutCore.onRefreshInfobar();
        showCircleGuide(isOnlyForSelf);
    }

    private void uploadBookMarks(ArrayList<BookMark> bookMarks) {
        // Books of type 3 or 4 never sync bookmark deletions, and neither do books without a
        // unique id.
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4) {
            return;
        }
        String bookUnique = AlreBexUtil.getBookUnique(book.getBookItem());
        if (StringUtil.isBlank(bookUnique)) {
            return;
        }
        // A null list counts as empty. deleteUniques is then still called, with an empty list.
        int count = bookMarks == null ? 0 : bookMarks.size();
        ArrayList<String> uniqueList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BookMark remove = bookMarks.get(i);
            // Each bookmark's cloud key is built from the book unique and the bookmark position.
            String s = AlreBexUtil.resolveEpubSerial(bookUnique, remove.mPositon);
            uniqueList.add(s);
        }
        CloudSyncManager.getInstance().deleteUniques(1, bookUnique, uniqueList);
    }

    private void toggleNightMode() {
        showMaskThenRun(new Runnable() {

            @Override
            public void run() {
                // The flag is flipped inside the masked runnable, so every change below happens
                // together behind the mask. The highlighter, config, menu bar and brightness all
                // receive the new value.
                nightMode = !nightMode;
                if (highLighter != null) {
                    highLighter.setNightMode(nightMode);
                }

                configChanger.enableNightMode(nightMode,book.isFineBook());
                if (readMenuBar != null) {
                    readMenuBar.refreshWhenNightChanged();
                }
                activity.setBrightnessToConfig();

                ArrayMap<String,String> map = new ArrayMap<>();
                // "tg" carries the new state: 1 after switching to night, 0 after switching to
                // day.
                map.put("tg", nightMode ? "1" : "0");
                BEvent.event("bkmu0701", map);

                Map<String, String> mapEvent = new ArrayMap<>();
                mapEvent.put("bar", "mutil");
                mapEvent.put("page_type", "reading");
                mapEvent.put("cli_res_type", "switch_day_and_night");
                // The mode is read back from ConfigMgr after enableNightMode, so it reports the
                // configuration just applied.
                mapEvent.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                mapEvent.put("book_type", bookType);
                BEvent.clickEvent(mapEvent, true, null);

                reloadFeeChapter(-2);

            }
        });
    }

    private static class IdeaViewHolder {
        public ViewGroup container;
        public TextView nameView;
        public AnimateCircleImageView avatarView;
        public ImageView leftIconView;
        public ImageView authorView;
        public ImageView arrowIconView;
        public ImageView extraIconView;
        public TextView timeText;
        public TextView countView;
        public TextView contentView;
        public View dividerView;
        public TextView countAnimView;
        public String avatarPath;
        public ImageView rightIconView;
	}

    public void showPushPermissionDialog() {
        AlertDialogController control = new AlertDialogController();
        String title = "";
        String msg = getString(R.string.warn_push_permission);
        control.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // which 12 only reports the cancel click. which 11 opens the settings screen with
                // request code 36866 and reports it. Any other value does nothing.
                if (which == 12) {
                    if (book != null && book.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", book.getBookItem().mName);
                        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        map.put("cli_res_type", "cancel");
                        map.put("block_type", "window");
                        map.put("block_name", "禁用提示弹窗");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                } else {
                    // The settings screen is started from the hosting activity, so nothing happens
                    // once the fragment is detached.
                    if (getActivity() == null) {
                        return;
                    }
                    boolean isBottomClick = (which == 11);
                    if (isBottomClick) {
                        Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                        getActivity().startActivityForResult(intent, 36866);
                        PluginRely.overridePendingTransition();
                        if (book != null && book.getBookItem() != null) {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", book.getBookItem().mName);
                            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                            map.put("cli_res_type", "set");
                            map.put("block_type", "window");
                            map.put("block_name", "禁用提示弹窗");
                            map.put("block_id", "");
                            map.put("block_pos", "");
                            PluginRely.clickEvent(map, true, null);
                        }
                    }
                }
            }
        });
        // The dialog has an empty title. Exposure is reported after the dialog is shown, and only
        // when the book item is known.
        control.showDialog(getActivity(), msg, title, getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        //上报弹窗曝光
        if (book != null && book.getBookItem() != null){
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type","reading");
            map.put("page_name",book.getBookItem().mName);
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type","expose");
            map.put("block_type","window");
            map.put("block_name","禁用提示弹窗");
            map.put("block_id", "");
            map.put("block_pos", "");
            PluginRely.showEvent(map, true, null);
        }
    }
    private boolean primaryFlag;
    private boolean secondaryFlag;
    private MotionEvent savedEvent = null;
    private MotionEvent lastEvent = null;

    private void initReadTypeWindow(final WindowReadFont windowReadFont) {
        final WindowReadType win = windowReadFont.getWindowReadType();
        win.isImmersive = isReadImmersive();
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int curID) {
            }

            @Override
            public void onClosed(int curID) {
                // Closing the read-type window hides the navigation bar again.
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        View.OnClickListener onReadTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must be an Integer or this cast throws. Each rejection below shows a
                // toast and returns before the selector, config or layout core change, so a
                // refused choice leaves the current mode untouched.
                int type = (Integer) v.getTag();
                boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                boolean isHorizontal = false;
                Configuration mConfiguration = getResources().getConfiguration();
                if (mConfiguration != null) {
                    isHorizontal = (mConfiguration.orientation == 2) ? true : false;
                }
                // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. In landscape with two-page
                // reading on, only type 1 is accepted.
                if (type != 1 && isHorizontal && isTwoPage) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                    return;
                }
                if (type == 3 && book.isVerticalLayout()) {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                    return;
                }
                if (type == 3 && layoutCore.isHtmlFeePageCur()) {
                    APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                    return;
                }
                if (type == 3 && book.isFineBook()) {
                    APP.showToast(APP.getString(R.string.book_not_scroll_page));
                    return;
                }
                win.setPageItemSelector(v);
                ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                arrayMap.put("set", String.valueOf(type));
                BEvent.event("mu050804", arrayMap);
                // The order is config first, then the layout core's effect mode, then reload and
                // refresh. Type 3 also switches the read mode to Scroll; every other type switches
                // it to Read.
                configChanger.turnBookEffectTo(type);
                if (type == 3) {
                    configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                } else {
                    configChanger.readModeTo(Config_Read.ReadMode.Read);
                }
                layoutCore.setConfigEffectMode(type);
                layoutCore.reloadTurnEffect();
                scheduleRefresh();
            }
        };
        win.setOnReadTypeClickListener(onReadTypeClickListener);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if ("TTS".equals(tag)) {
                    playTts();
                } else if ("AUTO".equals(tag)) {
                    // The fee-page check runs while the window is still open. The two-page and
                    // vertical checks run after it closes, so those refusals leave the menu
                    // closed.
                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }
                    windowReadFont.closeWithoutAnimation();
                    if (layoutCore.isTwoPage()) {
                        APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                        return;
                    }
                    if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                        return;
                    }
                    // A failure while building the analytics event is ignored so that auto scroll
                    // still starts.
                    try {
                        ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                        hashMap.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                        BEvent.event("auto_flip", hashMap);
                    } catch (Exception e) {
                    }
                    TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_11);
                    showAutoScrollTip();
                    layoutCore.onTryStartAutoScroll();
                } else if ("SCREEN".equals(tag)) {
                    windowReadFont.closeWithoutAnimation();
                    toggleScreenOrientation();
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    // The event records the negated current value. The icon is chosen from the
                    // value read after the change call, so it shows whatever that call left in the
                    // config.
                    hashMap.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                    BEvent.event("ep_cartoon", hashMap);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(v, "eye_protect/on");
                    } else {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(v, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) {
                    // The new state is computed from the config before it is written. The icon and
                    // description update first, then the change is applied.
                    boolean isOpen = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    if (isOpen) {
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(v, "full_screen_paging/on");
                    } else {
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(v, "full_screen_paging/off");
                    }
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", isOpen ? "1" : "0");
                    BEvent.event("mu050813", map);
                    configChanger.enableFullScreenNextPage(isOpen);
                } else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    openReaderSetting();
                }
            }
        };
        win.setOnClickListener(onClickListener);
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String tag = (String) v.getTag();
                if ("PROTECT_EYES".equals(tag)) {
                    // Only the protect-eyes tag consumes the long click. Any other tag returns
                    // false so default handling proceeds.
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    getActivity().startActivity(intent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    return true;
                }
                return false;
            }
        };
        win.setOnViewLongClickListener(onLongClickListener);
    }

    private void setupScreenStatus(final WindowReadType win) {
        boolean isSreenportrait = activity.isScreenPortrait();
        // In portrait the horizontal icon is passed with the horizontal label; otherwise the
        // vertical label is used.
        win.setAdjustScreenStatus(isSreenportrait, R.drawable.menu_screen_icon_h, isSreenportrait ? APP.getString(R.string.dialog_menu_read_screen_H)
                : APP.getString(R.string.dialog_menu_read_screen_V));
        win.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
    }

    private void playTts() {
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }
        // A null book passes this check and continues to the plugin steps.
        if (book != null && !book.isCached()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        String plugPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        FileDownload task = FileDownloadManager.getInstance().getTask(plugPath);
        float plugVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0.0f);
        ZipPlugin plugin = new ZipPlugin("plugin_tts");
        // An installed plugin below version 2.0 always gets the forced update dialog and never
        // reaches the optional update check.
        if (plugin.isInstall(0.0, false) && plugin.getCurrVersion() < 2.0) {
            ttsController.showForceUpdateDialog();
        } else {
            double version = PluginUtil.getPluginNewestVersion("plugin_tts");
            // The optional update prompt needs an existing download task. Storing the newest
            // version here means the same version will not prompt again.
            if (task != null && plugVersion < version && plugin.hasUpdate(version)) {
                SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) version);
                ttsController.showUpdateDialog();
            } else {
                ttsController.loadPlugin();
            }
        }
    }

    private void setupReadMenu(final ReadMenu_Bar win) {
        final boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        // The last argument is 2 when two-page layout is on, otherwise 1.
        win.initWindowReadProgress(layoutCore, showPositionByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // This is captured once, when the menu is set up. Every seek, step and chapter handler
        // below first resets the book to this position before moving.
        final String showTimePosition = layoutCore.getPosition();
        win.setListenerChangeSeek(new ChangeSeekListener() {
            @Override
            public void onProgressChanged(View v, float progress) {
                book.setPosition(showTimePosition);
                // In page mode the float progress is truncated to a page index. Otherwise 2500
                // becomes 0.25 for gotoPercent.
                if (showPositionByPage) {
                    book.gotoPage((int) progress);
                } else {
                    // progress is given in ten-thousandths of the book
                    book.gotoPercent(progress / 10000);
                }
                BEvent.event("bkmu1002");
            }
        });
        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int pageIndex, int direction, boolean isLastPage, boolean isFirstPage) {
                book.setPosition(showTimePosition);
                // Type 10 books check isLastPage first and go to the next chapter instead of the
                // next page. If a single page is both first and last, the other branch goes back
                // and this one goes forward. With a zero direction outside page mode, nothing
                // moves.
                if (book.getBookItem().mType != 10) {
                    if (isFirstPage) {
                        book.prevPage(0, 0);
                    } else if (isLastPage) {
                        book.nextPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.gotoPage(pageIndex + direction);
                        } else if (direction > 0) {
                            book.nextPage(0, 0);
                        } else if (direction < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                } else {
                    if (isLastPage) {
                        book.nextChapter();
                    } else if (isFirstPage) {
                        book.prevPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.gotoPage(pageIndex + direction);
                        } else if (direction > 0) {
                            book.nextPage(0, 0);
                        } else if (direction < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                }
            }
        });
        win.setPreNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagCommond = (String) v.getTag();
                // A null tag throws here. Tags are matched case-insensitively.
                if (tagCommond.equalsIgnoreCase("Reset")) {
                    String lastPosition = book.getPendingPosition();
                    // Reset moves only when a pending position exists, but it always updates the
                    // idea entrance.
                    if (lastPosition != null) {
                        book.gotoPosition(lastPosition);
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Pre")) {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    hashMap.put("tg", String.valueOf(0));
                    hashMap.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", hashMap);
                    book.setPosition(showTimePosition);
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Next")) {
                    ArrayMap<String, String> eventArgs = new ArrayMap<String, String>();
                    eventArgs.put("tg", String.valueOf(1));
                    eventArgs.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", eventArgs);
                    book.setPosition(showTimePosition);
                    // Pay info is set even when there is no next chapter and only the toast is
                    // shown.
                    FeeManager.getInstance().setPayInfo("CLI_bkmu1001", "ReadMenu");
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();
                    }
                    updateIdeaEntrance(win);
                }
            }
        });
        // The divide-page progress callback exists only in page-position mode, and in that mode it
        // ends by reporting 99. Navigation success reports 99 in both modes.
        if (showPositionByPage) {
            dividePageCallback = new JNIDividePageCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int percent) {
                    win.onChangeDivideStatus(percent);
                }
            };
        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {

            @Override
            public void onNavigationSuccess() {
                win.onChangeDivideStatus(99);
            }
        };
    }

    private void updateIdeaEntrance(ReadMenu_Bar win) {
        boolean isNotCover = layoutCore.isCurtPageSupportWriteIdea();
        // INVISIBLE keeps the entrance's layout space when the current page cannot take an idea.
        win.setIdeaEntranceVisibility(isNotCover ? View.VISIBLE : View.INVISIBLE);
        if (isNotCover && book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            // The guide runs on a later pass of the container's message queue. It re-checks the
            // page before showing, because the page may have changed by then. Books without a
            // positive ID never get the guide.
            contentContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutCore.isCurtPageSupportWriteIdea() && GuideHelper.shouldShowGuideForUser("guide_idea_menu_bottom", 1001)) {
                        if (guideController == null) {
                            guideController = new GuideManager();
                        }
                        guideController.showGuideByKey(getActivity(), contentContainer, "guide_idea_menu_bottom");
                    }
                }
            });
        }
    }
    private boolean flagZ;

    private void showReadFontWindow() {
        // The font window needs layout, theme and style lists; if any of them is empty, no window
        // opens.
        if (ConfigMgr.getInstance().getLayouts().size() == 0 ||
                ConfigMgr.getInstance().getThemes().size() == 0 ||
                ConfigMgr.getInstance().getStyles().size() == 0) {
            return;
        }

        // Mode is 0 when the book cannot page, 1 for horizontal paging and 2 for vertical; a
        // pageable vertical book gives 2.
        int mode = 0;
        if (book.isPagingSupported()) {
            mode = book.isVerticalLayout() ? 2 : 1;
        }

        final WindowReadFont windowReadFont = new WindowReadFont(getActivity(), book,
                layoutCore.getLanguageMode(), mode);
        // baseWindow keeps this window until onClosed sets it back to null.
        baseWindow = windowReadFont;

        String curFontName = configChanger.getRenderConfig().getFontFamily();

        if (curFontName != null && curFontName.equals("")) {
        }

        windowReadFont.isImmersive = isReadImmersive();
        windowReadFont.setListener(configChanger.getRenderConfig().getFontSize(), new ListenerFont() {
            @Override
            public void tryLoadFont() {
                // The font window is dismissed first, and the font plugin starts 300 ms later.
                mControl.dissmiss(WindowUtil.ID_WINDOW_SECOND);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BEvent.event("more_fonts", 2);
                        Plugin.startFont(getActivity(), null, 18);
                    }
                }, 300);
            }

            @Override
            public void onChangeFontSize(int size) {
                configChanger.sizeTo(size);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", String.valueOf(size));
                BEvent.event("bkmu0501", map);
            }

            @Override
            public void onChangeFont(String name) {
                configChanger.fontFamilyTo(name, 0);
                BEvent.event("bkmu0502", name);
            }

            @Override
            public boolean changeLanguage(boolean b_t2s) {
                boolean ret = false;
                // The language switch is applied only when the book is ready to read; returning
                // false tells the window to reject the change.
                if (book == null || book.isReadyToRead()) {
                    ret = true;
                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                    hashMap.put("bid", String.valueOf(book.getBookItem().mBookID));
                    hashMap.put("tg", String.valueOf(b_t2s ? 0 : 1));
                    BEvent.event("bkmu060302", hashMap);
                    configChanger.changeLauguage(b_t2s);
                    // The searcher is reset after any change that lays the text out again.
                    if (searcher != null)
                        searcher.reset();
                } else {
                    APP.showToast(R.string.book_forbiden_fjc);
                }

                return ret;

            }

            @Override
            public void gotoSettings() {
                mControl.dissmiss(windowReadFont.getId());
                openReaderSetting();
            }

            @Override
            public boolean changeHVLayout(boolean isVerticalLayoutNew) {// 如果要禁止的话，返回false

                boolean ret = false;
                // Orientation may change only when the book's layout type is 0; returning false
                // keeps the old orientation. On success, the field and the highlighter both take
                // the new value.
                if (book == null || book.getLayoutType() == 0) {
                    ret = true;
                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                    hashMap.put("tg",String.valueOf(isVerticalLayoutNew?0:1));
                    BEvent.event("verTyp",hashMap);
                    configChanger.changeHVLayout(isVerticalLayoutNew);
                    isVerticalLayout = isVerticalLayoutNew;

                    if (highLighter != null)
                        highLighter.setIsVertical(isVerticalLayout);

                    // Only effect mode 3 is pushed to the layout core again and its turn effect
                    // reloaded after the orientation switch.
                    if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                        layoutCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                        layoutCore.reloadTurnEffect();
                        scheduleRefresh(); // 刷新效果
                    }
                    if (searcher != null)
                        searcher.reset();
                } else {
                    APP.showToast(R.string.book_forbiden_layout_type_change);
                }

                return ret;

            }
        });

        windowReadFont.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme, ConfigMgr.getInstance().getReadConfig().mUseLayout, ConfigMgr.getInstance().getReadConfig().mUseStyle);

        windowReadFont.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr.getInstance().getStyles(), ConfigMgr.getInstance().getLayouts());
        windowReadFont.setListenerStyleItem(new StyleItemListener() {
            @Override
            public void onConfigItemChanged(final OrderedItem item, int type) {
                if (item != null) {
                    switch (type) {
                        case 1:
                            // The theme change runs under the fading mask.
                            showMaskThenRun(new Runnable() {
                                @Override
                                public void run() {
                                    // "theme_user" (matched ignoring case) opens the custom
                                    // background window instead of applying a theme.
                                    if (item.thumb.equalsIgnoreCase("theme_user")) {
                                        showBackgroundThemeWindow();
                                        EventMapData e = new EventMapData();
                                        e.page_type = "reading";
                                        e.page_name = "书籍阅读页";
                                        e.page_key = getBookIdString();
                                        e.cli_res_type = "background";
                                        Util.clickEvent(e);
                                    } else {
                                        configChanger.themeTo(item.thumb);

                                        // Themes whose name starts with "theme_bg_yejian" count as
                                        // night themes: the read config records the night theme
                                        // and the general config turns night on. Any other theme
                                        // is recorded as the day style, and night is turned off.
                                        if (item.thumb.startsWith("theme_bg_yejian")) {
                                            ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumb);
                                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                        } else {
                                            // 改变生效的有可能是夜间模式下的正常模式
                                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                        }
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("val",item.thumb);
                                        BEvent.event("bkmu0601",map);
                                    }
                                    // Runs after both branches, including the custom background
                                    // one.
                                    reloadFeeChapter(-2);
                                }
                            });


                            break;
                        case 2:
                            if (item.thumb.equalsIgnoreCase("theme_user")) {
                                showCustomDistance(item);
                                EventMapData e = new EventMapData();
                                e.page_type = "reading";
                                e.page_name = "书籍阅读页";
                                e.page_key = getBookIdString();
                                e.cli_res_type = "distance";
                                Util.clickEvent(e);
                            } else {
                                configChanger.styleTo(item.thumb);
                                // A style change also moves the layout to the one paired with that
                                // style, then refreshes.
                                OrderedItem temp = windowReadFont.getStyle2Layout(item.thumb);
                                configChanger.layoutTo(temp.thumb, 0, flagR, isBookEmptyOrNull());

                                scheduleRefresh(); // 刷新效果
                                ArrayMap<String, String> evHashMap = new ArrayMap<>();
                                evHashMap.put("val", item.thumb);
                                BEvent.event("bkmu0604", evHashMap);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        initReadTypeWindow(windowReadFont);

        windowReadFont.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // The brightness click event is sent at most once per close, and only if the
                // slider moved; clearing the flag makes the next opening start fresh.
                if (brightnessChanged) {
                    brightnessChanged = false;
                    Map<String,String> eventMap = new ArrayMap<>();
                    eventMap.put("bar","mutil");
                    eventMap.put("page_type","reading");
                    eventMap.put("cli_res_type","change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()? "night_mode" : "day_mode");
                    eventMap.put("book_type",bookType);
                    BEvent.clickEvent(eventMap,true,null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                // Guide type 19 is the guide shown when this window opens, so it is closed with
                // the window.
                if (guideController != null
                        && guideController.getGuideType() == 19)
                    guideController.dismissAll();
                baseWindow = null;
            }
        });


        mControl.show(WindowUtil.ID_WINDOW_SECOND, windowReadFont);
        // Screen status is set after the window is shown, from the window's read type.
        setupScreenStatus(windowReadFont.getWindowReadType());

        showGuide("guideOld19");
    }

    /**
     * Lays snapshots of the current background and text bitmaps over the book view, runs the
     * change 100 ms later beneath them, then fades them out over 250 ms and removes them, so the
     * switch shows as a crossfade. If either bitmap is null, the change runs at once with no mask.
     * A null runnable is allowed.
     */
    private void showMaskThenRun(final Runnable run) {
        Bitmap bgBmp = layoutCore.getBgBitmap();
        Bitmap fontBmp = layoutCore.getFontBitmap();

        if (bgBmp == null || fontBmp == null) {
            if (run != null) {
                run.run();
            }
            return;
        }

        final ImageView maskView = new ImageView(getActivity());
        final ImageView maskContentView = new ImageView(getActivity());

        maskView.setScaleType(ImageView.ScaleType.FIT_XY);
        maskContentView.setScaleType(ImageView.ScaleType.FIT_XY);
        maskView.setImageBitmap(bgBmp);
        maskContentView.setImageBitmap(fontBmp);

        // Inserting at index + 1 and index + 2 puts both masks directly above the book view, with
        // the text mask over the background mask. The text mask fills the width but only the font
        // bitmap's height.
        int index = contentContainer.indexOfChild(bookView);
        contentContainer.addView(maskView, index + 1, new FrameLayout.LayoutParams(-1, -1));
        contentContainer.addView(maskContentView, index + 2, new FrameLayout.LayoutParams(-1, fontBmp.getHeight()));

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (run != null)
                    run.run();
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Alpha runs from 1 down to 0 as the animated value runs from 0 to 1; at a
                        // value of 0.4 both masks are at alpha 0.6.
                        maskView.setAlpha(1 - (Float) animation.getAnimatedValue());
                        maskContentView.setAlpha(1 - (Float) animation.getAnimatedValue());
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removal is posted to the handler, so it happens after the animator's end
                        // callback has returned.
                        getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(maskView);
                                BookSHUtil.removeFromParent(maskContentView);
                            }
                        });
                    }
                });
                animator.setDuration(250);
                animator.start();
            }
        }, 100);
    }

    private void initBrightWindow(final WindowReadBright win) {
        win.isImmersive = isReadImmersive();
        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        // Night and day keep separate brightness values and auto switches. Stored brightness is a
        // fraction scaled to the 0–100 slider, and the int cast truncates: 0.357 gives 35.
        boolean autoBrightness;
        int brightness;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }

        win.init(100, 10, brightness, 1, autoBrightness/* 仅初始化状态用 */);

        // Each time the window opens, the general config's night flag is derived again from the
        // current theme name. The theme is recorded as the read style only outside night mode.
        boolean isYeJian = ConfigMgr.getInstance().getReadConfig().mUseTheme
                .startsWith("theme_bg_yejian");

        ConfigMgr.getInstance().getGeneralConfig().changeNight(isYeJian);

        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        win.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean open) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(open);
                } else {
                    configChanger.enableAutoBrightness(open);
                }

                // With auto on, the window follows system brightness; with it off, it uses the
                // configured value.
                if (open) {
                    activity.setBrightnessToSystem();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg","1");
                    BEvent.event("bkmu0703",map);
                } else {
                    activity.setBrightnessToConfig();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg","0");
                    BEvent.event("bkmu0703",map);
                }
            }

            @Override
            public void onSwitchNight(boolean open) {
                configChanger.enableNightMode(open, book.isFineBook());
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg",open? "1" : "0");
                BEvent.event("bkmu0701",map);
            }

            @Override
            public void onChangeBright(float bright) {
                // Moving the slider writes the value to the night or the day slot, whichever is
                // active, as bright / 100 (60 becomes 0.6). It also turns that slot's auto
                // brightness off and syncs the switch, and sets brightnessChanged so the close
                // reports it.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(bright / 100f);
                    configChanger.enableNeightAutoBrightness(false);
                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(bright / 100f);
                    configChanger.enableAutoBrightness(false);
                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                win.setEnableSysBright(false);
                brightnessChanged = true;
                ArrayMap<String,String> map = new ArrayMap<>();
                map.put("val",String.valueOf(bright));
                BEvent.event("bkmu0702",map);
                activity.setBrightnessToConfig();
            }
        });

        win.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String,String> map = new ArrayMap<>();
                // "tg" reports the state being switched to, the inverse of the value read before
                // the toggle.
                map.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                map.put("pos","2");
                BEvent.event("mu05080101", map);
                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The icon is chosen from mProtectEyes as read after the toggle call.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }
        });
        win.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mControl.dissmiss(win.getId());
                Intent i = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                APP.startActivity(i);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                // Returns true, so the long press is consumed and no click (toggle) follows.
                return true;
            }
        });
    }
  public static boolean sNeedRestore = false;
  private AbsWindow mWindowB, brightnessWindow;
  private AbsWindow autoScrollWindow;
  private boolean hasOpened;
  private boolean isFirstLoad;
  private boolean hasFinished;

  /**
   * 自动滚屏
   */
  private void showAutoScrollWindow() {
    // Auto-scroll stays suspended while the speed window is open.
    layoutCore.onSuspendAutoScroll();
    final WindowAutoScroll win = new WindowAutoScroll(getActivity().getApplicationContext());
    autoScrollWindow = win;
    // The slider runs opposite to the stored speed: slider = 101 - speed. A stored speed of 30
    // shows at 71, speed 1 shows at the right end (100), and speed 100 at the left end (1).
    win.init(100, 1, 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
    win.setListenerAutoScroll(new ListenerAutoScroll() {
      public void changeSpeed(int nAdi, int from) {
        // This is the inverse of the mapping used at init: slider 71 gives back speed 101 - 71 =
        // 30. Config and layout core always receive the same value.
        int nSpeed = 101 - nAdi;
        configChanger.autoScrollSpeedTo(nSpeed);
        layoutCore.setConfigScrollSpeed(nSpeed);

        // Only the add and reduce buttons (from 1 or -1) send the click event, and only when a
        // book item exists.
        if ((from == 1 || from == -1) &&
            book != null &&
            book.getBookItem() != null) {
          BehaviorEventHelper.clickBlock(
              "reading",
              book.getBookItem().mName,
              book.getBookItem().mBookID + "",
              from == 1 ? "add" : "reduce",
              from == 1 ? "加速" : "减速",
              "window",
              "自动翻页弹窗",
              null);
        }
      }

      public void changeScrollStatus(boolean start) {
        layoutCore.onStopAutoScroll();
        win.close();

        // 埋点
        try {
          // Any exception from the analytics calls is swallowed. The window has already been
          // closed by this point.
          BEvent.event("bkmu0802");
          ArrayMap<String, String> map = new ArrayMap<>();
          map.put("tg", String.valueOf(0));
          map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
          BEvent.event("bkmu08", map);
        } catch (Exception e) {
        }
      }
    });
    win.setListenerWindowStatus(new ListenerWindowStatus() {
      @Override
      public void onOpened(int windowid) {
      }

      @Override
      public void onClosed(int windowid) {
        // Scrolling resumes only if the closing window is this one. The field is cleared in every
        // case.
        if (win.getId() == windowid)
          layoutCore.onResumeAutoScroll();
        autoScrollWindow = null;
      }
    });
    final SharedPreferences ini = APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode());
    win.setAutoScrollListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The scroll mode toggles between 0 and 1, reading the current value from preferences
        // (default 0). The event's "set" is "2" for the new mode 0 and "1" for mode 1.
        int state = ini.getInt("AutoScrollMode", 0) == 0 ? 1 : 0;
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("set", state == 0 ? "2" : "1");
        BEvent.event("autoflipMode", map);
        configChanger.autoScrollEffectTo(state);
        layoutCore.setConfigScrollMode(state);
        layoutCore.reloadScrollEffect();
        win.setAotoScrollText(state);
        mControl.dissmiss(win.getId());
      }
    });
    mControl.show(WindowUtil.ID_WINDOW_SECOND, win);
    // The label is set after the window is shown, from the stored mode.
    win.setAotoScrollText(ini.getInt("AutoScrollMode", 0));
  }

  /**
   * 轻听
   */
  private void showTtsWindow(int type) {
    ArrayMap<String, String> hashmap;
    hashmap = new ArrayMap<>();
    hashmap.put("tg", String.valueOf(type));
    BEvent.event("bkmu1302", hashmap);
    // Auto-pause is off only around this manual pause. It is then always set back to enabled,
    // whatever it was before.
    if (ttsController.isInStatus(TTSStatus.Play)) {
      ttsController.setAutoPauseEnabled(false);
      ttsController.pause();
      ttsController.setAutoPauseEnabled(true);
    }
    final ConfigMgr mgr = ConfigMgr.getInstance();
    final Config_Read cfg = mgr.getReadConfig();
    // 轻听设置页在线音库的mode＝1
    final int mode = cfg.mTTSMode == 0 ? 0 : 1;
    final WindowReadTTS tts = new WindowReadTTS(getActivity().getApplicationContext());
    mWindowB = tts;
    if (autoShowMenu) {
      tts.showRelationTing();
    }
    tts.setListener(new ReadTTSListener() {
      @Override
      public void onCancel() {
        // The chapter index passed here is one-based (max page chapter index + 1). When the
        // relation is handled, playback stops without being recorded.
        if (RelationManager.getInstance().handleRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
          ttsController.stop(BID.TTSStopBy.notRecord, true);
        }
        mControl.dissmiss(900000004);
        ArrayMap<String, String> map2 = new ArrayMap<>();
        map2.put("bid", "" + bookId);
        BEvent.event("read_to_ting", map2);
      }

      @Override
      public void onBack() {
        ttsController.stop(BID.TTSStopBy.menu, true);
        // The close is posted, so it runs after this listener call has returned.
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            tts.close();
          }
        });
      }

      @Override
      public void onResult(int mode, String voiceId, String voiceName) {
        // Only modes 0 and 1 store the voice in the config. Any other mode still switches the
        // controller's voice.
        if (mode == 0) {
          configChanger.ttsVoiceLocalTo(voiceId);
          ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(voiceName);
        } else if (mode == 1) {
          configChanger.ttsVoiceOnlineTo(voiceId);
          ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(voiceName);
        }
        ttsController.setVoice(voiceId);
        ArrayMap<String, String> hashmapMode = new ArrayMap<>();
        hashmapMode.put("val", voiceName);
        BEvent.event(mode == 0 ? "bkmu13020101" : "bkmu130202", hashmapMode);
      }

      @Override
      public void onSelect(int speed) {
        configChanger.ttsSpeedTo(speed);
        ttsController.setSpeed(speed);
      }

      @Override
      public boolean onCheck(int mode, String voice) {
        boolean result = true;
        // Online mode is refused while the network type is -1. The config is left unchanged and
        // false is returned to the window.
        if (mode == 1 && Device.getNetType() == -1) {
          APP.showToast(R.string.tts_tip_auto_switch_local);
          result = false;
        } else {
          configChanger.ttsModeTo(mode);
          ttsController.setMode(mode);
        }
        return result;
      }

      @Override
      public void onDismiss() {
        // 弹出倒计时窗口
        final WindowReadTTSTimeOut win = new WindowReadTTSTimeOut(getActivity());
        win.init(ttsController.getRemainingMinutes());
        win.setListener(new ListenerTTSTimeout() {
          @Override
          public void onChangeTTSTimeout(int nValue) {
            ttsController.setTimeLimit(nValue);
            // The silent-change flag is set only for this resume and cleared right after.
            ttsController.setSilentChange(true);
            ttsController.resume();
            ttsController.setSilentChange(false);
            tts.setTTSTimeout(nValue);
          }
        });
        mControl.show(WindowUtil.ID_WINDOW_THREE, win);
      }
    });

    tts.setListenerWindowStatus(new ListenerWindowStatus() {
      @Override
      public void onOpened(int windowid) {
      }

      @Override
      public void onClosed(int windowid) {
        // Playback resumes only when the closing window is this TTS window.
        if (tts.getId() == windowid) {
          ttsController.resume();
        }
        SystemBarUtil.closeNavigationBar(getActivity());
        mWindowB = null;
      }
    });
    tts.init(
        cfg.mTTSSpeed, ttsController.getRemainingMinutes(),
        ttsController.getVoiceIdsLocal(),
        ttsController.getVoiceNamesLocal(),
        ttsController.getVoiceIdsOnline(),
        ttsController.getVoiceNamesOnline(),
        ttsController.getSupplier());
    mControl.show(900000004, tts);
    tts.setTTSCheckText(mode, cfg.mTTSVoiceL, cfg.mTTSVoiceO);
    {
      // A failure while building this exposure event, including a null book item, is swallowed. It
      // never affects opening the window.
      try {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", book.getBookItem().mName);
        map.put("page_key", bookId);
        map.put("cli_res_type", "expose");
        map.put("block_type", "window");
        map.put("block_name", "tts弹窗");
        BEvent.showEvent(map, true, null);
      } catch (Throwable e) {
      }
    }
  }

  /**
   * 进度弹窗
   */
  private void showProgressWindow() {
    final boolean showTimePosition = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
    final WindowReadProgress win = new WindowReadProgress(getActivity().getApplicationContext());
    // The last argument is the number of pages per screen: 2 in two-page layout, otherwise 1.
    win.init(layoutCore, showTimePosition, 0, layoutCore.isTwoPage() ? 2 : 1);

    // The position is captured once, when the window opens. Every seek below first restores the
    // book to it, so each jump starts from the opening position rather than from the result of the
    // previous seek.
    final String showTimePosition2 = layoutCore.getPosition();

    win.setListenerChangeSeek(new ChangeSeekListener() {
      @Override
      public void onProgressChanged(View V, float nValue) {
        book.setPosition(showTimePosition2);
        if (showTimePosition) {
          book.gotoPage((int) nValue);
        } else {
          // In percent mode the slider value is scaled by 10000. For example, 2500 becomes 0.25.
          book.gotoPercent(nValue / 10000);
        }
        BEvent.event("bkmu1002", (int) nValue);
      }
    });

    win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
      @Override
      public void onClick(int currPostion, int changeValue, boolean isMax, boolean isMin) {
        book.setPosition(showTimePosition2);
        // For books whose type is not 10, the max button moves one page. For type 10 it moves to
        // the next chapter instead.
        if (book.getBookItem().mType != 10) {
          if (isMin) {
            book.prevPage(0, 0);
          } else if (isMax) {
            book.nextPage(0, 0);
          } else {
            if (showTimePosition) {
              book.gotoPage(currPostion + changeValue);
            } else if (changeValue > 0) {
              book.nextPage(0, 0);
            } else if (changeValue < 0) {
              book.prevPage(0, 0);
            }
          }
        } else {
          if (isMax) {
            book.nextChapter();
          } else if (isMin) {
            book.prevPage(0, 0);
          } else {
            if (showTimePosition) {
              book.gotoPage(currPostion + changeValue);
            } else if (changeValue > 0) {
              book.nextPage(0, 0);
            } else if (changeValue < 0) {
              book.prevPage(0, 0);
            }
          }
        }

      }
    });

    win.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String tagCommond = (String) v.getTag();
        // The view tag must be a non-null String. Reset only moves the book when a pending
        // position exists; a null leaves it where it is.
        if (tagCommond.equalsIgnoreCase("Reset")) {
          String lastPosition = book.getPendingPosition();
          if (lastPosition != null) {
            book.gotoPosition(lastPosition);
          }
        } else if (tagCommond.equalsIgnoreCase("Pre")) {// 前一章
          BEvent.event("bkmu1001", String.valueOf(0));
          book.setPosition(showTimePosition2);
          if (!book.hasPrevChapter())
            APP.showToast(R.string.read_pre_Chap_frist);
          else book.prevChapter();
        } else if (tagCommond.equalsIgnoreCase("Next")) {// 后一章
          book.setPosition(showTimePosition2);
          BEvent.event("bkmu1001", String.valueOf(1));
          if (!book.hasNextChapter()) {
            APP.showToast(R.string.read_next_Chap_last);
          } else book.nextChapter();
        }
      }
    });

    if (showTimePosition) {
      // Page-division progress is forwarded only in page-number mode. When division ends, the
      // window is told 99.
      dividePageCallback = new JNIDividePageCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onEnd() {
          win.onChangeDivideStatus(99);
        }

        @Override
        public void onChange(int percent) {
          win.onChangeDivideStatus(percent);
        }
      };
    } else {
      dividePageCallback = null;
    }

    // A successful navigation also reports 99 to the window, in both modes.
    navigationCallback = new JNINavigationCallback() {
      @Override
      public void onNavigationSuccess() {
        win.onChangeDivideStatus(99);
      }
    };

    // The auto-scroll, progress and brightness windows all show under id 900000001. The TTS window
    // uses 900000004 and its countdown window 900000002.
    mControl.show(WindowUtil.ID_WINDOW_SECOND, win);
  }

  /**
   * 亮度弹窗
   */
  private void showBrightnessWindow() {
    // Stored brightness is a fraction shown as 0-100 on the slider. For example, 0.35 shows as 35,
    // and onChangeBright divides by 100 on the way back.
    final WindowReadBrightNew win = new WindowReadBrightNew(getActivity());
    brightnessWindow = win;
    win.isImmersive = isReadImmersive();
    win.setListenerWindowStatus(new ListenerWindowStatus() {

      @Override
      public void onOpened(int windowid) {
      }

      @Override
      public void onClosed(int windowid) {
        SystemBarUtil.closeNavigationBar(getActivity());
        if (brightnessChanged) {
          brightnessChanged = false;

          Map<String, String> eventMap = new ArrayMap<>();
          eventMap.put("bar", "mutil");
          eventMap.put("page_type", "reading");
          eventMap.put("cli_res_type", "change_brightness");
          eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
          eventMap.put("book_type", bookType);
          BEvent.clickEvent(eventMap, true, null);
        }

        brightnessWindow = null;
      }
    });

    boolean sys = false;
    int nProgress = 0;
    // Night and day modes keep separate brightness values and auto-brightness flags.
    if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
      sys = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
      nProgress = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
    } else {
      sys = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
      nProgress = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
    }
    win.init(100, 10, nProgress, 1, sys, true);
    // 判断是否是夜间模式，进行状态的预设

    boolean index = false;
    // The general config's night flag is derived from the theme name prefix, not from the read
    // config's night mode.
    index = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
    ConfigMgr.getInstance().getGeneralConfig().changeNight(index);

    // The current theme is recorded only in day mode.
    if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
      ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
    }
    win.setListenerBright(new ListenerBright() {

      @Override
      public void onSwitchSys(boolean isAutoBright) {
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
          configChanger.enableNeightAutoBrightness(isAutoBright);
        } else {
          configChanger.enableAutoBrightness(isAutoBright);
        }
        if (isAutoBright) {
          activity.setBrightnessToSystem();
          ArrayMap<String, String> map = new ArrayMap<>();
          map.put("tg", "1");
          BEvent.event("bkmu0703", map);
        } else {
          activity.setBrightnessToConfig();
          ArrayMap<String, String> map = new ArrayMap<>();
          map.put("tg", "0");
          BEvent.event("bkmu0703", map);
        }
      }

      @Override
      public void onSwitchNight(boolean isNight) {
        configChanger.enableNightMode(isNight, book.isFineBook());
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", isNight ? "1" : "0");
        BEvent.event("bkmu0701", map);
      }

      @Override
      public void onChangeBright(float nValue) {
        // Moving the slider always turns auto-brightness off for the current mode.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
          configChanger.neightBrightnessTo(nValue / 100f);
          configChanger.enableNeightAutoBrightness(false);
        } else {
          configChanger.brightnessTo(nValue / 100f);
          configChanger.enableAutoBrightness(false);
        }

        // However many times the slider moves, only one click event is sent. It is sent when the
        // window closes, and the flag is reset there.
        brightnessChanged = true;

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("val", String.valueOf(nValue));
        BEvent.event("bkmu0702", map);
        activity.setBrightnessToConfig();
      }

    });
    mControl.show(WindowUtil.ID_WINDOW_SECOND, win);
  }

  /**
   * 切换屏幕方向
   */
  private void toggleScreenOrientation() {
    // Multi-window mode is checked first. Fine books never change orientation here.
    if (APP.isInMultiWindowMode) {
      APP.showToast(R.string.tip_read_screendir_limit_m);
    } else if (!book.isFineBook()) {
      // The current requested orientation is saved to config before it is overwritten. The value 0
      // is the Android constant for landscape.
      configChanger.screenDirectionTo(activity.getRequestedOrientation());
      activity.setRequestedOrientation(0);
      ArrayMap<String, String> map = new ArrayMap<>();
      map.put("tg", String.valueOf(ConfigMgr.getInstance().getReadConfig().mScreenDirection));
      BEvent.event("bkmu_Screen_Rotation", map);
    } else {
      APP.showToast(R.string.tip_read_screendir_limit);
    }
  }

	public static boolean sIsReading;
	public static boolean sIsBookOpened = false;
	private boolean mIsPausing;
	private boolean mIsResumed;
	private boolean serialCatalogFilled;
	public boolean isLoaded;
	public String readSource = "";
	private boolean mIsExiting = false;

	private void openReaderSetting() {
		BEvent.event("bkmu12");
		bookView.requestRender();
		// The settings screen opens after the render request, and its result comes back with
		// request code 0x11.
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				restoreSystemStatusBar();
				Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
				intent.putExtra("setting_type", "default");
				startActivityForResult(intent, 0x11);
				Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}, 300);
	}

	private void showCatalogWindow(boolean reload) {
		if (mDialogView == null) {
			mDialogView = new ChapterListController(getActivity());
			mDialogView.setIdeaManager(ideaManager);
		}

		// The status listener is set again on every call, including when the controller is reused.
		// Closing drops the controller, so the next call builds a fresh one.
		mDialogView.setWindowStatusListener(new ListenerWindowStatus() {
			@Override
			public void onOpened(int listenerId) {
			}

			@Override
			public void onClosed(int listenerId) {
				mDialogView.releaseIdeaPage();
				mDialogView = null;
				if (isChapFeeBook()) {
					// Falls back to "0" when the book or its item is missing, so detaching never
					// needs a real id.
					String bookId = "0";
					if (book != null && book.getBookItem() != null) {
						bookId = book.getBookItem().mBookID + "";
					}
					// Chapter-fee books detach the chapter pack listener; other books clear the
					// pack download progress listener.
					FeeDispatcher.getInstance().attachChapPackListener(bookId, null);
				} else {
					PackDownloadManager.getInstance().setProgressListener(
							(BulkDownloadListener) null);
				}
			}
		});

		mDialogView.setListener(new DragListener() {

			@Override
			public void onItemMoved(Object itemData, Object adapter, int position) {
				// 目录条目事件响应
				mControl.dissmiss(WindowUtil.ID_WINDOW_SECOND);
				if (adapter instanceof ChapterAdapter) {
					// 跳至某一章
					ChapterItem chapter = (ChapterItem) itemData;
					layoutCore.onGotoChap(chapter.getId());
					FeeManager.getInstance().setPayInfo("CLI_bkmu0901", "chapList");
					ArrayMap<String, String> map = new ArrayMap<String, String>();
					// The chapter id is reported one-based, so chapter 0 is sent as "1".
					map.put("cid", String.valueOf(chapter.getId() + 1));
					BEvent.event("bkmu0901", map);
				} else if (adapter instanceof MarkAdapter) {
					// 书签位置
					BookMark bookmark = (BookMark) itemData;
					layoutCore.onGotoPosition(bookmark.mPositon);
					BEvent.event("bkmarkList");
				} else if (adapter instanceof NoteAdapter) {
					// 划线笔记位置
					if (itemData instanceof BookHighLight) {
						layoutCore.onGotoPosition(((BookHighLight) itemData).positionS);
					} else {
						layoutCore.onGotoPosition(((PercentIdeaBean) itemData).positionE);
					}
					BEvent.event("notesList");
				}
			}
			@Override
			public void onItemDropped(Object data, Object adapter, int position) {
				if (adapter instanceof ChapterAdapter) {
				} else if (adapter instanceof MarkAdapter) {
					mDialogView.showMarkMenu(getActivity(), data);
				} else if (adapter instanceof NoteAdapter) {
					mDialogView.showIdeaMenu(getActivity(), data, position);
				}
			}
		});
		// Size is passed as 0 by 0 when the root view has not been set.
		mDialogView.show(mControl, book, layoutCore, configChanger.getRenderConfig(),
				rootView != null? rootView.getWidth() : 0,
				rootView != null? rootView.getHeight() : 0);
	}

	/**
	 * Returns true only when the JNI catalog was rebuilt and the page needs repainting.
	 */
	private boolean fillEbk3Catalog() {
		boolean needRepaint = false;
		// add catalog to JNI
		if (layoutCore != null) {
			List<ChapterItem> list = book.getChapters(false);
			if (list != null) {
				int count = list.size();
				if (count > 0) {
					// The JNI catalog is rebuilt from scratch in the order clear, start, items,
					// over. An empty or null list leaves the previous catalog in place and returns
					// false. The start call still announces book.getChapterCount() even though
					// null or foreign items are skipped.
					layoutCore.clearCatalogList();
					layoutCore.addCatalogStart(book.getPageCount(), book.getChapterCount());
					for (int i = 0; i < count; ++i) {
						ChapterItem item = list.get(i);
						if (item != null && item instanceof EBK3ChapterItem) {
							EBK3ChapterItem ebk3Item = (EBK3ChapterItem) item;
							layoutCore.addCatalogItem(ebk3Item.mName,
									ebk3Item.mWordCount, ebk3Item.getChapIndex(),
									ebk3Item.getEditVersion(), ebk3Item.isDeleted());
						}
					}

					layoutCore.addCatalogOver();
					needRepaint = true;
				}
			}
		}

		return needRepaint;
	}

	/**
	 * Fills the JNI catalog with the chapters of a serial epub book.
	 *
	 * @return true if the catalog was filled
	 */
	private boolean fillSerialEpubCatalog() {
		boolean needRepaint = false;
		// Only chapter-fee books are filled here. For any other book this returns false without
		// touching the catalog.
		if (layoutCore != null && isChapFeeBook()) {
			List<ChapterItem> list = book.getChapters(false);
			if (list != null) {
				int count = list.size();
				if (count > 0) {
					layoutCore.clearCatalogList();
					layoutCore.addCatalogStart(book.getPageCount(), book.getChapterCount());
					for (int i = 0; i < count; ++i) {
						ChapterItem item = list.get(i);// 目录填充时
						if (item != null && item instanceof SerialEpubChapterItem) {
							SerialEpubChapterItem ccItem = (SerialEpubChapterItem) item;
							layoutCore.addCatalogItem(ccItem.mName,
									ccItem.mWordCount, ccItem.getChapIndex(),
									ccItem.getEditVersion(), ccItem.isDeleted());
							// The empty string is written back into the item so that split never
							// sees null. Splitting "" yields one empty entry, not an empty array.
							if (ccItem.mChapFiles == null) {
								ccItem.mChapFiles = "";
							}
							String[] chapFiles = ccItem.mChapFiles.split(";");
							// Word and size lists are passed as null when the field is empty, so
							// parseIntArray is only reached with text to split.
							layoutCore.addCatalogData(ccItem.getChapIndex(), ccItem.mLevel,
									chapFiles,
									TextUtils.isEmpty(ccItem.mChapWords) ? null : parseIntArray(ccItem.mChapWords
											.split(";")),
									TextUtils.isEmpty(ccItem.mChapSizes) ? null : parseIntArray(ccItem.mChapSizes
											.split(";")));
						}
					}
					layoutCore.addCatalogOver();
					// This is set whenever the list is non-empty, even if none of its items is a
					// SerialEpubChapterItem.
					serialCatalogFilled = true;
					needRepaint = true;// 刷新目录
				}
			}
		}
		return needRepaint;
	}

	/**
	 * Returns null for a null or empty array. Entries that do not parse become -1 instead of
	 * failing the whole array, so "12; x;7" gives {12, -1, 7} after trimming.
	 */
	private static int[] parseIntArray(String[] strArray) {
		if (strArray == null || strArray.length == 0)
			return null;
		int[] arr = new int[strArray.length];
		for (int i = 0; i < strArray.length; i++) {
			try {
				arr[i] = Integer.parseInt(strArray[i].trim());
			} catch (NumberFormatException e) {
				arr[i] = -1;
			}
		}
		return arr;
	}

	private void showBackgroundThemeWindow() {
		String strFirstGuild = "guideOld19";
		if (GuideHelper.shouldShowGuide(strFirstGuild)) {
			Message msg = Message.obtain();
			msg.what = 910034;
			APP.sendMessage(msg);
		}
		// Built with the application context rather than the activity.
		WindowCustomBackgroundTheme wt = new WindowCustomBackgroundTheme(getActivity()
				.getApplicationContext());
		backgroundThemeWindow = wt;

		wt.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {

			@Override
			public void onItemClick(View v, int action, OrderedItem item) {
				int color;
				WindowReadFont w = (WindowReadFont) mControl
						.getWindow(WindowUtil.ID_WINDOW_SECOND);
				if (w != null) {
					w.changeThemeSelected(item);
				}

				configChanger.themeTo(item.thumb);
				switch (action) {
					case 1:
						color = (Integer) v.getTag();
						configChanger.fontColorTo(color);
						ArrayMap<String, String> param = new ArrayMap<String, String>();
						param.put("ztys", String.valueOf(color));
						BEvent.event("bkmu060301", param);
						break;

					case 2:
						// Thumbs with this prefix switch night mode on. Any other theme is
						// recorded as the read style and turns night mode off.
						if (item.thumb.startsWith("theme_bg_yejian")) {
							ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumb);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
						} else {
							ConfigMgr
									.getInstance()
									.getGeneralConfig()
									.changeReadStyleRec(
											ConfigMgr.getInstance().getReadConfig().mUseTheme);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
						}

						// The tag is either an Integer colour or a DayTheme whose image path
						// becomes the background.
						Object obj = v.getTag();
						if (obj instanceof Integer) {
							color = (Integer) obj;
							configChanger.bgColorTo(color);
						} else {
							DayTheme theme = (DayTheme) v.getTag();
							configChanger.useBgImg(true);
							configChanger.bgImgTo(theme.bgImgPath);
						}
						break;
				}
			}

			@Override
			public void onViewClick(View v, int action, OrderedItem item) {
				switch (action) {
					case 4:
						configChanger.themeTo(item.thumb);
						if (item.thumb.startsWith("theme_bg_yejian")) {
							ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumb);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
						} else {
							ConfigMgr
									.getInstance()
									.getGeneralConfig()
									.changeReadStyleRec(
											ConfigMgr.getInstance().getReadConfig().mUseTheme);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
						}

						// Restores the user's stored style: an image or a colour background, plus
						// the font colour.
						reloadFeeChapter(-2);
						LastReadStyle style = ConfigMgr.getInstance().getConfig_UserStore();
						if (style.useBgImg) {
							configChanger.useBgImg(true);
							configChanger.bgImgTo(style.bgImgPath);
						} else {
							configChanger.bgColorTo(style.bgColor);
						}
						configChanger.fontColorTo(style.fontColor);
						WindowReadFont w = (WindowReadFont) mControl
								.getWindow(WindowUtil.ID_WINDOW_SECOND);
						if (w != null) {
							w.changeThemeSelected(item);
						}
						APP.showToast("设置成功");
						EventMapData data = new EventMapData();
						data.page_type = "reading";
						data.page_name = "书籍阅读页";
						data.page_key = getBookIdString();
						data.cli_res_type = "recovery";
						data.block_type = "background";
						data.block_name = "自定义背景";
						Util.clickEvent(data);
						break;
					case 3:
						// 跳至图库
						BEvent.event("bkmu_bkg");
						// Removing first means repeated taps within 200 ms open the gallery only
						// once.
						getHandler().removeCallbacks(mOpenImageRunnable);
						getHandler().postDelayed(mOpenImageRunnable, 200);

						EventMapData dataImg = new EventMapData();
						dataImg.page_type = "reading";
						dataImg.page_name = "书籍阅读页";
						dataImg.page_key = getBookIdString();
						dataImg.cli_res_type = "image";
						dataImg.block_type = "background";
						dataImg.block_name = "自定义背景";
						Util.clickEvent(dataImg);
						break;
				}
			}
		});

		// The window is sized by the page's surface size (lastTouchX and lastTouchRawY, set in
		// onSurfaceChanged), which is -1 until the surface has reported it.
		wt.setWindowInfo(APP.isScreenPortrait, isReadImmersive(), lastTouchX, lastTouchRawY);
		mControl.show(WindowUtil.ID_WINDOW_THREE, wt);
	}

	private void adjustAutoScrollSpeed(int value) {
		int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
		speed += value;
		// Clamp to 1..100. For example, 98 plus 5 gives 103, which is stored as 100, and 3 minus 5
		// becomes 1.
		if (speed > 100)
			speed = 100;
		if (speed < 1)
			speed = 1;
		configChanger.autoScrollSpeedTo(speed);
		layoutCore.setConfigScrollSpeed(speed);
		// Speed is stored on a 1..100 scale but shown reversed, so stored 1 is reported as 100 and
		// stored 100 as 1. For example, 30 plus 5 gives 35, which is shown as 66.
		APP.showToast(APP.getString(R.string.tip_scroll_speed) + (101 - speed));
	}

    private boolean hasResumed;

    private boolean relationLoaded;

    private BroadcastReceiver broadcastReceiver;

    private int mDrmChapterId;
    private boolean layoutFlag;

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

        void onLoaded(ListView listView, ArrayList<IdeaBase> ideas);
    }

    private void showCustomDistance(final OrderedItem summary) {
        // 引导-文字间距
        if (GuideHelper.shouldShowGuide("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }

        final WindowReadCustomDistance win = new WindowReadCustomDistance(getActivity().getApplicationContext());
        this.currentWindow = win;
        win.isImmersive = isReadImmersive();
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
                    float r = progress / 10.0f;
                    configChanger.sectSpaceTo(r);
                } else if (win.mLineLine_SeekBar == v) {
                    float r = progress / 10.0f;
                    configChanger.lineSpaceTo(r);
                } else if (win.mUDLine_SeekBar == v) {
                    // Padding seek bars work in hundredths of an inch, so a progress of 25 becomes
                    // 0.25 in and is then converted to pixels for this device.
                    float r = progress / 100.0f;
                    int p = Util.inToPixel(getActivity().getApplicationContext(), r);
                    configChanger.paddingTBTo(p, isBookEmptyOrNull());
                } else if (win.mLRLine_SeekBar == v) {
                    float r = progress / 100.0f;
                    int p = Util.inToPixel(getActivity().getApplicationContext(), r);
                    configChanger.paddingLRTo(p, isBookEmptyOrNull());
                }

                WindowReadFont fontWin = (WindowReadFont) mControl.getWindow(WindowUtil.ID_WINDOW_SECOND);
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
                    WindowReadFont fontWin = (WindowReadFont) mControl.getWindow(WindowUtil.ID_WINDOW_SECOND);
                    OrderedItem temp = fontWin.getStyle2Layout(summary.thumb);

                    configChanger.layoutTo(temp.thumb, 0, layoutFlag, isBookEmptyOrNull());

                    scheduleRefresh();
                }

                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getBookIdString();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);
            }
        });
        mControl.show(WindowUtil.ID_WINDOW_THREE, win);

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
                    layoutCore.setCatalogStatus(((SerializedEpubBook) book).isChapterListCompleted());
                    if (book.getBookItem() != null) {
                        book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).isChapterListCompleted() ? 1 : 0;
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
                layoutCore.setCatalogStatus(((SerializedEpubBook) book).isChapterListCompleted());
                if (book.getBookItem() != null) {
                    book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).isChapterListCompleted() ? 1 : 0;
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
            chapterPatchBook.loadChapterVote();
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
                isChapterLoading = DownloadManager.getInstance().countByResourceId(book.getBookItem().mResourceId) > 0;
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
            guideController.showCenterRemind(getActivity(), "guideNew12");
            guideController.setDismissListener(new GuideManager.GuideDismissListener() {
                @Override
                public void onGuideDismissed(String type) {
                    if ("guideNew12".equals(type)) {
                        SPHelperTemp.getInstance().setBoolean("guideNew12", true);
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
            fetchUpdateNotifyState();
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
    private boolean mStateFlag;
    private boolean mPendingFlag;
    public MotionEvent mMotionEvent = null;
    public String mExtraText = "";

    /**
     * Reports an ad as shown with type 2. For a ChapterPatchBook it also tells the book to dismiss
     * that ad.
     */
    private final void reportAdvertisementShow(JNIMessageStrs strs, int arg1, int arg2) {
        String adID = strs.str1;
        if (book instanceof ChapterPatchBook && ! TextUtils.isEmpty(adID)) {
            ((ChapterPatchBook) book).dismissAdvertise(adID);
        }
        if (! TextUtils.isEmpty(adID)) {
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getDeviceId());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(2));
            map.put("adid", adID);
            // Position id is bookId + "_pos_" + chapter index, e.g. book 1234 at chapter index 5
            // gives "1234_pos_5".
            map.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());
            AdManager.getInstance().reportLog(getActivity(), 0, map);
        }
        if (book != null && book.getBookItem() != null) {
            String mName = book.getBookItem().mName;
            String.valueOf(book.getBookItem().mBookID);
        }
    }

    private final void openBookmarkMenu(int actionBy) {
        loadVipInfo();
        BEvent.event("bkmu");
    }

    /**
     * Shows a zoomable image view for a tapped image, except while the current page is an HTML fee
     * page.
     */
    private final void showPinchImage(JNIMessageStrs msg, int imageId, Rect imageRect, boolean dragging) {
        if (!layoutCore.isHtmlFeePageCur()) {
            // Works on a copy, so the status bar shift below does not change the caller's rect.
            final Rect fRect = new Rect(imageRect);
            // Below API 19 with the system bar shown, the rect is moved down by the status bar
            // height, e.g. a top of 100 with a 50px bar becomes 150.
            if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                int top = Util.getStatusBarHeight();
                fRect.top += top;
                fRect.bottom += top;
            }
            imageAdView = new ImageAdView(getActivity(), contentContainer, fRect,
                    new PinchImageView.onImageViewStateChangeListener() {

                        @Override
                        public void onShareHide() {
                        }

                        @Override
                        public void onShareShow() {
                        }

                        @Override
                        public void onImageViewShow() {

                        }

                        @Override
                        public void onImageViewDismiss() {
                            // Clears the reference so a new image view can be created next time.
                            imageAdView = null;
                        }
                    });
            imageAdView.show(layoutCore, msg.str1, msg.str2, dragging, false);
        }
    }

    /**
     * Dispatches a tap on an HTML element. Named actions in str1 are handled first and return;
     * otherwise str1 is matched by URL prefix.
     */
    private final void handleHtmlAction(JNIMessageStrs msg) {
        if (adapter == null || book == null || book.getBookItem() == null)
            return;
        if (!TextUtils.isEmpty(msg.str1)) {
            int chapIndex = book.getChapIndex();
            // 翻页模式为 3 时使用正在加载的章节ID
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                chapIndex = loadingChapterId;
            }
            if ("fee_reload".equals(msg.str1)) {
                mPresenter.onChapterClick(String.valueOf(book.getBookItem().mBookID), chapIndex);
                return;
            } else if ("chapter_order".equals(msg.str1)) {
                loadChapter(book.getBookItem().mBookID, chapIndex);
                Map<String, String> param = new ArrayMap<String, String>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_chapter");
                param.put("cli_res_name", "购买本章");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("batch_order".equals(msg.str1)) {
                orderChapter(0);
                chapterFeeDownloadEnabled = false;
                Map<String, String> param = new ArrayMap<String, String>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_batch");
                param.put("cli_res_name", "批量购买");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("ad_button_href".equals(msg.str1)) {
                if (ChapterOrderPresenter.readOrderCache != null && ChapterOrderPresenter.readOrderCache.size() > 0) {
                    // The cache key is the book id joined to chapIndex + 1 as text, e.g. book 1234
                    // with chapIndex 4 gives "12345".
                    ReadOrder readOrder = ChapterOrderPresenter.readOrderCache.get(book.getBookItem().mBookID + "" + (chapIndex + 1));
                    if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl)) {
                        WebNavigator.openUrlWithRightStr(readOrder.mAdInfo.mUrl, "");
                    }
                }
                return;
            }
        }
        if (msg.str1.startsWith("iReaderChapAdv://")) {
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getDeviceId());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(2));
            map.put("adid", bookAdId);
            map.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());
            // Chapter ad clicks report type 2 with action 1; ad video clicks below report type 1.
            AdManager.getInstance().reportLog(getActivity(), 1, map);
            adapter.openAdLink(getActivity(), msg.str1);
        } else if (msg.str1.startsWith("iReaderGiftSend://1") || msg
                .str1.startsWith("iReaderGiftSend://2")) {
            adapter.openGiftLink(getActivity(), msg.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getChapIndex());
        } else if (msg.str1.startsWith("iReaderDianZhan://")) {
            if (book instanceof ChapterPatchBook) {
                // The vote uses chapIndex + 1, the same offset used for the read order cache key.
                int idx = book.getChapIndex() + 1;
                ((ChapterPatchBook) book).notifyVoteChapter(idx);
                // The patch item is reloaded and redrawn so the new vote state shows at once.
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefresh();
            }
        } else if (msg.str1.startsWith("iReaderComment://"))
            openBookBbs();
        else {
            adapter.openLink(getActivity(), book, msg.str1);
            if (msg.str1.startsWith("iReaderAdVideo://")) {
                ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
                map.put("p1", Account.getInstance().getDeviceId());
                map.put("user", Account.getInstance().getUserName());
                map.put("type", String.valueOf(1));
                map.put("adid", bookAdId);
                map.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());
                AdManager.getInstance().reportLog(getActivity(), 1, map);
            }
        }
    }

    private final void showAudioPlayer(JNIMessageStrs msg, Rect audioRect) {
        audioAdView = new AudioAdView(getActivity(), contentContainer, book);
        audioAdView.setCallback(new AudioAdView.AudioAdCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                audioAdView = null;
            }
        });
        audioAdView.play(msg.str1);
    }

    /**
     * Hides any popup and the reading pendant while a video plays; the pendant comes back only
     * when the video is closed.
     */
    private final void showVideoAd(JNIMessageStrs msg, Rect videoRect) {
        dismissPopupIfShowing();
        mCustomObserver = new VideoAdView(getActivity(), book, contentContainer, videoRect);

        mCustomObserver.setListener(new VideoAdListener() {
            @Override
            public void onVideoShow() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoClose() {
                mCustomObserver = null;

                if (mReadWidget != null) {
                    mReadWidget.showReadingPendantView();
                }
            }
        });
        if (mReadWidget != null) {
            mReadWidget.hideReadingPendantView();
        }
        mCustomObserver.play(msg.str1);
    }

    private final void handleLinkAction(JNIMessageStrs msg, Rect actionRect) {
        if (msg != null) {
            String url = msg.str1;

            // A null message is ignored.
            showTextTagging(url, actionRect, null);
        }
    }

    private final void handleActionLink(JNIMessageStrs msg, Rect actionRect) {
        String url = msg.str1;
        showLinkTagging(url, actionRect);
    }

    private final void ignoreImageAction(JNIMessageStrs msg, Rect imageRect) {
    }

    /**
     * Reuses one lazily created Rect instead of allocating one per touch.
     */
    private final void setTouchRect(int left, int top, int right, int bottom) {
        if (mSelectRect == null) {
            mSelectRect = new Rect();
        }
        mSelectRect.left = left;
        mSelectRect.top = top;
        mSelectRect.right = right;
        mSelectRect.bottom = bottom;
    }

    private final void enableScreenOn() {
        activity.mForceScreenOn = true;
        if (getHandler() != null) {

            // Drops any pending screen-off callback, so the forced screen-on is not undone by an
            // earlier timer.
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        }
        activity.setScreenOn();
    }

    /**
     * Leaves auto scroll, gives the screen timeout back to the activity, dismisses the auto-read
     * control and logs the exit.
     */
    private final void quitAutoRead() {

        layoutCore.mIsAutoScrolling = false;
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(WindowUtil.ID_WINDOW_SECOND);

        activity.offScreenOn();

        // Logging errors are swallowed so leaving auto read still finishes and the navigation bar
        // is still closed.
        try {
            //自动翻页-退出
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("tg", String.valueOf(0));
            // Logged value is 101 - speed, so speed 1 logs 100 and speed 100 logs 1.
            map.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", map);
        } catch (Exception e) {
        }

        // Delayed 300 ms, after the dismissal and toast above.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300L);
    }

    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    /**
     * 转发给tts处理
     */
    private final void forwardToTts(JNIMessageStrs msg, int dirction, int y) {
        ttsController.loadContent(msg, dirction, y);
    }

    /**
     * A bookId of 0 keeps the current id. The chapter list is then rebuilt on a pool thread.
     */
    private final void reloadBookInBackground(int bookId) {
        if (bookId != 0) {
            book.getBookItem().mBookID = bookId;
        }
        ThreadPoolHelper.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because it runs later, when the book may be gone
                // or the activity finishing.
                if (book == null || isFinishing())
                    return;
                book.getChapters(false);
            }
        });
    }

    /**
     * Fee books open through the serialized path. Otherwise a local chapter file is appended at
     * once, and a missing one is downloaded behind a cancelable progress dialog.
     */
    private final void loadChapter(int bookId, int chapId) {

        if (isChapFeeBook())
            openSerializedChapter(bookId, chapId);
        else {
            String chapPath = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                // The engine is told the result either way, so it does not keep waiting for this
                // chapter.
                boolean success = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(success);
                // Failures with error code 205 are not reported, and only book files checked by
                // BookFileChecker are reported.
                if (BookFileChecker.isBookFile(mBookPath) && !success && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookIdString());
                    map.put("bookPath", mBookPath);
                    // If a ".error" copy of the chapter exists, its path is the one reported.
                    if (FILE.isExist(chapPath + ".error"))
                        chapPath += ".error";
                    map.put("chapPath", chapPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.report(ReportField.OPEN_BOOK, map);
                }

            } else {
                // Saved so HTML actions in effect mode 3 act on the chapter being fetched.
                loadingChapterId = chapId;
                // Any running task for the same path is cancelled before a new request, so one
                // download per chapter is active.
                ChapDownloadManager.getInstance().cancelTask(chapPath);
                ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), chapPath);
            }
        }
    }

    /**
     * Same as loadChapter, but used while scrolling: it checks the network first and drops waiting
     * requests for the book before asking for this chapter.
     */
    private final void loadChapterByScroll(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isChapFeeBook())
            openSerializedChapter(bookId, chapId);
        else {
            String chapPath = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean success = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(success);
                if (BookFileChecker.isBookFile(mBookPath) && !success && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookIdString());
                    map.put("bookPath", mBookPath);
                    if (FILE.isExist(chapPath + ".error"))
                        chapPath += ".error";
                    map.put("chapPath", chapPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                // With no network the scroll is stopped and the engine is told the chapter failed,
                // so no download is queued and no dialog shows.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                    return;
                }
                loadingChapterId = chapId;
                ChapDownloadManager.getInstance().removeWaitingByBook(bookId, 1);
                ChapDownloadManager.getInstance().cancelTask(chapPath);
                String taskId = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                // The dialog gets the task id from requestChap, which DownloadCancelListener
                // passes to cancelTask.
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), taskId);
            }
        }
    }

    /**
     * Same as loadChapterByScroll, but for TTS playback.
     */
    private final void loadChapterByTts(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isChapFeeBook())
            openSerializedChapter(bookId, chapId);
        else {
            String chapPath = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean success = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(success);
                if (BookFileChecker.isBookFile(mBookPath) && !success && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookIdString());
                    map.put("bookPath", mBookPath);
                    if (FILE.isExist(chapPath + ".error"))
                        chapPath += ".error";
                    map.put("chapPath", chapPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                // With no network only TTS is paused; unlike the scroll path, the engine is not
                // sent a download failure here.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    ttsController.pause();
                    return;
                }
                loadingChapterId = chapId;
                ChapDownloadManager.getInstance().removeWaitingByBook(bookId, 1);
                ChapDownloadManager.getInstance().cancelTask(chapPath);
                String taskId = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), taskId);
            }
        }
    }
	public static boolean sNeedRefresh = false;
	private boolean mDrmTokenLoaded;
	private boolean mDrmTimeSynced;
	private ChapterListController mChapterListController;
	private boolean mIsBookOpened;
	private boolean mChapterLoadCanceled;
	private String mChapterLoadTrace;
	private boolean mReachedEnd;
	private boolean savedHideMenu = false;
	private int mDownloadingChapterId = -1;

	/**
	 * Requests chapter chapId of a chapter-fee book (its order and download run through
	 * FeeDispatcher); when it is done the open book is told the chapter arrived (notifyCore), or
	 * the book is opened. -9527 stands for the chapter being read.
	 */
	private void openChapterInternal(final int bookId, final int chapId, final boolean notifyCore) {
		FeeDispatcher.getInstance().requestChapFee(bookId, chapId == -9527 ? book.getChapIndex() + 1 : chapId, new TaskObserver() {
			@Override
			public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
				APP.hideProgressDialog();
				if (notifyCore) {
					layoutCore.notifyDownLoadChapFinish(taskFinish);
				} else if (taskFinish) {
					openBookFromStart();
				}
			}
		}, false);
	}

	public void openChapter(int bookId, int chapId) {
		openChapterInternal(bookId, chapId, false);
	}

	private void openSerializedChapter(int bookId, int chapId) {
		openChapterInternal(bookId, chapId, true);
	}

	private void openSerializedBook() {
		initReader();
	}

	private void openSerializedBookAt(int chapId) {
		currentChapterIndex = chapId;
		initReader();
	}

	/** Adds the downloaded chapter file of a serialized book to the open book. */
	private void loadSerializedChapter(int bookId, int chapId, boolean fromDrm) {
		boolean ok = layoutCore.appendChap(PATH.getSerializedEpubChapPathName(bookId, chapId), 5, null);
		layoutCore.notifyDownLoadChapFinish(ok);
	}

	private void onChapterLoaded(int chapId) {
		currentChapterIndex = chapId;
	}

	/** 连载 epub 翻到下一章：本地已有则直接加载，否则先下载 */
	private void onSerializedEpubTurnChap(int bookId, int chapId) {
		// chapId is the chapter being left, so the target is chapId + 1. A chapter file already on
		// disk is opened or loaded without any download.
		String chapPathName = PATH.getSerializedEpubChapPathName(bookId, chapId + 1);
		if (FILE.isExist(chapPathName)) {
			if (!mIsBookOpened) {
				openSerializedBook();
			} else {
				mChapterLoadTrace = "onSerializedEpubJNITurnChap.isExist";
				loadSerializedChapter(bookId, chapId + 1, false);
				onChapterLoaded(chapId + 1);
			}
		} else {
			OpenBookUploader.getInstance().clearRecords();
			OpenBookUploader.getInstance().appendRecord("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookId + ",chapter=" + (chapId + 1));
			// Marks the chapter as downloading. Both the download callback and the cancel listener
			// reset it to -1.
			mDownloadingChapterId = chapId + 1;
			FeeDispatcher.getInstance().requestChapFee(bookId, chapId + 1, new TaskObserver() {
				@Override
				public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
					BookBrowserFragment.this.mDownloadingChapterId = -1;
					APP.hideProgressDialog();
					boolean isSuccess = taskFinish;
					// A finished task is not taken as success on its own. The chapter file must
					// also exist afterwards.
					if (taskFinish) {
						String chapPathName = PATH.getSerializedEpubChapPathName(bookId, chapId + 1);
						isSuccess = FILE.isExist(chapPathName);
						if (isSuccess) {
							if (!BookBrowserFragment.this.mIsBookOpened) {
								BookBrowserFragment.this.openSerializedBook();
							} else {
								BookBrowserFragment.this.mChapterLoadTrace = "onSerializedEpubJNITurnChap.chapFee";
								BookBrowserFragment.this.loadSerializedChapter(bookId, chapId + 1, false);
								BookBrowserFragment.this.onChapterLoaded(chapId + 1);
							}
						}
					}
					if (!isSuccess) {
						// If the book was never opened there is nothing to fall back to, so the
						// reader closes. The error is reported only if the user did not cancel.
						if (!BookBrowserFragment.this.mIsBookOpened) {
							if (!BookBrowserFragment.this.mChapterLoadCanceled) {
								String errorMsg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;
								if (!taskFinish) {
									errorMsg = new StringBuilder().append(errorMsg).append(", data=")
											.append(data == null ? "null" : data.toString()).toString();
								}
								BookBrowserFragment.this.failOpenWithDetail(9, null, errorMsg + "::");
							}
							BookBrowserFragment.this.finish();
						} else {
							// If the book is already open, reading continues on the current
							// chapter. The core is told the download failed so it can stop
							// waiting.
							APP.showToast(BookBrowserFragment.this.getResources()
									.getString(com.vellelor.xincao.kuaidiankanshu.R.string.chapter_accept_fail));
							BookBrowserFragment.this.layoutCore.onStopAutoScroll();
							BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
						}
						if (BookBrowserFragment.this.readMenuBar != null && BookBrowserFragment.this.readMenuBar.isShown()) {
							BookBrowserFragment.this.readMenuBar.refreshChapUI();
						}
					}
				}
			}, false);
			showProgressDialog(AppStrings.LOADING_TIP, new FeeDispatcher.CancelListener() {
				@Override
				public void onCancel(Object param) {
					// The flag is set before the base cancel runs, so a download callback that
					// arrives later does not report an open error.
					BookBrowserFragment.this.mChapterLoadCanceled = true;
					super.onCancel(param);
					BookBrowserFragment.this.layoutCore.onStopAutoScroll();
					BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
					BookBrowserFragment.this.mDownloadingChapterId = -1;
				}
			}, null);
		}
	}

	public final void setBookChapter(int chapIndex) {
		book.gotoChapter(chapIndex);
	}

	private final void onDrmTokenNeeded(int bookId, int chapterId) {
		requestDrmToken(bookId, chapterId, false);
	}

	private final void onDrmTokenExpired(int bookId, int chapterId) {
		requestDrmToken(bookId, chapterId, true);
	}

	/** 请求 DRM token，失败时上报打开书籍错误 */
	private final void requestDrmToken(int bookId, int chapterId, boolean isTokenExpire) {
		boolean forbiddenDrm = false;
		// The progress dialog is shown only for a book that is already open.
		if (mIsBookOpened) {
			mChapterLoadCanceled = false;
			showProgressDialog(getResources().getString(com.vellelor.xincao.kuaidiankanshu.R.string.opening_tip),
					new FeeDispatcher.CancelListener() {
				@Override
				public void onCancel(Object param) {
					BookBrowserFragment.this.mChapterLoadCanceled = true;
					super.onCancel(param);
				}
			}, null);
		}
		book.getBookItem().mBookID = bookId;
		// With no network, the request fails at once and no task is started.
		if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
			hideProgressDialog();
			failOpenWithReason(6);
			getHandler().sendEmptyMessage(405);
		} else {
			// 同一章节（或整本书）已取到过 token 仍失败，则不再重复请求
			if (isChapFeeBook()) {
				if (mDrmChapterId == chapterId) {
					forbiddenDrm = true;
				}
			} else {
				forbiddenDrm = mDrmTokenLoaded;
			}
			if (forbiddenDrm) {
				hideProgressDialog();
				failOpenWithReason(8);
				getHandler().sendEmptyMessage(405);
				if (BookFileChecker.isBookFile(mBookPath)) {
					ArrayMap<String, String> originReportData = new ArrayMap<>();
					originReportData.put("book_id", String.valueOf(bookId));
					originReportData.put("bookPath", mBookPath);
					ZLError zlError;
					if (isChapFeeBook()) {
						// Serialized books report the last core error; other books report the open
						// error.
						zlError = layoutCore.getLastError();
						originReportData.put("serialized_epub_mark", String.valueOf(1));
						originReportData.put("chapter_id", String.valueOf(chapterId));
					} else {
						zlError = layoutCore.getOpenError();
					}
					if (zlError != null) {
						originReportData.put("scene_reason_code", String.valueOf(zlError.code));
						String zlerror = zlError.toString();
						if (isChapFeeBook()) {
							zlerror = new StringBuilder().append("getLastError=").append(zlerror)
									.append(" ; getOpenError=")
									.append(layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()).append(" ; ")
									.append(mChapterLoadTrace).toString();
						}
						originReportData.put("error_msg", zlerror);
					}
					originReportData.put("scene_reason", String.valueOf(3));
					originReportData.put("isOpenBook", mIsBookOpened ? "0" : "1");
					if (mIsBookOpened) {
						OpenBookUploader.getInstance().upload(originReportData);
					} else {
						ReportSender.report(ReportField.OPEN_BOOK, originReportData);
					}
				}
			} else {
				OpenBookUploader.getInstance().appendRecord("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);
				DrmTokenTask drmTokenTask = new DrmTokenTask(bookId, chapterId, isTokenExpire);
				ReadOrderTaskManager.getInstance().addTask(drmTokenTask, new TaskObserver() {
					@Override
					public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
						BookBrowserFragment.this.hideProgressDialog();
						if (taskFinish) {
							try {
								if (BookBrowserFragment.this.isChapFeeBook()) {
									// Remembering the chapter here is what makes a repeated
									// request for the same chapter count as a failure.
									BookBrowserFragment.this.mDrmChapterId = chapterId;
									if (BookBrowserFragment.this.mIsBookOpened) {
										BookBrowserFragment.this.mChapterLoadTrace = "onJNIEventDRMTokenInner,chapterId=" + chapterId;
										BookBrowserFragment.this.loadSerializedChapter(bookId, chapterId, true);
									} else {
										BookBrowserFragment.this.openSerializedBookAt(chapterId);
									}
								} else {
									BookBrowserFragment.this.mDrmTokenLoaded = true;
									BookBrowserFragment.this.getHandler().sendEmptyMessage(410);
								}
							} catch (Exception e) {
								e.printStackTrace();
								BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
							}
						} else if (data instanceof DrmResultInfo) {
							DrmResultInfo resultInfo = (DrmResultInfo) data;
							if (20708 == resultInfo.code) {
								BookBrowserFragment.this.handleDrmError(resultInfo);
							} else {
								BookBrowserFragment.this.failOpenWithMessage(resultInfo.code, resultInfo.msg);
								BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
								// Cancelled loads and the listed result codes are not reported.
								if (!BookBrowserFragment.this.mChapterLoadCanceled && BookFileChecker.isBookFile(BookBrowserFragment.this.mBookPath)
										&& resultInfo.code != -9527 && resultInfo.code != 20706
										&& resultInfo.code != 20707 && resultInfo.code != 20704) {
									ArrayMap<String, String> originReportData = new ArrayMap<>();
									originReportData.put("book_id", BookBrowserFragment.this.getBookIdString());
									if (BookBrowserFragment.this.isChapFeeBook()) {
										originReportData.put("serialized_epub_mark", String.valueOf(1));
										originReportData.put("chapter_id", String.valueOf(chapterId));
									}
									originReportData.put("bookPath", BookBrowserFragment.this.mBookPath);
									originReportData.put("scene_reason_code", String.valueOf(resultInfo.code));
									originReportData.put("error_msg", resultInfo.msg);
									originReportData.put("scene_reason", String.valueOf(2));
									originReportData.put("isOpenBook", BookBrowserFragment.this.mIsBookOpened ? "0" : "1");
									if (BookBrowserFragment.this.mIsBookOpened) {
										OpenBookUploader.getInstance().upload(originReportData);
									} else {
										ReportSender.report(ReportField.OPEN_BOOK, originReportData);
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/** 设置 DRM 校验时间：优先使用服务端时间，失败时退回本机时间 */
	private boolean applyDrmTimeStamp(String timeStamp, String detailMsg) {
		String errorMsg = "";
		// Starts non-zero, so an empty timestamp falls straight through to the device clock.
		int status = -1;
		if (!StringUtil.isEmpty(timeStamp)) {
			status = core.setMemTime(timeStamp);
			if (status != 0) {
				errorMsg = errorMsg + "setMemTime=" + status + ",timeStamp=" + timeStamp;
			}
		}
		if (status != 0) {
			// The core is given seconds. For example, 12,345,678 ms becomes 12,345 s.
			long curTime = System.currentTimeMillis() / 1000L;
			status = core.setPhoneCurtTime(curTime);
			if (status != 0) {
				errorMsg = errorMsg + " ; setPhoneCurtTime=" + status + ",curTime=" + curTime;
			}
		}
		// Once a clock is set, a serialized book that is not open yet is opened. Other books are
		// continued through the handler.
		if (status == 0) {
			if (isChapFeeBook()) {
				if (!mIsBookOpened) {
					openSerializedBook();
				}
			} else {
				getHandler().sendEmptyMessage(410);
			}
		} else {
			failOpenWithReason(7);
			getHandler().sendEmptyMessage(406);
			// The failure report includes the stored service time and the caller's detail.
			errorMsg = errorMsg + " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "")
					+ " ; " + detailMsg;
			ArrayMap<String, String> originReportData = new ArrayMap<>();
			originReportData.put("book_id", getBookIdString());
			originReportData.put("bookPath", mBookPath);
			originReportData.put("error_msg", errorMsg);
			originReportData.put("scene_reason", String.valueOf(8));
			originReportData.put("isOpenBook", mIsBookOpened ? "0" : "1");
			if (mIsBookOpened) {
				OpenBookUploader.getInstance().upload(originReportData);
			} else {
				ReportSender.report(ReportField.OPEN_BOOK, originReportData);
			}
		}
		// Returns true only when one of the two clocks was accepted.
		return status == 0;
	}

	private final void downloadDrmTimeStamp() {
		LOG.E("LOG", "down DRM TimeStamp");
		if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
			// With no network, the device clock is used directly.
			applyDrmTimeStamp((String) null, "NET_TYPE_INVALID=true");
		} else if (mDrmTimeSynced) {
			failOpenWithReason(7);
			getHandler().sendEmptyMessage(406);
		} else {
			DRMHelper drmHelper = new DRMHelper();
			drmHelper.setListener(new DrmCallback() {
				@Override
				public void onResult(String data) {
					// Helper callbacks are posted to the UI thread before they touch fragment
					// state.
					IreaderApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(data)) {
								BookBrowserFragment.this.applyDrmTimeStamp((String) null,
										new StringBuilder().append("onError=")
										.append(data.length() > 500 ? data.substring(0, 500) : data).toString());
							}
						}
					});
				}

				@Override
				public void onTimeStamp(String timeStamp) {
					IreaderApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BookBrowserFragment.this.mDrmTimeSynced = BookBrowserFragment.this.applyDrmTimeStamp(timeStamp, "onComplete");
						}
					});
				}
			});
			drmHelper.fetchTimeStamp();
		}
	}

	private final void onHighLightClick(int hashCode) {
		LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
		currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(hashCode);
		// The toolbar needs both the stored highlight and a selection rect. Without either, the
		// click is ignored.
		if (currentHighLight != null && mSelectRect != null) {
			TwoPointF p = new TwoPointF();
			p.mPoint1 = new PointF(mSelectRect.left, mSelectRect.top);
			p.mPoint2 = new PointF(mSelectRect.right, mSelectRect.bottom);
			showHighlightToolbar(p, true, true);
		}
	}

	private final void onMarkActionRect(final int hashCode, final int colorId, final int chapIndex, final Rect rect) {
		showIdeaPopup(rect, true, hashCode, chapIndex, colorId);
	}

	private final void addHighLightView() {
		currentHighLight = null;

		// Uses the book view's measured size, so the book view must already have been laid out.
		mHighLightView = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, layoutCore, true, bookView.getMeasuredWidth(),
				bookView.getMeasuredHeight());

		ViewGroup parent = (ViewGroup) bookView.getParent();
		// -1, -1 is MATCH_PARENT in both directions, so the layer covers the whole parent.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, -1);
		if (parent != null) {
			parent.addView(mHighLightView, params);
			mHighLightView.invalidate();
		}
	}

	private final void removeHighLightView() {
		if (mHighLightView != null) {
			ViewGroup parent = (ViewGroup) mHighLightView.getParent();
			if (parent != null) {
				parent.removeView(mHighLightView);
			}
			mControl.dissmiss(WindowUtil.ID_WINDOW_HIGHLIGHT);
		}
		// Cleared even when no view existed, so later calls see a consistent null.
		mHighLightView = null;
	}

	private final void logVisibility(boolean isPageBreak) {
		LOG.E("LOG", "setVisibility:" + isPageBreak);
	}
	
	/** 滚动模式下长按无效的提示，最多提示 3 次 */
	private final void showLongPressTip() {
		int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0);
        // The count goes up before the check and is saved only when the toast is shown. The tip
        // appears three times, and the stored count then stays at 3.
        if( ++count <= 3) {
        	APP.showToast(com.vellelor.xincao.kuaidiankanshu.R.string.tip_no_longpress_on_scroll);
        	SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
        }
	}

	private final void onPageReady() {
		layoutCore.onRefreshInfobar();

		if (book.isSerialized()) {
			String[] unsupportFonts = layoutCore.getUnSupportFonts();
			// Font names are fixed before the tip is built. A null list skips only the logging.
			TypefaceManager.getInstance().fixZYFontName(unsupportFonts);
			if (unsupportFonts != null) {
				for (int i = 0; i < unsupportFonts.length; i++) {
					LOG.E("LOG", "unsp font:" + unsupportFonts[i]);
				}
			}

			showLostFontsTip(unsupportFonts);
		}

		if (dividePageCallback != null) {
			dividePageCallback.onEnd();
		}
	}

	private final void onPageStart() {
		if (dividePageCallback != null) {
			dividePageCallback.onStart();
		}
	}

	private final void onPageProgress(int percent) {
		if (dividePageCallback != null) {
			dividePageCallback.onChange(percent);
		}
	}

	private final void onPageNavigated(boolean isLastPage) {
		// Sticky flag: once the last page has been reached, later navigation does not clear it.
		mReachedEnd |= isLastPage;

		if (navigationCallback != null)
			navigationCallback.onNavigationSuccess();
		if (ttsController.isPlayerActive()) {
			ttsController.updateNotification();
		}
		if (galleryManager != null)
			galleryManager.reset();

		// 插章广告
		if (book instanceof ChapterPatchBook) {
			( (ChapterPatchBook) book).refreshChapterAds();
		}

		// Ideas are synced and the widget refreshed only when the 1-based chapter actually
		// changes, not on every page turn.
		if (curChapterId != layoutCore.getChapIndexCur() + 1) {
			curChapterId = layoutCore.getChapIndexCur() + 1;
			ideaManager.syncIdeas(curChapterId, ideaChapterListener);
			if (mReadWidget != null)
				mReadWidget.refresh(getBookPosition());
		}

		int currChapIndex = book.getChapIndex();
		if (lastChapterId != currChapIndex) {
			// mDrmChapterId is 1-based while getChapIndex is 0-based, hence the + 1. Leaving the
			// decrypted chapter clears the mark, so returning later can request a token again.
			if (mDrmChapterId > -1 && mDrmChapterId != currChapIndex + 1) { // 切换章节清除已解密章节标记
				mDrmChapterId = -1;
			}

			lastChapterId = currChapIndex;
			setBookChapter(lastChapterId);
		}

		// Time is recorded as listening time while TTS is speaking, and as reading time otherwise.
		if (ttsController != null && ttsController.isPlaying()) {
			mDailyTaskTts.addChapter(String.valueOf(getBookPosition()));
		} else {
			bookStatTask.addChapter(String.valueOf(getBookPosition()));
		}

		// The show event fires every time navigation lands on such a page, not just the first
		// time.
		if (layoutCore.isHtmlFeePageCur()) {
			Map<String, String> map = new ArrayMap<>();
			map.put("page_type", "reading");
			map.put("page_name", String.valueOf(book.getBookItem().mName));
			map.put("page_key", String.valueOf(book.getBookItem().mBookID));

			map.put("cli_res_type", "show");
			map.put("block_type", "inset_page");
			map.put("block_name", "\u7ae0\u8282\u63d2\u9875");
			BEvent.showEvent(map, true, null);
		}
	}
    private DictEnginePlugin dict2Plugin;

    private int lastSelectedIndex = -1;


    /**
     * Builds and shows the highlight toolbar for the current selection or for the existing
     * highlight in currentHighLight. The toolbar is placed from the selection's first point and
     * sized to fit inside bookView.
     */
    private final void showHighlightToolbar(final TwoPointF point, final boolean enableFocus, boolean isClick) {
        final int w = bookView.getMeasuredWidth();
        final int h = bookView.getMeasuredHeight();

        final int padding = Util.dipToPixel(getActivity().getApplicationContext(), 10);
        final int panelHeight = Util.dipToPixel(getActivity().getApplicationContext(), 60);
        final int highlightDragHandlerHeight = Util.dipToPixel(getActivity().getApplicationContext(), 5);

        int aw = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        float y = point.mPoint1.y;
        float x = aw;

        // The panel is 350dp wide unless bookView is narrower, in which case it is the view width
        // minus the 10dp padding. For example, at 2x density 350dp is 700px, so a 600px view gives
        // 600 - 20 = 580px.
        final int panelWidth = Util.dipToPixel(getActivity().getApplicationContext(), 350) > w
                ? w - padding : Util.dipToPixel(getActivity().getApplicationContext(), 350);
        int[] leftAndRight = DisplayUtil.getSafeInsets();
        // The left screen padding is removed from both sides. For example, with a 580px panel and
        // a left padding of 20px, barWidth is 580 - 40 = 540px.
        final int barWidth = panelWidth - 2 * leftAndRight[0];
        // Pushes the anchor down by half the 60dp panel height, which is 30dp, below the
        // selection's first point.
        y += panelHeight / 2;

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", isClick ? "1" : "0");
        BEvent.event("ps_menu", map);

        final WindowReadHighlight win = new WindowReadHighlight(getActivity().getApplicationContext(), point,
                (int) x, (int) y, barWidth, panelHeight, 0);
        win.noPaddingTop = true;
        win.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        // An existing highlight keeps its own color and always shows the rubber. A new selection
        // uses the saved "HighlightColor" preference, and shows the rubber only if layoutCore
        // reports an overlap for 0 or 1.
        int color;
        if (currentHighLight != null) {
            win.setShowRubber(true);
            color = currentHighLight.color;
        } else {
            if (layoutCore.isHighlightOverlap(0)
                    || layoutCore.isHighlightOverlap(1)) {
                win.setShowRubber(true);
            }
            color = SPHelper.getInstance().getInt("HighlightColor", -36352);
        }

        win.setPaintColor(color);
        if (enableFocus) {
            win.enableFocus();
        } else {
            win.disableFocus();
        }
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Only the close of this toolbar window is handled here.
                if (id == win.getId()) {
                    // Only a focused toolbar clears the drawn picture and leaves highlight mode
                    // when it closes. An unfocused one leaves the selection state alone.
                    if (enableFocus) {
                        highLighter.clearPicture();
                        layoutCore.exitHighlight();
                    }
                    if (guideController != null && guideController.getGuideType() == 9527) {
                        guideController.dismissAll();
                    }
                }
            }
        });

        // This copy is what case 11 applies, so it is the color chosen when the toolbar opened,
        // not any later one.
        final int paintColor = color;
        win.setListener(new WindowReadHighlight.OnHighlightClickListener() {

            @Override
            public void onClick(int drawId) {
                // The drawId values map as follows: 0 is the default action, 1-4 pick fixed
                // colors, 5 deletes, 6 adds a note, 7 copies, 8 reports an error, 9 shares, 10
                // opens the dictionary, and 11 applies paintColor. Any other id is ignored.
                switch (drawId) {
                    case 0:
                        addColorHighlight();
                        break;
                    case 1:
                        changeHighlightColorWithEvent(-36352);
                        break;
                    case 2:
                        changeHighlightColorWithEvent(-11093194);
                        break;
                    case 3:
                        changeHighlightColorWithEvent(-12408335);
                        break;
                    case 4:
                        changeHighlightColorWithEvent(-6004769);
                        break;
                    case 5: {
                        BEvent.event("ps_delete");
                        removeIdea();
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("bid", getBookIdString());
                        map.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_cachuhuaxian", map);
                        break;
                    }
                    case 6:
                        addIdea();
                        ArrayMap<String, String> hashmap = new ArrayMap<>();
                        hashmap.put("way", "0");
                        BEvent.event("ps_note", hashmap);
                        break;
                    case 7:
                        BEvent.event("ps_copy");
                        copyHighlight();
                        break;
                    case 8:
                        BEvent.event("ps_error_correct");
                        showErrorDialog();
                        break;
                    case 9: {
                        String shareText;
                        String shareRemark = "";
                        int noteType = -1;
                        // Sharing an existing highlight carries its summary, remark and note type.
                        // A fresh selection shares its raw text with an empty remark and noteType
                        // -1.
                        if (currentHighLight != null) {
                            shareText = currentHighLight.summary;
                            noteType = currentHighLight.mIdea.noteType;
                            shareRemark = currentHighLight.remark;

                        } else {
                            shareText = layoutCore.getHighlightContent(-1, 0);
                        }
                        // When mLanguage is set, the text passes through convertStrFanJian with
                        // mode 1 before it is shared.
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            shareText = core.convertStrFanJian(shareText, 1);
                        }
                        shareNote(shareText, shareRemark, noteType);
                        break;
                    }
                    case 10:
                        // Status 2 or 3 offers an update and status 1 offers an install. Any other
                        // status does neither, but the highlight is still cleared and the newest
                        // version is still recorded.
                        if (WindowReadHighlight.mInstallDictStatus == 3 || WindowReadHighlight.mInstallDictStatus == 2) {
                            showDictUpdateDialog();
                        } else if (WindowReadHighlight.mInstallDictStatus == 1) {//	如果未安装
                            installDictPlugin();
                        }
                        clearHighlight();

                        double newVer = PluginUtil.getPluginNewestVersion("plugin_dict2");
                        // The version is stored as a float, so a double version value is narrowed
                        // here.
                        SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) newVer);
                        BEvent.event("dict");
                        break;
                    case 11:
                        changeHighlightColor(paintColor, false);
                        ArrayMap<String, String> eventMap = new ArrayMap<>();
                        eventMap.put("bid", getBookIdString());
                        eventMap.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_huaxian", eventMap);

                        break;
                    default:
                        break;
                }
            }
        });

        // The text is captured once, when the toolbar opens. Dictionary lookups use this snapshot
        // even if the highlight changes later.
        final String finalContent;
        if (currentHighLight != null) {
            finalContent = currentHighLight.summary;
        } else {
            finalContent = layoutCore.getHighlightContent(-1, 0);
        }

        win.setDictListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only views that carry a tag act as dictionary sources. The tag must parse as an
                // int, or parseInt throws.
                if (v.getTag() == null) {
                    return;
                }
                String text = finalContent;
                if (text == null) {
                    text = "";
                }
                String newUrl = null;

                int curSource = Integer.parseInt(v.getTag().toString());
                // Source 5 uses the dict2 engine when it loads and falls back to Baike otherwise.
                // Source 4 uses iCiba and source 3 uses Baike.
                if (curSource == 5) {
                    if (dict2Plugin != null && dict2Plugin.loadDictEngine() != null) {
                        BEvent.event("youdao_inquiry");
                        newUrl = DictEnginePlugin.savePathInfo(text);
                    } else {
                        BEvent.event("baike_inquiry");
                        newUrl = DictWrapper.generateBaikeSearchUrl(text);
                    }
                } else if (curSource == 4) {
                    newUrl = DictWrapper.generateIcibaSearchUrl(text);
                } else if (curSource == 3) {
                    BEvent.event("baike_inquiry");
                    newUrl = DictWrapper.generateBaikeSearchUrl(text);
                }

                WebNavigator.openUrlOnline(getActivity(), newUrl);
                Util.overridePendingTransition(getActivity(), R.anim.options_panel_enter, 0);
            }
        });
        mControl.show(WindowUtil.ID_WINDOW_HIGHLIGHT, win);
        if (isDictPluginInstalled() || isDict2PluginInstalled()) {
            String text;
            // If finalContent is null, the exception is caught and null is passed on unchanged.
            try {
                text = finalContent.toLowerCase();
            } catch (Throwable e) {
                text = finalContent;
            }

            win.setDictText(text, dict2Plugin != null ? dict2Plugin.loadDictEngine() : null);
        }
        win.setParams((int) x, (int) y, barWidth, panelHeight, point, w, h,
                0, highlightDragHandlerHeight, padding);

    }

    public void showDictUpdateDialog() {
        String title = getString(R.string.ask_tital);
        String msg = getString(R.string.dict_dlg_has_update_message);
        int dst = R.array.alert_btn_tip_update_tts;
        APP.showDialog_custom(title, msg, dst, new IDefaultFooterListener() {
            @Override
            public void onEvent(int actionType, Object msg) {
                // Only action 11 starts the dictionary plugin. Actions 0 and 1 just let the dialog
                // close.
                switch (actionType) {
                case 0:
                case 1:
                    break;
                case 11:
                    Plugin.startPluginDICT(getActivity());
                    break;
                }

            }
        }, true, null);
    }

    /**
     * If a download task already exists for the plugin path, this goes straight to the plugin page
     * without asking. Otherwise a confirm dialog is shown, and only action 11 logs the event and
     * starts the plugin.
     */
    private void installDictPlugin() {
        String dst = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        FileDownload task = FileDownloadManager.getInstance().getTask(dst);
        boolean installing = task != null;
        if (installing) {
            Plugin.startPluginDICT(getActivity());
        } else {
            String title = getString(R.string.dict_dlg_restmind_title);
            String msg = getString(R.string.dict_dlg_notinstall_message);
            int dst1 = R.array.alert_btn_tip_install_dict;
            APP.showDialog_custom(title, msg, dst1, new IDefaultFooterListener() {
                @Override
                public void onEvent(int actionType, Object msg) {

                    boolean event = false;
                    switch (actionType) {
                        case 11:
                            event = true;
                            break;
                    }
                    if (event) {
                        BEvent.event("instal_dict");
                        Plugin.startPluginDICT(getActivity());
                    }
                }
            }, true, null);
        }
    }

    /**
     * 获取View在X轴或Y轴上的平移量
     */
    @TargetApi(11)
    private float getTranslationByAxis(View view, boolean isHorizontal) {
        if (isHorizontal)
            return view.getTranslationX();
        else
            return view.getTranslationY();
    }

    /**
     * The link text has to be measured before it can be positioned. So the view is first added
     * invisibly to the activity content and loaded. In onContentResized it is moved into a
     * ScrollView inside a WindowSite.
     */
    private final void showLinkTagging(String text, Rect pos) {
        final Rect actionRect = pos;
        int paddingLeftAndRight = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int paddingTopAndBottom = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // Four horizontal paddings are subtracted from the display width. For example, with a
        // 1080px display and 40px padding, the width is 1080 - 160 = 920px.
        final int maxLinkTagingWidth = DeviceInfor.DisplayWidth(getActivity()) - (paddingLeftAndRight << 2);
        final TaggingViewExtended taggingView = new TaggingViewExtended(getActivity(), text, maxLinkTagingWidth,
                paddingLeftAndRight, paddingTopAndBottom);

        taggingView.setOnClickLinkListener(new TaggingViewExtended.LinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                mControl.dissmiss(WindowUtil.ID_WINDOW_THREE);
                adapter.openLink(getActivity(), book, url);
            }
        });
        taggingView.setOnLoadListener(new TaggingViewExtended.LoadListener() {
            @Override
            public void onContentResized(int width, int height) {
                int animeHeight;
                int animeWidth = maxLinkTagingWidth;
                float pivotY = 1.0f;
                int py;
                int px = paddingLeftAndRight;
                int appWidth = bookView.getMeasuredWidth();
                int appHeight = bookView.getMeasuredHeight();

                ((ViewGroup) taggingView.getParent()).removeView(taggingView);
                taggingView.setVisibility(View.VISIBLE);

                TaggingLayout taggingLayout = new TaggingLayout(getActivity());
                if (width > maxLinkTagingWidth) {
                    width = maxLinkTagingWidth;
                }
                // The measured content is clamped to the maximum width, then padding is added on
                // both sides. The height also adds padding and the triangle.
                width = width + 2 * paddingLeftAndRight;
                height = height + 2 * paddingTopAndBottom + taggingLayout.getTriangleHeight();
                animeHeight = height;
                animeWidth = width;
                // The popup is centred over the rect and placed 5px above it. For example, with
                // rect.left 100, rect.right 300 and width 120, left is 200 - 60 = 140.
                int left = actionRect.left + (actionRect.right - actionRect.left) / 2 - width / 2;
                py = actionRect.top - height - 5;
                int triangleWidth = taggingLayout.getTriangleWidth();

                // This keeps the popup inside the view horizontally, with a margin of px on the
                // clamped side.
                if (left < 0) {
                    left = px;
                } else if (left + width > appWidth) {
                    left = appWidth - width - px;
                }

                // The triangle offset is relative to the popup's own left. Because it is taken
                // after clamping, it still points at the rect's centre.
                int triangleLeft = actionRect.left + (actionRect.right - actionRect.left) / 2
                        - (triangleWidth / 2 + left);
                taggingLayout.setTriangle(triangleLeft, true);

                // When there is no room above, the popup goes to whichever side has more space.
                // Below the rect, the triangle flips and pivotY becomes 0, so the window grows
                // from its top. On either side the height is capped to the free space, and the
                // ScrollView takes the overflow.
                if (py < 0) {
                    int topPanelHeight = actionRect.top - 5;
                    int bottomPanelHeight = appHeight - actionRect.bottom - 5;
                    if (topPanelHeight < bottomPanelHeight) {
                        pivotY = 0;
                        py = actionRect.bottom;
                        taggingLayout.setTriangle(triangleLeft, false);
                        if (bottomPanelHeight > height) {
                            animeHeight = height;
                        } else {
                            animeHeight = bottomPanelHeight;
                        }
                    } else {
                        if (topPanelHeight > height) {
                            animeHeight = height;
                        } else {
                            animeHeight = topPanelHeight;
                        }
                        // The bottom of the popup is kept on the rect's top edge.
                        py = actionRect.top - animeHeight;
                    }
                }
                ScrollView scollView = new ScrollView(getActivity());
                scollView.setLayoutParams(new WindowManager.LayoutParams(width - 2 * paddingLeftAndRight,
                        WindowManager.LayoutParams.WRAP_CONTENT));
                scollView.addView(taggingView);
                scollView.setVerticalScrollBarEnabled(false);
                taggingLayout.addView(scollView);
                taggingLayout.setBackgroundColor(Color.TRANSPARENT);
                taggingLayout.setPadding(px, paddingTopAndBottom, px, paddingTopAndBottom);

                WindowSite win = new WindowSite(getActivity().getApplicationContext(), left, py, animeWidth, animeHeight);
                // The pivot is the rect centre as a fraction of the window width, and n forces
                // float division. For example, pos 60 with animeWidth 200 gives 0.3.
                int pos = actionRect.left + (actionRect.right - actionRect.left) / 2 - left;
                float n = 1.0f;
                float pivotX = pos * n / animeWidth;
                win.setWindowPivotY(pivotY, pivotX);
                win.setBodyView(taggingLayout);

                mControl.show(WindowUtil.ID_WINDOW_THREE, win);
            }
        });

        if (this != null && getActivity().getWindow() != null) {
            getActivity().addContentView(taggingView, new LinearLayout.LayoutParams((maxLinkTagingWidth), -2));
        }
        // The view stays invisible while it is measured, so it does not appear in the content
        // before the popup opens.
        taggingView.setVisibility(View.INVISIBLE);
        taggingView.loadContent();
    }

    /**
     * This uses the same placement rules as showLinkTagging. TaggingView gives its size at once
     * through mWidth and mHeight, so no load callback is needed.
     */
    private final void showTextTagging(String tag, Rect pos, View.OnClickListener listener) {
        int appWidth = bookView.getMeasuredWidth();
        int appHeight = bookView.getMeasuredHeight();

        int left;
        int top;
        int width;
        int height;

        int paddingLeftAndRight = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int paddingTopAndBottom = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        TaggingLayout taggingLayout = new TaggingLayout(getActivity());
        float py = 1.0f;
        int px;
        TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(), tag,
                DeviceInfor.DisplayWidth(getActivity()) - (paddingLeftAndRight << 2));
        px = paddingLeftAndRight;
        int paddingLeftAndRightTemp = paddingLeftAndRight;

        width = taggingView.mWidth + 2 * paddingLeftAndRight;
        height = taggingView.mHeight + 2 * paddingTopAndBottom + taggingLayout.getTriangleHeight();
        int animeHeight = height;
        int animeWidth = width;
        left = pos.left + (pos.right - pos.left) / 2 - width / 2;
        top = pos.top - height - 5;
        int triangleWidth = taggingLayout.getTriangleWidth();

        if (left < 0) {
            left = px;
        } else if (left + width > appWidth) {
            left = appWidth - width - px;
        }
        int triangleLeft = pos.left + (pos.right - pos.left) / 2 - (triangleWidth / 2 + left);
        taggingLayout.setTriangle(triangleLeft, true);
        if (top < 0) {
            int topPanelHeight = pos.top - 5;
            int bottomPanelHeight = appHeight - pos.bottom - 5;
            if (topPanelHeight < bottomPanelHeight) {
                py = 0;
                top = pos.bottom;
                taggingLayout.setTriangle(triangleLeft, false);
                if (bottomPanelHeight > height) {
                    animeHeight = height;
                } else {
                    animeHeight = bottomPanelHeight;
                }
            } else {
                if (topPanelHeight > height) {
                    animeHeight = height;
                } else {
                    animeHeight = topPanelHeight;
                }
                top = pos.top - animeHeight;
            }
        }
        ScrollView scollView = new ScrollView(getActivity());
        // Unlike the link popup, the scroll view width here is always the display width minus four
        // paddings, whatever the measured text width.
        scollView.setLayoutParams(new WindowManager.LayoutParams(DeviceInfor.DisplayWidth(getActivity()) - 4 * paddingLeftAndRightTemp,
                WindowManager.LayoutParams.WRAP_CONTENT));
        scollView.addView(taggingView);
        scollView.setVerticalScrollBarEnabled(false);
        taggingLayout.addView(scollView);
        taggingLayout.setBackgroundColor(Color.TRANSPARENT);
        taggingLayout.setPadding(px, paddingTopAndBottom, px, paddingTopAndBottom);
        if (listener != null)
            taggingView.setOnClickListener(listener);
        WindowSite win = new WindowSite(getActivity().getApplicationContext(), left, top, animeWidth, animeHeight);
        int pivotX = pos.left + (pos.right - pos.left) / 2 - left;
        win.setWindowPivotY(py, pivotX * 1.0f / animeWidth);
        win.setBodyView(taggingLayout);

        mControl.show(WindowUtil.ID_WINDOW_THREE, win);
    }
    private boolean pendingFlag;
    private int currentFontIndex = 1;

    /**
     * 想法功能
     *
     * @param rect            触发区域
     * @param isParagraphIdea 是否为段落想法
     * @param pStart          高亮或段落的id
     * @param pChapID         章节id
     * @param pType           高亮划线 背景高亮
     */
    private final void showIdeaPopup(Rect rect, boolean isParagraphIdea, int pStart, int pChapID, int pType) {
        // Also reset when the centre tip is tapped to reload.
        currentFontIndex = 1;
        ArrayList<IdeaBase> poplistItems = null;
        int ideaCounts = 0;
        // When pType is 1, pStart is a highlight key. The idea group comes from that highlight, or
        // is -1 when the highlight is gone. When pType is -3, pStart itself is the group, and
        // ideas are fetched only when hasIdeaInParagraph is false. Any other pType leaves the
        // count at 0, so no popup opens.
        if (isParagraphIdea) { // 段落想法
            if (pType == 1) {
                BookHighLight hl = DBAdapter.getInstance().queryHighLightByKeyID(pStart);
                double ideaNum = hl == null ? -1 : hl.getGroupId();
                ideaCounts = ideaManager.countParagraphIdeas(pChapID, ideaNum, hl);
                poplistItems = ideaManager.getParagraphIdeas(pChapID, ideaNum, hl);
            } else if (pType == -3) {
                if (!ideaManager.hasIdeaInParagraph(pChapID, pStart)) {
                    ideaCounts = ideaManager.countParagraphIdeas(pChapID, pStart, null);
                    poplistItems = ideaManager.getParagraphIdeas(pChapID, pStart, null);
                }
            }
        } else {
            if (ideaManager != null) {
                // Engine chapter indexes start at 0, while idea chapter ids start at 1. For
                // example, index 4 becomes chapter 5.
                int mMinChapID = layoutCore.getPageMinChapterIndex() + 1;
                int mMaxChapID = layoutCore.getPageMaxChapterIndex() + 1;
                float mMinPercent = layoutCore.getPageMinPercentInChapter();
                float mMaxPercent = layoutCore.getPageMaxPercentInChapter();
                // If the page spans two chapters, only the first one is queried, up to its end
                // (1.0).
                if (mMaxChapID != mMinChapID) {
                    mMaxPercent = 1.0f;
                }
                // Without the bottom info bar or a fine book, the count stays 0 and nothing is
                // shown, even though the list is still fetched.
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || book.isFineBook()) {
                    ideaCounts = ideaManager.countPercentIdeas(mMinChapID, mMinPercent, mMaxPercent);
                }
                poplistItems = ideaManager.getPercentIdeas(mMinChapID, mMinPercent, mMaxPercent);
            }
        }
        // The popup depends on the count, not on the list. A fetched list with a zero count shows
        // nothing.
        if (ideaCounts != 0) {
            final int size = poplistItems == null ? 0 : poplistItems.size();
            float mRate = 1.0f;
            int screenHeight = BookBrowserFragment.this.bookView.getMeasuredHeight();
            int margin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + DisplayUtil.getSafeInsets()[0];
            int mtopHight = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
            // Dialog width is the view width less the margin on both sides. For example, 1080 px
            // with a 60 px margin gives 960 px.
            int low = BookBrowserFragment.this.bookView.getMeasuredWidth() - margin * 2;
            int mListViewDefaultHight = Util.dipToPixel(BookBrowserFragment.this.getActivity(), 54);
            int mWriteAreaHeight = Util.dipToPixel(BookBrowserFragment.this.getActivity(), 50);
            int mLoadingHight = Util.dipToPixel(BookBrowserFragment.this.getActivity(), 24);
            // Every term that adds divideViewHeight contributes nothing while this value is 0.
            int divideViewHeight = 0;
            int divideTotalHeight = divideViewHeight * 3;
            boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            IdeaListView mListView = new IdeaListView(BookBrowserFragment.this.getActivity());
            View footView = View.inflate(BookBrowserFragment.this.getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
            mListView.setId(R.id.idea_dialog_listView);
            mListView.setDividerHeight(0);
            mListView.setCacheColorHint(0);
            mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            ArrayList<IdeaBase> finalPoplistItems = poplistItems;
            // The footer is added before setAdapter, because older ListView versions reject
            // addFooterView after an adapter is set.
            mListView.addFooterView(footView);
            final IdeaAdapter mIdeaAdapter = new IdeaAdapter(poplistItems, isNight, isParagraphIdea);
            mListView.setAdapter(mIdeaAdapter);
            if (size > 0) {
                showFootLoading(mListView, footView);
            }
            Bitmap mTriangleBitmapUp = VolleyLoader.getInstance().get(BookBrowserFragment.this.getActivity(), R.drawable.idea_triangle_on);
            Bitmap mTriangleBitmapDown = VolleyLoader.getInstance().get(BookBrowserFragment.this.getActivity(), R.drawable.idea_triangle_down);
            // The top line is 10/23 of the up-arrow height, using integer division. For a 23 px
            // arrow this gives 10 px, and the bottom line below (3/23) gives 3 px.
            int mListTopLineHeight = mTriangleBitmapUp.getHeight() * 10 / 23;
            StringBuilder uuids = new StringBuilder();
            // Ideas by other users are skipped. Private ideas lower ideaCounts, which can change
            // the all-ideas entry and its 15 threshold. Public ideas add their unique id, giving a
            // list such as "a,b,".
            for (int i = 0; i < size; i++) {
                IdeaBase ideaBase = poplistItems.get(i);
                if (ideaBase.isOrthersIdea()) {
                    continue;
                }
                if (ideaBase.isPrivate()) {
                    ideaCounts--;
                } else {
                    uuids.append(ideaBase.getUnique()).append(",");
                }
            }
            // The result is empty when no public idea of the user's own is in the list.
            if (uuids.length() > 0) {
                // 去除最后一个,逗号
                uuids.deleteCharAt(uuids.length() - 1);
            }
            boolean isShowUpdateAnim = size > 0;
            int listViewHeight;
            // With items, the list is measured for at most 3 rows at dialog width. Otherwise it
            // gets a fixed 54 dp.
            if (!isShowUpdateAnim) {
                listViewHeight = mListViewDefaultHight;
            } else {
                listViewHeight = ViewMeasureHelper.measureListHeight(mListView, mIdeaAdapter, 3, low);
            }
            int mListBottomLineHeight = mTriangleBitmapUp.getHeight() * 3 / 23;
            // This height assumes the arrow points down. The up branch recomputes it with the up
            // arrow and the top line.
            int mDiaHight = listViewHeight + mtopHight + mTriangleBitmapDown.getHeight() + mListBottomLineHeight + mWriteAreaHeight;
            final int mDiaWith = low;
            int mAntherbasePic = mTriangleBitmapDown.getWidth();
            TextView centerTipText = new TextView(BookBrowserFragment.this.getActivity());
            centerTipText.setGravity(Gravity.CENTER);
            centerTipText.setTextSize(13.5f);
            centerTipText.setTextColor(isNight ? APP.getResources().getColor(R.color.color_dark_text_primary)
                    : APP.getResources().getColor(R.color.color_common_text_primary));
            RelativeLayout rootView = new RelativeLayout(BookBrowserFragment.this.getActivity());
            RelativeLayout bgContentView = new RelativeLayout(BookBrowserFragment.this.getActivity());
            bgContentView.setId(R.id.idea_dialog_bg_context_view);
            ImageView mTriangleIcon = new ImageView(BookBrowserFragment.this.getActivity());
            mTriangleIcon.setId(R.id.idea_dialog_arrow_icon);
            RelativeLayout mBottomClickRelative = new RelativeLayout(BookBrowserFragment.this.getActivity());
            View divideView = new View(BookBrowserFragment.this.getActivity());
            divideView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams clickWriteTextViewRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            mBottomClickRelative.addView(divideView, clickWriteTextViewRl);
            TextView mClickWriteTextView = new TextView(BookBrowserFragment.this.getActivity());
            mClickWriteTextView.setTextSize(14);
            mClickWriteTextView.setSingleLine();
            mClickWriteTextView.setGravity(Gravity.CENTER_VERTICAL);
            final String bottomTipText = getResources().getString(R.string.idea_list_bottom_tip);
            mClickWriteTextView.setText(bottomTipText);
            mClickWriteTextView.setTextColor(isNight ? APP.getResources()
                    .getColor(R.color.bookshelf_idea_night_click_color) : APP.getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams clickWriteTextViewRl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWriteAreaHeight);
            clickWriteTextViewRl1.addRule(RelativeLayout.CENTER_VERTICAL);
            clickWriteTextViewRl1.leftMargin = Util.dipToPixel(getActivity(), 12);
            clickWriteTextViewRl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int leftPadding = Util.dipToPixel(getContext(), 20);
            Drawable leftDrawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
            leftDrawable.setBounds(0, 0, leftPadding, leftPadding);
            mClickWriteTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
            mClickWriteTextView.setCompoundDrawables(leftDrawable, null, null, null);
            mBottomClickRelative.addView(mClickWriteTextView, clickWriteTextViewRl1);
            mClickWriteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIdeaDialog(finalPoplistItems, isParagraphIdea, bottomTipText, pStart, pType);
                }
            });
            // Shown only for paragraph ideas whose count is still above 0 after private ideas are
            // removed.
            if (ideaCounts > 0 && isParagraphIdea) {
                LinearLayout allIdeaLayout = new LinearLayout(BookBrowserFragment.this.getActivity());
                allIdeaLayout.setPadding(Util.dipToPixelRounded(BookBrowserFragment.this.getActivity(), 15), 0, Util.dipToPixelRounded(BookBrowserFragment.this.getActivity(), 15), 0);
                allIdeaLayout.setId(R.id.idea_dialog_bottom_all_idea);
                allIdeaLayout.setGravity(Gravity.CENTER);
                ImageView mAllIdeaIcon = new ImageView(BookBrowserFragment.this.getActivity());
                mAllIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
                mAllIdeaIcon.setPadding(0, Util.dipToPixelRounded(BookBrowserFragment.this.getActivity(), 1), 0, 0);
                allIdeaLayout.addView(mAllIdeaIcon);
                TextView mAllIdeaTextView = new TextView(getActivity());
                mAllIdeaTextView.setTextSize(14);
                mAllIdeaTextView.setSingleLine();
                mAllIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
                mAllIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
                mAllIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                // Up to 15 ideas use the plain label. Above that, the formatted count is shown.
                if (ideaCounts <= 15) {
                    mAllIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
                } else {
                    String result = String.format(getResources().getString(R.string.idea_list_bottom_text), Util.getFormatNum(ideaCounts));
                    mAllIdeaTextView.setText(result);
                }
                allIdeaLayout.addView(mAllIdeaTextView);
                RelativeLayout.LayoutParams clickWriteTextViewRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mWriteAreaHeight);
                clickWriteTextViewRl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mBottomClickRelative.addView(allIdeaLayout, clickWriteTextViewRl2);
                allIdeaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Util.inQuickClick()) {
                            String groupid = "";
                            if (isParagraphIdea) {
                                if (pType == 1) {
                                    BookHighLight hl = DBAdapter.getInstance().queryHighLightByKeyID(pStart);
                                    if (hl != null) {
                                        // new BigDecimal(double) prints whole numbers without a
                                        // fraction. For example, 3.0 gives "3" rather than "3.0",
                                        // which keeps the URL parameter an integer.
                                        groupid = String.valueOf(new BigDecimal(hl.getGroupId()));
                                    } else if (finalPoplistItems != null && finalPoplistItems.size() > 0) {
                                        groupid = String.valueOf(new BigDecimal(finalPoplistItems.get(0).getGroupId()));
                                    }
                                } else if (pType == -3) {
                                    groupid = String.valueOf(new BigDecimal(pStart));
                                }
                            }
                            // The list page opens only when a group id was found. The popup is
                            // closed and the click is logged in every case.
                            if (!TextUtils.isEmpty(groupid)) {
                                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                                intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_NOTE_LIST, book.getBookItem().mBookID, pChapID, groupid)));
                                // The result comes back to onActivityResult with request code
                                // 4099.
                                startActivityForResult(intent, 4099);
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                            }
                            // This uses the same id as the show call, so it closes this popup.
                            mControl.dissmiss(WindowUtil.ID_WINDOW_THREE);
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                            map.put("cli_res_type", "total_note");
                            map.put("cli_res_name", "\u5168\u90e8\u60f3\u6cd5");
                            map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
                            map.put("block_type", "window");
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                });
                View mAllIdeaDividerVIew = new View(getActivity());
                mAllIdeaDividerVIew.setBackgroundColor(ThemeColors.applyAlpha(getResources().getColor(R.color
                        .colorPrimaryDark), 15 / 100.0f));
                // The divider is at most 2 px wide. For example, 1 dp at 3 px per dp is capped to
                // 2 px.
                RelativeLayout.LayoutParams clickWriteTextViewRl3 = new RelativeLayout.LayoutParams(Math.min(2, Util.dipToPixel(getActivity(), 1)), ViewGroup.LayoutParams.MATCH_PARENT);
                clickWriteTextViewRl3.topMargin = Util.dipToPixel(getActivity(), 8);
                clickWriteTextViewRl3.bottomMargin = clickWriteTextViewRl3.topMargin;
                clickWriteTextViewRl3.addRule(RelativeLayout.LEFT_OF, allIdeaLayout.getId());
                mBottomClickRelative.addView(mAllIdeaDividerVIew, clickWriteTextViewRl3);
            }
            boolean isUpDirection;
            int mTopHightInWindow;
            int contentHeight;
            RelativeLayout.LayoutParams arrowRl;
            // sub is the space above the touched rect and sub1 the space below, each less the top
            // gap. The popup opens on the roomier side. When both are equal, it opens above.
            int sub = rect.top - mtopHight;
            int sub1 = screenHeight - rect.bottom - mtopHight;
            if (sub < sub1) {
                isUpDirection = true;
                // In the up-arrow branch the popup sits under the rect, with its top at
                // rect.bottom. mRate is 0, so the pivot is at the top.
                mDiaHight = listViewHeight + mtopHight + mTriangleBitmapUp.getHeight() + mListTopLineHeight + mWriteAreaHeight;
                mAntherbasePic = mTriangleBitmapUp.getWidth();
                mTopHightInWindow = rect.bottom;
                mRate = 0;
                // Height is capped to the space below. When space is short, the list shrinks,
                // because the other parts have fixed heights.
                contentHeight = sub1 > mDiaHight ? mDiaHight : sub1;
                mTriangleIcon.setImageResource(isNight ? R.drawable.idea_triangle_night_on : R.drawable.idea_triangle_on);
                arrowRl = new RelativeLayout.LayoutParams(mTriangleBitmapUp.getWidth(), mTriangleBitmapUp.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The arrow is centred on the rect, made relative to the dialog, and clamped to [4
                // dp, width − arrow − 4 dp]. For example, a rect from 300 to 500 with a 40 px
                // arrow and a 60 px margin gives 400 − 20 − 60 = 320.
                arrowRl.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), (rect.left + ((rect.right - rect.left) / 2))
                        - mAntherbasePic / 2 - margin), mDiaWith - mAntherbasePic - Util.dipToPixel(getActivity(), 4));
                arrowRl.topMargin = 0;
                bgContentView.addView(mTriangleIcon, arrowRl);
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , contentHeight - mtopHight - mWriteAreaHeight - mListTopLineHeight - mTriangleBitmapUp.getHeight());
                otherRl.setMargins(0, mTriangleBitmapUp.getHeight() + divideViewHeight, 0, 0);
                bgContentView.addView(mListView, otherRl);
                RelativeLayout bottomRelative = new RelativeLayout(BookBrowserFragment.this.getActivity());
                bottomRelative.setId(R.id.idea_dialog_bottom_click_layout_up);
                RelativeLayout.LayoutParams otherRl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWriteAreaHeight);
                otherRl1.leftMargin = Util.dipToPixel(getActivity(), 3);
                otherRl1.rightMargin = Util.dipToPixel(getActivity(), 3);
                otherRl1.bottomMargin = mListTopLineHeight - divideViewHeight;
                otherRl1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomRelative.addView(mBottomClickRelative, otherRl1);
                RelativeLayout.LayoutParams otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + mWriteAreaHeight + divideViewHeight);
                // The bottom row is placed at the end of the content, above the bottom margin.
                otherRl2.topMargin = contentHeight - mWriteAreaHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - mtopHight - divideViewHeight;
                otherRl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bgContentView.addView(bottomRelative, otherRl2);
                View topFadeView = new View(BookBrowserFragment.this.getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
                RelativeLayout.LayoutParams otherRl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                otherRl3.topMargin = mTriangleBitmapUp.getHeight() + divideViewHeight;
                otherRl3.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl3.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl3);
                RelativeLayout.LayoutParams otherRl4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , mLoadingHight);
                // The tip is centred vertically in the list area, shifted down by half the arrow
                // height.
                otherRl4.topMargin = mTriangleBitmapUp.getHeight() / 2 + (contentHeight - mtopHight - mWriteAreaHeight - divideViewHeight) / 2 - otherRl4.height / 2;
                otherRl4.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl4);
                bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on);
                RelativeLayout.LayoutParams otherRl5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , contentHeight - mtopHight);
                otherRl5.bottomMargin = mtopHight;
                rootView.addView(bgContentView, otherRl5);
                // The write row gets its own rounded background only when the list is empty.
                if (size == 0) {
                    mBottomClickRelative.setBackgroundResource(isNight ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg);
                }
            } else {
                isUpDirection = false;
                // Height is capped to the space above. The window top is moved up by the full
                // content height.
                contentHeight = sub > mDiaHight ? mDiaHight : sub;
                mTopHightInWindow = rect.top - contentHeight;
                RelativeLayout listRelativeLayout = new RelativeLayout(BookBrowserFragment.this.getActivity());
                listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight - mtopHight - mWriteAreaHeight - mTriangleBitmapDown.getHeight() - divideViewHeight);
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                otherRl.topMargin = mListBottomLineHeight + divideViewHeight;
                listRelativeLayout.addView(mListView, otherRl);
                RelativeLayout.LayoutParams otherRl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight - mtopHight - mWriteAreaHeight - mTriangleBitmapDown.getHeight());
                bgContentView.addView(listRelativeLayout, otherRl1);
                RelativeLayout bottomRelative = new RelativeLayout(getActivity());
                bottomRelative.setId(R.id.idea_dialog_bottom_click_layout_down);
                RelativeLayout.LayoutParams otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWriteAreaHeight);
                otherRl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                otherRl2.bottomMargin = mTriangleBitmapDown.getHeight() - divideViewHeight;
                otherRl2.leftMargin = Util.dipToPixel(getActivity(), 3);
                if (isNight) {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3) - divideViewHeight;
                } else {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3);
                }
                bottomRelative.addView(mBottomClickRelative, otherRl2);
                mTriangleIcon.setImageResource(isNight ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down);
                arrowRl = new RelativeLayout.LayoutParams(mTriangleBitmapDown.getWidth(), mTriangleBitmapDown.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                arrowRl.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), (rect.left + ((rect.right - rect.left) / 2))
                        - mAntherbasePic / 2 - margin), mDiaWith - mAntherbasePic - Util.dipToPixel(getActivity(), 4));
                bottomRelative.addView(mTriangleIcon, arrowRl);
                RelativeLayout.LayoutParams otherRl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + mWriteAreaHeight + mTriangleBitmapDown.getHeight() + divideViewHeight);
                otherRl3.topMargin = contentHeight - otherRl3.height - mtopHight;
                otherRl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bgContentView.addView(bottomRelative, otherRl3);
                View topFadeView = new View(BookBrowserFragment.this.getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
                RelativeLayout.LayoutParams otherRl4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                // The fade is aligned to the list top, so it covers the first rows as they scroll.
                otherRl4.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
                otherRl4.topMargin = mListBottomLineHeight + divideViewHeight;
                otherRl4.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl4.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl4);
                RelativeLayout.LayoutParams otherRl5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , mLoadingHight);
                // The tip is centred in the list area above the bottom row and arrow.
                otherRl5.topMargin = (contentHeight - mtopHight - mWriteAreaHeight - mTriangleBitmapDown.getHeight()) / 2 - otherRl5.height / 2;
                otherRl5.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl5);
                bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down);
                RelativeLayout.LayoutParams otherRl6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , contentHeight - mtopHight);
                otherRl6.topMargin = mtopHight;
                rootView.addView(bgContentView, otherRl6);
            }
            final boolean isUpIcon = isUpDirection;
            centerTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentFontIndex = 1;
                    centerTipText.setEnabled(false);
                    // On a retry tap the tip is disabled. Its text is blanked when rows exist;
                    // otherwise the loading text is shown.
                    if (mListView.getAdapter().getCount() > 0) {
                        centerTipText.setText("");
                    } else {
                        centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
                    }
                    loadIdeaList(mListView, centerTipText, isParagraphIdea, pStart, pChapID, pType, uuids.toString(), isUpIcon, footView);
                }
            });
            // The tip is disabled during the first load, so a tap cannot start a second request.
            centerTipText.setEnabled(false);
            if (size == 0) {
                centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
            }
            loadIdeaList(mListView, centerTipText, isParagraphIdea, pStart, pChapID, pType, uuids.toString(), isUpDirection, footView);
            WindowIdea win;
            if (!isShowUpdateAnim) {
                win = new WindowIdea(BookBrowserFragment.this.getActivity().getApplicationContext(), margin, mTopHightInWindow, mDiaWith, contentHeight, false);
            } else {
                win = new WindowIdea(BookBrowserFragment.this.getActivity().getApplicationContext(), margin, mTopHightInWindow, mDiaWith, contentHeight);
            }
            // Both fields describe the open popup, and onClosed clears them. Bottom adjustment is
            // enabled only for page-range ideas.
            activeWindow = win;
            bottomAdjustEnabled = !isParagraphIdea;
            win.noPaddingTop = true;
            // The arrow centre is given as a fraction of the dialog width. For example, (320 + 20)
            // / 960 ≈ 0.354. Together with mRate (0 below, 1.0 above), this sets the pivot used by
            // the window.
            float posValue = (arrowRl.leftMargin + (mAntherbasePic / 2)) * 1.0f / low;
            win.setWindowPivotY(mRate, posValue);
            win.setBodyView(rootView);
            win.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int mWatchType) {
                }

                @Override
                public void onClosed(int mWatchType) {
                    scheduleRefresh();
                    // The argument is true for page-range ideas and false for paragraph ideas.
                    if (ideaManager != null) ideaManager.clearCache(!isParagraphIdea);
                    activeWindow = null;
                    bottomAdjustEnabled = false;
                }
            });
            mControl.show(WindowUtil.ID_WINDOW_THREE, win);
            final boolean isUpIcon1 = isUpDirection;
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // The next page loads when the last visible row is within 3 of the end,
                    // loading has not ended, and the footer is present and visible.
                    if (!ideaLoadEnd && (firstVisibleItem + visibleItemCount >= totalItemCount - 3) && mListView.getFooterViewsCount() > 0) {
                        if (footView.findViewById(R.id.root_view).getVisibility() == View.VISIBLE) {
                            loadIdeaList(mListView, centerTipText, isParagraphIdea, pStart, pChapID, pType, uuids.toString(),
                                    isUpIcon1, footView);
                        }
                    }
                }
            });

            // Both kinds log the same click fields and differ only in note_type ("number" or
            // "bottom") and the extra event name.
            ArrayMap<String, String> map = new ArrayMap<>();
            if (isParagraphIdea) {
                map.put("page_type", "reading");
                map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
                map.put("note_type", "number");
                BEvent.clickEvent(map, true, null);

                BEvent.event("visitCtt_d");
            } else {
                map.put("page_type", "reading");
                map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
                map.put("note_type", "bottom");
                BEvent.clickEvent(map, true, null);

                BEvent.event("visitCtt_b");
            }
        }
    }

	/**
	 * The default avatar is set first, so a view that never loads still shows it. The tag holds
	 * the cache path that the async response is matched against.
	 */
	private void loadWriterAvatar(ImageView writeIcon, String avarStr) {
		writeIcon.setImageResource(com.vellelor.xincao.kuaidiankanshu.R.drawable.idea_default_avatar);
		String pathStr = PATH.getUsrHeadPicPath(avarStr);
		writeIcon.setTag(com.vellelor.xincao.kuaidiankanshu.R.id.bitmap_str_key, pathStr);
		// The avatar is fetched only when an account user name is set.
		if (!StringUtil.isEmpty(Account.getInstance().getUserName())) {
			VolleyLoader.getInstance().get(avarStr, pathStr, new ImageListener() {
				@Override
				public void onErrorResponse(ErrorVolley error) {}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					// the view may have been reused for another avatar meanwhile
					if (!BitmapUtil.isInvalid(response.mBitmap)
							&& response.mCacheKey.equals(writeIcon.getTag(com.vellelor.xincao.kuaidiankanshu.R.id.bitmap_str_key))) {
						writeIcon.setImageBitmap(response.mBitmap);
					}
				}
			});
		}
	}

	private void showIdeaDialog(ArrayList<IdeaBase> list, boolean isFromParagraphClick,
			String bottomTipText, int actionId, int markType) {
		int paragraphId = -1;
		String ideaFrom;
		String remark;
		boolean initRemarkEmpty;
		boolean isPrivate;
		// markType 1 means actionId is a highlight key, so the paragraph comes from that row or,
		// if the row is gone, from the first idea in the list. markType -3 means actionId is
		// already the paragraph id. Any other value leaves paragraphId at -1.
		if (isFromParagraphClick) {
			if (markType == 1) {
				BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
				if (highLight != null) {
					paragraphId = (int) highLight.getGroupId();
				} else if (list != null && list.size() > 0) {
					paragraphId = (int) list.get(0).getGroupId();
				}
			} else if (markType == -3) {
				paragraphId = actionId;
			}
			layoutCore.highlightParagraph(paragraphId);
			ideaFrom = layoutCore.getHighlightContent(-1, 0);
			// The idea manager takes chapter numbers one higher than the layout core's chapter
			// index, as in requestIdeas.
			remark = ideaManager.getIdeaText(layoutCore.getHighlightParagraphChapterIndex() + 1, (double) paragraphId);
			initRemarkEmpty = TextUtils.isEmpty(remark);
			isPrivate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
			ArrayMap<String, String> hashMap = new ArrayMap<>();
			hashMap.put("way", "1");
			BEvent.event("ps_note", hashMap);
		} else {
			ideaFrom = layoutCore.getPageContent();
			isPrivate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
			remark = "";
			initRemarkEmpty = true;
			ArrayMap<String, String> hashMap = new ArrayMap<>();
			hashMap.put("way", "1");
			BEvent.event("bkmu_idea", hashMap);
		}
		// paragraphId is reassigned above, so the anonymous listener needs this effectively-final
		// copy.
		int finalParagraphId = paragraphId;
		Bundle ideaBundle = IdeaDialog.createArgumentsWithHint(ideaFrom, bottomTipText, remark, isPrivate,
				book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
		fillIdeaBundle(ideaBundle);
		// These are captured when the dialog opens, so submitIdea compares against the state the
		// user saw, not settings changed while the dialog was up.
		boolean privateAtOpen = isPrivate;
		boolean remarkEmptyAtOpen = initRemarkEmpty;
		ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDoneListener() {
			@Override
			public void onIdeaDone(String content, String summary, boolean isOnlyForSelf) {
				BookBrowserFragment.this.setIdeaContent(content, summary, isOnlyForSelf);
				if (isFromParagraphClick) {
					// Falls back to -36352 when no colour has been saved.
					int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
					boolean hasRemark = false;
					long id;
					if (BookBrowserFragment.this.book instanceof LocalBookBase) {
						BookBrowserFragment.this.layoutCore.highlightParagraph(finalParagraphId);
						BookBrowserFragment.this.currentHighLight = ((LocalBookBase) BookBrowserFragment.this.book)
								.createHighLight(null, color, false);
						if (BookBrowserFragment.this.currentHighLight != null && BookBrowserFragment.this.currentHighLight.hasRemark) {
							hasRemark = true;
						} else {
							hasRemark = false;
						}
						id = BookBrowserFragment.this.highLightId = BookBrowserFragment.this.currentHighLight.id;
						if (id == -1L) {
							// the highlight already exists, look it up by its position
							BookHighLight highLight = DBAdapter.getInstance()
									.queryHighLightByUnique(BookBrowserFragment.this.book.getBookItem().mBookID,
									BookBrowserFragment.this.book.getBookItem().mBookID + "_"
									+ BookBrowserFragment.this.layoutCore.getHighlightPosition(true)
									+ BookBrowserFragment.this.layoutCore.getHighlightPosition(false));
							// When the row is found, the new highlight takes its stored id and
							// remark and is written back, so the lookup by id below finds it.
							if (highLight != null) {
								BookHighLight current = BookBrowserFragment.this.currentHighLight;
								id = highLight.id;
								current.id = id;
								if (BookBrowserFragment.this.currentHighLight != null) {
									BookBrowserFragment.this.currentHighLight.remark = highLight.remark;
								}
								DBAdapter.getInstance().updateHighLight(BookBrowserFragment.this.currentHighLight);
							}
						}
					} else {
						// Books without paragraph highlights store a plain highlight of the
						// submitted content.
						id = BookBrowserFragment.this.highLightId = BookBrowserFragment.this.book.addHighLight(content, color);
					}
					// The page is redrawn before the highlight row is reloaded from the database.
					BookBrowserFragment.this.scheduleRefresh();
					TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_16);
					// -1 means no highlight id was obtained, so nothing is reloaded or submitted.
					if (id != -1L) {
						BookBrowserFragment.this.currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(id);
						// The reloaded row gets a non-empty remark whenever the added highlight
						// reported one.
						if (hasRemark && BookBrowserFragment.this.currentHighLight != null) {
							BookBrowserFragment.this.currentHighLight.remark = "remark";
						}
						BookBrowserFragment.this.saveIdea(content, isOnlyForSelf, summary, privateAtOpen, remarkEmptyAtOpen);
					}
				} else if (!TextUtils.isEmpty(content)) {
					BookBrowserFragment.this.addIdea(content, summary, isOnlyForSelf);
				}
			}
		}, ideaBundle);
		ideaDialog.show();
		// This is the same window id that resizeIdeaWindow checks for and resizes.
		mControl.dissmiss(WindowUtil.ID_WINDOW_THREE);
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("page_type", "reading");
		map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
		map.put("page_key", String.valueOf(book.getBookItem().mBookID));
		map.put("cli_res_type", "take_note");
		map.put("cli_res_name", "\u5199\u60f3\u6cd5");
		map.put("block_type", "window");
		map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
		BEvent.clickEvent(map, true, null);
	}

	public void loadIdeaList(ListView listView, TextView centerTipText, boolean isFromParagraphClick, int actionId, int chapterId,
			int markType, String uuids, boolean isUpIcon, View footView) {
		ideaLoadEnd = true;
		IdeaLoadCallback listener = new IdeaLoadCallback(listView, centerTipText, getResources(), footView, isFromParagraphClick);
		requestIdeas(isFromParagraphClick, actionId, chapterId, markType, uuids, listener);
		listener.setListener(new BookmarkWindowListener() {
			@Override
			public void onIdeasLoaded(ListView listView, ArrayList<IdeaBase> ideas) {
				BookBrowserFragment.this.resizeIdeaWindow(listView, isUpIcon);
			}

			@Override
			public void onRetry() {
				// retry the page that failed to load
				BookBrowserFragment.this.currentFontIndex--;
				// 0 is View.VISIBLE and 4 is View.INVISIBLE. The loading image is shown and the
				// failure text hidden while the retry runs.
				footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_loading_img)
						.setVisibility(0);
				footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_fail_txt)
						.setVisibility(4);
				BookBrowserFragment.this.requestIdeas(isFromParagraphClick, actionId, chapterId, markType, uuids, listener);
			}
		});
	}

	private void requestIdeas(boolean isFromParagraphClick, int actionId, int chapterId, int markType, String uuids, IdeaLoadCallback listener) {
		if (isFromParagraphClick) {
			double paragraphId = -1.0;
			BookHighLight highLight = null;
			if (markType == 1) {
				highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
				if (highLight != null) {
					paragraphId = highLight.getGroupId();
				}
			} else if (markType == -3) {
				paragraphId = actionId;
			}
			// Paragraph ideas are fetched 15 per request and page ideas 3 per request. The
			// post-increment makes the next call ask for the following page.
			ideaManager.fetchParagraphIdeas(chapterId, paragraphId, highLight, currentFontIndex++, 15, uuids, listener);
		} else {
			int minChapID = layoutCore.getPageMinChapterIndex() + 1;
			int maxChapID = layoutCore.getPageMaxChapterIndex() + 1;
			float minPercent = layoutCore.getPageMinPercentInChapter();
			float maxPercent = layoutCore.getPageMaxPercentInChapter();
			// A page spanning two chapters is queried only in its first chapter, from minPercent
			// to the chapter end. For example, chapter 4 at 0.95 to chapter 5 at 0.02 queries
			// chapter 4 from 0.95 to 1.0.
			if (maxChapID != minChapID) {
				maxPercent = 1.0F;
			}
			ideaManager.fetchPercentIdeas(minChapID, minPercent, maxPercent, currentFontIndex++, 3, uuids, listener);
		}
		// The counter starts at 1 and the first request leaves it at 2, so only follow-up page
		// loads are logged.
		if (currentFontIndex > 2) {
			ArrayMap<String, String> map = new ArrayMap<>();
			map.put("page_type", "reading");
			map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
			map.put("page_key", String.valueOf(book.getBookItem().mBookID));
			map.put("cli_res_type", "load");
			map.put("cli_res_name", "\u52a0\u8f7d");
			map.put("block_type", "window");
			map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
			BEvent.clickEvent(map, true, null);
		}
	}

	/**
	 * The idea window grows by the difference between the measured list height and the 54dp
	 * default. With the up icon it grows downward, otherwise upward by lowering the top margin.
	 */
	private synchronized void resizeIdeaWindow(ListView mListView, boolean isUpIcon) {
		int marginTB = getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.padding_margin_10);
		int marginLR = getResources()
				.getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.dialog_idea_lr_margin);
		IdeaAdapter ideaAdapter = null;
		// Once a header or footer is added, ListView wraps its adapter in a HeaderViewListAdapter,
		// so the real adapter has to be unwrapped.
		if (mListView.getAdapter() instanceof IdeaAdapter) {
			ideaAdapter = (IdeaAdapter) mListView.getAdapter();
		} else if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
			ideaAdapter = (IdeaAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter();
		}
		int defaultOpenHeight = Util.dipToPixel(getActivity(), 54);
		int listViewHeight;
		// With no adapter or no items, the height stays at the default and the window does not
		// change size.
		if (ideaAdapter != null && ideaAdapter.getCount() != 0) {
			listViewHeight = ViewMeasureHelper.measureListHeight(mListView, ideaAdapter, 3, bookView.getMeasuredWidth() - marginLR << 1);
		} else {
			listViewHeight = defaultOpenHeight;
		}
		if (mControl.isShowing(WindowUtil.ID_WINDOW_THREE)) {
			AbsWindow win = mControl.getWindow(WindowUtil.ID_WINDOW_THREE);
			if (win != null && win instanceof WindowIdea) {
				WindowIdea winIdea = (WindowIdea) win;
				View rootView = winIdea.getChildAt(0);
				View bgContentView = rootView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_bg_context_view);
				View listViewConrol = bgContentView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_out_list_control);
				int disParityHeight = listViewHeight - defaultOpenHeight;
				// keep the grown window inside the screen
				if (isUpIcon) {
					int screenHeight = bookView.getMeasuredHeight();
					int topMargin = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
					// The growth is clamped so the bottom stays on screen. For example, height
					// 400, top margin 900 and growth 800 on a 1920px screen reach 2100, so the
					// growth becomes 1920 - 1300 = 620.
					if (((RelativeLayout.LayoutParams) rootView.getLayoutParams()).height + topMargin + disParityHeight
							>= screenHeight) {
						int topMargin1 = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
						disParityHeight = screenHeight
								- (((RelativeLayout.LayoutParams) rootView.getLayoutParams()).height + topMargin1);
					}
				} else if (disParityHeight > ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin) {
					disParityHeight = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
				}
				int margingTop;
				if (!isUpIcon) {
					margingTop = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin - disParityHeight;
				} else {
					margingTop = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
				}
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(rootView.getWidth(),
						rootView.getHeight() + disParityHeight);
				lp3.leftMargin = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).leftMargin;
				lp3.topMargin = margingTop;
				rootView.setLayoutParams(lp3);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(bgContentView.getWidth(),
						bgContentView.getHeight() + disParityHeight);
				bgContentView.setLayoutParams(lp2);
				if (!isUpIcon && listViewConrol != null) {
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(listViewConrol.getWidth(),
							listViewConrol.getHeight() + disParityHeight);
					listViewConrol.setLayoutParams(lp1);
				}
				ViewGroup.LayoutParams lp4 = mListView.getLayoutParams();
				lp4.height = mListView.getHeight() + disParityHeight;
				mListView.setLayoutParams(lp4);
				if (isUpIcon) {
					View viewClick = bgContentView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_bottom_click_layout_up);
					if (bgContentView != null && viewClick != null) {
						animateViews(new View[]{bgContentView, viewClick}, new int[]{bgContentView.getHeight(), 0},
								new int[]{bgContentView.getHeight() + disParityHeight, 0},
								new int[]{0, ((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin},
								new int[]{0,
								((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin + disParityHeight},
								300);
					}
				} else {
					View viewClick = bgContentView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_bottom_click_layout_down);
					if (bgContentView != null && viewClick != null && listViewConrol != null) {
						animateViews(new View[]{bgContentView, viewClick, listViewConrol},
								new int[]{bgContentView.getHeight(), 0, listViewConrol.getHeight()},
								new int[]{bgContentView.getHeight() + disParityHeight, 0,
								listViewConrol.getHeight() + disParityHeight},
								new int[]{((RelativeLayout.LayoutParams) bgContentView.getLayoutParams()).topMargin
								+ disParityHeight + marginTB,
								((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin, 0},
								new int[]{((RelativeLayout.LayoutParams) bgContentView.getLayoutParams()).topMargin
								+ marginTB,
								((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin + disParityHeight,
								0}, 300);
					}
				}
			}
		}
	}

	/**
	 * The arrays run parallel to targets. A property whose start and end are both 0 is left
	 * untouched for that view.
	 */
	private void animateViews(View[] targets, int[] starts, int[] ends, int[] startTops, int[] endTops, int time) {
		if (targets != null) {
			// View.setFrame is hidden, so it is called through reflection
			Method method = Util.getMethod(View.class, "setFrame", int.class, int.class, int.class, int.class);
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				@TargetApi(11)
				public void onAnimationUpdate(ValueAnimator animator) {
					float fraction = (Float) animator.getAnimatedValue();
					for (int i = 0; i < targets.length; i++) {
						View targetView = targets[i];
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
						if (startTops[i] != 0 || endTops[i] != 0) {
							float fractionHeight = fraction * (endTops[i] - startTops[i]);
							// A positive delta with a fraction gets 1 added before truncation, so
							// the step rounds up. For example, 2.3 becomes 3. Negative deltas are
							// only truncated.
							if (fractionHeight > 0.0F && fractionHeight % 1.0F != 0.0F) {
								fractionHeight += 1.0F;
							}
							lp.topMargin = (int) (startTops[i] + fractionHeight);
						}
						if (starts[i] != 0 || ends[i] != 0) {
							float fractionHeight = fraction * (ends[i] - starts[i]);
							if (fractionHeight > 0.0F && fractionHeight % 1.0F != 0.0F) {
								fractionHeight += 1.0F;
							}
							lp.height = (int) (starts[i] + fractionHeight);
						}
						// The frame is set directly from the updated params. If setFrame could not
						// be found, only the layout params change.
						try {
							if (method != null) {
								method.invoke(targetView, targetView.getLeft(), lp.topMargin, targetView.getRight(),
										lp.topMargin + lp.height);
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			});
			valueAnimator.setDuration(time).start();
		}
	}

	/**
	 * A fresh empty adapter is returned when the list holds neither adapter type. A wrapped
	 * adapter of another class makes the cast throw.
	 */
	private IdeaAdapter getIdeaAdapter(ListView listView, boolean isFromParagraphClick) {
		IdeaAdapter result = new IdeaAdapter(null, false, isFromParagraphClick);
		if (listView.getAdapter() instanceof IdeaAdapter) {
			result = (IdeaAdapter) listView.getAdapter();
		} else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			result = (IdeaAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		}
		return result;
	}

	private void showFootLoading(ListView listView, View footView) {
		// This acts only when the list has exactly one footer.
		if (listView.getFooterViewsCount() == 1) {
			footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.root_view).setVisibility(0);
			((TextView) footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_fail_txt))
					.setVisibility(4);
			ImageView loadingImg = (ImageView) footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_loading_img);
			loadingImg.setVisibility(0);
			Drawable dw = loadingImg.getDrawable();
			if (dw != null && dw instanceof AnimationDrawable) {
				((AnimationDrawable) dw).start();
			} else {
				listView.removeFooterView(footView);
			}
		}
	}
    private String mIdeaDigest;
    private AbsWindow absWindow; // 弹框类型，true为书摘，false为想法
    private boolean mFlag;


    private void showFootError(ListView listView, View mView, String content) {
        // Footer views are only touched when the list has a footer. The error state hides the
        // loading image with GONE, while the retry state uses INVISIBLE and keeps its space.
        if (listView.getFooterViewsCount() > 0) {
            mView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView errorTxt = (TextView) mView.findViewById(R.id.idea_list_view_foot_fail_txt);
            errorTxt.setVisibility(View.VISIBLE);
            errorTxt.setText(content);
        }

    }

    private void showFootRetry(ListView listView, View mView, BookmarkWindowListener updateUIListener) {
        if (listView.getFooterViewsCount() > 0) {
            mView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
            TextView errorTxt = (TextView) mView.findViewById(R.id.idea_list_view_foot_fail_txt);
            errorTxt.setVisibility(View.VISIBLE);
            errorTxt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a listener, tapping the retry text hides the footer view instead.
                    if (updateUIListener != null) {
                        updateUIListener.onRetry();
                    } else {
                        mView.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    private void clearHighlight() {
        currentHighLight = null;
        dismissHighlight(true);
    }

    /**
     * Dismisses the window with this id, clears the selection picture, and leaves highlight mode
     * in the layout core. The page refresh is optional.
     */
    private void dismissHighlight(boolean refresh) {
        mControl.dissmiss(WindowUtil.ID_WINDOW_HIGHLIGHT);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (refresh) {
            scheduleRefresh();
        }
    }

    /**
     * Posts the report as a UTF-8 form body; chap is always 0. The highlight is cleared right
     * after posting, not when the reply arrives.
     */
    private void sendFindError(int errtype, String errmsg) {
        String bookname = book.getBookItem().mName;
        StringBuffer buffer = new StringBuffer(); // 设置参数
        buffer.append("time=" + System.currentTimeMillis());
        buffer.append("&user=" + Account.getInstance().getUserName());
        buffer.append("&book=" + bookname);
        buffer.append("&bookid=" + book.getBookItem().mBookID);
        buffer.append("&chap=0");
        buffer.append("&type=" + errtype);
        buffer.append("&message=" + errmsg);
        HttpChannel ch = new HttpChannel();
        ch.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object obj) {
                // Event 0 shows the failure toast. Event 5 carries the response body as a String,
                // and any body containing "ok" in any case counts as success. Other events are
                // ignored.
                switch (event) {
                    case 0:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case 5:
                        String result = (String) obj;
                        if (result.toLowerCase().indexOf("ok") >= 0) {
                            APP.showToast(R.string.feedback_ok);
                        } else {
                            APP.showToast(R.string.feedback_false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        try {
            ch.postBytes(URL.appendURLParam(URL.URL_FIND_ERROR), buffer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e3) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }
        clearHighlight();
    }

    // 复制高亮
    private void copyHighlight() {
        // A selected saved highlight copies its stored summary; otherwise the current selection
        // text comes from the layout core.
        String mark;
        if (currentHighLight != null) {
            mark = currentHighLight.summary;
        } else {
            mark = layoutCore.getHighlightContent(-1, 0);
        }
        // When mLanguage is set, the text is converted with convertStrFanJian mode 1 before
        // copying.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            mark = core.convertStrFanJian(mark, 1);
        }
        // Clipboard failures are swallowed; the highlight is cleared either way.
        try {
            ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext().getSystemService("clipboard");
            cmb.setText(mark);

            APP.showToast(this.getResources().getString(R.string.content_copy));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        clearHighlight();
    }

    // 添加书评
    private void addIdea() {
        long hlt = 0;
        if (currentHighLight == null) {
            // With no saved highlight selected, one is created in the stored HighlightColor
            // preference (default -36352), and its id is kept in highLightId for saveIdea.
            int colorChoosed = SPHelper.getInstance().getInt("HighlightColor", -36352);
            highLightId = hlt = book.addHighLight(null, colorChoosed);
        } else {
            hlt = currentHighLight.id;
        }
        TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_16);
        // Reloaded from the database so the dialog starts from the stored remark and summary.
        currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(hlt);
        dismissHighlight(true);
        // A failed lookup together with a non-positive highLightId is reported as an already
        // existing note.
        if (currentHighLight == null && highLightId <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);// 书评已存在
        } else {
            final String initRemark = currentHighLight.remark;
            String initIdea = currentHighLight.summary;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(initIdea)) {
                initIdea = core.convertStrFanJian(initIdea, 1);
            }
            
            final boolean initRemarkEmpty = TextUtils.isEmpty(initRemark);
            // The ternary covers the whole || expression. With no remark yet, or no highlight, the
            // scope comes from the mEnableSendIdeaOnlyForself setting; otherwise it comes from the
            // highlight's own flag.
            final boolean isPrivateAtOpen = initRemarkEmpty || currentHighLight == null ? ConfigMgr
                    .getInstance().getReadConfig().mEnableSendIdeaOnlyForself : currentHighLight.isPrivate();
            // The last argument is true only when the book has a positive book id.
            Bundle args = IdeaDialog.createArguments(initIdea, initRemark, isPrivateAtOpen,
                    book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0 ? false : true);
            // 填充bundle
            fillIdeaBundle(args);
            ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDoneListener() {
                @Override
                public void onIdeaDone(String remark, String summary, boolean isOnlyForSelf) {
                    // The save compares against initRemark and isPrivateAtOpen, captured when the
                    // dialog opened, not against current state.
                    saveIdea(remark, isOnlyForSelf, initRemark, isPrivateAtOpen, initRemarkEmpty);
                    setIdeaContent(remark, summary, isOnlyForSelf);
                    // 统计事件
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("bid", getBookIdString());
                    map.put("cid", String.valueOf(getCurrentChapterId()));
                    map.put("type", isBookmarkType ? "shuzhai" : "xiangfa");
                    map.put("scope", isOnlyForSelf ? "private" : "all");
                    BEvent.event("cpl_xiangfa", map);
                }
            }, args);
            ideaDialog.show();
        }
    }

    /**
     * bookIdCache holds the last remark. An empty remark makes the entry a bookmark ("shuzhai");
     * otherwise it is an idea ("xiangfa").
     */
    private void setIdeaContent(String remark, String summary, boolean isOnlyForSelf) {
        mIdeaDigest = summary;
        bookIdCache = remark;
        isBookmarkType = TextUtils.isEmpty(bookIdCache);
    }

    // 保存书评
    private void saveIdea(String newRemark, boolean isOnlyForSelf, String initRemark, boolean isPrivateAtOpen, boolean initRemarkEmpty) {
        // Nothing is saved when both remarks are empty, or when the remark is unchanged and the
        // privacy flag is unchanged. For example, "abc" to "abc" with the same scope is skipped,
        // but "abc" to "abc" switched to public is saved.
        if (TextUtils.isEmpty(newRemark) && TextUtils.isEmpty(initRemark)) {// 两个都为空
            // do nothing
        } else if (!TextUtils.isEmpty(newRemark) && newRemark.equals(initRemark) && (isPrivateAtOpen == isOnlyForSelf)) {// 两个相等且公开状态没有更改
            // do nothing
        } else {// 有更改
            final boolean newRemarkEmpty = TextUtils.isEmpty(newRemark);
            if (!TextUtils.isEmpty(newRemark)) {
                BEvent.event("ps_note01");
            }
            // Falls back to the highlight that addIdea created, looked up again by highLightId.
            if (null == currentHighLight) {
                currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
            }
            if (null != currentHighLight && null != currentHighLight.mIdea) {
                // noteType 1 marks a private idea and 2 a public one.
                currentHighLight.mIdea.noteType = isOnlyForSelf ? 1 : 2;
                currentHighLight.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(book.getBookItem()), currentHighLight.positionS,
                        currentHighLight.positionE);
                // A chapterId of 0 means the idea has no position yet, so it is filled from the
                // current highlight paragraph. The layout core chapter index is 0-based, so index
                // 4 is stored as chapter 5. The fallback chapter name uses the same 1-based
                // number.
                if (currentHighLight.mIdea.chapterId == 0) {
                    currentHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                    currentHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                    currentHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                    currentHighLight.mIdea.notesId = currentHighLight.id;

                    currentHighLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
                            String.format(APP.getString(R.string.idea_from_chapter), (layoutCore.getChapIndexCur() + 1)) : layoutCore.getChapterNameCur();
                    ideaManager.addHighLight(currentHighLight);
                }
            }

            book.updateIdea(currentHighLight, newRemark);

            // 仅自己可见时只更新本地高亮
            if ((isPrivateAtOpen || TextUtils.isEmpty(newRemark) || initRemarkEmpty) && isOnlyForSelf) {
                ideaManager.addHighLight(currentHighLight);
            } else {
                // A cleared remark on an idea that had one restores the plain highlight; the idea
                // count is only adjusted when the idea was public at open.
                if (TextUtils.isEmpty(newRemark)) {
                    if (!initRemarkEmpty) { // 删除书评的本地数据
                        ideaManager.restoreHighLight(currentHighLight);
                        if (!isPrivateAtOpen) {
                            ideaManager.adjustIdeaCount(currentHighLight, false);
                        }
                    }
                } else if (isOnlyForSelf) {
                    // 添加了书评，重新计算书评个数
                    ideaManager.saveIdea(currentHighLight, !initRemarkEmpty != newRemarkEmpty, null);
                    if (!newRemarkEmpty) {
                        ideaManager.adjustIdeaCount(currentHighLight, false);
                    }
                } else {
                    // && binds tighter than ||: true when a remark is added where there was none,
                    // or the idea was private at open. saveIdea receives the negation.
                    boolean bNewIdeaToPublic = initRemarkEmpty && !newRemarkEmpty || isPrivateAtOpen;
                    ideaManager.saveIdea(currentHighLight, !bNewIdeaToPublic, null);
                }
            }
            clearHighlight();
            scheduleRefresh();

            // 关闭阅读器上方对话框
            mControl.dissmiss(WindowUtil.ID_WINDOW_THREE);
            showCircleGuide(isOnlyForSelf);
        }
    }

    /**
     * Each public post increments a per-book counter keyed by "circle_recent_count" plus the book
     * id. The guide shows at once while the menu is up; otherwise it shows only if GuideHelper
     * allows it for this user, after loadVipInfo and a 300 ms delay.
     */
    private void showCircleGuide(boolean isOnlyForSelf) {
        if (!isOnlyForSelf) {
            // 发布为所有人后，记录该书的发布次数，并弹出圈子引导
            int recentCount = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
            SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, ++recentCount);
            if (mControl.hasShowMenu()) {
                if (guideController == null) {
                    guideController = new GuideManager();
                }
                guideController.showGuideByKey(getActivity(), contentContainer, "guide_idea_circel_communication");
            } else if (GuideHelper.shouldShowGuideForUser("guide_idea_circel_communication", 1001)) {
                loadVipInfo();
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (guideController == null) {
                            guideController = new GuideManager();
                        }
                        guideController.showGuideByKey(getActivity(), contentContainer, "guide_idea_circel_communication");
                    }
                }, 300);
            }
        }
    }

    // 书评分享
    private void shareNote(String initIdea, String initRemark, int ideaType) {
        // The highlight is cleared first, even when there is no network.
        clearHighlight();
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
        } else {
            // This local book shadows the field; the cover URL below reads the field.
            BookItem book = this.book.getBookItem();
            MessageReqNote msg = new MessageReqNote(getString(R.string.share_note_remark),
                    initIdea, initRemark, ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
            msg.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
            msg.mBookName = book.mName;
            msg.mAuthor = StringUtil.isEmpty(book.mAuthor) ? "" : book.mAuthor;
            msg.isHideEdit = false;
            msg.mIconPath = PATH.getBookCoverPath(book.mFile);
            msg.mBookId = getBookIdString();
            msg.mChapterId = String.valueOf(getCurrentChapterId());
            msg.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + this.book.getBookItem().mBookID);
            msg.mNoteType = ideaType;// 分享类型区分画线或笔记
            // Analytics failures are swallowed so they never block sharing.
            try {
                JSONObject json = new JSONObject();
                json.put("pos", ShareUtil.getPosReading());
                BEvent.event("share", json.toString());
            } catch (Exception e) {
            }

            // 加入书籍id和remark字段
            try {
                // Extra payload carrying the book id as a string and whether a remark exists.
                JSONObject json = new JSONObject();
                json.put("id", String.valueOf(book.mBookID));
                json.put("remark", !StringUtil.isEmpty(initRemark));
                msg.add(json.toString());
            } catch (Exception e) {
            }

            EventMapData event = new EventMapData();
            event.page_type = "reading";
            event.page_name = getBookName();
            event.page_key = bookId;
            event.cli_res_type = "line_share";
            Util.clickEvent(event);

            EventMapData eventTheme = new EventMapData();
            eventTheme.page_type = "reading";
            eventTheme.page_name = getBookName();
            eventTheme.page_key = bookId;
            eventTheme.cli_res_type = "line_theme";
            eventTheme.cli_res_id = String.valueOf(0);
            eventTheme.cli_res_name = "style-0";
            Util.clickEvent(eventTheme);

            Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, msg, new ShareStatus());
        }
    }

    /**
     * Acts only when no highlight is selected. A negative id is reported as existing, and the
     * feature task is recorded even then.
     */
    private void addColorHighlight() {
        if (null == currentHighLight) {
            int colorChoosed = SPHelper.getInstance().getInt("HighlightColor", -36352);
            long id = book.addHighLight(null, colorChoosed);
            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_16);
            if (id < 0) {
                APP.showToast(R.string.add_bookNote_isExist);// "书评已存在"
            } else {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("color", String.valueOf(colorChoosed));
                map.put("tg", "pan");
                BEvent.event("ps_color", map);
            }

            clearHighlight();
        }
    }

    /**
     * After the local delete, a cloud deletion is queued for the range key built from the book key
     * and the start and end positions. It is skipped when the book key is blank. With nothing
     * selected, the book is only refreshed.
     */
    private void removeIdea() {
        if (null != currentHighLight) {
            book.deleteIdea(currentHighLight);
            if (null != currentHighLight) {
                String uniquekey = AlreBexUtil.getBookUnique(book
                        .getBookItem());
                if (!StringUtil.isBlank(uniquekey)) {
                    String unique = AlreBexUtil.buildRangeUniqueKey(
                            uniquekey, currentHighLight.positionS,
                            currentHighLight.positionE);
                    ArrayList<String> uniques = new ArrayList<String>();
                    uniques.add(unique);
                    CloudSyncManager.getInstance().deleteUniques(
                            2,
                            uniquekey, uniques);
                }
                currentHighLight = null;
            }
        } else {
            book.refresh();
        }
        
        clearHighlight();
    }

    /**
     * Returns "0" when the book or its item is absent, matching getBookIntId's 0.
     */
    public String getBookIdString() {
        if (book != null && book.getBookItem() != null) {
            return String.valueOf(book.getBookItem().mBookID);
        }
        return "0";
    }

    public String getBookName() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mName : "";
    }

    private int getBookIntId() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mBookID : 0;
    }

    private void changeHighlightColorWithEvent(int color) {
        applyHighlightColor(color, true);
    }

    private void changeHighlightColor(int color, boolean isEditExists) {
        applyHighlightColor(color, isEditExists);
    }

    /**
     * The color is stored as the default for future highlights before being applied. An existing
     * highlight is recolored and redrawn with its type passed as both old and new, then dropped
     * from ideaManager. isEditExists only controls the analytics event and feature task, and
     * changeHighlightColorWithEvent always passes true.
     */
    private void applyHighlightColor(int color, boolean isEditExists) {
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) {
            highLighter.setSelectColor(color);
        }
        if (null != currentHighLight) {
            book.updateHighLightColor(currentHighLight, color);
            layoutCore.editHighlightItem(currentHighLight.id, currentHighLight.getType(), currentHighLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.removeHighLight(currentHighLight);
            clearHighlight();
        } else {
            long id = book.addHighLight(null, color);
            if (id < 0) {
                APP.showToast(R.string.add_bookNote_isExist);// "书评已存在"
            }
            clearHighlight();
        }
        if (isEditExists) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("color", String.valueOf(color));
            BEvent.event("ps_color", map);
            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_16);
        }
    }

    private void handleCoreResPath(String resPath, boolean isRecyle, boolean isBackTask) {
    }

    private void showErrorDialog() {
        // Keys 0 to 5 match list positions; the tapped position is sent as the error type.
        Map<Integer, String> map = new ArrayMap<>();
        map.put(Integer.valueOf(0), APP.getString(R.string.book_error_font));
        map.put(Integer.valueOf(1), APP.getString(R.string.book_error_content));
        map.put(Integer.valueOf(2), APP.getString(R.string.book_error_chapSort));
        map.put(Integer.valueOf(3), APP.getString(R.string.book_error_ad));
        map.put(Integer.valueOf(4), APP.getString(R.string.book_error_contentTitle));
        map.put(Integer.valueOf(5), APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener listenerSys = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                if (currentHighLight != null) {
                    sendFindError(position, currentHighLight.summary);
                } else {
                    sendFindError(position, layoutCore.getHighlightContent(-1, 0));
                }
            }
        };
        // Dismissing the dialog clears the highlight and closes the navigation bar if it is
        // hidden.
        AlertDialog dialog = mListDialogHelper.buildDialogSys(getActivity(), listenerSys, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearHighlight();
                closeNavigationBarIfHidden();
            }
        });
        dialog.show();
    }
	private boolean mIsFirstStart;
	private int mTtsSpeed;
	private AbsWindow mMenuWindow;
	private boolean mEnableVolumeKey;
	private boolean mRestMindDisabled;
	private MenuPopup mMenuPopup;
	private FooterWindow mFooterWindow;
	private String mExtraInfo;
	private boolean mPageJumpingBrowse;
	public boolean mIsZoom;
	private boolean mGoToOnlineBook;
	private long mCurBookID;
	private boolean mInitialized = false;
	public MotionEvent mDownEvent = null;
	private boolean mFirstLoad = true;
	private boolean mHasLoaded = false;
	public String mFromSource = "";
	private ArrayMap<String, String> mCapHashName = new ArrayMap<>();
	private boolean mShowingTip = false;
	private int mReadMode = 1;
	private int mLastChapterId = -1;
	private int mLastPageIndex = -1;

	private boolean checkSdcardAndFinish() {
		boolean ret = false;
        // Books stored in internal storage never need the SD card, so only other books can end the
        // page here.
        boolean isInternal = book != null && PATH.isInternalBook(book.getBookItem().mFile);
		// Returns true after calling finish() so the caller can stop further setup.
		if (!isInternal && Util.toastSdcard()) {
			this.finish();
			ret = true;
		}
		return ret;
	}

	private boolean isMenuPopupShowing() {
		return (mMenuPopup != null && mMenuPopup.isShowing());
	}

    private void applySystemBarFlags() {
        // While the menu is open the menu owns the bar state, so the flags are left alone.
        boolean hasShowMenu = mControl.hasShowMenu();
        if (hasShowMenu)
            return;

        if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // Each branch clears the opposite flag before setting its own, so FLAG_FULLSCREEN and
            // FLAG_FORCE_NOT_FULLSCREEN are never both set.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mSystemBarTintManager = SystemBarUtil.getSystemBar(getActivity(), true);
        }
    }

    private boolean isReadImmersive() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    /**
     * 重新安排休息提醒，并按系统屏幕超时时间恢复屏幕常亮设置
     */
    private void restoreScreenTimeout() {
        scheduleRestReminder();
        try {
            // The timeout is read on every call so the keep-screen-on logic follows the current
            // system setting. A failed read only logs, and then restScreenOn() is skipped.
            activity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(),
                    "screen_off_timeout");
            activity.restScreenOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置定时提醒功能"就是关闭"
     */
    private void resetRestReminder() {
        cancelRestReminder();
    }

    /**
     * 定时发送休息提醒消息；休息时间未配置或语音朗读进行中时不发送
     */
    private void scheduleRestReminder() {
        if (mRestMindDisabled)
            return;
        // Any pending reminder is removed first, so at most one message 451 is queued.
        getHandler().removeMessages(451);
        final long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // A time of zero or less means no reminder; because the removal above has already run,
        // this also cancels a previous reminder.
        if (restMindTime <= 0)
            return;
        if (!ttsController.isPlayerActive()) {
            // mRestMindTime is in minutes. For example, 30 gives 1000 * 60 * 30 = 1,800,000 ms.
            // The product is long, so large values do not overflow. No reminder is queued while
            // TTS playback is active.
            getHandler().sendEmptyMessageDelayed(451, 1000 * 60 * restMindTime);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    /**
     * Unlike hidePopupIfShowing(), this drops the reference, so the popup is rebuilt the next time
     * it is needed.
     */
    private void dismissPopupIfShowing() {
        if (mCustomObserver != null && mCustomObserver.isShowing()) {
            mCustomObserver.dismiss();
        }
        mCustomObserver = null;
    }

    /**
     * Keeps mCustomObserver, so the same popup can be shown again and relaid out later.
     */
    private void hidePopupIfShowing() {
        if (mCustomObserver != null && mCustomObserver.isShowing()) {
            mCustomObserver.hide();
        }
    }

    private void dismissFooterWindow() {
        if (mFooterWindow != null)
            mFooterWindow.dismiss();
        mFooterWindow = null;
    }

    private void showLostFontsTip(String[] names) {
		// The tip only appears when no reading popup, menu or footer is open, so it never stacks
		// on top of them.
		if (names != null && mMenuPopup == null && mCustomObserver == null && mFooterWindow == null) {
			int showLostFonts = SPHelperTemp.getInstance().getInt("showLostFonts", 0);
			// The stored value is the date the tip was last shown, which limits the tip to once
			// per day.
			if (!Util.isToday(showLostFonts)) {
				// Empty names are ignored. The tip appears only if at least one font name is not
				// empty.
				boolean isMiss = false;
				for (int i = 0; i < names.length; i++) {
					if (!TextUtils.isEmpty(names[i])) {
						isMiss = true;
						break;
					}
				}
				if (isMiss && !mControl.hasShowWindow()) {
					// The date is saved before the window is shown, so the tip counts as shown
					// even if the user never taps it.
					SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
					final WindowGravity win = new WindowGravity(getActivity().getApplicationContext());
					View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(
							R.layout.read_fonts_download, null);
					win.setBodyView(view);
					win.setBodyGravity(Gravity.BOTTOM);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mControl.dissmiss(900000004);
							// The tip window is dismissed first, and the font plugin starts 300 ms
							// later.
							getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Plugin.startFont(BookBrowserFragment.this.getActivity(), null, 18);
								}
							}, 300);
						}
					});
					win.setButtomBackground(R.drawable.bg_bar_buttom);
					mControl.show(900000004, win);
				}
			}
		}
	}

	private void showSearchWindow() {
		if (searcher != null) {
			final WindowReadSearch win = new WindowReadSearch(getActivity(), searcher);
			win.isImmersive = isReadImmersive();
			// The portrait flag is taken only when the hosting activity is set; otherwise it falls
			// back to false.
			win.mIsScreenPortrait = activity != null ? APP.isScreenPortrait : false;
			win.setListenerWindowStatus(new ListenerWindowStatus() {
				@Override
				public void onOpened(int id) {
					// Reading time stops while the search window is open and resumes when any
					// window closes.
					bookStatTask.pause();
				}

				@Override
				public void onClosed(int id) {
					if (id == win.getId()) {
						try {
                            if(searcher!=null)
                            	searcher.exit();
                            win.hideInput();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
                    //关闭时,隐藏导航栏
                    SystemBarUtil.closeNavigationBar(getActivity());
					bookStatTask.start();
				}
			});
			mControl.show(WindowUtil.ID_WINDOW_SERACH, win);
            int nativeHeight =0;
            // In immersive mode the content is padded by the navigation bar height, so results are
            // not drawn under the bar.
            nativeHeight =  win.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()):0;
            win.setContentPadding(nativeHeight);
			win.loadSearchRecord();

			win.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					win.hideInput();
                    SystemBarUtil.closeNavigationBar(getActivity());
					if (searcher != null)
						searcher.exit();
					// The search window is dismissed before jumping, so the quick-search bar is
					// not stacked over it.
					mControl.dissmiss(win.getId());
					SearchItem item = (SearchItem) win.mSearchBaseAdapter.getItem(position);
					if (item != null) {
						searcher.setSelectPosition(position);
						// The highlight keywords are set before gotoPosition(), so the target page
						// is drawn with the matches highlighted.
						layoutCore.enterSearchHighlight(searcher.getSearchKeywords());
						book.gotoPosition(item.mSearchPositionS);
						showQuickSearchWindow();
					}
				}
			});
		}
	}

	private void showQuickSearchWindow() {
		final WindowReadQuick win = new WindowReadQuick(getActivity().getApplicationContext());
		win.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int id) {
			}

			@Override
			public void onClosed(int id) {
				// Only when this window closes does the search highlight end and the page redraw.
				if (win.getId() == id) {
					layoutCore.exitSearchHighlight();
					scheduleRefresh();
				}
			}
		});
		win.setSearchRectListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null view is treated as a request to close the bar.
				if (v == null) {
					win.close();
				} else {
					int id = v.getId();
					if (R.id.search_quick == id) {
						win.close();
						showSearchWindow();
					} else if (R.id.search_next == id) {
						if (searcher != null) {
							searcher.gotoNextPage();
						}
					} else if (R.id.search_prev == id) {
						if (searcher != null) {
							searcher.gotoPrevPage();
						}
					}
				}
			}
		});
		mControl.show(WindowUtil.ID_WINDOW_THREE, win);
		// Posted so the navigation bar is hidden after the quick window has been shown.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The flag decides whether the reading popup is only hidden, and kept for relayout, or
        // dismissed. When it is dismissed, at most one of the two popups is closed.
        if (!AppFlags.sClosePopupOnConfigChange) {
            hidePopupIfShowing();
        } else {
            if (mCustomObserver != null && mCustomObserver.isShowing()) {
                mCustomObserver.dismiss();
            } else if (mMenuPopup != null && mMenuPopup.isShowing()) {
                mMenuPopup.dismiss();
            }
        }
        setTouchListeners();
        getHandler().sendEmptyMessageDelayed(910038, 100);
        // Touch listeners are set again after 500 ms, once the new layout has settled.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);
        if (mCustomObserver != null) {
            mCustomObserver.relayout(0);
        }
        if (mHighLightView != null) {
            clearHighlight();
        }
        if (mReadWidget != null) {
            mReadWidget.onConfigurationChanged(newConfig);
        }
        closeNavigationBarIfHidden();
        if (APP.isInMultiWindowMode && mDialogView != null) {
            mDialogView.onConfigurationChanged(newConfig);
        }
        // The superclass is called last, after all popups and widgets have been adjusted.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (mCustomObserver != null && mCustomObserver.isShowing()) {
            mCustomObserver.dismiss();
        }
        if (mMenuPopup != null && mMenuPopup.isShowing()) {
            mMenuPopup.dismiss();
        }
        refreshMultiWindowMenu();
        if (mReadWidget != null) {
            mReadWidget.onCustomMultiWindowChanged(isInMultiWindowMode);
        }
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onMultiWindowChanged(isInMultiWindowMode);
        }
    }

    /**
     * 多窗口模式下刷新菜单
     */
    private void refreshMultiWindowMenu() {
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isReadImmersive());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    private void openSendGiftPage() {
        Bundle bundle = new Bundle();
        // Without a book the bundle stays empty, but the gift page still opens.
        if (null != book && null != book.getBookItem() && null != book.getBookItem()) {
            bundle.putString("id", String.valueOf(book.getBookItem().mBookID));// bookid
            bundle.putInt("chapterId", book.getChapIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", book.getBookItem().mName);// 书名
            GiftEventTracker.clickStatusBarGift(String.valueOf(book.getBookItem().mBookID),
                    book.getBookItem().mName);
        }
        if (null != getActivity()) {
            UrlRouter.openUrlInternal(true, getActivity(),
                    UrlRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment", bundle,
                    8457, true);
        }
    }

    private void openReportPage() {
        String bookName = getBookName();
        String chapterName = getCurrentChapterName();
        String content = layoutCore.getPageContent();
        // The post body is sent as a sorted parameter string built from these fields.
        Map<String, String> bodys = new HashMap<String, String>();
        bodys.put("bid", getBookIdString());
        bodys.put("bname", bookName);
        bodys.put("btype", "1");
        bodys.put("cid", String.valueOf(getCurrentChapterId()));
        bodys.put("cname", chapterName);
        bodys.put("content", content);
        Bundle b = new Bundle();
        b.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        b.putString("postData", Util.getSortedParamStr(bodys));
        b.putBoolean("newActivity", true);
        // 上报
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = getBookName();
        data.page_key = getBookIdString();
        data.cli_res_type = "report";
        data.cli_res_name = "举报";
        data.block_id = "window";
        data.block_pos = "查看更多弹窗";
        Util.clickEvent(data);
        UrlRouter.openUrlInternal(true, getActivity(), URL.URL_BOOK_REPORT, b, -1, true);
    }

    private void openChapterTailPage(boolean finished) {
        // A failure in statistics is swallowed, so navigation below still runs.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", "" + book.getBookItem().mBookID);
            map.put("cid", "" + core.getPositionChapIndex(layoutCore.getPosition()));
            BEvent.event("bkov01", map);
        } catch (Exception e) {
        }
        try {
            // The book name is URL-encoded as UTF-8, so names with non-ASCII characters can go
            // into the query string.
            String url = URL.URL_MORE_BOOK + book.getBookItem().mBookID + "&bn="
                    + URLEncoder.encode(book.getBookItem().mName, "UTF-8");
            String hearFrom = URL.appendURLParam(url);
            // The global return URL is reset on every call and set only when mGoToOnlineBook is
            // set. That flag is then cleared, so it applies to one call only.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (mGoToOnlineBook) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = hearFrom;
            }
            mGoToOnlineBook = false;
            if (book!=null && book.getBookItem() != null && book.getBookItem().mBookID!=0) {
                Bundle bundle = new Bundle();
                bundle.putString("id", String.valueOf(book.getBookItem().mBookID));// bookid
                bundle.putInt("chapterId", book.getChapIndex());
                bundle.putInt("fromType", 2);
                bundle.putString("name", book.getBookItem().mName);// 书名
                // overStatus is 0 only for a book that is not a fine book and whose
                // mBookOverStatus is 0; every other case sends 1.
                if (!book.isFineBook() && book.getBookItem().mBookOverStatus == 0)
                    bundle.putInt("overStatus", 0);
                else
                    bundle.putInt("overStatus", 1);
                if (null != getActivity()) {
                    // On the plugin route the return URL is cleared again, so only the web
                    // navigator path keeps it.
                    URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
                    UrlRouter.openUrlInternal(true, getActivity(),
                            UrlRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment",
                            bundle, -1, true);
                }
            } else {
                WebNavigator.openUrlWithRightStr(hearFrom, "");
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    public static boolean sNeedReload = false;

    private boolean mFeeBookReady;

    private boolean mCloudSyncPending;

    private boolean mFirstPageLoaded;

    private boolean mEngineReady;

    private int mLastChapIndex;

    private boolean mIdeaEnabled;


    private String mEntranceSource;

    public String mFilePath;

    private boolean mHasOpened;

    private int mPendingChapId = -1;

    public String mPageTag = "";

    private boolean mLayoutFinished = false;

    boolean mNeedRestore = false;

    public void showBuyVipDialog(final boolean isSuperVip, final int isVipUser,
                                 final int isVipBook) {
        // Run on the UI thread because the dialog views are inflated and shown here. getActivity()
        // must be an ActivityBase.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogController dialogControl = ((ActivityBase) getActivity()).getAlertDialogController();
                LayoutInflater mInflater = LayoutInflater.from(getActivity());
                ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(viewGroup);
                TextView tvContent = (TextView) viewGroup.findViewById(R.id.alert_vip_buy);

                IDefaultFooterListener myListener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventCode, Object obj) {
                        switch (eventCode) {
                            // 11 is the confirm button and 12 is cancel. Cancel is only tracked
                            // for super VIP. Confirm always orders, with the tracking name chosen
                            // by isSuperVip.
                            case 11:
                                // 点击确定按钮
                                orderChapter(isVipUser & isVipBook);
                                if (!isSuperVip) {
                                    // 点击确定按钮点击事件埋点
                                    EventMapData eventMapData = new EventMapData();
                                    eventMapData.page_type = "reading";
                                    eventMapData.page_name = mPresenter.getCurrentBookName();
                                    eventMapData.page_key = mPresenter.getBookId();
                                    eventMapData.cli_res_type = "buy";
                                    eventMapData.block_type = "window";
                                    eventMapData.block_name = "vip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                                    Util.clickEvent(eventMapData);
                                } else {
                                    // 超级会员点击确定按钮点击事件埋点
                                    EventMapData eventMapData = new EventMapData();
                                    eventMapData.page_type = "reading";
                                    eventMapData.page_name = mPresenter.getCurrentBookName();
                                    eventMapData.page_key = mPresenter.getBookId();
                                    eventMapData.cli_res_type = "buy";
                                    eventMapData.block_type = "window";
                                    eventMapData.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                                    Util.clickEvent(eventMapData);
                                }
                                break;
                            case 12:
                                // 超级会员弹窗点击取消按钮点击事件埋点
                                if (isSuperVip) {
                                    EventMapData eventMapData = new EventMapData();
                                    eventMapData.page_type = "reading";
                                    eventMapData.page_name = mPresenter.getCurrentBookName();
                                    eventMapData.page_key = mPresenter.getBookId();
                                    eventMapData.cli_res_type = "cancel";
                                    eventMapData.block_type = "window";
                                    eventMapData.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                                    Util.clickEvent(eventMapData);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                dialogControl.setListenerResult(myListener);
                String content = isSuperVip ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip);
                tvContent.setText(content);
                String title = isSuperVip ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title);
                dialogControl.showDialog(getActivity(), viewGroup, title, getString(R.string.cancel), getString(R.string.vip_buy_yes), true);
                // The exposure event is sent after showDialog, with the same block name as the
                // click events for that dialog type.
                if (!isSuperVip) {
                    // 弹窗曝光埋点
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getCurrentBookName();
                    eventMapData.page_key = mPresenter.getBookId();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "vip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                    Util.showEvent(eventMapData);
                } else {
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getCurrentBookName();
                    eventMapData.page_key = mPresenter.getBookId();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                    Util.showEvent(eventMapData);
                }
            }
        });
    }

    public void orderChapter(int vBuy) {
        openOrderPage(vBuy, false);
    }

    public void openOrderPage(int vBuy, boolean vDownloadChap) {
        // When Device.getNetType() returns -1, only the net error toast is shown and no order page opens.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
        } else {
            Intent feeIntent = new Intent(getActivity(), ActivityFee.class);
            feeIntent.putExtra("start_from", 1);
            String packOrderURL;
            int curChapID = 0;
            int bookID = layoutCore.getBookProperty().getBookId();
            if (isChapFeeBook()) {
                curChapID = book.getChapIndex() + 1;
                if (layoutCore.isHtmlFeePageCur()) {
                    curChapID = book.getChapIndex() + 1;
                }
                // 找到第一个需要下载的章节
                for (; book.getChapterTotal() > curChapID; curChapID++) {
                    if (((SerializedEpubBook) book).needsCatalogChapter(curChapID - 1)) {
                        break;
                    }
                }
                // Set only on the chapter-fee path.
                chapterFeeDownloadEnabled = true;
                String from = "client_bkOrder";
                // The pk tag tells a chapter-download entry apart from a plain order.
                if (vDownloadChap) {
                    from = "client_downchapter";
                }
                packOrderURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + curChapID + "&pk=" + from + "&pca=ReadMenu&vBuy=" + vBuy;
            } else {
                curChapID = core.getPositionChapIndex(layoutCore.getPosition()) + 1;
                String path = PATH.getChapDir();
                File file = new File(path);
                // Without the chapter dir, the order page is not opened at all.
                if (!file.exists()) {
                    APP.showToast(APP.getString(R.string.pack_accept_fail));
                    return;
                }
                // Skip chapters that are not missing. Stop at the first missing chapter whose file
                // is not in the chapter dir. A missing chapter whose file exists is passed over.
                while (book.getChapterTotal() > curChapID) {
                    path = PATH.getChapPathName(bookID, curChapID);
                    LOG.I("LOG", "bookID:" + bookID + " chapID:" + curChapID);
                    boolean missing = layoutCore.isMissingChap(curChapID);
                    if (!missing) {
                        curChapID++;
                        continue;
                    }
                    file = new File(path);
                    if (!file.exists()) {
                        break;
                    }
                    curChapID++;
                }
                // The cid sent is one past the loop index. For example, starting at position
                // chapter 2 gives curChapID 3. If 3 is present and 4 is missing with no file, the
                // loop stops at 4 and cid=5 is sent.
                packOrderURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + (curChapID + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + vBuy;
            }
            // Registered before the fee activity starts so its JSON messages reach mJsCallback.
            BookCityWindowManager.getInstance().setSecondaryJsonCallback(mJsCallback);
            feeIntent.putExtra("feeUrl", packOrderURL);
            // Request code 4096 identifies this result when the fee page returns.
            startActivityForResult(feeIntent, 4096);
            Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
            Map<String, String> eventMap = new ArrayMap<>();
            eventMap.put("page_type", "reading");
            eventMap.put("page_key", bookIdCache);
            eventMap.put("cli_res_type", "buy");
            // 点击订阅按钮打点
            BEvent.clickEvent(eventMap, true, null);
        }
    }
    private void loadCloudProgress() {
        CloudSyncManager.getInstance().restoreBook(layoutCore, book.getBookItem().mID, new ResultCallback() {

            @Override
            public void onResultCode(int code) {
            }

            @Override
            @SuppressWarnings("rawtypes")
            public void onResultList(ArrayList list) {
                // Posted whether or not the list is empty, so bookmarks from the restore are
                // applied and the page refreshed even when there is no progress record.
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (highLighter != null && book != null) {
                            highLighter.setBookMarks(book.getBookMarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });
                // A null list is treated as size 0.
                int size = list == null ? 0 : list.size();
                if (layoutCore == null || (book == null) || size <= 0)
                    return;
                // Only the first record is used. The pending flag is cleared so
                // promptCloudProgressSync can run again for it.
                alreBexInfo = (BookNoteData) list.get(0);
                mCloudSyncPending = false;
                if (getHandler() != null) {
                    getHandler().sendEmptyMessage(2006);
                }
            }
        });
    }

    private void promptCloudProgressSync() {
        if (layoutCore == null || alreBexInfo == null || mCloudSyncPending)
            return;
        // Chapter-fee books wait until mFeeBookReady is set before any prompt is shown.
        if (isChapFeeBook() && !mFeeBookReady) {
            return;
        }
        // Set before the remaining checks. Any early return below leaves it true, so a skipped
        // prompt is not offered again until loadCloudProgress clears it.
        mCloudSyncPending = true;
        int rootVCount = 1;
        // Prompt only when the cloud position is not a temp chapter position, both positions are
        // non-empty, and the cloud position is not already on the current page.
        if (!layoutCore.isTempChapterPosition(alreBexInfo.readPosition) && !StringUtil.isEmpty(alreBexInfo.readPosition) && !StringUtil.isEmpty(layoutCore.getPosition()) && !layoutCore.isPositionInCurPage(alreBexInfo.readPosition)) {
            int com = core.comparePosition(layoutCore.getPosition(), alreBexInfo.readPosition);
            // Only a negative comparison result leads to a prompt. Zero or positive results end
            // here.
            if (com < 0) {
                if (ttsController != null && ttsController.getStatus() == TTSStatus.Play) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                View rootV = (View) contentContainer.getParent();
                View decorView = getActivity().getWindow().getDecorView();
                int decorVCount = 1;
                if (decorView != null && decorView instanceof ViewGroup) {
                    decorVCount = ((ViewGroup) decorView).getChildCount();
                }
                if (rootV != null && rootV instanceof ViewGroup) {
                    rootVCount = ((ViewGroup) rootV).getChildCount();
                }

                // 有其他窗口显示时不弹同步提示
                if (rootVCount <= 1 && (mControl == null || !mControl.hasShowWindow())  ) {
                } else {
                    return;
                }
                if (alreBexInfo == null) {
                    return;
                }
                int resId = R.string.cloud_load_book_sys;
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
                    resId = R.string.cloud_load_book_sys_night;
                String pattern = getString(resId);
                String day;
                if (Util.compareToday(alreBexInfo.readTime, (System.currentTimeMillis())))
                    day = getString(R.string.today);
                else
                    day = Util.getyyyy_MM_dd(alreBexInfo.readTime);

                if (!StringUtil.isEmpty(alreBexInfo.readPosition)) {
                    String chapName = layoutCore.getChapterNameByPosition(alreBexInfo.readPosition);
                    LOG.I("LOG", "rsp.mReadpostion:" + alreBexInfo.readPosition + " chapName:" + chapName);
                    if (StringUtil.isEmpty(chapName))
                        chapName = APP.getString(R.string.chap_name_none);
                    String result = String.format(pattern, day, Util.getHH_mm(alreBexInfo.readTime), StringUtil.isEmpty(alreBexInfo.deviceName) ? getString(R.string.device_none) : alreBexInfo.deviceName, chapName);
                    CharSequence html = Html.fromHtml(result);
                    activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int eventCode, Object obj) {
                            // Event 1 keeps alreBexInfo. Any other event clears the highlight,
                            // dismisses window 900000003 and drops alreBexInfo, so the same
                            // record is not prompted again. Only 11 also jumps to the cloud
                            // position.
                            if (eventCode == 1)
                                return;
                            if (eventCode == 11 && layoutCore != null && alreBexInfo != null) {
                                layoutCore.onGotoPosition(alreBexInfo.readPosition);
                            }
                            clearHighlight();
                            if (mControl != null) {
                                mControl.dissmiss(WindowUtil.ID_WINDOW_HIGHLIGHT);
                            }
                            alreBexInfo = null;
                        }
                    });
                    View view = DefaultView.getDefaultContent("", new SpannableStringBuilder(html));
                    activity.getAlertDialogController().showDialog(getActivity(), view, APP.getString(R.string.syc_read_progress), false, false);
                }
            }
        }
    }

    /**
     * browserCallback is notified after the window is dismissed.
     */
    private void dismissMenuWindow(int num) {
        mControl.dissmiss(num);
        if (browserCallback != null) {
            browserCallback.onDismiss();
        }
    }

    private void showGuide(String location) {
        if (GuideHelper.shouldShowGuideForUser("guideOld19", 1001)) {
            // Created lazily and reused across calls.
            if (guideController == null) {
                guideController = new GuideManager();
            }
            guideController.showGuideByKey(getActivity(), contentContainer, "guideOld19");
        }
    }

    /**
     * 退出前检查下载任务，并弹窗，有任务返回true，没任务返回false
     */
    private boolean confirmExitWithDownloadTask() {
        // With no book item, the download key falls back to this fragment's hashCode and the
        // chapter pack task key to "0".
        BookItem bookItem = book == null ? null : book.getBookItem();
        String downloadKey = bookItem == null ? String.valueOf(hashCode()) : bookItem.mFile;
        String taskKey1 = SerializedEpubHelper.chapPackTaskKey1(bookItem == null ? "0" : "" + bookItem.mBookID);
        boolean hasDownloadTask;
        // Chapter-fee books are checked in ReadOrderTaskManager. All others are checked in
        // PackDownloadManager.
        if (isChapFeeBook()) {
            hasDownloadTask = ReadOrderTaskManager.getInstance().hasTask(taskKey1);
        }else {
            hasDownloadTask = PackDownloadManager.getInstance().isDownloading(downloadKey);
        }
        // Returning true means a dialog is shown instead of exiting. Only event 12 cancels the
        // task and releases the book. Other choices keep reading open and the download running.
        if (hasDownloadTask) {
            APP.showDialog(getString(R.string.exit_reading), APP.getString(R.string.chap_download_cache_tip), R.array.chap_cache_download, new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventCode, Object obj) {
                    switch (eventCode) {
                        case 12:
                            if (isChapFeeBook()) {
                                ReadOrderTaskManager.getInstance().cancelTask(taskKey1);
                            } else {
                                PackDownloadManager.getInstance().cancelDownload(downloadKey);
                            }
                            releaseBook();
                            break;
                    }
                }
            }, null);
            return true;
        } else {
            return false;
        }
    }

    public void openCommonWindow(String url) {
        // Each call builds a new window and replaces mCommonWindow and mWindowWebView.
        mCommonWindow = new CommonWindow(getActivity());
        mCommonWindow.setSize(3);
        mCommonWindow.setAnimationListener(mWebAction);
        mCommonWindow.setIClickCloseIconListener(new OnCloseListener() {
            @Override
            public void onClose() {
                BookCityWindowManager.getInstance().unregisterWindow(4, mCommonWindow);
            }
        });

        mWindowWebView = mCommonWindow.getWebView();
        mWindowWebView.setmIWbViewProgListener(mWebEventCallback);
        mWindowWebView.loadUrl(url);
        BookCityWindowManager.getInstance().setTertiaryJsonCallback(mWebCloseCallback);

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Added hidden; showing it is left to the window's own animation and the window manager.
        mCommonWindow.setVisibility(View.GONE);
        getActivity().addContentView(mCommonWindow, p);
        // Registered under id 4. The close icon unregisters the same instance.
        BookCityWindowManager.getInstance().registerWindow(4, mCommonWindow);
    }

    /**
     * Safe to call when no window exists or it is already detached. The tertiary JSON callback is
     * cleared in every case.
     */
    private void releaseCommonWindow() {
        if (mCommonWindow != null) {
            // Removed from whatever parent addContentView attached it to.
            ViewGroup vg = (ViewGroup) mCommonWindow.getParent();
            if (vg != null) {
                vg.removeView(mCommonWindow);
            }
        }
        mCommonWindow = null;
        mWindowWebView = null;
        BookCityWindowManager.getInstance().setTertiaryJsonCallback((OnJsonCallbackA) null);
    }
	private DictPlugin dictPlugin;
	public static boolean isDictInstalledTest;

	private void openBookBbs() {

		// Runs after 250 ms. The stats cid is the 0-based index plus one, while the URL cid comes
		// from getCurrentChapterId and may be -1.
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
				map.put("bid", String.valueOf(book.getBookItem().mBookID));
				map.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
				BEvent.event("bkmu14", map);

				int cid = getCurrentChapterId();

				String url = URL.URL_BOOK_BBS + book.getBookItem().mBookID + "&cid=" + cid + "&pk=client_readMenu";
				WebNavigator.openWebPageImmediate(getActivity(), url, false,false);

			}
		}, 250);
	}

	/**
	 * Returns the 1-based chapter id, or -1 when the current catalog item is not a ChapterItem.
	 * The instanceof test already excludes null.
	 */
	public int getCurrentChapterId() {
		Object catalogItem = layoutCore.getCatalogItemCur();
		int catalog = -1;
		if (catalogItem != null && catalogItem instanceof ChapterItem) {
			ChapterItem mChapterItem = (ChapterItem) catalogItem;
			catalog = mChapterItem.getId() + 1;
		}
		return catalog;
	}

	public String getCurrentChapterName() {
		Object catalogItem = layoutCore.getCatalogItemCur();
		String name = "";
		if (catalogItem != null && catalogItem instanceof ChapterItem) {
			ChapterItem mChapterItem = (ChapterItem) catalogItem;
			name = mChapterItem.getName();
		}
		return name;
	}

	@Override
	public String onLoadInformationIdeaCountEvent(int minChapIndex, float minPercent, int maxChapIndex,
			float maxPercent) {
		// When the range spans chapters, maxPercent becomes 1.0, so the count runs from minPercent
		// to the end of minChapIndex. The index goes 1-based to the idea manager. Any exception
		// yields "0".
		if (minChapIndex != maxChapIndex) {
			maxPercent = 1.0F;
		}
		int ideaCount = 0;
		try {
			ideaCount = ideaManager.countPercentIdeas(minChapIndex + 1, minPercent, maxPercent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.valueOf(ideaCount);
	}

	@Override
	public void onNightChanged() {
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The landscape orientation sets disable_exit_anim to true for the started activity.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			intent.putExtra("disable_exit_anim", true);
		else {
			intent.putExtra("disable_exit_anim", false);
		}
		super.startActivityForResult(intent, requestCode);
		// Unlike startActivity, this also ends the current reading-duration record.
		bookStatTask.finish(false);
	}

	@Override
	public void startActivity(Intent intent) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			intent.putExtra("disable_exit_anim", true);
		else {
			intent.putExtra("disable_exit_anim", false);
		}
		super.startActivity(intent);
	}
	
	
	
	public void showAutoScrollTip() {
		// Shows the tip at most three times per app version, with the counter starting at the
		// version number. With version 100, the stored values 100, 101 and 102 show the tip and
		// 103 stops it. A stored value below the current version never shows it. parseInt throws
		// if the version string is not numeric.
		int appVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);
		int showTimes =SPHelperTemp.getInstance().getInt("AutoScrollNum", appVersion );
		if (showTimes >= appVersion && showTimes < appVersion + 3) {
			showTimes++;
			SPHelperTemp.getInstance().setInt("AutoScrollNum", showTimes);
			APP.showToast(R.string.tip_auto_scroll);
		}
	}

	public void restoreSystemStatusBar() {
		// Acts only on API level 18, and only when the read config hides the system bar.
		if (Build.VERSION.SDK_INT != 18) {
			return;
		}

		if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
			activity.showSystemStatusBar();
		}
	}

	private boolean isChapFeeBook() {
		// Type 24 marks a chapter-fee book. Null book or book item gives false.
		return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
	}

	private void initDictPlugin() {
		// plugin_dict2 takes precedence. plugin_dict is created and initialised only when dict2 is
		// not installed, so dictPlugin stays null otherwise.
		dict2Plugin = (DictEnginePlugin) PluginFactory.createPlugin("plugin_dict2");
		if (isDict2PluginInstalled()) {
			dict2Plugin.initDictEngine();
		} else {
			dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
			if (isDictPluginInstalled()) {
				DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
				core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + DICT_FILE_NAME);
			}
		}
	}

	private boolean isDictPluginInstalled() {
		// Installed means a non-null plugin, a plugin.meta file in its directory, and isInstall
		// returning true.
		return dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && dictPlugin.isInstall(0.0, false);
	}

	private boolean isDict2PluginInstalled() {
		return dict2Plugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dict2Plugin.isInstall(0.0, false);
	}

	@Override
	public JNIHtmlItem onLoadFeeHtml(int chapIndex) {
		// Returns chapter fee HTML only when every condition holds, otherwise null.
		// isChapFeeBook() must stay ahead of the SerializedEpubBook cast, because the && chain
		// short-circuits before the cast for other book types. With fullFeeHtmlLoad false, only
		// the current chapter qualifies. Effect mode 3 never gets fee HTML.
		return (fullFeeHtmlLoad || book.getChapIndex() == chapIndex) && isChapFeeBook() && !book.isFineBook()
				&& ((SerializedEpubBook) book).needsCatalogChapter(chapIndex)
				&& !FeeManager.isAutoOrderBook(book.getBookItem().mBookID)
				&& ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
						? mPresenter.buildChapterHtml(String.valueOf(book.getBookItem().mBookID), chapIndex) : null;
	}

	/**
	 * 重新加载订阅章节
	 */
	public void reloadFeeChapter(final int chapterIndex) {
		if (!book.isFineBook()) {
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					int[] chaps = null;
					// -1 reloads the current chapter and -2 passes null to reloadFeeHtml. Any
					// other value is taken as 1-based and shifted to 0-based, so chapterIndex 5
					// reloads index 4. The page is refreshed only when reloadFeeHtml reports true.
					if (chapterIndex == -1) {
						chaps = new int[] { book.getChapIndex() };
					} else if (chapterIndex == -2) {
						chaps = null;
					} else {
						chaps = new int[] { chapterIndex - 1 };
					}
					if (layoutCore.reloadFeeHtml(chaps)) {
						layoutCore.onRefreshPage(true);
					}
				}
			});
		}
	}

	@Override
	public boolean onBackPress() {
		// Always consumes the back press.
		finish();
		return true;
	}

	public boolean isBookEmptyOrNull() {

		// True only when book is non-null and is a fine book.
		return book != null && book.isFineBook();
	}

	/**
	 * 关闭底部虚拟按键.
	 */
	public void closeNavigationBarIfHidden() {
		// Leaves the navigation bar alone while any of these four windows is showing.
		if (mControl.isShowing(WindowUtil.ID_WINDOW_SECOND) || mControl.isShowing(WindowUtil.ID_WINDOW_MENU)
				|| mControl.isShowing(WindowUtil.ID_WINDOW_SERACH)||mControl.isShowing(900000004)) {
			return;
		}
		SystemBarUtil.closeNavigationBar(getActivity());
	}

	private boolean shouldShowRelationGuide() {
		// The relation guide needs autoShowMenu and fewer than two recorded shows for this book
		// id.
		return autoShowMenu
				&& TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0) < 2;
	}

	private String buildRenameLog(String dst, String src, boolean isBefore) {
		StringBuilder builder = new StringBuilder();
		builder.append(isBefore ? "Rename Before, " : "Rename After, ");

		builder.append("fileZero=");
		File fileZero = new File(dst);
		// Paths are written only in the "before" entry. The "after" entry lists file flags alone.
		if (isBefore) {
			builder.append(dst);
		}
		builder.append(", isHidden=");
		builder.append(fileZero.isHidden());
		builder.append(", exists=");
		builder.append(fileZero.exists());
		builder.append(", canRead=");
		builder.append(fileZero.canRead());
		builder.append(", canWrite=");
		builder.append(fileZero.canWrite());

		File fileNew = new File(src);
		builder.append(" ； fileNew=");
		if (isBefore) {
			builder.append(src);
		}
		builder.append(", isHidden=");
		builder.append(fileNew.isHidden());
		builder.append(", exists=");
		builder.append(fileNew.exists());
		builder.append(", canRead=");
		builder.append(fileNew.canRead());
		builder.append(", canWrite=");
		builder.append(fileNew.canWrite());
		return builder.toString();
	}

	private void onChapterDownloaded(final int bookId, final int chapterId, boolean previewCostChap) {

		layoutCore.notifyDownLoadChapFinish(true);
	}

	/**
	 * 书籍无权限，弹出对话框
	 */
	private void handleDrmError(final DrmResultInfo resultInfo) {
		APP.hideProgressDialog();
		// Auto-order chapter-fee books skip the dialog. The chapter is bought in the background
		// and the method returns here.
		if (isChapFeeBook() && FeeManager.isAutoOrderBook(resultInfo.bookId)) {
			TaskObserver taskObserver = new TaskObserver() {
				@Override
				public void onUpdate(TaskObservable who, boolean event, Object param) {
					APP.hideProgressDialog();
					if (event) {
						// On success, without a pending resume the book opens from the start. With
						// no book item loaded, the download is reported finished and the fee
						// chapter is reloaded. Otherwise the chapter is reopened. On failure, auto
						// scroll stops and the download is reported failed.
						if (!drmPendingResume)
							openBookFromStart();
						else if (book == null || book.getBookItem() == null) {
							mCachedBookId = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
							onChapterDownloaded(resultInfo.bookId, resultInfo.chapterId, false);
							reloadFeeChapter(resultInfo.chapterId);
						} else {
							openChapterInternal(book.getBookItem().mBookID, resultInfo.chapterId, true);
						}
					} else {
						layoutCore.onStopAutoScroll();
						layoutCore.notifyDownLoadChapFinish(false);
					}
				}

			};
			OpenBookUploader.getInstance().appendRecord(
					"chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + resultInfo.bookId + ",chapter="
							+ resultInfo.chapterId);
			FeeDispatcher.getInstance().requestChapFee(resultInfo.bookId, resultInfo.chapterId, taskObserver, false);
			return;
		}

		String prompt = (StringUtil.isEmpty(resultInfo.msg)) ? getString(R.string.tip_openbook_fail_drm_usr_invalid) : resultInfo.msg;
		final ActivityBase activity = ((ActivityBase) getActivity());
		activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
			@Override
			public void onEvent(int which, Object tag) {
				// Button 13 with status other than 1 or 3 is the free-read choice. A chapter-fee
				// book is reset to position 0 and reopened, and book type 5 jumps to the preview.
				if (which == 13 && 1 != resultInfo.mStatus && 3 != resultInfo.mStatus) {
					Map<String, String> clickMap = new ArrayMap<>();
					clickMap.put("page_type", "reading");
					clickMap.put("page_key", getBookIdString());
					clickMap.put("page_name", getBookName());
					clickMap.put("cli_res_type", "read");
					clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
					clickMap.put("cli_res_name", "drm弹窗");
					BEvent.clickEvent(clickMap, true, null);
					if (isChapFeeBook()) {
						// 打开书籍
						String pos = core.createPosition(0, 0, false);
						if (pos != null) {
							book.setReadPosition(pos);
						}
						openBookFromStart();
					} else {
						if (book.getBookType() == 5) {
							// 跳到預覽頁
							BookBrowserFragment.this.activity.jumpToPreview(book.getBookItem().mBookID, mBookPath);
						}
					}
				} else if (13 == which) {
					Map<String, String> clickMap = new ArrayMap<>();
					clickMap.put("page_type", "reading");
					clickMap.put("page_key", getBookIdString());
					clickMap.put("page_name", getBookName());
					clickMap.put("cli_res_type", "buy_vip");
					clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
					clickMap.put("cli_res_name", "drm弹窗");
					BEvent.clickEvent(clickMap, true, null);
					feeVipClicked = true;
					if (isChapFeeBook()) {
						currentChapterIndex = resultInfo.chapterId;
					}
					String vipUrl = Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.URL_VIP), "pk=CLI_my_vip&pca=reading");
					WebNavigator.openWebPageImmediate(getActivity(),vipUrl, false,false);

				} else {
					boolean isConfirm = which == 11;
					if (isConfirm && !feeKnowOnly) {

						Map<String, String> clickMap = new ArrayMap<>();
						clickMap.put("page_type", "reading");
						clickMap.put("page_key", getBookIdString());
						clickMap.put("page_name", getBookName());
						clickMap.put("cli_res_type", "buy");
						clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
						clickMap.put("cli_res_name", "drm弹窗");
						BEvent.clickEvent(clickMap, true, null);
						// 确认
						if (Device.getNetType() == -1) {
							failOpenWithReason(10);
							if (!isChapFeeBook() || !drmPendingResume) {
								finish();
							}
						} else {
							feeBuyAlreadyDone = true;
							if (isChapFeeBook()) {

								currentChapterIndex = resultInfo.chapterId;
								APP.showProgressDialog(APP.getString(R.string.loading_order),
										new FeeDispatcher.CancelListener() {

											@Override
											public void onCancel(Object tag) {

												super.onCancel(tag);
												if (!drmPendingResume) {
													finish();
												}
											}
										}, null);
								OpenBookUploader.getInstance().appendRecord(
										"chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + resultInfo.bookId + ",chapter="
												+ resultInfo.chapterId);
								FeeDispatcher.getInstance().requestChapFee(resultInfo.bookId, resultInfo.chapterId, null, false);
							} else {
								mIsSerialized = true;
								if(book!=null&&book.getBookItem()!=null){
									String strUrl="iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
									adapter.openUrl(getActivity(),book,strUrl);
								}
							}
						}
					} else {
						if (isConfirm && feeKnowOnly) {
							Map<String, String> clickMap = new ArrayMap<>();
							clickMap.put("page_type", "reading");
							clickMap.put("page_key", getBookIdString());
							clickMap.put("page_name", getBookName());
							clickMap.put("cli_res_type", "know");
							clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
							clickMap.put("cli_res_name", "drm弹窗");
							BEvent.clickEvent(clickMap, true, null);
						} else {
							Map<String, String> clickMap = new ArrayMap<>();
							clickMap.put("page_type", "reading");
							clickMap.put("page_key", getBookIdString());
							clickMap.put("page_name", getBookName());
							clickMap.put("cli_res_type", "cancel");
							clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
							clickMap.put("cli_res_name", "drm弹窗");
							BEvent.clickEvent(clickMap, true, null);
						}
						// Cancel, or the single "know" button, closes the reader except for a
						// chapter-fee book pending resume. TTS stops either way.
						if (!isChapFeeBook() || !drmPendingResume) {
							finish();
						}
						if (ttsController != null) {
							ttsController.stop(BID.TTSStopBy.fee, true);
						}
						if (readMenuBar != null && readMenuBar.isShown()) {
							readMenuBar.refreshChapUI();
						}
					}
				}
			}
		});

		String posTitle = getString(R.string.btn_cancel);
		String neutral = "";
		String negTitle = getString(R.string.drm_error_dialog_positive);
		// feeKnowOnly is read by the listener only when a button is clicked. It must therefore be
		// set here, before showDialog, and is reset on every call.
		feeKnowOnly = false;
		if (1 == resultInfo.mStatus) {
			neutral = getString(R.string.drm_error_dialog_neutral);
		} else if (3 == resultInfo.mStatus){
			posTitle = "";
			neutral = "";
			negTitle = getString(R.string.drm_error_dialog_single_btn);
			feeKnowOnly = true;
		} else if (!drmPendingResume && !book.getBookItem().isMagazine()) {
			neutral = getString(R.string.drm_error_dialog_free_read);
		}

		Map<String, String> showMap = new ArrayMap<>();
		showMap.put("page_type", "reading");
		showMap.put("page_key", getBookIdString());
		showMap.put("page_name", getBookName());
		showMap.put("cli_res_type", "expose");
		showMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
		showMap.put("cli_res_name", "drm弹窗");
		BEvent.showEvent(showMap, true, null);
		activity.getAlertDialogController().showDialog(activity, prompt, getString(R.string.ask_tital), posTitle, neutral, negTitle, true, false);
	}
    private boolean chapPageAdvInserted = false;
    private AbsWindow mSettingWindow;
    public boolean mIsShowing;
    public MotionEvent mLastMotionEvent = null;

    /**
     * For chapter-fee books, the chapter is reopened through openChapterInternal only when a DRM
     * resume is pending, and the upload records are reset first. Otherwise the book is treated as
     * opened at the current index. Other books go through handler message 410.
     */
    private void resumeChapterAfterDrm() {
        if (isChapFeeBook()) {
            if (!drmPendingResume) {
                onBookOpened(currentChapterIndex);
            } else {
                OpenBookUploader.getInstance().clearRecords();
                OpenBookUploader.getInstance().appendRecord("chapFee,resumeDrm,bookId=" + getBookIntId() + ",chapter=" + currentChapterIndex);
                openChapterInternal(getBookIntId(), currentChapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }
    private int drmResTotalLen;
    private int drmReadLen;
    private float mTouchDownY;
    private boolean loadingChapterPerformedOpenBook;
    private boolean mIsFirstLayout;
    private boolean mIsLayoutDone;
    private boolean mIsScrolling;
    private boolean mIsMenuShowing;
    private boolean mIsChapterChanged;

    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            views.add(readMenuBar.getTopView());
        }
        return views;
    }

    /**
     * Collects the bottom views of the menu bar and every window that currently has one. Unlike
     * getTopViews, this returns null instead of an empty list, so callers must check for null.
     */
    public ArrayList<View> getBottomViews() {

        ArrayList<View> views = new ArrayList<>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) {
            views.add(readMenuBar.getBottomView());
        }

        if (baseWindow != null && baseWindow.getBottomView() != null) {
            views.add(baseWindow.getBottomView());
        }

        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null) {
            views.add(autoScrollWindow.getBottomView());
        }

        if (mSettingWindow != null && mSettingWindow.getBottomView() != null) {
            views.add(mSettingWindow.getBottomView());
        }

        if (backgroundThemeWindow != null && backgroundThemeWindow.getBottomView() != null) {
            views.add(backgroundThemeWindow.getBottomView());
        }

        if (currentWindow != null && currentWindow.getBottomView() != null) {
            views.add(currentWindow.getBottomView());
        }

        if (brightnessWindow != null && brightnessWindow.getBottomView() != null) {
            views.add(brightnessWindow.getBottomView());
        }
        if (views.size() <= 0) {
            views = null;
        }

        return views;
    }

    /**
     * Keeps the gap between the active window's bottom and its bottom view constant across
     * relayouts. The gap is measured once, while bottomOffset is still 0. Example: window bottom
     * 1920 and view bottom 1800 give an offset of 120. If the window bottom later becomes 2000,
     * the view moves down by 80.
     */
    public void adjustBottomOffset(View statusView) {

        if (statusView != null
                && statusView.findViewById(android.R.id.content) != null) {

            if (activeWindow != null
                    && activeWindow.getBottomView() != null) {
                if (bottomAdjustEnabled) {
                    // A measured gap of 0 leaves bottomOffset at 0, so the gap is measured again
                    // on the next call.
                    if (bottomOffset == 0) {
                        bottomOffset = activeWindow.getBottom()
                                - activeWindow.getBottomView().getBottom();
                    }
                    int cur = activeWindow.getBottomView().getBottom();
                    int next = activeWindow.getBottom() - bottomOffset;
                    activeWindow.getBottomView().offsetTopAndBottom(next - cur);
                }
            }
        }
    }

    private void fillIdeaBundle(Bundle inBundle) {
        if (book != null && book.getBookItem() != null) {
            IdeaDialog.putBookInfo(inBundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
    }

    /**
     * 是否已显示过删除对话框
     */
    private boolean mChapterDeleteDialogShown = false;

    /**
     * Shown at most once per fragment instance. It appears only when the per-book preference flag
     * is set, the host is an ActivityBase, and the book is a SerializedEpubBook that is not a fine
     * book.
     */
    public void showChapterDeleteDialog() {
        if (!mChapterDeleteDialogShown) {
            final boolean isCanShow = TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIntId(), false);
            if (isCanShow && getActivity() != null && getActivity() instanceof ActivityBase && book instanceof SerializedEpubBook && !book.isFineBook()) {
                mChapterDeleteDialogShown = true;
                ActivityBase activity = (ActivityBase) getActivity();
                AlertDialogController controller = activity.getAlertDialogController();
                ViewGroup view = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
                Util.applyAlertDialogCenterMargin(view);
                TextView textView = (TextView) view.findViewById(R.id.delete_content_show);
                textView.setText(R.string.read_chap_error_delete_content);
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
                // Both listeners report "unshow" only when the box goes from unchecked to checked.
                // The checkbox's own click sees the new state, while the container checks the old
                // state before toggling it.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()){
                            reportDeleteEvent("unshow");
                        }
                    }
                });
                View checkBoxContainer = view.findViewById(R.id.checkbox_container);
                checkBoxContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!checkBox.isChecked()){
                            reportDeleteEvent("unshow");
                        }
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                IDefaultFooterListener listener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int tag, Object object) {
                        switch (tag) {
                            // Tag 11 closes the reader, deletes the book's .zycp files, clears the
                            // per-book flag and reports "confirm".
                            case 11:
                                finish();
                                File tempFileHelper = new File(PATH.getSerializedEpubBookDir(getBookIntId()));
                                if (tempFileHelper.isDirectory()) {
                                    File[] files = tempFileHelper.listFiles(new FilenameFilter() {
                                        @Override
                                        public boolean accept(File dir, String filename) {
                                            return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                                        }
                                    });
                                    for (File file : files) {
                                        file.delete();
                                        if (tempFileHelper.isFile() && tempFileHelper.exists()) {
                                            tempFileHelper.delete();
                                        }
                                    }
                                }
                                TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                                reportDeleteEvent("confirm");
                                break;
                            case 1:
                                break;
                            // Any other tag except 1 counts as cancel. The flag is cleared only if
                            // the box is checked, so the dialog can come back for this book on a
                            // later open.
                            default:
                                boolean delete = checkBox.isChecked();
                                if (delete) {
                                    TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                                }
                                reportDeleteEvent("cancel");
                                break;
                        }
                    }
                };
                controller.setListenerResult(listener);

                controller.showDialogSingle(
                        getActivity(), view, APP.getString(R.string.ask_tital),
                        APP.getString(R.string.btn_cancel), "",
                        APP.getString(R.string.btn_ok), false, true);
            }
        }
    }

    private void reportDeleteEvent(String clickType) {
        if (book != null && book.getBookItem()!= null){
            ArrayMap<String, String> eventRaq = new ArrayMap<>();
            eventRaq.put("page_type", "reading");
            eventRaq.put("page_name", book.getBookItem().mName);
            eventRaq.put("page_key", String.valueOf(book.getBookItem().mBookID));
            eventRaq.put("cli_res_type", clickType);
            BEvent.clickEvent(eventRaq, true, null);
        }
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it are seen here.
     */
    public void setScreenPadding(int[] diffScreenPaddingArray) {
        this.mBasePadding = diffScreenPaddingArray;
    }

    public void resetPageOffset() {
        if (book != null) {
            book.setScrollOffset(0.0F, 0.0F);
        }
    }

    /**
     * A book counts as invalid when it has no item, is a fine book, has mBookOverStatus 1, or has
     * book id 0.
     */
    private boolean isBookInvalid() {
        return book == null || book.getBookItem() == null
                || book.isFineBook() || book.getBookItem().mBookOverStatus == 1
                || book.getBookItem().mBookID == 0;
    }

    /**
     * Whatever getDrmToken appends to tempSb is stored in mCachedBookId only through a posted
     * UI-thread task. The field is therefore written on the UI thread, after this method has
     * already returned the token.
     */
    @Override
    public byte[] loadToken(final int bookIntId, final int chapterId) {
        final StringBuilder tempSb = new StringBuilder();
        byte[] ret = DrmTokenTask.getDrmToken(bookIntId, chapterId, tempSb);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCachedBookId = tempSb.toString();
            }
        });
        return ret;
    }


    /**
     * Both helpers return null while mDialogView is absent. The null is passed straight on to
     * FeeDispatcher.
     */
    public ChapPackDownloadTask.ProgressListener getPaymentHelper() {
        return mDialogView != null ? mDialogView.getDownloadListener() : null;
    }

    public TaskObserver getDrmManager() {
        return mDialogView != null ? mDialogView.getPackFeeListener() : null;
    }

    private void handleChapPackFee(Message msg) {
        if (isChapFeeBook() && msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {
            ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) msg.obj;
            // A start index past the end index is treated as a failed purchase. The toast always
            // shows, but the order dialog is closed and the order page reopened only when the
            // catalog has chapters and the start still falls within the catalog count.
            if (chapPackInfo.startIndex > chapPackInfo.endIndex) {
                APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
                int maxIndex = layoutCore.getCatalogCount();
                if (maxIndex > 0 && chapPackInfo.startIndex <= maxIndex) {
                    // 请关闭下订dialog
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    openOrderPage(0, true);
                }

            } else {
                //判断章节是否在已下章节内
                boolean isExistAll = false;
                if (!StringUtil.isEmpty(chapPackInfo.assetInfo)) {
                    try {
                        // assetInfo is a comma-separated list of "start-end" ranges. Entries
                        // without exactly two parts, and ranges ending before startIndex, are
                        // skipped. For "1-5,8-10" with startIndex 4, chapters 4..5 and 8..10 are
                        // checked.
                        String[] arrayAsset = chapPackInfo.assetInfo.split(",");
                        boolean isBreak = false;
                        for (String subAsset : arrayAsset) {
                            String[] each = subAsset.split("-");
                            if (each.length != 2) continue;
                            int subEnd = Integer.parseInt(each[1].trim());
                            if (subEnd < chapPackInfo.startIndex) continue;
                            int subStart = Integer.parseInt(each[0].trim());
                            if (subStart <= subEnd) {
                                int subBegin = subStart > chapPackInfo.startIndex ? subStart : chapPackInfo.startIndex;
                                for (int i = subBegin; i <= subEnd; i++) {
                                    // Range values are one-based, while needsCatalogChapter takes
                                    // a zero-based index, hence i - 1. Chapter 4 is checked as
                                    // index 3.
                                    if (((SerializedEpubBook) book).needsCatalogChapter(i -1)) {
                                        isBreak = true;
                                        break;
                                    }
                                }
                            }

                            if (isBreak) break;
                        }

                        isExistAll = !isBreak;

                    } catch (Exception e) {
                        // A malformed number counts as "not all present", so the pack download is
                        // dispatched rather than skipped.
                        isExistAll = false;
                    }
                }

                // Only if every chapter from startIndex onward in the listed ranges is already
                // present is the download skipped and the order page reopened. An empty assetInfo
                // always leads to a download.
                if (isExistAll) {
                    // 请关闭下订dialog
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }

                    openOrderPage(0, true);
                } else {
                    FeeDispatcher.getInstance().dispatchChapPackByUrl(1, "", chapPackInfo, getDrmManager(), getPaymentHelper());
                }
            }
        }
    }

    private void requestChapPackDownload() {
        if (isChapFeeBook() && chapterFeeDownloadEnabled && book != null) {
            String taskKey1 = SerializedEpubHelper.chapPackTaskKey3(getBookIdString());
            ReadOrderTask chapOrderTask = ReadOrderTaskManager.getInstance().getTask(taskKey1);
            // A new pack request is made only when neither an order task nor a download task is
            // registered for this book. This keeps requests from being duplicated.
            if (chapOrderTask == null) {
                String taskKey2 = SerializedEpubHelper.chapPackTaskKey1(getBookIdString());
                ReadOrderTask downloadTask = ReadOrderTaskManager.getInstance().getTask(taskKey2);
                if (downloadTask == null) {
                    //本地来判断需要下载的章节所需章节包的开始章节数
                    int chapId = book.getChapIndex();
                    for (; chapId < book.getChapterTotal(); chapId++) {
                        if (!((SerializedEpubBook)book).needsCatalogChapter(chapId)) {
                            continue;
                        }
                        break;
                    }
                    // The request start is one-based. If the current chapter is 3 and chapter 5 is
                    // the first one needed, the request starts at 6. With no chapter needed and 10
                    // chapters in total, it starts at 11.
                    int requestStartChapId = chapId + 1;
                    ChapPackFeeInfo mChapPackInfo = new ChapPackFeeInfo();
                    mChapPackInfo.bookId = getBookIntId();
                    mChapPackInfo.bookName = getBookName();
                    mChapPackInfo.startIndex = requestStartChapId;
                    String url = URL.URL_EBK3_KEY_DOWNLOAD + getBookIdString();
                    url = URL.appendURLParam(url);
                    FeeDispatcher.getInstance().dispatchChapPackByUrl(1, url, mChapPackInfo, getDrmManager(), getPaymentHelper());
                }
            }
        }
    }


    /**
     * The inserted flag is set before loading. Later calls therefore never start a second load for
     * this fragment, even if the first one produced no ad.
     */
    private void insertChapPageAdv() {
        LOG.D("chapad2","insertChapPageAdv mIsChapPageAdvInserted: " + chapPageAdvInserted);

        // Returns early without setting the flag when there is no book item, so a later call can
        // still insert the ad.
        if (chapPageAdvInserted || book == null || book.getBookItem() == null) {
            LOG.D("chapad2","insertChapPageAdv not valid, so return");
            return;
        }

        chapPageAdvInserted = true;

        ChapPageAdvLoader chapPageAdvManger = new ChapPageAdvLoader(layoutCore, book.getBookItem().mBookID);
        chapPageAdvManger.loadAdv();

    }




    private void reportChapAdShowEvent(String adId){
        LOG.D("chapad2","reportChapAdShowEvent mBook: " + book + " adId: " + adId);

        if (book == null ||  book.getBookItem() == null) {
            return;
        }

        String bookId = book.getBookItem().mBookID + "";
        String bookName = book.getBookItem().mName;

        Map<String, String> showParamEvent = new ArrayMap<>();
        showParamEvent.put("page_type", "reading");
        showParamEvent.put("page_name", bookName);
        showParamEvent.put("page_key", bookId);
        showParamEvent.put("cli_res_type", "show");
        showParamEvent.put("block_type", "ad");
        showParamEvent.put("block_id", adId);
        BEvent.showEvent(showParamEvent, true, null);

        LOG.D("chapad2","reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adId);
    }

    private static class CountViewHolder extends IdeaViewHolder {

        public TextView countText;

        private CountViewHolder() {
            super();
        }
    }

    public class IdeaAdapter extends BaseAdapter {

        class AvatarClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                IdeaBase poplistItem = (IdeaBase) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", poplistItem.getUserId());
                // An idea by another user opens with that user's icon and frame URL. The reader's
                // own idea uses the current account avatar and frame.
                bundle.putString("userIcon", poplistItem.isOrthersIdea()?poplistItem.getUserIcon() : Account.getInstance().getAvatar());
                bundle.putString("avatarFrame", poplistItem.isOrthersIdea()? poplistItem.getUserAvatarUrl() :  AvatarFrameManager.getInstance().getFrameData().avatarIcon);
                UrlRouter.openUrlForResultNewActivity(BookBrowserFragment.this.getActivity(), UrlRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
        private ArrayList<IdeaBase> ideaItems;
        private boolean isNight;
        private boolean isFromParagraphClick;
        private AvatarClickListener avatarClickListener = new AvatarClickListener();
        public IdeaAdapter(ArrayList<IdeaBase> items, boolean night, boolean isFromParagraphClick) {
            ideaItems = items;
            this.isNight = night;
            this.isFromParagraphClick = isFromParagraphClick;
        }

        public void setNight(boolean night) {
            this.isNight = night;
        }

        /**
         * Null items clear the list. On the first load or on page 1, the list is replaced by a
         * shallow copy, but only when items is non-empty, so an empty first page keeps the old
         * rows. Later pages append only the entries that Util.getDifferent returns.
         */
        public synchronized void updateItems(ArrayList<IdeaBase> items, int pageIndex) {
            if (items != null) {
                if (ideaItems == null || ideaItems.size() == 0 || pageIndex == 1) {//首次加载或第一页时替换数据
                    if (items.size() > 0) {
                        ideaItems = (ArrayList<IdeaBase>) items.clone();
                    }
                } else {
                    ideaItems.addAll(Util.getDifferent(ideaItems,(ArrayList<IdeaBase>) items.clone()));
                }
            } else {
                ideaItems = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ideaItems == null ? 0 : ideaItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the IdeaBase at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final IdeaBase poplistItem = ideaItems.get(position);
			IdeaViewHolder holder;
			// bindViews stores the holder as the view's tag. The else branch depends on that for
			// every recycled convertView.
			if (convertView == null) {
				holder = new IdeaViewHolder();
				convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
				bindViews(holder, convertView);
			} else {
				holder = (IdeaViewHolder) convertView.getTag();
			}

			// Colors are set on every bind, since a recycled view may have been styled for the
			// other theme.
			if (isNight) {
				holder.nameView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
				holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
			} else {
				holder.nameView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
				holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
			}

			if (poplistItem.isPrivate())
				holder.leftIconView.setVisibility(View.VISIBLE);
			else
				holder.leftIconView.setVisibility(View.INVISIBLE);

			// The paragraph-comment style applies only to public ideas opened from a paragraph
			// click. Every other row hides the level, VIP, author and like views.
			if ((!poplistItem.isPrivate()) && isFromParagraphClick) {
				// 段评的特殊样式
				holder.arrowIconView.setVisibility(View.VISIBLE);
				holder.countView.setVisibility(poplistItem.level > 0 ? View.VISIBLE : View.INVISIBLE);
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.arrowIconView.getLayoutParams();
				if (poplistItem.is_vip) {
					holder.arrowIconView.setImageResource(R.drawable.vip_list);
					rl.rightMargin = Util.dipToPixelRounded(getActivity(), 5);
				} else {
					// The icon and margin are cleared explicitly because holders are reused.
					// Otherwise a non-VIP row could keep a previous row's VIP badge.
					holder.arrowIconView.setImageDrawable(null);
					rl.rightMargin = 0;
				}
				holder.countView.setText("LV" + poplistItem.level);
				// The like button and count appear only when both the circle id and the topic id
				// are present, because the like request posts exactly these two ids.
				if (!TextUtils.isEmpty(poplistItem.getCycleId()) && !TextUtils.isEmpty(poplistItem.getTopicId())) {
					holder.rightIconView.setVisibility(View.VISIBLE);
					holder.timeText.setVisibility(View.VISIBLE);
					if (poplistItem.isAuthor) {
						holder.authorView.setVisibility(View.VISIBLE);
						// A recycled row may still carry ALIGN_PARENT_RIGHT from the branch
						// without a like button. It is cleared before the badge is placed left of
						// the like icon.
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorView.getLayoutParams();
						// clear oldrule
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						// add new rule
						rl1.addRule(RelativeLayout.LEFT_OF, holder.rightIconView.getId());
					} else {
						holder.authorView.setVisibility(View.INVISIBLE);
					}

					if (poplistItem.liked) {
						holder.rightIconView.setImageResource(R.drawable.up_press);
						holder.timeText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					} else {
						holder.rightIconView.setImageResource(R.drawable.up_default);
						holder.timeText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
					}
					holder.rightIconView.setClickable(true);
					bindLikeButton(holder.rightIconView, holder.timeText, holder.countAnimView, poplistItem, position);
					holder.timeText.setText(Util.getFormatNum(poplistItem.likeNum));
					holder.countView.setTag(poplistItem);
					holder.arrowIconView.setTag(poplistItem);

					holder.countView.setOnClickListener(avatarClickListener);
					holder.arrowIconView.setOnClickListener(avatarClickListener);
				} else {
					holder.rightIconView.setVisibility(View.INVISIBLE);
					holder.timeText.setVisibility(View.INVISIBLE);
					if (poplistItem.isAuthor) {
						holder.authorView.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorView.getLayoutParams();
						// Without the like button, the author badge sits at the right edge of the
						// row.
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else {
						holder.authorView.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				holder.rightIconView.setVisibility(View.INVISIBLE);
				holder.timeText.setVisibility(View.INVISIBLE);
				holder.authorView.setVisibility(View.INVISIBLE);
				holder.arrowIconView.setVisibility(View.INVISIBLE);
				holder.countView.setVisibility(View.INVISIBLE);
			}
			holder.nameView.setText(poplistItem.getNickName());// 昵称
			// The formatted remark wins whenever it is non-null.
			holder.contentView.setText(poplistItem.getRemarkFormat() == null ? poplistItem.getRemark() : poplistItem.getRemarkFormat());
			// The divider is hidden only under the last row, and only when there are fewer than 15
			// rows. With 3 rows, row 2 has none; with 20 rows, every row has one.
			holder.dividerView.setVisibility(position == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);
			// 载入头像
			bindAvatar(holder, poplistItem);

			holder.nameView.setTag(poplistItem);
			holder.avatarView.setTag(poplistItem);
			holder.nameView.setOnClickListener(avatarClickListener);
			holder.avatarView.setOnClickListener(avatarClickListener);
			holder.container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openIdeaItem(poplistItem, position);
				}
			});
			return convertView;
		}

		private void bindAvatar(final IdeaViewHolder holder, final IdeaBase poplistItem) {
			String avatar = "";
			if (poplistItem.isOrthersIdea()) {
				avatar = poplistItem.getUserIcon();
			} else {
				avatar = Account.getInstance().getAvatar();
			}
			String s = "";
			if (poplistItem.isOrthersIdea()) {
				s = poplistItem.getUserAvatarUrl();
			} else {
				s = AvatarFrameManager.getInstance().getFrameData().avatarIcon;
			}
			// avatarPath must be set before the request starts. onResponse compares the cache key
			// against it, so a late response for a user this recycled row no longer shows is
			// dropped.
			holder.avatarPath = PATH.getUsrHeadPicPath(avatar);
			// Reset to the default avatar first, so a reused row doesn't keep showing the previous
			// user's picture while the new one loads.
			holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
			holder.avatarView.setFrame(s);
			// The avatar is fetched only when the URL is non-empty and the idea is someone else's
			// or the account has a session. Otherwise the default stays.
			if (!StringUtil.isEmpty(avatar) && (poplistItem.isOrthersIdea() || Account.getInstance().hasSessionInfo())) {
				VolleyLoader.getInstance().get(avatar, holder.avatarPath, new ImageListener() {
					@Override
					public void onErrorResponse(ErrorVolley error) {
					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						if (!BitmapUtil.isInvalid(response.mBitmap) && response.mCacheKey.equals(holder.avatarPath)) {
							// 此处做了处理，防止头像重用
							holder.avatarView.setImageBitmap(response.mBitmap);
						}
					}
				});
			}
		}

		private void bindViews(IdeaViewHolder holder, View convertView) {
			holder.container = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_user);
			holder.avatarView = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
			holder.leftIconView = (ImageView) convertView.findViewById(R.id.iv_permission);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_up);
			holder.rightIconView = (ImageView) convertView.findViewById(R.id.iv_up);
			holder.arrowIconView = (ImageView) convertView.findViewById(R.id.iv_vip);
			holder.countView = (TextView) convertView.findViewById(R.id.tv_level);
			holder.authorView = (ImageView) convertView.findViewById(R.id.iv_author);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			holder.dividerView = convertView.findViewById(R.id.divide_line);
			holder.countAnimView = (TextView) convertView.findViewById(R.id.tv_count_anim);
			// The default avatar drawable is installed only when a row is inflated. bindAvatar
			// later replaces it with a resource or a loaded bitmap.
			Bitmap def = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
			DrawableCover drawable = new DrawableCover(getActivity(), null, def, null, -1);
			holder.avatarView.setImageDrawable(drawable);
			convertView.setTag(holder);
		}

		/**
		 * The click listener is re-set on every bind, so it captures the item and position
		 * currently shown in this row.
		 */
		private void bindLikeButton(final ImageView ivUp, final TextView tvUpCount, final TextView tvCountAnim, final IdeaBase poplistItem, final int position) {
			ivUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
						APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
						return;
					}
					// The button stays disabled while the request is in flight, so repeated taps
					// can't post twice. Only event types 0 and 5 re-enable it.
					ivUp.setClickable(false);
					// The display is optimistic. It shows the count plus or minus one, but
					// poplistItem.liked and likeNum stay unchanged until the server answers with
					// code 0. For example, likeNum 10 and not liked shows 11; a rejected request
					// shows 10 again.
					if (poplistItem.liked) {
						tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum - 1));
						ivUp.setImageResource(R.drawable.up_default);
						tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
					} else {
						tvCountAnim.setVisibility(View.VISIBLE);
						tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum + 1));
						ivUp.setImageResource(R.drawable.up_press);
						tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
						// The floating count rises 20dp while fading out over 300ms. An animated
						// value of 0.5 gives -10dp and alpha 0.5.
						final int translationY = Util.dipToPixelRounded(APP.getAppContext(), 20);
						ValueAnimator va = ValueAnimator.ofFloat(0, 1);
						va.setDuration(300);
						va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								tvCountAnim.setTranslationY((Float) animation.getAnimatedValue() * (-translationY));
								tvCountAnim.setAlpha(1 - (Float) animation.getAnimatedValue());
							}
						});

						va.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								tvCountAnim.setVisibility(View.INVISIBLE);
							}
						});
						va.start();
					}
					Map<String, String> postData = new HashMap<String, String>();
					postData.put("circleId", poplistItem.getCycleId());
					postData.put("topicId", poplistItem.getTopicId());
					// Both ids are put before signParams runs, so it sees the complete map.
					BaseAccountLogin.signParams(postData);
					HttpChannel channel = new HttpChannel();
					channel.setEventListener(new HttpEventListener() {
						@Override
						public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
							switch (eventType) {
							case 0: // 失败
							{
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										ivUp.setClickable(true);
									}
								});
								// poplistItem.liked still holds the state from before the tap, so
								// it picks the cancel-failed or like-failed message.
								if (poplistItem.liked) {
									PluginRely.showToast(R.string.detail_vote_cancel_fail);
								} else {
									PluginRely.showToast(R.string.detail_vote_fail);
								}
							}
								break;
							case 5: {
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										ivUp.setClickable(true);
									}
								});
								// A null body re-enables the button but leaves the optimistic
								// display as it was set at tap time.
								if (data == null)
									return;
								final String strData = (String) data;
								IreaderApplication.getInstance().getHandler().post(new Runnable() {

									@Override
									public void run() {
										try {
											JSONObject temp = new JSONObject(strData);
											int status = temp.optInt("code");
											// Code 0 is the only success case. The model is
											// flipped here, inside the posted runnable, and the
											// click event is logged with the row position.
											if (status == 0) {
												if (poplistItem.liked) {
													poplistItem.liked = false;
													APP.showToast(R.string.detail_vote_cancel_success);
													poplistItem.likeNum--;
													ArrayMap<String, String> map = new ArrayMap<>();
													map.put("page_type", "reading");
													map.put("page_name", "书籍阅读页");
													map.put("page_key", String.valueOf(book.getBookItem().mBookID));
													map.put("cli_res_type", "unlike");
													map.put("cli_res_name", "取消点赞");
													map.put("cli_res_id", poplistItem.getId());
													map.put("cli_res_pos", String.valueOf(position));
													map.put("block_type", "window");
													map.put("block_name", "想法弹窗");
													BEvent.clickEvent(map, true, null);
												} else {
													poplistItem.liked = true;
													APP.showToast(R.string.detail_vote_success);
													poplistItem.likeNum++;
													ArrayMap<String, String> map = new ArrayMap<>();
													map.put("page_type", "reading");
													map.put("page_name", "书籍阅读页");
													map.put("page_key", String.valueOf(book.getBookItem().mBookID));
													map.put("cli_res_type", "like");
													map.put("cli_res_name", "点赞");
													map.put("cli_res_pos", String.valueOf(position));
													map.put("cli_res_id", poplistItem.getId());
													map.put("block_type", "window");
													map.put("block_name", "想法弹窗");
													BEvent.clickEvent(map, true, null);
												}
											} else {
												// The model was never changed, so rewriting likeNum
												// and the icon from poplistItem.liked restores the
												// state from before the tap.
												tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
												if (poplistItem.liked) {
													ivUp.setImageResource(R.drawable.up_press);
													tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
													APP.showToast(R.string.detail_vote_cancel_fail);
												} else {
													ivUp.setImageResource(R.drawable.up_default);
													tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
													APP.showToast(R.string.detail_vote_fail);
												}
											}

										} catch (Exception e) {
											tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
											if (poplistItem.liked) {
												ivUp.setImageResource(R.drawable.up_press);
												tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
												APP.showToast(R.string.detail_vote_cancel_fail);
											} else {
												ivUp.setImageResource(R.drawable.up_default);
												tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
												APP.showToast(R.string.detail_vote_fail);
											}
										}
									}
								});
							}
								break;

							}
						}
					});

					channel.postForm(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), postData);
				}
			});
		}

		private void openIdeaItem(final IdeaBase poplistItem, int position)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			// Private ideas open the local edit dialog; every other idea opens its detail page
			// online.
			if (poplistItem.isPrivate())
			{
				boolean initPublic;
				if (!poplistItem.isPrivate())
				{
					initPublic = true;
				} else
				{
					initPublic = false;
				}
				boolean initRemarkEmpty = TextUtils.isEmpty(poplistItem.getRemark());
				IdeaDialog.IdeaDoneListener listener;
				listener = new IdeaDialog.IdeaDoneListener() {

					@Override
					public void onIdeaDone(String remark, String originText, boolean isOnlyForSelf)
					{

						// Acts only when the remark was cleared or when the text or visibility
						// changed; an unchanged edit is ignored.
						if (TextUtils.isEmpty(remark) || !(remark.equals(poplistItem.getRemark()) && poplistItem
								.isPrivate() == isOnlyForSelf))
						{
							((LocalIdeaBean) poplistItem).summary = originText;
							((LocalIdeaBean) poplistItem).style = System.currentTimeMillis();
							boolean currRemarkEmpty = TextUtils.isEmpty(remark);
							if (poplistItem.isPercent())
							{
								// 不管添加备注与否，都更新本地想法数据库
								((PercentIdeaBean) poplistItem).noteType = isOnlyForSelf ? 1 : 2;
								((PercentIdeaBean) poplistItem).style = System.currentTimeMillis();
								((PercentIdeaBean) poplistItem).remark = remark;
								PercentIdeaDao.getInstance().upsert((PercentIdeaBean) poplistItem);
							} else
							{
								((BookHighLight) poplistItem).mIdea.noteType = isOnlyForSelf ? 1 : 2;
								book.updateIdea((LocalIdeaBean) poplistItem, remark);
							}
							if (poplistItem instanceof BookHighLight)
							{
								ideaManager.removeHighLight(((BookHighLight) poplistItem));
							}
							if (!initPublic && isOnlyForSelf)
							{
								layoutCore.applyConfigChange();
								scheduleRefresh();
							} else
							{
								if (!isOnlyForSelf)
								{
									boolean needIdeaAdd;
									// True when the remark went from empty to non-empty or the
									// item was not public; saveIdea receives the negation.
									if (initRemarkEmpty && !currRemarkEmpty || !initPublic)
									{
										needIdeaAdd = true;
									} else
									{
										needIdeaAdd = false;
									}
									ideaManager.saveIdea((LocalIdeaBean) poplistItem, !needIdeaAdd, null);

									if (poplistItem instanceof PercentIdeaBean && !initPublic)
									{
										ideaManager.updatePercentIdea((PercentIdeaBean) poplistItem, 1);
									}
								} else
								{
									// 仅自己可见
									ideaManager.saveIdea((LocalIdeaBean) poplistItem, true, null);
									// The idea count is only adjusted when the new remark has
									// text.
									if (!currRemarkEmpty)
									{
										ideaManager.adjustIdeaCount((LocalIdeaBean) poplistItem, false);
									}

									if (poplistItem instanceof PercentIdeaBean)
									{
										ideaManager.updatePercentIdea((PercentIdeaBean) poplistItem, 2);
									}
								}
								scheduleRefresh();
								setIdeaContent(remark, originText, isOnlyForSelf);
							}
						}
					}
				};

				// The last argument is true only when the book has a bookItem with a positive
				// mBookID.
				Bundle bundle = IdeaDialog.createArguments(poplistItem.getSummary(), poplistItem.getRemark(), true,
						(book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0));
				fillIdeaBundle(bundle);
				ideaDialog = new IdeaDialog(getActivity(), listener, bundle);
				ideaDialog.show();
				mControl.dissmiss(WindowUtil.ID_WINDOW_THREE);
			} else
			{
				Intent intent = new Intent(getActivity(), ActivityOnline.class);
				if (poplistItem.isOrthersIdea())
				{
					try
					{
						String topicId = poplistItem.getId();
						// The unique value is URL-encoded as UTF-8, which Java always supports; if
						// encoding still throws, no "url" extra is set and the activity starts
						// anyway.
						intent.putExtra(
								"url",
								URL.appendURLParam(String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA"
										+ topicId, topicId, poplistItem.getCycleId(),
										String.valueOf(book.getBookItem().mBookID),
										URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				} else
				{
					try
					{
						String bookid = String.valueOf(book.getBookItem().mBookID);
						intent.putExtra("url", URL.appendURLParam(
								String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bookid, bookid,
										URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				startActivityForResult(intent, 4099);
				Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
			}
			// Both analytics events fire for either branch, but not for a quick click that
			// returned early. book and its bookItem must be non-null here.
			ArrayMap<String, String> params = new ArrayMap<>();
			params.put("idear id", poplistItem.getId());
			params.put("pca", "readingMenu");
			BEvent.event("contEntra_user", params);
			ArrayMap<String, String> elParams = new ArrayMap<>();
			elParams.put("page_type", "reading");
			elParams.put("page_name", "书籍阅读页");
			elParams.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
			elParams.put("cli_res_type", "note");
			elParams.put("cli_res_name", "想法");
			elParams.put("block_type", "window");
			elParams.put("block_name", "想法弹窗");
			elParams.put("cli_res_pos", String.valueOf(position));
			elParams.put("cli_res_id", poplistItem.getId());
			BEvent.clickEvent(elParams, true, null);

		}
	}

	// 加载想法
	private class IdeaLoadCallback implements IdeaManager.IdeaPageListener
	{
		/**
		 * Views are held weakly so a pending load does not keep a closed list alive; once they are
		 * collected the callback does nothing.
		 */
		private WeakReference<ListView> listViewRef;
		private WeakReference<TextView> centerTipRef;
		private WeakReference<Resources> resourcesRef;
		private WeakReference<View> footViewRef;
		private BookmarkWindowListener listener;

		public void setListener(BookmarkWindowListener listener)
		{
			this.listener = listener;
		}

		private boolean fromParagraphClick;

		public IdeaLoadCallback(ListView list, TextView centerTip, Resources resources, View footView,
								boolean fromParagraphClick)
		{
			listViewRef = new WeakReference<>(list);
			centerTipRef = new WeakReference<>(centerTip);
			resourcesRef = new WeakReference<>(resources);
			footViewRef = new WeakReference<>(footView);
			this.fromParagraphClick = fromParagraphClick;
		}

		@Override
		public void onIdeasLoaded(boolean success, ArrayList<IdeaBase> ideaList, int page, int pageTotal,
								  boolean isPageEnd)
		{
			// footViewRef is not part of this check, so its target may already be null below.
			if (listViewRef == null || listViewRef.get() == null || centerTipRef == null || centerTipRef.get() == null
					|| resourcesRef == null || resourcesRef.get() == null)
			{
				return;
			}
			if (success)
			{
				IdeaAdapter ideaAdapter;
				ideaAdapter = getIdeaAdapter(listViewRef.get(), fromParagraphClick);
				if (ideaAdapter != null && ideaList != null && ideaList.size() > 0)
				{
					boolean needSetAdapter = false;
					// Emptiness is checked before updateItems so the listener is told only when
					// the first page fills an empty adapter. setListener must be called before
					// that happens.
					if (ideaAdapter.getCount() == 0)
					{
						needSetAdapter = true;
					}
					ideaAdapter.updateItems(ideaList, page);
					if (needSetAdapter && page == 1)
					{
						listener.onIdeasLoaded(listViewRef.get(), ideaList);
					}
				}
				// The loading footer is added once, after page 1, and only when more pages remain.
				if (!isPageEnd && page == 1)
				{
					showFootLoading(listViewRef.get(), footViewRef.get());
				}
				if (isPageEnd)
				{
					// At the last page, scrolling no longer triggers loads.
					ideaLoadEnd = true;
					// 取消加载更多
					listViewRef.get().setOnScrollListener(null);
					// With 15 or more items, an "end of list" footer is shown; with fewer, the
					// footer is removed. If removal throws, the footer is hidden instead.
					if (ideaAdapter.getCount() >= 15)
					{
						showFootError(listViewRef.get(), footViewRef.get(), APP.getResources().getString(
								R.string.idea_loading_end));
					} else
					{
						if (listViewRef.get().getFooterViewsCount() > 0)
						{
							try
							{
								listViewRef.get().removeFooterView(footViewRef.get());
							} catch (Throwable e)
							{
								if (footViewRef.get() != null)
								{
									footViewRef.get().setVisibility(View.GONE);
								}
							}
						}
					}
				} else
				{
					ideaLoadEnd = false;
				}
				// Only an empty first page with an empty adapter hides the list and shows the
				// central tip.
				if ((ideaList == null || ideaList.size() == 0) && page <= 1 && ideaAdapter.getCount() == 0)
				{
					// 无想法时隐藏列表，显示中心提示
					listViewRef.get().setVisibility(View.INVISIBLE);
					centerTipRef.get().setText(
							resourcesRef.get().getString(R.string.idea_delete_all));
				} else
				{
					centerTipRef.get().setText("");
				}
				// After a successful load the tip is never enabled; it is enabled only when a
				// first page fails and the list is empty.
				centerTipRef.get().setEnabled(false);
			} else
			{
				// A failure also ends loading, so no further page is requested until the retry
				// footer is used.
				ideaLoadEnd = true;
				if (listViewRef.get().getFooterViewsCount() > 0)
				{
					showFootRetry(listViewRef.get(), footViewRef.get(), listener);
				}
				if (page <= 1)
				{
					// 加载失败，但列表已有内容时不显示中心提示
					if (listViewRef.get().getAdapter().getCount() > 0)
					{
						centerTipRef.get().setEnabled(false);
						centerTipRef.get().setText("");
					} else
					{
						centerTipRef.get().setEnabled(true);
						centerTipRef.get().setText(
								resourcesRef.get().getString(R.string.idea_loading_error));
					}
				}
			}
		}
	}

	class GestureHandler extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public void onLongPress(MotionEvent e)
		{
			if (e != null)
			{
				// The layout core gets each gesture first; the default handler runs only if the
				// core did not consume it.
				boolean ret = layoutCore.onLongPress((int) e.getX(), (int) e.getY());
				if (!ret)
				{
					super.onLongPress(e);
				}
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean ret = false;
			if (e1 != null && e2 != null)
			{
				ret = layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(),
						velocityX, velocityY);
				if (ret)
				{
					return ret;
				}
				ret = super.onFling(e1, e2, velocityX, velocityY);
			}
			return ret;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			boolean ret = false;
			if (e1 != null && e2 != null)
			{
				ret = layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(),
						distanceX, distanceY);
				if (ret)
				{
					return ret;
				}
				ret = super.onScroll(e1, e2, distanceX, distanceY);
			}
			return ret;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			boolean ret = false;
			if (e == null)
			{
				return ret;
			}
			ret = layoutCore.onSingleTap((int) e.getX(), (int) e.getY());
			if (ret)
			{
				return ret;
			}
			ret = super.onSingleTapUp(e);
			return ret;
		}

	}

	class TouchGestureDetector extends GestureDetector
	{

		public TouchGestureDetector(GestureDetector.OnGestureListener listener)
		{
			super(getActivity(), listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event == null)
			{
				return false;
			}
			// 引导显示时，点击只关闭引导
			if (guideController != null && guideController.isGuideShowing())
			{
				guideController.dismissAll();
				return true;
			}
			int action = Util.getJNIMotionEventAction(event);
			int x = (int) event.getX();
			int y = (int) event.getY();
			int globalX = x;
			int globalY = y;
			// On SDK 14 and up, the bookView translation is added to the global coordinates; below
			// that they equal the local ones.
			if (Build.VERSION.SDK_INT >= 14)
			{
				globalX = (int) (x + getTranslationByAxis(bookView, true));
				globalY = (int) (y + getTranslationByAxis(bookView, false));
			}
			// The order is layoutCore before the detector, then the detector, then layoutCore
			// after it, and the last step runs only when neither earlier step consumed the event.
			// A detector exception counts as not consumed.
			boolean ret = layoutCore.onTouchEventBeforeGST(x, y, globalX, globalY, action);
			if (ret)
			{
				return true;
			}
			try
			{
				ret = super.onTouchEvent(event);
			} catch (Exception e)
			{
				e.printStackTrace();

			}

			if (ret)
			{
				return true;
			}
			layoutCore.onTouchEventAfterGST(x, y, globalX, globalY, action);
			return false;
		}

	}
}
