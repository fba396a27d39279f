/*
 * Hosts the main shelf screen. On creation it imports built-in books, builds a full-size
 * night-animated root layout, pushes the main tab fragment through the cover fragment manager and,
 * when transparent status bars are allowed, adds a status-bar strip. Launch handling branches on
 * whether the guide was already shown for this version. First starts either open a book-selection
 * screen under request code 16 or mark the user as returning; later starts let onPostCreate
 * dispatch a clipboard or intent URL. A static weak reference finishes any earlier live instance,
 * back needs two presses within one second to exit, and push, daily-init, update and WebView work
 * is deferred 800 ms after resume.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.ui.statusbar.StatusBarHelper;

import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PreferenceManager;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.AlarmChannel;
import com.torbedor.iReader.Platform.msg.channel.TaskFileStore;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppLaunchRecorder;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.SpConfig;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.AppStartManager;
import com.torbedor.iReader.bookshelf.manager.ConfigMessageHandler;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.NotificationQueue;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MultiPushAgent;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.widget.SwipeBackActivityHelper;
import com.torbedor.iReader.voice.media.NotificationController;
import com.torbedor.nocket.core.NocketClient;
import com.torbedor.nocket.core.NocketPushController;

import java.lang.ref.WeakReference;

public class ActivityBookShelf extends ActivityBase implements host.StartupIntentHelper
{
    /**
     * Static flag raised in onCreate before the exit check, so it is set even when this instance
     * finishes at once.
     */
    public static boolean isRunning = false;
    /**
     * Most recently created shelf instance. onCreate finishes a different live one before
     * replacing it, and onDestroy clears it only while it still points at this instance, so a
     * newer instance's entry survives an older one being destroyed.
     */
    private static WeakReference<ActivityBase> activeInstance;

    private NightAnimateMainTabFrameLayout rootLayout;
    private View statusBarView;

    /**
     * Back presses in the current one-second window; it is reset by resetBackPressTask and by
     * onPause.
     */
    private int backPressCount;

    /**
     * Gates URL dispatch in onPostCreate. It is true when the guide was already shown for this
     * version, or when a custom-scheme launch just marked it shown.
     */
    private boolean showGuide;
    /**
     * Ensures the push agent setup in the deferred resume task runs once per instance, however
     * many times the screen resumes.
     */
    private boolean pushInitialized = false;

    private MainTabFragment mainTabFragment;

    /**
     * Registered for close-system-dialogs broadcasts only on the normal launch path, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver homeKeyReceiver = new HomeKeyEventReceiver();

    /**
     * Posted one second after the first back press. If it runs before a second press, the counter
     * returns to 0 and the next press shows the toast again.
     */
    private Runnable resetBackPressTask = new Runnable()
    {
        @Override
        public void run()
        {
            backPressCount = 0;
        }
    };

    @Override
    public Handler getHandler()
    {
        // Posts from this activity, including the back-press timer and the deferred resume work,
        // go to the top cover fragment's handler when one exists. Otherwise they fall back to the
        // base handler.
        return getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null ? getCoverFragmentManager().getTopFragment().getHandler() : super.getHandler();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean ret = false;
        switch (msg.what)
        {
            case 910029:
                // obj must be a non-null Boolean, or the cast and unboxing throw.
                boolean isNight = (Boolean) msg.obj;
                getNightShadowView().setNightMode(isNight);
                ret = true;
                break;
        }

        if (!ret)
        {
            // Any message not handled above falls through to the base class.
            ret = super.handleMessage(msg);
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LOG.E("LOG", "onActivityCreate " + this);
        LOG.time("ActivityBookshelf onCreate");
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("fromActivityWeb", false)) {
            // Launches from the web screen with this extra convert the window from translucent
            // before any setup.
            dismissPopups();
        }
        isRunning = true;
        // 首次启动（或内置书版本变化）时把内置书导入书架
        ManagerFileInternal.getInstance().loadInternalBooks();
        // Runs after the load call, so the import works on the just-loaded set of built-in books.
        ManagerFileInternal.getInstance().importInternalBooks();
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout1");
        // The root is built in code instead of inflated, and it fills the window in both
        // directions.
        rootLayout = new NightAnimateMainTabFrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout2");
        setContentView(rootLayout);
        LOG.time("ActivityBookshelf setContentView");
        rootLayout.setOnCompleteDrawListener(new NightAnimateMainTabFrameLayout.OnCompleteDrawListener()
        {
            @Override
            public void onDrawComplete()
            {
                // After the root's first complete draw, the welcome screen is closed 20 ms later,
                // so the splash stays until shelf content is on screen.
                rootLayout.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        closeWelcomeActivity();
                    }
                }, 20);
            }
        });
        APP.isStartBookShelf = true;
        Intent intent = getIntent();
        // Logs an "open" event carrying account status and device info joined by '&'.
        BEvent.event("open", Account.getInstance().getStatusInfo() + "&" + Device.getDeviceInfo());
        // Any launch without a true isExit extra goes through normal setup. An isExit launch
        // finishes and kills the process instead.
        if (intent == null || intent.getExtras() == null || !intent.getExtras().getBoolean("isExit"))
        {
            // Leaves fullscreen and paints the window with color 0 (fully transparent). The decor
            // background is dropped so only the root layout draws.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().getDecorView().setBackgroundDrawable(null);

            LOG.time("ActivityBookshelf sp_version");
            // The branches below treat false as the first start on this version.
            showGuide = GuideHelper.hasShowedGuideOnVersion();

            // A first start reached through a custom-scheme link skips the guide. It records the
            // version in both stores and sets showGuide, so onPostCreate still dispatches the
            // link. Other first starts run the first-launch guide, and repeat starts only load
            // channels.
            if (!showGuide && BookshelfUrlDispatcher.isCustomSchemeIntent(intent))
            {
                // 保存引导页版本号
                SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
                SpConfig.saveVersion(2, Device.APP_UPDATE_VERSION);
                showGuide = true;
                ChannelManager.getInstance().loadChannels((String) null);
                String message = "";
                if (TextUtils.isEmpty(message))
                {
                }
            }
            else if (!showGuide)
            {
                // 该版本第一次启动
                AppLaunchRecorder.record(1);
                // The result is ignored and showGuide stays false, so onPostCreate dispatches
                // nothing on this start. The clipboard jump runs later from onActivityResult for
                // request code 16.
                checkFirstLaunchGuide();
            }
            else
            {
                ChannelManager.getInstance().loadChannels((String) null);
            }

            // initView pushes the main fragment into rootLayout, then initStatusBar appends the
            // status-bar strip to the same root.
            initView();

            initStatusBar();

            // Only an instance that is still alive and is not this one gets finished.
            if (activeInstance != null && activeInstance.get() != null && activeInstance.get() != this)
            {
                activeInstance.get().finish();
            }
            activeInstance = new WeakReference<>(this);

            // These registrations happen only on the normal path. On the isExit path the receiver
            // is never registered, and the unregister in onDestroy throws and is caught.
            NocketBroadcastReceiver.register();

            registerHomeKeyReceiver();
            LOG.time("ActivityBookshelf onCreate end");

            ActivityWeb.onBookShelfCreated();
        }
        else
        {
            // The kill is posted so it runs after onCreate returns and the finish request is in
            // place.
            finish();
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    APP.killProcessWhenExit();
                }
            });
        }
    }

    private void registerHomeKeyReceiver()
    {
        try
        {
            // Registration failures are only logged, so the screen still starts without the
            // home-key receiver.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, intentFilter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void unregisterHomeKeyReceiver()
    {
        try
        {
            // Throws IllegalArgumentException when the receiver was never registered, as on the
            // isExit path. The catch lets onDestroy continue.
            unregisterReceiver(homeKeyReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onThemeChanged(boolean isDark)
    {
        super.onThemeChanged(isDark);
        // The strip's drawable depends on both the theme and the tab, so a theme change has to
        // pick it again.
        updateStatusBarBackground(MainTabConfig.selectedTab);
    }

    private void initStatusBar()
    {
        // When transparent status bars are unsupported, statusBarView stays null and
        // updateStatusBarBackground does nothing. The strip's height matches the system status
        // bar.
        if (isTransparentStatusBarAble())
        {
            statusBarView = new TextView(this);
            statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight()));
            updateStatusBarBackground(MainTabConfig.selectedTab);
            rootLayout.addView(statusBarView);
        }
    }

    public void updateStatusBarBackground(int position)
    {
        if (statusBarView != null)
        {
            // Tab 0 with the default or wood theme gets the shelf-specific drawable, and every
            // other case gets the shared themed background. For example, position 2 on the default
            // theme gets the shared one.
            if ((ThemeManager.getInstance().isDefaultTheme() || ThemeManager.getInstance().getBoolean(R.bool.is_wood)) && position == 0)
            {
                statusBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_bookshelf));
            }
            else
            {
                statusBarView.setBackgroundDrawable(ThemeUtil.getStatusBarBackground());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // 对启动 intent 做后续处理
        if (savedInstanceState == null && showGuide)
        {
            boolean processClipboard = BookshelfUrlDispatcher.handleClipboardJump(this);
            if (!processClipboard)
            {
                BookshelfUrlDispatcher.dispatchIntentUrl(this, getIntent());
            }

            SPHelper.getInstance().setBoolean("HAS_STARTED_APP", true);
        }
    }

    private void sendLaunchStatistics()
    {
        // The first run on a new version deletes task 9 and records the version, so the deletion
        // happens once per version.
        boolean first = !SPHelper.getInstance().getString("iReader_version_task_use", "").equals(Device.APP_UPDATE_VERSION);
        if (first)
        {
            TaskFileStore.getInstance().deleteTask(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }

        // True once the version key matches the current version. Both the custom-scheme path and
        // the logged-in path of checkFirstLaunchGuide write that key.
        boolean hasShowGuid = SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION);

        // 初始化时上报的是否是老用户的状态
        int oldUsrAndFirstShow = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        // With both low bits set the flag is always "N". Otherwise an unmarked version gives
        // logged-in users bit 1 stored and "Y", and others "N". A marked version with stored value
        // 0 gives "N". With bit 1 set, the flag is "N" if the stored task content is non-empty and
        // "Y" if it is empty.
        if ((oldUsrAndFirstShow & 3) == 3)
        {
            AlarmChannel.getInstance().initWithOldUser(this.getApplicationContext(), new ConfigMessageHandler(), "N");
            AlarmChannel.getInstance().enableAlarmChannel();
        }
        else
        {
            if (!hasShowGuid)
            {
                if (Account.getInstance().hasLoggedIn())
                {
                    SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", 1);
                    AlarmChannel.getInstance().initWithOldUser(this.getApplicationContext(), new ConfigMessageHandler(), "Y");
                }
                else
                {
                    AlarmChannel.getInstance().initWithOldUser(this.getApplicationContext(), new ConfigMessageHandler(), "N");
                }
            }
            else
            {
                if (oldUsrAndFirstShow == 0)
                {
                    AlarmChannel.getInstance().initWithOldUser(this.getApplicationContext(), new ConfigMessageHandler(), "N");
                }
                else if ((oldUsrAndFirstShow & 3) == 3)
                {
                    AlarmChannel.getInstance().initWithOldUser(this.getApplicationContext(), new ConfigMessageHandler(), "N");
                }
                else if ((oldUsrAndFirstShow & 1) == 1)
                {
                    String content = TaskFileStore.getInstance().readTaskContent("10oduf");
                    if (!TextUtils.isEmpty(content))
                    {
                        AlarmChannel.getInstance().initWithOldUser(this.getApplicationContext(), new ConfigMessageHandler(), "N");
                    }
                    else
                    {
                        AlarmChannel.getInstance().initWithOldUser(this.getApplicationContext(), new ConfigMessageHandler(), "Y");
                    }
                }
            }

            AlarmChannel.getInstance().enableAlarmChannel();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Trigger failures are caught and logged so resume still runs the checks below.
            AdLaunchHelper.sendTaskTrigger(getApplicationContext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The filter service start is repeated on every resume while eye protection is on in the
        // reading config.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
        {
            ScreenFilterService.startFilterService(this);
        }

        alertSdcard();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Deferred 800 ms past resume and run on getHandler(), which may be the top fragment's
        // handler.
        getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!pushInitialized)
                {
                    MultiPushAgent.getInstance().onApplicationCreate(ActivityBookShelf.this);
                    MultiPushAgent.getInstance().onChannelSet(ActivityBookShelf.this, Device.channelId);
                    pushInitialized = true;
                }

                // The alias is registered only if the earlier push start did not succeed, the
                // switch is on (it defaults on), and both the device id and the user name are
                // non-empty.
                if (!APP.mIsNocketStartAppPushSuccess && SPHelperTemp.getInstance().getBoolean("nocket_switch", true)
                        && !TextUtils.isEmpty(NocketClient.getInstance().getDeviceIdString()) && !TextUtils.isEmpty(Account.getInstance().getUserName()))
                {
                    PushManager.getInstance().registerAlias(NocketPushController.getInstance().getAppId(), NocketClient.getInstance().getDeviceIdString(), 8, Account.getInstance().getUserName());
                }
                NotificationQueue.getInstance().stopPush(APP.getAppContext());
                // 日初始化
                AppStartManager.syncDailyInit(URL.URL_SYS_INIT);

                SoftUpdateManager.autoCheckUpdate();

                // 预加载WebView
                APP.initWebViewThread();
            }
        }, 800);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        dismissPopups();
        // Resetting the counter and cancelling the pending reset keeps a press made before pausing
        // from counting after return.
        backPressCount = 0;
        getHandler().removeCallbacks(resetBackPressTask);
    }

    @Override
    protected void onDestroy()
    {
        unregisterHomeKeyReceiver();

        NotificationController.getInstance().release();

        super.onDestroy();

        // Cleared only if it still points at this instance, so a newer instance's reference is
        // left intact.
        if (activeInstance != null && activeInstance.get() == this)
        {
            activeInstance = null;
        }
    }

    private void initView()
    {
        LOG.time("ActivityBookshelf initView");
        mainTabFragment = new MainTabFragment();
        getCoverFragmentManager().startFragment(mainTabFragment, rootLayout);
        // The shelf item cache is emptied and the mode forced back to Normal for the new main
        // fragment.
        BookshelfItemManager.getInstance().clearBooks();
        BookshelfItemManager.getInstance().setShelfMode(BookShelfFragment.ShelfMode.Normal);

        // The run counter goes 0 to 1 to 2, and any value of 2 or more is left unchanged.
        int ireaderTimes = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if (ireaderTimes == 1)
        {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 2);
        }
        else if (ireaderTimes == 0)
        {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 1);
        }

        // Launch statistics, push start and preference resend run here, so they happen only on the
        // normal launch path.
        sendLaunchStatistics();
        PushManager2.getInstance().start();

        PreferenceManager.resendCachedPreferences();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see this one.
        setIntent(intent);
        mHasNewIntent = true;

        if (intent != null && intent.getExtras() != null)
        {
            Bundle bun = intent.getExtras();
            if (bun.getBoolean("isOnline", false))
            {
                getCoverFragmentManager().startFragment(WebFragment.newInstance(bun));
            }
            // After the finish and the posted kill, the rest of this method still runs in the
            // current turn.
            if (bun.getBoolean("isExit"))
            {
                finish();
                getHandler().post(new Runnable()
                {
                    public void run()
                    {
                        APP.killProcessWhenExit();
                    }
                });
            }
        }

        StatusBarHelper.setDarkFontMode(this, true);

        closeWelcomeActivity();
        APP.setCurrActivity(this);

        BookshelfUrlDispatcher.dispatchIntentUrl(this, intent);
        if (intent != null && intent.getExtras() != null)
        {
            // navPosition defaults to -1, which means no tab change. A value of 0 or more clears
            // the cover stack above the main tab, and navigateToTab ignores values out of range.
            int postion = intent.getExtras().getInt("navPosition", -1);
            if (postion > -1)
            {
                getCoverFragmentManager().clearTop();
                navigateToTab(postion);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // mControl, when present, gets each key event first and consumes it by returning true.
        if (mControl != null && mControl.dispathKey(event))
        {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void handleBackPress()
    {
        // Example: a press at 0 ms makes the count 1 and shows the toast, and a press at 600 ms
        // makes it 2 and exits. If the second press comes at 1200 ms instead, the reset already
        // ran at 1000 ms, so the count becomes 1 and the toast shows again.
        backPressCount++;
        if (backPressCount == 1)
        {
            APP.showToast(R.string.app_exist);
            getHandler().postDelayed(resetBackPressTask, 1000);
        }
        else
        {
            getHandler().removeCallbacks(resetBackPressTask);
            APP.onAppExit();

            BookCityWindowManager.getInstance().setWindowCallback(null);
            BookCityWindowManager.getInstance().setSecondaryJsonCallback(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 16 is the request code used when checkFirstLaunchGuide opens the book-selection screen.
        // Its return retries the clipboard jump that onPostCreate skipped on a first start. The
        // result code is not checked.
        if (requestCode == 16)
        {
            BookshelfUrlDispatcher.handleClipboardJump(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkFirstLaunchGuide()
    {
        // Only logged-out users get the book-selection screen, with no transition animation, and
        // are marked as new; only this case returns true. Logged-in users get the version recorded
        // in both stores, are marked old with the value just written, and have channels loaded.
        boolean result = false;

        boolean hasAccountFirstLoad = false;

        if (!Account.getInstance().hasLoggedIn())
        {
            hasAccountFirstLoad = true;
        }

        if (hasAccountFirstLoad)
        {
            Intent intent = new Intent(this, SelectBookActivity.class);
            startActivityForResult(intent, 16);
            Util.overridePendingTransition(this, 0, 0);

            // 标记新用户
            GuideHelper.markNewUser();
            result = true;
        }
        else
        {
            // 标记版本号
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            SpConfig.saveVersion(2, Device.APP_UPDATE_VERSION);
            GuideHelper.markOldUser(SPHelper.getInstance().getString("iReader_version", ""));
            ChannelManager.getInstance().loadChannels((String) null);
        }

        LOG.I("TAG", "initGuidView result:" + result);

        return result;
    }

    @Override
    protected boolean isEnableGuesture()
    {
        // Swipe-back gestures are turned off for this screen.
        return false;
    }

    @Override
    public CoverFragmentManager getCoverFragmentManager()
    {
        return mFragmentManager;
    }

    @Override
    public void onBackPressed()
    {
        // Downloads pause on every back press, even when a fragment consumes the press.
        DownloadManager.getInstance().pauseAll();
        if (getCoverFragmentManager() != null)
        {
            // The fragment stack handles the press first, and the double-press exit runs only when
            // it does not.
            if (!getCoverFragmentManager().onBackPress())
            {
                handleBackPress();
            }
        }
        else
        {
            handleBackPress();
        }
    }

    @Override
    public void onNightChanged()
    {
        super.onNightChanged();
        StatusBarHelper.setDarkFontMode(this, true);
        try
        {
            // Any Throwable, including a failed cast of the shadow view, is swallowed, so a night
            // change never fails here.
            View view = (View) getNightShadowView();
            if (view != null)
            {
                view.invalidate();
            }
        }
        catch (Throwable e)
        {

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (mainTabFragment != null)
        {
            // Focus is forwarded to the main tab before the base class handles it.
            mainTabFragment.setHasFocus(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ViewGroup getRootLayout()
    {
        return rootLayout;
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Both start overrides convert the window from translucent before launching.
        dismissPopups();
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        dismissPopups();
        super.startActivityForResult(intent, requestCode);
    }

    private void dismissPopups()
    {
        // Whatever the name says, the only effect is converting this activity from translucent
        // through the swipe-back helper.
        SwipeBackActivityHelper.convertActivityFromTranslucent(this);
    }

    /**
     * 切换到指定位置的底栏
     *
     * @param naviPosition
     */
    public void navigateToTab(int naviPosition)
    {
        // Positions outside 0 to tab count minus 1 are ignored, as is any call made before the
        // main fragment exists. For example, with 3 tabs, position 3 does nothing.
        if (naviPosition >= 0 && naviPosition < MainTabConfig.getTabs().size() && mainTabFragment != null)
        {
            mainTabFragment.switchTab(naviPosition);
        }
    }
}
