/*
 * Gives each screen of the app a shared lifecycle. onCreate builds the message helper,
 * cover-fragment manager and window control and makes the screen APP's current activity;
 * onPostCreate lays the gesture layout and night shadow over the decor view; onContentChanged
 * wires the toolbar. A static started-screen count, raised in onStart and lowered in onStop, tells
 * when the whole app goes to the background or comes back, which sets APP.sIsFontground and
 * mCurrentTime and may open the warm-start ad screen. Back presses, key events and activity
 * results go first to the cover fragments or windows, and what they leave goes to the platform or
 * HandlerMessageHelper. Dialog helpers are built lazily on first use, and restScreenOn,
 * setScreenOn and offScreenOn share mForceScreenOn and one delayed runnable to manage the
 * keep-screen-on flag.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.GuestureLayout;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.util.ArrayList;

import app.ui.statusbar.StatusBarHelper;

/**
 * Base of the app's activities: the message handler (common messages go through a
 * HandlerMessageHelper), the cover fragments, the toolbar, alert and progress dialogs, the night
 * shadow over the window, the back-swipe gesture, the translucent status bar, and the hand-over from
 * the welcome screen. While the app is in the background, mCurrentTime holds when it left.
 */
public class ActivityBase extends ThemeFragmentActivity implements Handler.Callback, IToolbar,
        GlobalObserver.NightChangeObserver {

    /**
     * The ad screen is named by string, not class, and onStart starts it with setClassName against
     * this screen's package.
     */
    private static final String SHOW_AD_ACTIVITY = "com.vellelor.iReader.ui.activity.ShowAdActivity";

    /**
     * When the app last went to the background (or the ad screen last changed state).
     */
    public static long mCurrentTime = System.currentTimeMillis();

    /**
     * Counts screens between onStart and onStop across all instances. Going from 0 to 1 means the
     * app came to the front, and dropping back to 0 means it left.
     */
    private static int sStartedCount = 0;

    protected ZYToolbar mToolbar;

    /**
     * The system's screen-off timeout in ms, as the reader last read it.
     */
    public int mScreenTimeOut;
    /**
     * Set while something (auto reading) needs the screen on regardless of the light-up time.
     */
    public boolean mForceScreenOn;
    /**
     * restScreenOn posts this on the screen's handler so the keep-screen-on flag drops when the
     * light-up time runs out. Each new call removes it first.
     */
    public final Runnable mOffScreenRunnable = new Runnable() {
        @Override
        public void run() {
            offScreenOn();
        }
    };

    private HandlerMessageHelper mHelper;
    protected CoverFragmentManager mFragmentManager;
    protected WindowControl mControl;
    protected ListDialogHelper mListDialogHelper;
    /**
     * Set by screens that were given a new intent while they were open.
     */
    protected boolean mHasNewIntent;
    private AlertDialogController mAlertDialogController;
    private ProgressDialogHelper mProgressDialogHelper;
    private NightShadowView mNightShadowView;
    private GuestureLayout mGuestureLayout;
    private boolean mIsStoped;
    private UIShare.ShareListener mShareListener;
    private OnShareSuccessListener mShareSuccessListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because getHandler and the lifecycle forwards below go through it;
        // getHandler returns null until this line has run.
        mHelper = new HandlerMessageHelper(this, this, this);
        mFragmentManager = new CoverFragmentManager(this);
        mControl = new WindowControl(this);
        // Set here and again in onResume, so a screen that returns to the front becomes current
        // once more.
        setCurrAcvitity();
        // getContentPaddingTop and getStatusBarBgColor are read during super.onCreate of a
        // subclass, so their overrides cannot rely on fields the subclass sets after that call.
        if (isTransparentStatusBarAble()) {
            StatusBarHelper.setTransparentStatusBar(this, getContentPaddingTop(), getStatusBarBgColor());
        }
        // Paired with the unregister at the start of onDestroy; while registered, onNightChanged
        // redraws the shadow view.
        GlobalObserver.getInstance().registerNightChangeObserver(this);
        // The listener is never removed in this class; it forwards every layout pass of the decor
        // view to the onGlobalLayoutChanged hook.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onGlobalLayoutChanged(getWindow().getDecorView());
            }
        });
    }

    /**
     * The back-swipe layout takes over the content first; the night shadow then goes over
     * everything.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When a subclass returns false here, mGuestureLayout stays null and setGuestureEnable
        // does nothing.
        if (isEnableGuesture()) {
            mGuestureLayout = new GuestureLayout(this);
            mGuestureLayout.attachToActivity(this);
        }
        mNightShadowView = new NightShadowView(this);
        ((ViewGroup) getWindow().getDecorView()).addView(mNightShadowView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // a view added over the content (a window) keeps the toolbar already wired
        if (mToolbar == null || mToolbar.getRootView() != getWindow().getDecorView()) {
            initToolbar();
        }
    }

    /**
     * Wires the ZYToolbar of the content, if there is one, to this screen.
     */
    protected void initToolbar() {
        ToolbarManager manager = new ToolbarManager();
        // Returns null when the content has no toolbar. In that case assembleToolbar and the theme
        // view are skipped and mToolbar stays null, so the next onContentChanged tries again.
        mToolbar = manager.attachToolbar(this, getWindow().getDecorView());
        if (mToolbar != null) {
            assembleToolbar();
            // Immersive mode follows the same test that put the content under a transparent status
            // bar in onCreate.
            manager.setImmersive(isTransparentStatusBarAble());
            if (isThemeToolbar()) {
                addThemeView(mToolbar);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs for every screen that attaches to a window, so Device and DisplayUtil are refreshed
        // from the latest one.
        Device.initNotch(this);
        DisplayUtil.update(this);
    }

    /**
     * A screen of the app coming to the front after the app was in the background may show the
     * warm-start ad first.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mIsStoped = false;
        // The post-increment makes the test see the count from before this screen, so only the
        // first screen to start after all had stopped qualifies. For example, screen A stops
        // (count 1 to 0, sIsFontground false) and then starts again (count 0, flag false), so the
        // ad opens if the shelf flag and ad setting allow it. A second screen starting while A
        // runs sees 1 and opens nothing.
        if (sStartedCount++ == 0 && !APP.sIsFontground && APP.isStartBookShelf && isSupportStartShowAd()
                && AdLaunchHelper.isWarmLaunchAdEnable()) {
            startActivity(new Intent().setClassName(this, SHOW_AD_ACTIVITY));
        }
        // Set after the test, so the check above sees the background state that the last onStop
        // left.
        APP.sIsFontground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrAcvitity();
        if (!isAppLockPage()) {
            APP.checkAppLock(this);
        }
        mHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStoped = true;
        // Clamped at 0 so an unmatched stop cannot push the count negative and block the next
        // foreground test. When the last started screen stops, the app is marked background and
        // the time is kept in mCurrentTime.
        if (--sStartedCount <= 0) {
            sStartedCount = 0;
            APP.sIsFontground = false;
            mCurrentTime = System.currentTimeMillis();
        }
        mHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no night change reaches a screen being torn down. The progress
        // dialog is then dismissed before super.onDestroy.
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        if (mProgressDialogHelper != null) {
            mProgressDialogHelper.dismissDialog();
        }
        mHelper.onDestroy();
        // Cleared only if this screen is still current, so a newer screen that set itself in its
        // onResume is not lost.
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Makes this screen the current activity of APP.
     */
    protected void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    public boolean isStoped() {
        return mIsStoped;
    }

    // ---- messages ----

    public Handler getHandler() {
        return mHelper == null ? null : mHelper.getHandler();
    }

    /**
     * Screens handle their own messages here (or in onHandleMessage); what they leave goes to the
     * common handling of HandlerMessageHelper.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler also run its own handleMessage after this callback, so
        // no message is marked fully handled here.
        onHandleMessage(msg);
        return false;
    }

    protected void onHandleMessage(Message msg) {
    }

    // ---- cover fragments and windows ----

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    @Override
    public void onBackPressed() {
        CoverFragmentManager manager = getCoverFragmentManager();
        // A cover fragment that consumes the back press keeps the activity from going back or
        // finishing.
        if (manager != null && manager.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Open windows of WindowControl see key events before the view tree; a true result
        // consumes the event.
        if (mControl != null && mControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CoverFragmentManager manager = getCoverFragmentManager();
        // Results go to the cover fragments first; only those they don't take reach
        // HandlerMessageHelper.
        if (manager != null && manager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only while APP.isInMultiWindowMode is set (by onCustomMultiWindowChanged) does a
        // configuration change drop the list dialog.
        if (APP.isInMultiWindowMode) {
            tryDismissDialog();
        }
    }

    protected void tryDismissDialog() {
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    /**
     * Warns when the shared storage is not available.
     */
    protected void alertSdcard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            APP.showToast(R.string.tip_sdcard_error);
        }
    }

    public void hideSoftInput(Activity activity) {
        // The soft input mode hides the keyboard when the window next gains focus;
        // InputMethodManager hides it at once, but only when some view has focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void finishWithoutAnimation() {
        finish();
        // Must come after finish so the zero transitions replace the exit animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Finishes the welcome screen once this screen is up.
     */
    public void closeWelcomeActivity() {
        if (APP.welcomeActivity != null) {
            // Cleared after finishing so a second call does nothing.
            APP.welcomeActivity.finish();
            APP.welcomeActivity = null;
        }
    }

    // ---- toolbar ----

    @Override
    public void assembleToolbar() {
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onNavigationClick(View navigation) {
        // By default the toolbar's navigation button finishes the screen.
        finish();
    }

    protected boolean isThemeToolbar() {
        return true;
    }

    // ---- dialogs ----

    public AlertDialogController getAlertDialogController() {
        // Created on first use and kept, so all alerts of this screen share one controller and its
        // listener.
        if (mAlertDialogController == null) {
            mAlertDialogController = new AlertDialogController();
        }
        return mAlertDialogController;
    }

    /**
     * The listener of the next alert; it gets the button event and obj.
     */
    public void setDialogEventListener(final IDefaultFooterListener listener, final Object obj) {
        // The wrapper passes obj to the listener instead of the arg the dialog supplies. A null
        // listener makes the button events do nothing.
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object arg) {
                if (listener != null) {
                    listener.onEvent(which, obj);
                }
            }
        });
    }

    private ProgressDialogHelper getProgressDialogHelper() {
        if (mProgressDialogHelper == null) {
            mProgressDialogHelper = new ProgressDialogHelper(this);
        }
        return mProgressDialogHelper;
    }

    public void showProgressDialog(String msg) {
        // Nothing is shown on a finishing screen, though the helper is still created.
        if (!isFinishing()) {
            getProgressDialogHelper().show(msg);
        }
    }

    public void showProgressDialog(String msg, APP.ProgressCancelListener listener, Object param) {
        // The listener is stored even when the screen is finishing and the dialog is not shown.
        getProgressDialogHelper().setDialogListener(listener, param);
        showProgressDialog(msg);
    }

    public void setDialogListener(APP.ProgressCancelListener listener, Object param) {
        getProgressDialogHelper().setDialogListener(listener, param);
    }

    /**
     * The object the progress dialog's cancel listener will get.
     */
    public void setDialogParam(Object param) {
        // The helper is created before the argument is evaluated, so the current cancel listener
        // is read back and set again; only the param changes.
        getProgressDialogHelper().setDialogListener(getDialogProgressListener(), param);
    }

    public void hideProgressDialog() {
        // Does not create the helper just to hide; nothing happens if no dialog was ever asked
        // for.
        if (mProgressDialogHelper != null) {
            mProgressDialogHelper.dismissDialog();
        }
    }

    /**
     * Cancels the progress dialog; its cancel listener is told.
     */
    public void cancelProgressDialog() {
        if (mProgressDialogHelper != null) {
            mProgressDialogHelper.cancel();
        }
    }

    public boolean isShowDialog() {
        return isDialogProgressShown();
    }

    public boolean isDialogProgressShown() {
        // False until a progress dialog has been asked for.
        return mProgressDialogHelper != null && mProgressDialogHelper.isDialogProgressShown();
    }

    public APP.ProgressCancelListener getDialogProgressListener() {
        return mProgressDialogHelper == null ? null : mProgressDialogHelper.getDialogListener();
    }

    public void setOnShareListener(UIShare.ShareListener listener) {
        mShareListener = listener;
    }

    public void setOnShareListener(OnShareSuccessListener listener) {
        mShareSuccessListener = listener;
    }

    // ---- night shadow, gesture, screen ----

    public NightShadowView getNightShadowView() {
        return mNightShadowView;
    }

    @Override
    public void onNightChanged() {
        if (mNightShadowView != null) {
            // The view is null until onPostCreate has run, so a change before then is skipped.
            mNightShadowView.invalidate();
        }
    }

    protected boolean isEnableGuesture() {
        return true;
    }

    public void setGuestureEnable(boolean enable) {
        if (mGuestureLayout != null) {
            mGuestureLayout.setEnableGesture(enable);
        }
    }

    /**
     * Whether the content runs under a transparent status bar.
     */
    public boolean isTransparentStatusBarAble() {
        // SDK 19 is the first level with a translucent status bar. Multi-window mode turns it off,
        // and the same result sets the toolbar's immersive mode.
        return Build.VERSION.SDK_INT >= 19 && isSupportTranslucentBar() && !APP.isInMultiWindowMode;
    }

    protected boolean isSupportTranslucentBar() {
        return true;
    }

    protected int getStatusBarBgColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Top padding the content gets under a transparent status bar; the toolbar pads itself.
     */
    public int getContentPaddingTop() {
        return 0;
    }

    protected boolean isAppLockPage() {
        return false;
    }

    protected boolean isSupportStartShowAd() {
        return true;
    }

    public boolean isReadingPage() {
        return false;
    }

    public boolean phoneHasNav() {
        return DeviceInfor.hasNavigationBar(this);
    }

    /**
     * Keeps the screen on while the user reads: the reader's light-up time (minutes; 0 the system's
     * timeout, 12000 always) counts from the last touch, after which the system timeout
     * (mScreenTimeOut, read by the reader) takes over.
     */
    public void restScreenOn() {
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        // Each call restarts the countdown, so calling this on every touch keeps the screen on for
        // the full light-up time after the last touch.
        handler.removeCallbacks(mOffScreenRunnable);
        int minutes = ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime;
        // A value of 0 or less hands control to the system timeout at once, unless the screen is
        // forced on.
        if (minutes <= 0 && !mForceScreenOn) {
            offScreenOn();
            return;
        }
        setScreenOn();
        // A value of 12000 or more, or forced-on, posts no runnable, so the flag stays. For
        // example, 5 minutes with a 30000 ms system timeout posts after 300000 - 30000 = 270000
        // ms; the system timeout then ends about 5 minutes after the last touch. A system timeout
        // longer than the light-up time gives 0, and the flag drops at once.
        if (minutes < 12000 && !mForceScreenOn) {
            handler.postDelayed(mOffScreenRunnable, Math.max(0, minutes * 60000L - mScreenTimeOut));
        }
    }

    public void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void offScreenOn() {
        // While forced on, the flag stays, so a runnable that fires during that time does nothing.
        if (!mForceScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean isEnableImmersive() {
        // Both the reader setting and the device check must allow it.
        return ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(this);
    }

    public void showSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SystemBarUtil.openNavigationBar(this);
    }

    public void hideSystemStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SystemBarUtil.closeNavigationBar(this, true);
    }

    public void setBrightnessToSystem() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
    }

    /**
     * Applies the reader's brightness setting (the night one in night mode) to this window.
     */
    public void setBrightnessToConfig() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        boolean auto = night ? config.mEnableAutoBrightnessForNight : config.mEnableAutoBrightness;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Auto mode hands brightness back to the system. Otherwise the stored day or night level
        // is used, but a stored 0 or negative value becomes 0.01.
        params.screenBrightness = auto ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(0.01f, night ? config.mBrightnessForNight : config.mBrightness);
        getWindow().setAttributes(params);
    }

    public boolean isScreenPortrait() {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Views along the bottom edge that must stay clear of the navigation bar; none by default.
     */
    public ArrayList<View> getBottomView() {
        return null;
    }

    protected void onGlobalLayoutChanged(View window) {
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // The update goes through onCustomMultiWindowChanged, which stores the mode that
        // isTransparentStatusBarAble and onConfigurationChanged read later.
        onCustomMultiWindowChanged(isInMultiWindowMode);
    }

    public void onCustomMultiWindowChanged(boolean inMultiWindowMode) {
        // A static field on APP, shared by every screen, so one screen's change affects the checks
        // of all the others.
        APP.isInMultiWindowMode = inMultiWindowMode;
        if (mControl != null) {
            mControl.onMultiWindowModeChanged(inMultiWindowMode);
        }
    }
}
