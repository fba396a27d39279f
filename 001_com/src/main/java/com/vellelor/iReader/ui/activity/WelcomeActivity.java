/*
 * Runs the splash screen that holds the user until a set of startup conditions is met, then hands
 * off to the bookshelf. Conditions are bits: requiredFlags collects those that apply to this
 * launch (network prompt, background init, splash ad, third-party login), doneFlags records those
 * finished, and every path that finishes one sends message 15, which launches once all required
 * bits are done. onAttachedToWindow starts the chain: network prompt, then permissions, then
 * initAndStart, whose background thread builds the bookshelf intent and sets FLAG_INIT. The lower
 * overrides point this activity's resources, theme, inflater, class loader and service intents at
 * the application's.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ResultCallback;
import com.torbedor.iReader.account.PlatformLoginManager;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.AppLaunchRecorder;
import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.ui.CloudSyncGuidePresenter;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginResources;
import com.torbedor.iReader.plugin.PluginClassLoader;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.ToastHelper;
import com.torbedor.nocket.service.NocketService;
import com.torbedor.iReader.plugin.service.PluginIntentResolver;
import permission.PermissionUtils;
import app.reader.util.NightModeHelper;
import app.ui.statusbar.StatusBarHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;

/**
 * Registered as a night-mode observer in onCreate and removed in onDestroy; night changes replay
 * the splash view's night animation.
 */
public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver {
    /**
     * Static, so it is shared by every instance; true between onPause and the next onResume.
     */
    public static boolean paused = false;
    public static final String needStartBookShelf = "needStartBookShelf";

    /**
     * Each flag is a distinct bit, so they combine with |. For example requiredFlags = FLAG_INIT |
     * FLAG_NET_PROMPT = 12 is satisfied only once doneFlags holds both bit 4 and bit 8.
     */
    private static final int FLAG_LOGIN = 1;
    private static final int FLAG_AD = 2;
    private static final int FLAG_INIT = 4;
    private static final int FLAG_NET_PROMPT = 8;

    /**
     * Holds the incoming intent until the background thread in initAndStart replaces it with a
     * bookshelf intent carrying the original data and extras; message 15 falls back to it when the
     * splash view supplies no intent.
     */
    private Intent launchIntent;
    /**
     * True from onStop until the next onStart; while true, message 15 will not launch.
     */
    private boolean stopped;
    /**
     * Set on the first successful launch check so later 15 messages cannot launch a second time.
     */
    private boolean launched;
    private ISplashView splashView;
    private AdProxy adProxy;
    private AccountProxy accountProxy;
    private AlertDialogController dialogController;

    /**
     * Both masks are written on the main thread, in callbacks and on the background thread started
     * by initAndStart.
     */
    private int doneFlags = 0;
    private int requiredFlags = 0;

    /**
     * Built with no explicit Looper, so it runs on the thread that constructs the activity; the
     * splash view, callbacks and background thread all post here.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleWelcomeMessage(msg);
        }
    };

    /**
     * 支付宝第三方登录回调
     */
    private ResultCallback alipayCallback = new ResultCallback() {
        @Override
        public void onStart() {
            String content = APP.getString(R.string.use_alipay);
            APP.showToast(content);
        }

        @Override
        public void onResult(boolean result, int retCode) {
            // FLAG_LOGIN is set whether login succeeded or failed, so a failed login still lets
            // the launch check pass.
            String content = result ? APP.getString(R.string.alipay_login_success) : APP.getString(R.string.alipay_login_failed);
            doneFlags |= FLAG_LOGIN;
            APP.showToast(content);
            handler.sendEmptyMessage(15);
        }

        @Override
        public void onError() {
            // The error path also counts login as done and re-runs the launch check.
            doneFlags |= FLAG_LOGIN;
            handler.sendEmptyMessage(15);
        }
    };

    /**
     * 请求权限回调
     */
    private PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {
        @Override
        public void onResult(boolean result) {
            // On denial the theme and current-activity registration are restored before the dialog
            // listing the still-denied permissions; startup does not continue from here, only a
            // granted result reaches initAndStart.
            if (!result) {
                APP.initTheme();
                setCurrentActivity();
                String[] lostPermission = PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS);
                PermissionUtils.showPermissionDialog(lostPermission);
            } else {
                initAndStart();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.time("welcome onCreate");
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        // A launcher intent arriving with FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task
        // was resumed, so this instance closes at once instead of showing the splash again.
        if (getIntent() != null && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
                && (isLauncherIntent(getIntent()))) {
            finish();
        } else {
            setCurrentActivity();
            accountProxy = ProxyFactory.createProxy(AccountProxy.class);
            accountProxy.loadAccount();

            PluginManager.installAdPlugin();
            adProxy = ProxyFactory.createProxy(AdProxy.class);
            // A third-party splash view is requested only when APP.enableThirdAd allows it for the
            // current user; its timeout comes from preferences, defaulting to 1000.
            if (APP.enableThirdAd(accountProxy.getUserName())) {
                splashView = adProxy.getSplashView(this, handler);
                if (splashView != null) {
                    splashView.setAdTimeout(SPHelper.getInstance().getInt("thirdAdTimeOut", 1000));
                }
            }
            // Falls back to WelcomeAdView when no splash view was obtained or it is not a View,
            // because setContentView below casts it to View.
            if (splashView == null || !(splashView instanceof View)) {
                splashView = new WelcomeAdView(this, handler);
            }

            LOG.d("ad2 welcome oncreate mWelcomeAdView: " + splashView);
            splashView.startNightAnim();
            setContentView((View) splashView);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().getDecorView().setBackgroundDrawable(null);

            stopped = false;

            launchIntent = getIntent();
            StatusBarHelper.setDarkFontMode(this, true);

            GlobalObserver.getInstance().registerNightChangeObserver(this);

            // The network prompt becomes a requirement only if it has not already been accepted
            // with its persistent choice.
            final boolean isAllowConnNet = NetWarnDialog.isNetWarnShown();
            if (!isAllowConnNet) {
                requiredFlags |= FLAG_NET_PROMPT;
            }

            // FLAG_INIT is required on every launch that reaches here, so the launch waits for the
            // background thread in initAndStart.
            requiredFlags |= FLAG_INIT;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The startup chain begins here rather than in onCreate, so dialogs are shown only once
        // the window is attached.
        checkPrivacyAndPermissions();
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.setCurrentActivity();
        // On return from a stop: with all permissions granted, either resend the launch check
        // (nothing required) or rerun the prompt/permission chain; with permissions still missing,
        // show the explanation only when no network prompt is pending.
        if (stopped) {
            stopped = false;
            String[] lostPermission = PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS);
            if (lostPermission == null || lostPermission.length == 0) {
                if (requiredFlags == 0) {
                    handler.sendEmptyMessage(15);
                } else {
                    checkPrivacyAndPermissions();
                }
            } else if (lostPermission.length > 0) {
                if ((requiredFlags & FLAG_NET_PROMPT) != FLAG_NET_PROMPT || (doneFlags & FLAG_NET_PROMPT) == FLAG_NET_PROMPT) {
                    PermissionUtils.showPermissionExplanationDialog(lostPermission, null);
                }
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.setCurrentActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        this.setCurrentActivity();
        LOG.E("splash", "welcome onResume");

        // If the splash view reports the ad was entered, returning here opens the bookshelf unless
        // it is already running.
        if (splashView.isEnterAd()) {
            if (!ActivityBookShelf.isRunning) {
                Intent intent = new Intent(this, ActivityBookShelf.class);
                intent.putExtra("fromActivityWeb", true);
                startActivity(intent);
                Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        NightModeHelper.reset();
    }

    @Override
    protected void onPause() {
        LOG.E("splash", "welcome onPause");
        paused = true;
        // Status bar heights are captured on pause; initStatusBarHeights computes them only once.
        initStatusBarHeights();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Pending launch checks are dropped while stopped; onStart resends 15 when nothing remains
        // required.
        handler.removeMessages(15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCurrentActivity();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // getNavigationBarColor exists only from API 21, hence the version check.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemBarUtil.setDefaultNavigationBarColor(getWindow().getNavigationBarColor());
        }
    }

    /**
     * Dispatches handler messages: 15 is the launch check, 22 and 24 settle the ad requirement, 2
     * shows a toast; other codes are ignored.
     */
    protected void handleWelcomeMessage(Message msg) {
        switch (msg.what) {
            case 15:
                // Once the ad has been clicked, pending launch checks are removed and no launch
                // happens from this message.
                if (splashView.isClickedAdv()) {
                    handler.removeMessages(15);
                } else if ((doneFlags & requiredFlags) == requiredFlags && !stopped) {
                    splashView.cancelAdlistener();
                    if (!launched) {
                        launched = true;
                        // An intent from the splash view takes priority over launchIntent; when
                        // there is none the transition animation is suppressed.
                        Intent intent = splashView.getIntent();
                        AppLaunchRecorder.record(this, intent != null ? intent : launchIntent);
                        if (intent == null) {
                            overridePendingTransition(0, 0);
                        }
                        // The finish is delayed 1000 ms on the application handler; clearing
                        // APP.welcomeActivity afterwards keeps a repeat run from finishing again.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (APP.welcomeActivity != null) {
                                    finish();
                                    APP.welcomeActivity = null;
                                }
                            }
                        }, 1000);
                    }
                }
                break;
            case 22:
                // Marks the ad requirement done unconditionally and re-runs the launch check.
                doneFlags |= FLAG_AD;
                handler.sendEmptyMessage(15);
                break;
            case 24:
                // If the splash view cannot load an ad, the ad requirement is treated as done so
                // the launch is not blocked.
                if (!splashView.loadAd()) {
                    doneFlags |= FLAG_AD;
                    handler.sendEmptyMessage(15);
                }
                break;
            case 2:
                // msg.obj must be a String here or the cast throws.
                String strMsg = (String) msg.obj;
                ToastHelper.showText(strMsg);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed so the splash cannot be dismissed with the back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void setCurrentActivity() {
        APP.setCurrActivity(this);
        APP.welcomeActivity = this;
    }

    private boolean isLauncherIntent(Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        Set<String> categories = intent == null ? null : intent.getCategories();
        // True only for ACTION_MAIN with CATEGORY_LAUNCHER; a null intent yields an empty action
        // and returns false.
        return (!StringUtil.isEmpty(action) && action.equals(Intent.ACTION_MAIN)) && (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER));
    }

    //清空当前WelcomeActivity
    private void clearCurrentActivity() {
        // Clears only if this is still the current activity, so a later activity that registered
        // itself is not erased.
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    /**
     * 获得手机顶部与底部状态栏的高度
     */
    private void initStatusBarHeights() {
        try {
            // Heights are computed only while MENU_HEAD_HEI is still 0; any failure is printed and
            // ignored.
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 检查网络提示和权限
    private void checkPrivacyAndPermissions() {
        // Two stages: if the network prompt is required and not yet done, show it (not again if
        // already showing); otherwise move on to permissions.
        if ((requiredFlags & FLAG_NET_PROMPT) == FLAG_NET_PROMPT && (doneFlags & FLAG_NET_PROMPT) != FLAG_NET_PROMPT) {
            if (dialogController == null || !dialogController.isShowing()) {
                dialogController = NetWarnDialog.showNetWarnDialog(
                        this, APP.getString(R.string.tanks_tip), APP.getString(R.string.do_not_prompt),
                        APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok),
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int event, Object obj) {
                                // obj carries the checkbox state; null is treated as unchecked.
                                final boolean checked = (obj == null) ? false : (Boolean) obj;
                                // Event 11 accepts: the choice is persisted only if checked, the
                                // prompt is marked done and the method re-enters to reach the
                                // permission stage. Any other event closes the activity.
                                if (event == 11) {
                                    // 允许使用手机网络
                                    if (checked) {
                                        NetWarnDialog.setNetWarnShown();
                                    }
                                    NetWarnDialog.netWarnDismissed = true;
                                    doneFlags |= FLAG_NET_PROMPT;
                                    checkPrivacyAndPermissions();
                                } else {
                                    finish();
                                }
                            }
                        });
            }
        } else {
            final String[] lostPermission = PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS);
            if (lostPermission == null || lostPermission.length <= 0) {
                initAndStart();
            } else {
                // The request runs 100 ms later. If PermissionUtils.shouldShowRationale is true
                // the request is made directly, otherwise an explanation dialog appears first and
                // requests from its callback; both routes report to permissionCallback.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionUtils.shouldShowRationale(WelcomeActivity.this, PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS)) {
                            PermissionUtils.requestPermissionsCallback(lostPermission, 0, permissionCallback);
                        } else {
                            PermissionUtils.showPermissionExplanationDialog(lostPermission, new Runnable() {
                                @Override
                                public void run() {
                                    PermissionUtils.requestPermissionsCallback(lostPermission, 0, permissionCallback);
                                }
                            });
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Initializes device, account and ad state, decides whether a splash ad is required, then
     * moves the rest of the startup to a background thread.
     */
    private void initAndStart() {
        Device.init();
        final Account account = Account.getInstance();
        account.init(APP.getAppContext(), null);
        APP.initAdManager();

        adProxy.loadAdStrategy(accountProxy.getUserName());
        SPHelper sp = SPHelper.getInstance();
        // HAS_STARTED_APP is true when a version string was already stored, i.e. a previous start
        // recorded one.
        sp.setBoolean("HAS_STARTED_APP", !TextUtils.isEmpty(sp.getString("iReader_version", ""))); //记录是否非首次启动

        // A splash ad is required only for a launcher intent, a stored version equal to
        // Device.APP_UPDATE_VERSION, ad approval for the user, and cold-launch ads enabled.
        boolean enableSplash = isLauncherIntent(launchIntent) &&
                sp.getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION) && adProxy.showAd(accountProxy.getUserName());
        LOG.I("LOG", "enableSplash:" + enableSplash);
        enableSplash = enableSplash && AdLaunchHelper.isColdLaunchAdEnable();
        LOG.d("ad2 welcome init enableSplash: " + enableSplash);
        if (enableSplash) {
            requiredFlags |= FLAG_AD;

            // A failed ad load marks FLAG_AD done immediately so only the other requirements gate
            // the launch.
            if (!splashView.loadAd()) {
                doneFlags |= FLAG_AD;
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                Uri u = null;
                Bundle uBundle = null;
                String alipay_uid = "";
                String alipay_auth = "";
                // Data, extras and the login parameters are read before launchIntent is replaced
                // below.
                if (launchIntent != null) {
                    u = launchIntent.getData();
                    uBundle = launchIntent.getExtras();
                    alipay_uid = launchIntent.getStringExtra("alipay_user_id");
                    alipay_auth = launchIntent.getStringExtra("auth_code");
                }

                launchIntent = new Intent(WelcomeActivity.this, ActivityBookShelf.class);
                if (u != null) {
                    launchIntent.setData(u);
                }
                if (uBundle != null) {
                    launchIntent.putExtras(uBundle);
                }

                // CLEAR_TOP with SINGLE_TOP reuses an existing bookshelf instance and removes
                // activities above it.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                APP.initAPPOnWelcome();

                // FLAG_INIT is set only after APP.initAPPOnWelcome returns; the check goes to the
                // front of the queue so it runs ahead of other pending messages.
                doneFlags |= FLAG_INIT;
                Message message = Message.obtain();
                message.what = 15;
                handler.sendMessageAtFrontOfQueue(message);
                LOG.time("welcome start Bookshelf");
                // The remaining work on this thread runs at lowest priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try {
                    Thread.yield();
                } catch (Throwable e) {
                }
                // The switch defaults to true; startService here goes through this activity's
                // override, so the intent passes PluginIntentResolver.
                boolean isTool = SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
                if (isTool) {
                    Intent nocketIntent = new Intent(getApplicationContext(), NocketService.class);
                    nocketIntent.putExtra("do_command", 1);
                    nocketIntent.putExtra("username", Account.getInstance().getUserName());
                    nocketIntent.putExtra("nocket_switch", true);
                    try {
                        startService(nocketIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 第三方账户登录
                boolean isThirdLogin = (StringUtil.isEmpty(alipay_uid) || StringUtil.isEmpty(alipay_auth)) ? false : true;
                if (isThirdLogin) {
                    requiredFlags |= FLAG_LOGIN;
                }

                /**
                 * 处理Push推送，删除通知栏显示 - 启动时删除通知栏显示的推送消息
                 */
                if (uBundle != null) {
                    // The pushId extra is read as a String and parsed to an int, which is the id
                    // of the notification cancelled.
                    if (uBundle.containsKey("pushId")) //Push提醒
                    {
                        int pushId = Integer.parseInt(uBundle.getString("pushId"));
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(pushId);
                    }
                }

                if (isThirdLogin) {
                    loginWithThirdParty(alipay_uid, alipay_auth);
                }

                // 检查帐号状态
                if (!isThirdLogin) {
                    BaseAccountLogin.checkAccountState();
                }

                // 检测方正幼圆字体安装状况 如未安装 解压安装
                boolean isUz_fzyh = SPHelperTemp.getInstance().getBoolean("KEY_UZIP_FZYH", false);
                if (!isUz_fzyh) {

                    installFont("FZYouH.ttf", "FZYouH", "FZYouH.ttf", 0);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_FZYH", true);
                }

                // 检测Noto Serif字体安装状况 如未安装 解压安装
                boolean isUz_NotoSerif = SPHelperTemp.getInstance().getBoolean("KEY_UZIP_NotoSerif", false);
                if (!isUz_NotoSerif) {

                    installFont("Noto Serif.ttf", "Noto Serif", "Noto Serif.ftf", 1);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_NotoSerif", true);
                }

                APP.initOnThread();

                checkBookRecords();

                FileDownloadApkManager.startAutoDownload();
                FileDownloadApkManager.scheduleAutoDownload();

                Util.isMIUI();
                Util.isFlyme();

                CloudSyncGuidePresenter.markNewUser(!Account.getInstance().isLoggedIn());

                APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
            }
        }).start();
    }

    /**
     * Delegates to FileDownloadManager to check books and delete records.
     */
    protected void checkBookRecords() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /**
     * 第三方平台进行登录
     *
     * @param alipay_uid  支付宝返回用户id
     * @param alipay_auth 支付宝返回登录验证信息
     */
    private void loginWithThirdParty(String alipay_uid, String alipay_auth) {
        // Returns without logging in if either value is empty; the callback is attached after
        // login is called.
        if (StringUtil.isEmpty(alipay_uid) || StringUtil.isEmpty(alipay_auth))
            return;
        PlatformLoginManager bundler = new PlatformLoginManager();
        bundler.login("alipay", 1, alipay_uid, alipay_auth, "0");
        bundler.setCallback(alipayCallback);
    }

    /**
     * 解压安装字体文件
     *
     * @param font       assets中的字体文件名
     * @param fontName   临时文件名
     * @param ftfName    安装后的文件名
     * @param bookSource 字体类型
     */
    private boolean installFont(String font, String fontName, String ftfName, int bookSource) {
        // Returns true at once if the target font file already exists. Otherwise copies the asset
        // to a cache path (deleting any old copy first), renames it into the font directory, reads
        // its font name and registers it only if FontConfig does not know it. A copy result of -1
        // or any exception returns false.
        String ftfpath = PATH.getFontDir() + ftfName;
        String tpath = PATH.getCacheDir() + fontName;
        boolean isExist = FILE.isExist(ftfpath);
        if (!isExist) {
            try {
                FILE.delete(tpath);

                InputStream open = getResources().getAssets().open(font);
                int length = 0;
                length = FILE.copy(open, tpath);
                if (length == -1)
                    return false;
                FILE.rename(tpath, ftfpath);

                FontNameReader fontNameReader = new FontNameReader();
                String name = fontNameReader.getFontName(ftfpath);
                boolean fontInstalled = FontConfig.getInstance().isFontInstalled(name);
                if (!fontInstalled) {
                    TypefaceManager.getInstance().addNewFont(ftfpath);
                    FontConfig.getInstance().addFont(name, ftfpath, bookSource);
                }

            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onNightChanged() {
        // Replays the splash view's night animation when night mode changes.
        splashView.startNightAnim();
    }

    // ///////////PLUGIN
    @Override
    protected void attachBaseContext(Context newBase) {
        // Before the base context is attached, its outer context is pointed at this activity and
        // both it and this activity get the application's resources; cachedResources is set so
        // getTheme sees them as current.
        Util.setField(newBase, "mOuterContext", this);
        Util.setFieldAllClass(newBase, "mResources", IreaderApplication.getInstance().getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication.getInstance().getResources());
        cachedResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    /**
     * Resources last applied by getTheme; when the application's resources change, the theme is
     * reset against the new ones.
     */
    public Resources cachedResources = null;

    @Override
    public Resources getResources() {
        // Always returns the application's resources, rewriting the base context's and this
        // activity's fields whenever super reports a different instance.
        Resources localResources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != localResources) {
            Util.setFieldAllClass(this.getBaseContext(), "mResources", localResources);
            Util.setFieldAllClass(this, "mResources", localResources);
        }
        // 来自插件的特殊处理
        if (getClassLoader().getClass() == PluginClassLoader.class
                && localResources.getClass() != PluginResources.class) {
            String s = "getClassLoader().getClass().getName() is " + getClassLoader().getClass().getName()
                    + "; localResources is " + localResources.getClass().getName()
                    + "; IreaderApplication.getInstance().mNowResources is "
                    + IreaderApplication.getNowResources()
                    + "; IreaderApplication.getInstance().getResources() is "
                    + IreaderApplication.getInstance().getResources();
            CrashHandler.throwCustomCrash(new Exception(s));
        }
        return localResources;
    }



    @Override
    public Resources.Theme getTheme() {
        // Synchronized on this activity; when the application's resources change, mResources is
        // replaced and mTheme cleared on both contexts so super.getTheme builds a theme from the
        // new resources.
        synchronized (this) {
            Resources localResources = IreaderApplication.getInstance().getResources();
            if (localResources != null && cachedResources != localResources) {
                cachedResources = localResources;
                // 同步Resource
                Util.setFieldAllClass(this.getBaseContext(), "mResources", localResources);
                Util.setFieldAllClass(this.getBaseContext(), "mTheme", null);
                Util.setFieldAllClass(this, "mResources", localResources);
                Util.setField(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    @Override
    public Object getSystemService(String name) {
        // The returned inflater's mContext is set to this activity so inflation goes through this
        // class's overrides; other services pass through, including the notification service used
        // at startup.
        if ("layout_inflater".equals(name)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
            inflater.cloneInContext(this);
            Util.setField(inflater, "mContext", this);
            return inflater;
        } else {
            return super.getSystemService(name);
        }
    }

    /**
     * The mClassLoader field lookup runs once; classLoaderField stays null if the base context has
     * no such field.
     */
    private boolean classLoaderResolved = false;
    private Field classLoaderField = null;

    @Override
    public ClassLoader getClassLoader() {
        if (!classLoaderResolved) {
            classLoaderField = Util.getFieldInClass(this.getBaseContext().getClass(), "mClassLoader");
            classLoaderResolved = true;
        }
        if (classLoaderField != null) {
            try {
                Object classLoader = classLoaderField.get(this.getBaseContext());
                // Rewrites the base context's loader whenever it differs from the application's;
                // reflection errors are ignored.
                if (classLoader != null && classLoader != IreaderApplication.getInstance().getClassLoader())
                    classLoaderField.set(this.getBaseContext(), IreaderApplication.getInstance().getClassLoader());
            } catch (Throwable e) {
            }
        }
        // Every path returns the application's class loader.
        return IreaderApplication.getInstance().getClassLoader();
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application instance, which is the context the NocketService intent is built
        // on.
        return IreaderApplication.getInstance();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Before starting, a broadcast with action "startActivity" carries a copy of the extras
        // plus whether the intent named a component.
        Intent broadIntent = new Intent();
        broadIntent.putExtras(intent);
        broadIntent.putExtra("hasComponent", intent.getComponent() != null);
        broadIntent.setAction("startActivity");
        ActionManager.sendBroadcast(broadIntent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public ComponentName startService(Intent service) {
        // Start, stop and bind all pass the intent through PluginIntentResolver.resolve first.
        return super.startService(PluginIntentResolver.resolve(this, service));
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(PluginIntentResolver.resolve(this, name));
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(PluginIntentResolver.resolve(this, service), conn, flags);
    }

}
