/*
 * Shows a book, opened from a file path, in a WebView-based reader that loads each chapter as a
 * URL and restores the saved scroll position once the page finishes loading. The book is built in
 * onCreate and starts parsing on resume, and the parser's handler messages drive what happens
 * next: one shows the opening dialog, one delivers a PositionInfo for loadPageAt, and two report
 * failure and finish. A tap in the centre area opens a menu bar whose items open the brightness,
 * zoom, settings and chapter-list windows through mControl, and the close callbacks of those
 * windows restore the full-screen and navigation-bar state. The reading position is saved on
 * pause, on focus loss and on finish, while a per-minute broadcast and a ReadDuration track
 * reading time between onResume and onPause/onStop.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.rennelio.BaseListAdapter;
import app.rennelio.ChapterListController;
import app.rennelio.DragListener;
import app.rennelio.MarkAdapter;
import app.rennelio.NoteAdapter;
import app.rennelio.TreeAdapter;
import chm.ChmItem;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerCheck;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.account.ui.ReadExperienceManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.ui.PageChangeListener;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChmBook;
import com.torbedor.iReader.read.Book.ThreadedParserBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.PositionInfo;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowHTMLZoom;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.ui.window.WindowUtil;

import java.util.ArrayList;

/**
 * HTML书籍阅读器Activity
 * <p>
 * 使用WebView加载HTML文件实现章节阅读功能。
 * 支持阅读进度记录、书签管理、夜间模式、屏幕亮度调节、
 * 屏幕方向切换、章节目录导航等核心功能。
 * </p>
 *
 * @see ThreadedParserBook 使用的书籍解析类
 * @see ConfigChanger 配置变更处理器
 */
public class Activity_BookBrowser_HTML extends ActivityBase implements PageChangeListener {

    // ===== 常量定义 =====
    /** 休息提醒消息ID */
    private static final int MSG_REST_REMIND = 451;

    // ===== 核心数据 =====
    /** 当前打开的书籍 */
    private ThreadedParserBook book;

    // ===== UI组件 =====
    /** 底部栏容器 */
    private LinearLayout bottomLayout;
    /** WebView阅读视图 */
    private BookView_Web bv;
    /** 内容布局（含夜间模式遮罩） */
    private NightShadowFrameLayout mTP;
    /** WebView设置 */
    private WebSettings settings;
    /** WebView客户端（处理URL重定向） */
    private HtmlWebViewClient wvc;
    /** WebView Chrome客户端（处理加载进度） */
    private ProgressWebChromeClient wcc;
    /** 功能导览层 */
    private GuideManager guidLayer;

    // ===== 窗口管理 =====
    /** 顶部/底部菜单栏 */
    private WindowMenu_Bar menuBar;
    /** 章节列表弹窗 */
    private ChapterListController mWinCapterList;
    /** HTML缩放设置窗口 */
    private AbsWindow mHtmlZoomWindow;
    /** 亮度调节窗口 */
    private AbsWindow mBrightWindow;

    // ===== 状态数据 =====
    /** 是否已发送结果 */
    private boolean isSetResult;
    /** 系统默认亮度值 */
    private float mSystemBrightness;
    /** 系统默认屏幕休眠时间 */
    private int mSystemScreenTime;
    /** 保存的滚动Y位置 */
    private float mPageYOffset;
    /** 保存的滚动X位置 */
    private float mPageXOffset;
    /** 保存的URL位置信息 */
    private UrlPosition mUrlPos;
    /** 保存的Bundle状态 */
    private Bundle mBundle;

    // ===== 配置变更器 =====
    /** 配置变更处理器 */
    private ConfigChanger mConfigChanger;

    // ===== 手势和按键 =====
    /** 手势检测器 */
    private GestureDetector mGestureDetector;
    /** 按键监听器 */
    private View.OnKeyListener mKeyListener;

    // ===== 其他组件 =====
    /** 状态栏帮助类 */
    private SystemBarTintManager tintManager;
    /** 加载中提示视图 */
    private View mProgress;
    /** 时间刷新广播接收器 */
    private BroadcastReceiver timeTickReceiver;
    /** 夜间模式遮罩层 */
    private NightShadowFrameLayout mNightShadow;
    /** 阅读时长统计 */
    private ReadDuration mReadStat;

    /**
     * 创建Activity
     * <p>初始化WebView、配置阅读参数、解析传入的书籍信息</p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features can only be requested before content is added to the window.
        super.onCreate(savedInstanceState);

        // 设置布局文件
        setContentView(R.layout.browser_html);

        // 从Intent获取书籍信息，创建和解析Book
        if (book == null) {
            // The file path comes only from the FilePath extra, and the book field starts out
            // null, so this block runs each time the activity is created.
            String file = getIntent().getStringExtra("FilePath");
            // For a missing or empty path, finish is requested and execution continues to
            // createBook; the null check on book further down is what ends onCreate when no usable
            // book was created.
            if (file == null || "".equals(file)) {
                finish();
            }

            // createBook picks a book type for the file, and only a ThreadedParserBook is kept;
            // any other type leaves book null, which leads to the failure toast below.
            BaseBook b = BaseBook.createBook(file);
            if (b instanceof ThreadedParserBook) {
                book = (ThreadedParserBook) b;
            }
        }

        // 横屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 保持亮屏状态
        restScreenOn();

        // 校验书籍信息
        if (book == null) {
            // Returning here skips initViews, so the WebView clients, settings and config changer
            // are never set up for a book that failed to open.
            APP.showToast(R.string.tip_openbook_fail);
            finish();
            return;
        }

        // 初始化配置变更类
        mConfigChanger = new ConfigChanger();
        // 初始化视图
        initViews();

        // With isSetResult false, saveProgressAndResult sets result code 4 when the activity
        // finishes.
        isSetResult = false;

        // 重置菜单标签静态变量
        WindowUIChapList.gTabIndex = 1;
        // The chapter-list window keeps its tab and list positions in static fields; resetting
        // them here opens it on tab index 1 with the bookmark and note lists at the start for this
        // book, instead of carrying over positions from a previous book.
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;

        // The duration tracker is created only once here, and it gets its book id and source in
        // onResume just before each start call.
        mReadStat = ReadDuration.create().setReadType("read").setBookType("chm");
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * Activity恢复时的处理
     * <p>设置状态栏、亮度窗口、定时任务等</p>
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The content layout is padded by the status bar height on each resume so the page starts
        // below the bar; onConfigurationChanged repeats this after a rotation or resize.
        int paddingTop = DisplayUtil.getStatusBarHeight();
        mTP.setPadding(0, paddingTop, 0, 0);
        // 设置字体最小
        settings.setMinimumLogicalFontSize(16);

        // 读取系统亮度
        mSystemBrightness = readSystemBrightness() / 255f;

        // Parsing is started only once; the handler passed in receives messages 400 to 403, which
        // handleMessage turns into the opening dialog, the first page load or a failure exit. A
        // resume after parsing has begun does not restart it.
        if (!book.isStarted()) {
            book.startParsing(getHandler());
        }

        // 设置可以缩放的选项
        settings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);

        // Zoom support and the built-in zoom controls both follow mEnableChmZoom, the same flag
        // that the zoom window's check box changes.
        settings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);

        // initRestReminder removes any pending reminder before it schedules one, so repeated
        // resumes do not stack reminders.
        initRestReminder();
        // 设置窗口亮度
        applyWindowBrightness();
        // 设置状态栏
        applySystemBarMode();

        // 注册时间变化广播接收器
        registerTimeTickReceiver();
        // 菜单护眼模式
        refreshMenuBarEyeProtect();
        // Opening the book in ExperienceOpenBookManager here is paired with the closeBook call in
        // onPause.
        ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());

        // 关闭导航栏
        closeNavigationBarIfHidden();

        // Book id and source fall back to 0 and -1 when there is no book item, and the id is
        // passed as a string, so id 1024 becomes "1024".
        mReadStat.setBookId(getBookId() + "").setBookSource(getBookSource());
        // Each resume starts a timing segment, which onPause pauses and onStop finishes.
        mReadStat.start();

    }

    /**
     * 关闭虚拟导航栏（如果菜单栏和遮罩窗口都未显示）
     */
    public void closeNavigationBarIfHidden() {
        // The navigation bar is hidden only when neither the menu nor a second-level window such
        // as brightness or zoom is on screen.
        boolean needClose = !mControl.isShowing(WindowUtil.ID_WINDOW_SECOND) && !mControl.isShowing(WindowUtil.ID_WINDOW_MENU);
        if (needClose) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    /**
     * 刷新菜单栏护眼模式状态（图标）
     */
    private void refreshMenuBarEyeProtect() {
        AbsWindow winMenuBar = mControl.getMenuWindows();
        // Only a WindowMenu_Bar has the eye-protection icon, so other menu windows, or no menu at
        // all, are skipped.
        if (winMenuBar != null && winMenuBar instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) winMenuBar).refreshEyeProtectImage();
        }
    }

    /**
     * Activity暂停时的处理
     * <p>保存阅读进度、取消定时任务、停止阅读统计</p>
     */
    @Override
    protected void onPause() {

        // 保存阅读进度
        book.saveReadState(bv, bv.getHorizontalScrollPercent(), bv.getVerticalScrollPercent());

        // The reminder is cancelled while paused and scheduled again from its full interval by
        // initRestReminder on the next onResume, so any pause restarts the countdown.
        cancelRestReminder();
        //移除广播接收器
        unregisterTimeTickReceiver();
        super.onPause();

        // closeBook takes the current user name and balances the openBook call made in onResume.
        ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(),
                book.getBookItem(), false);
        //阅读时长统计暂停
        mReadStat.pause();
    }

    /**
     * Activity停止时的处理
     * <p>完成阅读统计</p>
     */
    @Override
    protected void onStop() {
        super.onStop();
        // finish(false) closes the reading segment that onResume started and onPause paused; a
        // later onResume starts a new segment on the same tracker.
        mReadStat.finish(false);
    }

    /**
     * Activity结束时的处理
     * <p>保存进度、清理资源</p>
     */
    @Override
    public void finish() {
        // 退出时保存阅读进度并释放book
        saveProgressAndResult();
        // Progress is saved and the book closed before super.finish, while the view and book still
        // exist; failure messages, the dialog cancel and the menu exits all end up here.
        super.finish();
    }

    /**
     * 初始化休息提醒
     * <p>启动定时休息提醒，并读取系统屏幕休眠时间</p>
     */
    private void initRestReminder() {
        // 休息提醒
        getHandler().removeMessages(MSG_REST_REMIND);
        // mRestMindTime is counted in minutes: 30 schedules the reminder 30 × 60000 = 1,800,000 ms
        // later, and 0 or less schedules nothing.
        long time = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (time > 0) {
            getHandler().sendEmptyMessageDelayed(MSG_REST_REMIND, time * 60000);
        }

        // 屏幕常亮
        try {
            // The system screen-off timeout is read into mSystemScreenTime; if the setting is
            // missing, the exception is printed and restScreenOn is skipped for this call.
            mSystemScreenTime = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消休息提醒
     */
    private void cancelRestReminder() {
        getHandler().removeMessages(MSG_REST_REMIND);
    }

    /**
     * 消息处理入口
     * <p>处理书籍加载与休息提醒等消息，无法处理的由父类处理</p>
     *
     * @param m 消息对象
     * @return true表示已处理
     */
    @Override
    public boolean handleMessage(Message m) {
        // Messages handled here keep isDone true; any other what value goes to the base handler,
        // and a false result from it is passed back to show the message was not handled.
        boolean isDone = true;
        switch (m.what) {

            // Message 400 shows the opening dialog, whose cancel listener finishes the activity,
            // and then rechecks whether the navigation bar can be hidden.
            case 400:
                showProgressDialog(getResources().getString(R.string.opening_tip), new ProgressCancelListener(), null);
                closeNavigationBarIfHidden();
                break;

            // Message 401 carries the start position as a PositionInfo; its chapter URL and scroll
            // percentages go to loadPageAt along with the book's saved zoom. A null position loads
            // nothing, but gesture and key handling are still created here, so taps made before
            // this message cannot open the menu.
            case 401:
                hideProgressDialog();
                PositionInfo pos = (PositionInfo) m.obj;
                if (pos != null) {
                    loadPageAt(pos.mChapPos, pos.mOffsetX, pos.mOffsetY, book.getBookItem().mReadZoom);
                }
                // 初始化手势检测器
                initGestureDetector();
                initKeyListener();
                break;

            // Messages 402 and 403 differ only in the toast text; both close the dialog and
            // finish, which also saves state and closes the book through saveProgressAndResult.
            case 402:
                hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail);
                finish();
                break;

            case 403:
                hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail_nosupport);
                finish();
                break;

            // When the reminder fires, the rest screen opens with the book name and id when they
            // are known, and the next reminder is scheduled from the current setting, so a changed
            // interval takes effect from here and a setting of 0 stops the cycle.
            case MSG_REST_REMIND:
                Intent intent = new Intent();
                intent.setClass(this, Activity_RestMinder.class);
                if (book != null && book.getBookItem() != null) {
                    intent.putExtra("bname", book.getBookItem().mName);
                    intent.putExtra("bid", book.getBookItem().mBookID);
                }
                startActivity(intent);
                getHandler().removeMessages(MSG_REST_REMIND);
                long time = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (time > 0) {
                    getHandler().sendEmptyMessageDelayed(MSG_REST_REMIND, time * 60000);
                }
                break;
            // This message only rechecks whether the navigation bar can be hidden.
            case 920008:
                closeNavigationBarIfHidden();
                break;
            default:
                isDone = false;
                break;
        }

        if (!isDone) {
            if (!super.handleMessage(m)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化视图组件
     * <p>初始化WebView、WebViewClient、WebChromeClient及WebSettings</p>
     */
    private void initViews() {
        // The view has to exist before settings is read from it, and both onResume and loadPageAt
        // use settings, so initViews must run before either of them.
        bv = (BookView_Web) findViewById(R.id.bookview);
        mTP = (NightShadowFrameLayout) findViewById(R.id.brower_html_id);
        bv.setLongClickable(true);

        // The view client keeps link navigation inside this view, and the chrome client restores
        // the scroll position once loading reaches 100.
        wvc = new HtmlWebViewClient();
        wcc = new ProgressWebChromeClient();
        settings = bv.getSettings();

        bv.setWebViewClient(wvc);
        bv.setWebChromeClient(wcc);

        // 设置WebSettings
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // With LOAD_NO_CACHE and the cache cleared below, pages are not served from the WebView
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadsImagesAutomatically(true);
        bv.clearCache(true);
        bv.setHapticFeedbackEnabled(false);
    }

    /**
     * 初始化按键监听器
     * <p>提供空操作的按键监听（可扩展）</p>
     */
    private void initKeyListener() {
        // NoOpKeyListener returns false for every key, so onKeyDown and onKeyUp go on to their own
        // handling; the listener is only installed once the first page position has arrived.
        mKeyListener = new NoOpKeyListener();
    }

    /**
     * 初始化手势检测器
     * <p>使用MenuGestureListener处理菜单呼出</p>
     */
    private void initGestureDetector() {
        // The detector is built only after the first position message; until then
        // dispatchTouchEvent finds no detector and passes touches straight through.
        mGestureDetector = new ReadGestureDetector(this, new MenuGestureListener());
    }

    /**
     * 自定义手势检测器
     * <p>触摸事件直接交给父类处理</p>
     */
    protected class ReadGestureDetector extends GestureDetector {
        public ReadGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * 菜单手势监听器
     * <p>处理WebView区域的点击事件，触发菜单栏显示</p>
     */
    protected class MenuGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * 按下事件处理
         * <p>九宫格中心区域点击时呼出菜单</p>
         */
        @Override
        public boolean onDown(MotionEvent ev) {
            // 点击落在已显示的菜单栏内时不处理
            if (menuBar != null && menuBar.isShown() && menuBar.contains(ev.getX(), ev.getY())) {
                // A touch inside a visible menu bar is left to the bar, so it is not read as a
                // request to toggle the menu.
                return false;
            }

            // GestureArea maps the tap into one of nine areas of the view; only Nine_Five opens
            // the menu, and every other area is ignored here.
            GestureArea.Area area = GestureArea.getArea(GestureArea.AreaType.Nine, bv.getWidth(), bv.getHeight(),
                    (int) ev.getX(), (int) ev.getY());
            switch (area) {
                case Nine_Five:
                    // Links and images, plain or inside anchors, are left to the WebView so a tap
                    // on them navigates instead of opening the menu; a null hit result or any
                    // other type opens the menu.
                    WebView.HitTestResult result = bv.getHitTestResult();
                    if (result != null) {
                        switch (result.getType()) {
                            case WebView.HitTestResult.ANCHOR_TYPE:
                            case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                                //点击超链接或图片，都跳过，不触发
                                break;
                            default:
                                openMenu();
                        }
                    } else {
                        openMenu();
                    }
                    break;
                default:
                    break;
            }
            // Each return in onDown is false, so the detector does not claim the touch and
            // dispatchTouchEvent normally hands events on to the WebView for scrolling and link
            // taps.
            return false;
        }
    }

    /**
     * 空操作按键监听器
     * <p>不处理任何按键</p>
     */
    protected class NoOpKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Every key code reaches the default branch and returns false.
            switch (keyCode) {
                default:
                    return false;
            }
        }
    }

    /**
     * WebView的Chrome客户端
     * <p>页面加载完成后恢复滚动位置</p>
     */
    protected class ProgressWebChromeClient extends WebChromeClient {

        boolean isLoading = false;

        public ProgressWebChromeClient() {
        }

        /**
         * 进度变化处理
         * <p>加载完成后恢复保存的滚动位置</p>
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The progress can report 100 more than once for one load, and restoreScrollPosition
            // copes with that by clearing the offsets only after a scroll on a page whose height
            // held steady.
            if (newProgress >= 100) {
                // 加载完成
                isLoading = false;

                restoreScrollPosition();
            }
        }

        /**
         * 恢复滚动位置
         * <p>页面加载完成后滚动到保存的位置偏移量</p>
         */
        private void restoreScrollPosition() {
            // The offsets are used as scroll percentages; a load that passed 0, 0 scrolls to the
            // top-left corner.
            float x = mPageXOffset;
            float y = mPageYOffset;

            int height = bv.getContentHeight();
            // A content height of 0 means the page has no layout yet, so nothing scrolls and the
            // offsets stay for the next progress callback.
            if (height > 0) {
                bv.scrollToPercent(x, y);
                // 跳转成功后删除距离偏移，防止重复跳转
                if (height == bv.getContentHeight()) {
                    // When the height is the same before and after the scroll (2000 and 2000), the
                    // offsets are cleared. When it grew (2000 then 2600), they are kept so the
                    // next callback scrolls again.
                    mPageXOffset = mPageYOffset = 0;
                }
            }
        }
    }

    /**
     * 章节跳转
     * <p>加载指定URL，并记录加载完成后要恢复的滚动偏移</p>
     *
     * @param url       跳转URL
     * @param scrollX   X偏移
     * @param scrollY   Y偏移
     * @param readZoom  阅读缩放比例
     */
    private void loadPageAt(String url, float scrollX, float scrollY, int readZoom) {
        // The offsets are stored before loadUrl because the chrome client reads them when this
        // load reaches 100; callers passing 0, 0 open the page at its top.
        mPageXOffset = scrollX;
        mPageYOffset = scrollY;
        BookItem item = book.getBookItem();

        // chm 需要设置初始化值
        if (readZoom > 0) {
            // Only a positive zoom is applied: the first page passes the book's saved mReadZoom,
            // while the chapter, bookmark and home jumps pass -1 and keep the current zoom.
            bv.setZoom(readZoom);
        }

        // 设置默认编码
        if (item.mCharset != null) {
            // The charset is set before loadUrl so that it applies to this page; a null charset
            // leaves the previous default encoding in place.
            settings.setDefaultTextEncodingName(item.mCharset);
        }

        bv.loadUrl(url);
    }

    /**
     * WebView客户端
     * <p>处理URL重定向和页面缩放变化</p>
     */
    protected class HtmlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A page that is still loading is stopped first, so the old load does not continue
            // alongside the new one.
            if (view.getProgress() < 100) {
                view.stopLoading();
            }
            // 章节跳转
            view.loadUrl(url);
            // Returning true after loading the URL here keeps every link inside this WebView
            // instead of passing it to another app.
            return true;
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);

            // The WebView scale is a factor and the view stores a percentage, so a pinch to 1.5
            // records zoom 150.
            bv.setZoom((int) (newScale * 100));
        }


    }

    /**
     * 页面变化回调
     * <p>关闭导航栏</p>
     */
    @Override
    public void onPageChanged() {
        closeNavigationBarIfHidden();
    }

    /**
     * 加载中提示框取消监听
     * <p>退出阅读终端，同时执行finish操作</p>
     */
    protected class ProgressCancelListener implements APP.CancelListener {

        @Override
        public void onCancel(Object c) {
            // Cancelling the opening dialog finishes the activity, which also saves and closes the
            // book through saveProgressAndResult.
            finish();
        }
    }

    /**
     * 应用系统栏模式（手机模式）
     * <p>根据配置切换全屏或显示状态栏</p>
     */
    private void applySystemBarMode() {
        // This is skipped while the menu is showing, because opening the menu leaves full screen
        // and the menu's close callback restores it on its own.
        if (!mControl.hasShowMenu()) {
            // With system bars hidden, the window goes full screen and tintManager is created;
            // openMenu and the menu's close callback use tintManager only under this same setting.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                tintManager = SystemBarUtil.getSystemBar(this, false);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                SystemBarUtil.setSystemBarNoFull(this);
            }
        }
    }

    /**
     * 注册系统时间刷新广播接收器
     * <p>每分钟上报一次阅读记录</p>
     */
    private void registerTimeTickReceiver() {

        // A new receiver is built on each call and replaces the previous reference; onPause
        // unregisters it before the next resume creates another.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ACTION_TIME_TICK arrives once a minute, and each tick saves one unit of reading
                // for the current book item; with no book or no item, nothing is saved.
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    if (book == null) {
                        return;
                    }
                    BookItem item = book.getBookItem();
                    if (item != null) {
                        ReadExperienceManager.getInstance().saveReadRecord(item.mName, item.mFile, item.mBookID, 1);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // Time tick broadcasts are delivered only to receivers registered in code, not to ones
        // declared in the manifest, which is why the receiver is registered at runtime here.
        registerReceiver(timeTickReceiver, filter);
    }

    /**
     * 取消系统时间刷新广播接收器
     */
    private void unregisterTimeTickReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught so that pausing still completes, and the reference is left unchanged in
            // that case.
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 书签操作
     * <p>调用ChmBook的removeBookMark处理当前页书签</p>
     */
    private boolean addBookmark() {
        // This cast relies on book being a ChmBook, as do the chapter, home and bookmark
        // operations elsewhere in this activity.
        ChmBook b = (ChmBook) book;
        return b.removeBookMark(bv);
    }

    /**
     * 打开底部操作菜单
     * <p>创建并显示菜单栏窗口，支持阅读相关操作</p>
     */
    private void openMenu() {
        LOG.I("LOG", "-------onMenuOpened---------");
        // Opening the menu works as a three-way toggle: a showing guide is dismissed first, an
        // open menu is closed next, and a new menu bar is built only when neither applies.
        if (null != guidLayer && guidLayer.isGuideShowing()) {
            guidLayer.dismissAll();
        } else if (mControl.canCloseMenu()) {
            mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
        } else if (mControl.canOpenMenu()) {
            final WindowMenu_Bar windowMenu = new WindowMenu_Bar(this);
            // menuBar is kept so that onDown can ignore taps inside it, getBottomView can report
            // it and onGlobalLayoutChanged can move its eye-protection button; onClosed sets it
            // back to null.
            menuBar = windowMenu;
            windowMenu.isImmersive = isEnableImmersive();

            // 同步系统状态栏状态
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                // With system bars configured hidden, the status bar is shown again for the menu
                // and the bar is padded by the header height; onClosed reverses this.
                SystemBarUtil.setSystemBarEnabled(tintManager, true);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                windowMenu.setBarPadding(IMenu.MENU_HEAD_HEI);
            }

            // 初始化菜单
            windowMenu.setMenus(IMenu.initReadHTMLMenu());
            // 菜单消息处理
            windowMenu.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(int idWin, int idItem, int width, int height) {
                    // Bar item ids are numbered separately from onClickItem below, so id 3 here
                    // adds a bookmark while id 3 there opens the brightness window.
                    switch (idItem) {
                        case 1:// 返回书架
                            BEvent.event("bkmu01");
                            // The menu is dismissed first and finish runs 200 ms later through the
                            // handler, so the dismissal runs before the activity closes.
                            mControl.dissmiss(idWin);
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 200);
                            break;

                        case 5:// 护眼模式开关
                            // Eye protection is flipped from the current config value, and the
                            // icon is then refreshed to match the new state.
                            boolean yes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
                            Util.changeProtectEyesMIUILocal(!yes);
                            windowMenu.refreshEyeProtectImage();
                            break;

                        case 7:// 护眼模式设置页面
                            mControl.dissmiss(idWin);
                            Intent intentSet = new Intent(Activity_BookBrowser_HTML.this, ActivitySettingProtectEyes.class);
                            APP.startActivity(intentSet);
                            Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in, R.anim.push_left_out);
                            break;

                        case 11:
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;

                        case 16:// 书签
                            Activity_BookBrowser_HTML.this.addBookmark();
                            // 书签任务
                            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_7);

                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;

                        case 3: // 书签：添加书签
                            // A true result from bindWebView shows the failure toast and skips the
                            // titled bookmark; only a false result leads to addBookmarkWithTitle,
                            // and a false result from that also shows the toast.
                            if (book.bindWebView(bv)) {
                                int fail = R.string.toast_read_add_mark_fail;
                                APP.showToast(getResources().getString(fail));

                            } else {
                                if (!Activity_BookBrowser_HTML.this.addBookmarkWithTitle()) {
                                    int fail = R.string.toast_read_add_mark_fail;
                                    APP.showToast(getResources().getString(fail));
                                }
                            }
                            // The feature task is recorded whether or not the bookmark was added.
                            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_7);

                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;

                        case 4: // 头部：顶部窗口
                            // The width of 130 dp is converted to pixels for the head menu, and
                            // the bar height from this callback plus the result of bindWebView are
                            // passed to it as well.
                            int wid = Util.dipToPixel(APP.getAppContext(), 130);
                            ReadHeadMenu pop = new ReadHeadMenu(book);
                            pop.show(Activity_BookBrowser_HTML.this, mControl, this,
                                    false, false, false, false, height, wid, book.bindWebView(bv));
                            break;

                        case 19: //夜间模式
                            // Night mode is chosen from the general config's current state: when
                            // it is off, the shadow and the config are both switched on, and when
                            // it is on, both are switched off.
                            if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                                mNightShadow.setSwitch(true);
                                mConfigChanger.enableNightMode(true, false);
                            } else {
                                mNightShadow.setSwitch(false);
                                mConfigChanger.enableNightMode(false, false);
                            }
                            break;
                        default:
                            break;
                    }
                }

            });
            windowMenu.setIWindowMenu(new IWindowMenu() {

                @Override
                public void onLongClickItem(MenuItem item, View view) {

                }

                @Override
                public void onClickItem(MenuItem item, View view) {
                    if (item == null) {
                        return;
                    }
                    switch (item.mId) {

                        case 3:// 亮度
                            showBrightnessWindow();
                            break;

                        case 7: // 阅读设置
                            // The settings screen opens 300 ms later with setting_type set to chm
                            // and a left-push transition.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Activity_BookBrowser_HTML.this,
                                            ActivityReaderSetting.class);
                                    intent.putExtra("setting_type", "chm");
                                    startActivity(intent);
                                    Util.overridePendingTransition(Activity_BookBrowser_HTML.this, R.anim.push_left_in,
                                            R.anim.push_left_out);
                                }
                            }, 300);
                            break;

                        case 5:// 目录
                            // The navigation bar is hidden first, and the chapter list is built
                            // 200 ms later.
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showChapterList();
                                }
                            }, 200);
                            break;

                        case 10:// 主页
                            // The home position is resolved to a loadable path and opened at its
                            // top, with the current zoom kept by passing -1.
                            ChmBook b = (ChmBook) book;
                            loadPageAt(b.resolveFilePath(b.getHomePosition()), 0, 0, -1);
                            break;

                        case 12:// 下一章节
                            gotoNextChapter();
                            break;

                        case 9: // 屏幕旋转
                            toggleScreenOrientation();
                            break;

                        case 11:// 回退
                            // 回退前保持当前缩放比例
                            bv.setInitialScale((int) (bv.getScale() * 100));
                            bv.goBack();
                            break;

                        case 13:
                            showZoomWindow();
                            break;
                        default:
                            break;
                    }
                }
            });
            windowMenu.setListenerWindowStatus(new ListenerWindowStatus() {

                @Override
                public void onOpened(int idWin) {

                }

                @Override
                public void onClosed(int idWin) {
                    // 状态栏
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        // On close, full screen is restored only when system bars are configured
                        // hidden; the navigation bar is hidden unless a second window is still
                        // open, and menuBar is cleared.
                        SystemBarUtil.setSystemBarEnabled(tintManager, false);
                        Activity_BookBrowser_HTML.this.clearFullScreenFlag();
                    }
                    if (!mControl.isShowing(WindowUtil.ID_WINDOW_SECOND)) {
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                    }
                    menuBar = null;
                }

            });

            // The navigation bar is shown before the menu appears; the delayed show below waits
            // 100 ms in immersive mode and 0 ms otherwise.
            SystemBarUtil.openNavigationBar(Activity_BookBrowser_HTML.this);

            // 显示
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The open-or-close state is checked again when the delayed task runs, since
                    // another call may have changed it in the meantime; a menu already open by
                    // then is closed instead of shown twice.
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                    } else if (mControl.canOpenMenu()) {
                        mControl.show(WindowUtil.ID_WINDOW_MENU, windowMenu);
                        windowMenu.GonePackOrder();
                        book.getBookItem();

                        //关闭tts
                        windowMenu.goneTTS();
                    }
                }
            }, windowMenu.isImmersive ? 100 : 0);
        }
    }

    private boolean addBookmarkWithTitle() {
        ChmBook b = (ChmBook) book;
        // The bookmark title prefers the page title; a null or empty title falls back to the
        // chapter name parsed from the view, or to an empty string when no chapter matches.
        String bt = bv.getTitle();
        if (bt == null || bt.equals("")) {
            ChmItem tmp = (ChmItem) b.parseChapter(bv);
            bt = tmp == null ? "" : tmp.mName;
        }

        return b.bindWebViewNamed(bv, bt);
    }

    /**
     * 清除强制非全屏标志位
     */
    private void clearFullScreenFlag() {
        // Called when the menu closes with system bars hidden, undoing the
        // FLAG_FORCE_NOT_FULLSCREEN that was set when the menu opened.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * 显示缩放设置窗口
     */
    private void showZoomWindow() {
        WindowHTMLZoom win = new WindowHTMLZoom(this);
        // The window is kept in mHtmlZoomWindow only while it is open, so getBottomView can
        // include it; onClosed clears the field again.
        mHtmlZoomWindow = win;
        win.isImmersive = isEnableImmersive();

        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int idWin) {

            }

            @Override
            public void onClosed(int idWin) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                mHtmlZoomWindow = null;
            }
        });

        win.setZoomClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Button tags are -1 for zoom out and 1 for zoom in, and any other tag does
                // nothing.
                int id = (Integer) v.getTag();
                switch (id) {
                    case -1:
                        bv.zoomOut();
                        break;
                    case 1:
                        bv.zoomIn();
                        break;
                    default:
                        break;
                }
            }
        });

        win.setListenerCheck(new ListenerCheck() {
            @Override
            public void onCheck(View v, boolean isCheck) {
                // The config changer stores the new flag, and the settings are then reapplied from
                // the config rather than from isCheck, so the WebView matches the value that was
                // saved.
                mConfigChanger.enableChmZoom(isCheck);
                settings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                settings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                // The content description records the new state, for example ending in on when the
                // box is checked.
                Util.setContentDesc(v, "zoom_two_finger_disable/" + (isCheck ? "on" : "off"));
            }
        });
        // 显示遮罩窗口
        mControl.show(WindowUtil.ID_WINDOW_SECOND, win);

    }

    /**
     * 显示亮度窗口
     */
    private void showBrightnessWindow() {
        WindowReadBright win = new WindowReadBright(this);
        // Like the zoom window, this one is held in a field only while open, so getBottomView can
        // report it.
        mBrightWindow = win;
        win.isImmersive = isEnableImmersive();

        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int idWin) {

            }

            @Override
            public void onClosed(int idWin) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                mBrightWindow = null;
            }
        });

        boolean enableSysBright;
        int bright;
        // Night mode reads its own auto flag and brightness level; the stored fraction is scaled
        // for the window, so 0.6 becomes 60.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            enableSysBright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            bright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            enableSysBright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            bright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        win.init(100, 10,
                bright, 1, enableSysBright);

        // 使用夜间主题时同步夜间模式状态
        boolean hasNight = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");

        // The general night flag is forced to match whether the theme name starts with the prefix
        // checked on the line above; outside night mode, the theme is also stored as the read
        // style.
        ConfigMgr.getInstance().getGeneralConfig().changeNight(hasNight);

        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        win.setListenerBright(new ListenerBright() {

            @Override
            public void onSwitchSys(boolean isCheck) {
                // After the toggle, the window brightness follows the stored flag: auto uses the
                // system value read on resume, and manual uses the configured level.
                mConfigChanger.enableAutoBrightness(isCheck);
                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                    applyAutoBrightness();
                } else {
                    applyWindowBrightness();
                }
            }

            @Override
            public void onSwitchNight(boolean isCheck) {

            }

            @Override
            public void onChangeBright(float value) {

                // Moving the slider turns the window's system switch off and stores value / 100 as
                // the brightness, so 45 becomes 0.45. If auto brightness was on, it is switched
                // off in the config and the switch is updated before the manual level is applied.
                win.setEnableSysBright(false);
                mConfigChanger.brightnessTo(value / 100.f);

                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                    mConfigChanger.enableAutoBrightness(!ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                    win.onChangeSysSwitchPDF(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                applyWindowBrightness();

            }
        });
        // 显示遮罩窗口
        mControl.show(WindowUtil.ID_WINDOW_SECOND, win);
        win.goneNight();
        win.showPDFSystemLight();

    }

    /**
     * 应用窗口亮度
     * <p>调整Activity窗口的亮度参数</p>
     */
    private void applyWindowBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams lps = getWindow().getAttributes();
        float brightness;
        if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
            // Auto mode uses the system brightness scaled in onResume; a system value of 128 gives
            // 128 / 255 ≈ 0.50.
            brightness = mSystemBrightness;
        } else {
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        // Values under 0.03 are raised to 0.03 so the window never drops below that level; a
        // stored 0.01, or a failed read that gave 0, both end up at 0.03.
        if (brightness < 0.03f) {
            brightness = 0.03f;
        }
        lps.screenBrightness = brightness;
        window.setAttributes(lps);
    }

    /**
     * 读取系统亮度值
     *
     * @return 系统当前亮度值
     */
    private int readSystemBrightness() {
        // The value starts at 0, so a missing or unreadable setting yields 0, which is raised to
        // 0.03 when it is applied.
        int nowBrightnessValue = 0;
        ContentResolver res = getContentResolver();
        try {
            nowBrightnessValue = Settings.System.getInt(res, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    /**
     * 应用自动亮度
     * <p>使用系统默认亮度</p>
     */
    private void applyAutoBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams lps = getWindow().getAttributes();
        // The system brightness read in onResume is an integer setting, usually from 0 to 255,
        // scaled there to a window fraction from 0 to 1.
        if (mSystemBrightness < 0.03f) {
            // The clamp writes back into mSystemBrightness, so later uses see at least 0.03 until
            // the next onResume reads the value again.
            mSystemBrightness = 0.03f;
        }
        lps.screenBrightness = mSystemBrightness;
        window.setAttributes(lps);
    }

    /**
     * 跳转到下一章
     * <p>查找当前章节的后续章节并跳转</p>
     */
    private void gotoNextChapter() {
        ChmBook b = (ChmBook) book;
        // The current chapter is parsed from what the view shows and then looked up in the
        // flattened chapter list.
        ChmItem curr = (ChmItem) b.parseChapter(bv);
        ArrayList<ChapterItem> chapters = book.getChapters(true);
        if (chapters != null) {
            int size = chapters.size();
            int index = chapters.indexOf(curr);
            // With 5 chapters, index 2 gives 3 and index 4 gives -1, so nothing loads after the
            // last chapter; a chapter that is not found gives -1 + 1 = 0, so the first chapter
            // opens.
            index = index + 1 < size ? index + 1 : -1;
            if (index >= 0) {
                ChmItem next = (ChmItem) chapters.get(index);
                // The next chapter opens at its top, with the current zoom kept.
                loadPageAt(b.resolveFilePath(next.getPath()), 0, 0, -1);
            }
        }
    }

    /**
     * 切换屏幕方向
     * <p>多窗口模式下禁止操作</p>
     */
    private void toggleScreenOrientation() {
        // In multi-window mode, only a toast is shown and the orientation is left unchanged.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
        } else {
            // The config changer receives the current requested orientation, and the orientation
            // is then requested again; the setRequestedOrientation override replaces the LANDSCAPE
            // argument with the direction now stored in the config.
            mConfigChanger.screenDirectionTo(getRequestedOrientation());
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * 显示章节列表窗口
     */
    private void showChapterList() {
        // An existing controller is reused; onClosed clears the field, so a new controller is
        // built for the next opening.
        if (mWinCapterList == null) {
            mWinCapterList = new ChapterListController(this);
        }
        mWinCapterList.setWindowStatusListener(new ListenerWindowStatus() {
            @Override
            public void onOpened(int idWin) {

            }

            @Override
            public void onClosed(int idWin) {
                // Closing the list collapses every expanded chapter in the book's list, so no
                // chapter keeps an expanded flag into the next opening.
                ArrayList<ChapterItem> chaps = book.getChapters(true);
                int size = chaps == null ? 0 : chaps.size();
                for (int i = 0; i < size; i++) {
                    ChmItem item = (ChmItem) chaps.get(i);
                    if (item.isExpanded()) {
                        item.setExpanded(false);
                    }
                }
                mWinCapterList = null;
            }
        });

        mWinCapterList.setListener(new DragListener() {

            @Override
            public void onItemMoved(Object item, Object notesHolder, int pos) {
                // onItemMoved acts as the item-selected callback here, and the adapter that sent
                // it decides whether item is a chapter or a bookmark.
                ChmBook b = (ChmBook) book;
                // TreeAdapter rows are ChmItem chapters: a leaf opens its page at the top, while a
                // parent expands or collapses in place.
                if (notesHolder instanceof TreeAdapter) {
                    BaseListAdapter adapter = (BaseListAdapter) notesHolder;

                    ChmItem parent = (ChmItem) item;
                    // 无子章节时直接跳转
                    if (!parent.hasChildren()) {
                        loadPageAt(b.resolveFilePath(parent.getPath()), 0, 0, -1);
                    } else if (parent.hasChildren()) {

                        // 增加/删除 二级目录
                        int n = parent.mLevel + 1;
                        // n is the level of the direct children, one deeper than the parent.
                        if (parent.isExpanded()) {

                            ArrayList<ChmItem> deletes = new ArrayList<ChmItem>();
                            // Collapse removes every row after the parent up to the next row on
                            // the same or a shallower level, deeper descendants included, so a
                            // collapse clears nested expansions from the view.
                            for (int i = pos + 1; i < adapter.getCount(); i++) {
                                ChmItem newItem = (ChmItem) adapter.getItem(i);
                                if (newItem.mLevel <= parent.mLevel) {
                                    break;
                                }
                                deletes.add(newItem);
                            }

                            adapter.getItems().removeAll(deletes);
                        } else {

                            // Expanding scans the full chapter list from just after the parent and
                            // inserts, collapsed and in order, only the rows exactly one level
                            // deeper, right after the tapped row. A level-1 parent at row 4 gets
                            // its level-2 children at rows 5, 6 and so on. Scanning stops at the
                            // next chapter on the parent's own level, and grandchildren appear
                            // only when their own parent expands.
                            int start = book.getChapters(true).indexOf(parent) + 1;
                            int k = 0;
                            for (int i = start; i < book.getChapters(true).size(); i++) {
                                ChmItem newItem = (ChmItem) book.getChapters(true).get(i);
                                if (newItem.mLevel == n) {
                                    newItem.setExpanded(false);
                                    adapter.getItems().add(k + pos + 1, newItem);
                                    k++;
                                } else if (newItem.mLevel == parent.mLevel) {
                                    break;
                                }
                            }
                        }
                        // The flag is flipped after the rows change, so the next tap takes the
                        // other branch, and notifyDataSetChanged redraws the list.
                        parent.setExpanded(!parent.isExpanded());
                        adapter.notifyDataSetChanged();

                    }
                } else if (notesHolder instanceof MarkAdapter) {
                    // Bookmark rows open the bookmark's stored position at the top of the page,
                    // with the current zoom kept.
                    BookMark mark = (BookMark) item;
                    loadPageAt(b.resolveFilePath(mark.mPositon), 0, 0, -1);
                }
            }

            @Override
            public void onItemDropped(Object item, Object listView, int pos) {
                // Dropping an item in the bookmark list opens the bookmark's menu, while drops in
                // the note list do nothing.
                if (listView instanceof NoteAdapter) {

                } else if (listView instanceof MarkAdapter) {
                    mWinCapterList.showMarkMenu(Activity_BookBrowser_HTML.this, item);
                }
            }
        });
        // The chapter currently shown in the view is passed to the list along with the size of
        // mNightShadow, or 0 by 0 when it is null.
        ChmBook b = (ChmBook) book;
        ChmItem item = (ChmItem) b.parseChapter(bv);
        mWinCapterList.showChmChapters(mControl, book, item,
                mNightShadow != null ? mNightShadow.getWidth() : 0,
                mNightShadow != null ? mNightShadow.getHeight() : 0);
    }

    /**
     * 键盘事件处理
     * <p>先通过mKeyListener处理，未处理的交给父类</p>
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // While the guide is showing, back closes it and the volume keys are swallowed; other keys
        // continue as usual.
        if (null != guidLayer && guidLayer.isGuideShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guidLayer.dismissAll();
                return ret;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return ret;
            }
        }

        // The key listener is asked first and stops the event when it returns true;
        // NoOpKeyListener never does, so keys go on to super.
        if (mKeyListener != null) {
            ret = mKeyListener.onKey(null, keyCode, event);
            if (ret) {
                return ret;
            }
        }

        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    /**
     * 按键抬起事件处理
     * <p>处理菜单键呼出菜单</p>
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;
        if (mKeyListener != null) {
            ret = mKeyListener.onKey(null, keyCode, event);
            if (ret) {
                return ret;
            }
        }

        // The hardware menu key toggles the reader menu when it is released, after the key
        // listener has declined it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openMenu();
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * 触摸事件分发
     * <p>处理引导浮层和手势检测</p>
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 按下时重置屏幕常亮
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each touch-down calls restScreenOn before any other handling.
            restScreenOn();
        }

        // A showing guide takes the whole touch and is dismissed; otherwise a true result from the
        // detector consumes the event, and everything else goes through normal dispatch to the
        // WebView.
        if (null != guidLayer && guidLayer.isGuideShowing()) {
            guidLayer.dismissAll();
        } else if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
        return true;

    }

    /**
     * 按键事件分发
     * <p>按键时重置屏幕常亮，菜单显示时处理返回键</p>
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 按下任意键时重置屏幕常亮
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            restScreenOn();
        }
        // In immersive mode, back with the menu open closes the menu and then finishes the
        // activity after 100 ms, rather than only closing the menu.
        if (mControl.isShowing(WindowUtil.ID_WINDOW_MENU)) {
            if (isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
                return true;
            }
        }

        // The window controller gets keys before the activity, so open windows can react to them
        // first.
        if (mControl.dispathKey(event)) {
            return true;
        } else if (super.dispatchKeyEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置请求的屏幕方向
     * <p>将阅读配置中的方向转换为Activity的方向常量</p>
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // The config direction overrides the argument: 0 requests portrait, 1 requests landscape,
        // and any other value keeps the requested orientation, which is landscape from both
        // onCreate and the toggle.
        switch (ConfigMgr.getInstance().getReadConfig().mScreenDirection) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            default:
                break;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * 保存进度并设置结果
     * <p>保存当前阅读位置、关闭book、设置结果码</p>
     */
    private void saveProgressAndResult() {
        // The position is saved as scroll percentages before the book is closed.
        if (book != null) {
            book.saveReadState(bv, bv.getHorizontalScrollPercent(), bv.getVerticalScrollPercent());
            book.closeBook();
        }

        if (!isSetResult) {
            // Result code 4 is set when no result has been set earlier.
            setResult(4);
            isSetResult = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取书籍ID
     */
    private int getBookId() {
        if (book != null) {
            BookItem item = book.getBookItem();
            if (item != null) {
                return item.mBookID;
            }
        }
        return 0;
    }

    /**
     * 获取书籍来源
     */
    private int getBookSource() {
        if (book != null) {
            BookItem item = book.getBookItem();
            if (item != null) {
                return item.mBookSrc;
            }
        }
        return -1;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isReadingPage() {
        // Tells the base activity that this screen is a reading page.
        return true;
    }

    @Override
    public void onCustomMultiWindowChanged(boolean inMultiWindowMode) {
        super.onCustomMultiWindowChanged(inMultiWindowMode);
        refreshMultiWindowLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus also saves the position, in addition to the saves in onPause and finish.
        if (book != null && bv != null && !hasFocus) {
            book.saveReadState(bv, bv.getHorizontalScrollPercent(), bv.getVerticalScrollPercent());
        }

        // Regaining focus lays out the open windows again for the current multi-window state.
        if (hasFocus) {
            // 根据窗口模式重新定位窗口
            refreshMultiWindowLayout();
        }
    }

    /**
     * 根据多窗口模式变化重新定位已打开窗口
     */
    private void refreshMultiWindowLayout() {
        if (mControl != null && mControl.hasShowWindow()) {
            // Only windows that are currently shown are repositioned, and the immersive flag is
            // passed along for their layout.
            mControl.resetByMultiWindow(isEnableImmersive());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 【分屏】如果有目录弹窗，屏幕变化后需要reset位置
        if (APP.isInMultiWindowMode && mWinCapterList != null) {
            // In multi-window mode, an open chapter list is told about the configuration change so
            // it can reposition itself.
            mWinCapterList.onConfigurationChanged(newConfig);
        }
        if (mControl != null && mTP != null) {
            int paddingTop = DisplayUtil.getStatusBarHeight();
            // The status bar padding is applied again, as in onResume, after the configuration
            // changes.
            mTP.setPadding(0, paddingTop, 0, 0);
        }
    }

    /**
     * 获取所有底部浮窗
     * <p>收集菜单栏、缩放窗口、亮度窗口的底部视图</p>
     *
     * @return 底部视图列表，无则返回null
     */
    @Override
    public ArrayList<View> getBottomView() {
        // Bottom views are collected from the menu bar, zoom window and brightness window while
        // each one is open. An empty result is returned as null rather than as an empty list, so
        // callers must check for null.
        ArrayList<View> mBottomViewList = new ArrayList<>(2);
        if (menuBar != null && menuBar.getBottomView() != null) {
            mBottomViewList.add(menuBar.getBottomView());
        }
        if (mHtmlZoomWindow != null && mHtmlZoomWindow.getBottomView() != null) {
            mBottomViewList.add(mHtmlZoomWindow.getBottomView());
        }
        if (mBrightWindow != null && mBrightWindow.getBottomView() != null) {
            mBottomViewList.add(mBrightWindow.getBottomView());
        }
        if (mBottomViewList.size() == 0) {
            mBottomViewList = null;
        }
        return mBottomViewList;
    }

    /**
     * 全局布局变化回调
     * <p>当菜单栏显示时，同步调整护眼模式按钮位置</p>
     *
     * @param window DecorView
     */
    @Override
    protected void onGlobalLayoutChanged(View window) {
        super.onGlobalLayoutChanged(window);

        if (menuBar != null) {
            // Layout changes move the eye-protection button only while the menu bar is open.
            menuBar.fixProtectEyePosition();
        }
    }

    /**
     * 保存的URL位置信息
     * <p>保存章节URL和当前滚动位置</p>
     */
    protected class UrlPosition {
        String url;
        float scrollX;
        float scrollY;
    }
}
