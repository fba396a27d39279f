package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.ui.ReadExperienceManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.tools.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import app.rennelio.ChapterListController;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 电子书阅读界面，包含SurfaceView画布
 */
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {

    public static boolean sBookOpened;

    public LayoutCore layoutCore;

    public BookView bookView;

    /**
     * 控制配置
     */
    public ConfigChanger configChanger;

    private HighLighter highLighter;

    /**
     * 根布局
     */
    private View mRootView;

    private IdeaManager ideaManager;

    private MotionEvent downEvent = null;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent lastTouchEvent = null;

    // 为true时下一帧绘制前重新应用阅读配置
    public static boolean isDebugMode = false;

    private boolean isNightMode;

    /**
     * 搜索器
     */
    private Searcher searcher;

    private TtsPlayController ttsController;

    /**
     * 监听Key
     */
    private View.OnKeyListener keyListener;
    /**
     * 电池与时间广播
     */
    private BroadcastReceiver mReceiver;

    private GestureDetector mGestureDetector;

    /**
     * 电子书信息
     */
    public BaseBook book;
    //云相关
    private BookNoteData alreBexInfo;

    public String mBookPath;

    public boolean isPaused;
    //阅读功能界面
    private IReadWidget mReadWidget;
    private ChapterListController mDialogView;
    private Activity_BookBrowser_TXT activity;
    private GalleryManager galleryManager;
    private boolean isAutoScrolling;
    private boolean autoShowMenu;

    private ImageAdView imageAdView;
    private String bookId;
    private String adId;
    private String bookAdId;
    private long highLightId;

    /**
     * 是否竖排版
     */
    private boolean isVerticalLayout;
    private boolean mIsPaused;

    private boolean isFontDownloadPending;

    private boolean mIsStarted;
    private boolean mIsReady;

    private boolean isAutoBrightness = false;

    private Time mTime = new Time();

    private void initLayoutCore() {
        bookView = (BookView) mRootView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.bookview);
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

    class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // 有弹窗时音量键不交给排版引擎
                    if (mControl.hasShowWindow()) {
                        return false;
                    }
                    break;
            }
            // The Android key event is mapped to the engine's own key code and action.
            int keycode = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keycode, action);
        }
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

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness by reflection, for devices whose platform
     * has the field.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessAvailable() {
            // The field is cached once found. A failed lookup leaves it null, so the lookup is
            // tried again on the next call.
            if (buttonBrightnessField == null) {
                try {
                    final Class<?> layoutParams = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = layoutParams.getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                return false;
            }
            return true;
        }

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float buttonBrightness) {
            // Does nothing unless isButtonBrightnessAvailable has found the field.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, buttonBrightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private int lastTouchX = -1;
    private int lastTouchRawY = -1;

    private int[] mBasePadding = new int[]{0, 0, 0, 0};
    private int mCursorPaddingPx = Util.dipToPixel2(6);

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
        layoutCore.setConfigLineSpaceInnerPer(mConfig_Read.mRead_Style.g * 0.5f);
        layoutCore.setConfigLineSpacePer(mConfig_Read.mRead_Style.g);
        layoutCore.setConfigSectSpaceInnerPer(mConfig_Read.mRead_Style.h);
        layoutCore.setConfigSectSpacePer(mConfig_Read.mRead_Style.h);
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

}
