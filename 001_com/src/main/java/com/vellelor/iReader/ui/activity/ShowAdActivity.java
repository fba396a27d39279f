/*
 * Shows a splash screen and decides when to leave it. onCreate picks a third-party splash view
 * when APP.enableThirdAd allows it for the current user, and a WelcomeAdView otherwise. Attaching
 * the window starts the ad load, and both the splash view and the lifecycle methods post messages
 * to the shared handler. Message 15 is the exit path: it starts the splash view's intent, if there
 * is one, and finishes, unless the ad was clicked or the activity is stopped. onStop drops a
 * pending 15 and onStart sends it again.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.ToastHelper;

public class ShowAdActivity extends ActivityBase {
    public Handler handler;
    private boolean stopped;
    private AdProxy adProxy;
    private long minSplashDuration = 0;
    private ISplashView splashView;
    private long startTime;
    private AccountProxy accountProxy;


    @Override
    protected boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    public ShowAdActivity() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // messages reach onHandleMessage on that thread.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ShowAdActivity.this.onHandleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.welcome_style_onCreate);
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        accountProxy = ProxyFactory.createProxy(AccountProxy.class);
        if (APP.enableThirdAd(accountProxy.getUserName())) {
            PluginManager.installAdPlugin();
            adProxy = ProxyFactory.createProxy(AdProxy.class);
            this.splashView = adProxy.getSplashView(this, this.handler);
        }
        // 没有可用的第三方开屏视图时使用默认视图
        if (this.splashView == null || !(this.splashView instanceof View)) {
            this.splashView = new WelcomeAdView(this, this.handler);
        }
        setContentView((View)this.splashView);
        // Color 0 is fully transparent, and the decor view gets no background of its own.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        this.stopped = false;
        ActivityBase.mCurrentTime = System.currentTimeMillis();
        LOG.d("ad2 welcome2 onCreate");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        showAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        APP.welcomeActivity = this;
        ActivityBase.mCurrentTime = System.currentTimeMillis();
        // If the splash view reports isEnterAd on return, this screen ends at once instead of
        // waiting for message 15.
        if ((this.splashView != null) && (this.splashView.isEnterAd())) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityBase.mCurrentTime = System.currentTimeMillis();
    }

    private void showAd() {
        this.splashView.initAdManager();
        // When loadAd reports failure, the exit message is posted after 3000 ms so the screen
        // still closes.
        if (!this.splashView.loadAd()) {
            this.handler.sendEmptyMessageDelayed(15, 3000);
        }
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a return after onStop sends 15 again, picking up the exit that onStop cancelled.
        if (this.stopped) {
            this.stopped = false;
            this.handler.sendEmptyMessage(15);
        }
    }

    @Override
    public boolean isStoped() {
        return this.stopped;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.stopped = true;
        this.handler.removeMessages(15);
        ActivityBase.mCurrentTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleMessage(Message msg) {

        switch (msg.what) {
            case 2:
                ToastHelper.showText((String) msg.obj);
                break;
            case 15:
                // A clicked ad keeps the screen open and drops any pending exit.
                if (this.splashView.isClickedAdv()) {
                    this.handler.removeMessages(15);
                } else if (!this.stopped) {
                    // minSplashDuration stays 0 in this class, so remainTime is clamped to 0 and
                    // the exit runs at once. With 2000 ms set and 500 ms elapsed, it would post 15
                    // again after 1500 ms.
                    long remainTime = this.minSplashDuration - (System.currentTimeMillis() - this.startTime);
                    if (remainTime < 0) {
                        remainTime = 0;
                    }
                    if (remainTime > 0) {
                        this.handler.sendEmptyMessageDelayed(15, remainTime);
                        return;
                    }
                    this.splashView.cancelAdlistener();
                    if (this.splashView.getIntent() != null) {
                        startActivity(this.splashView.getIntent());
                    }
                    finish();
                }
                break;
            case 22:
                this.handler.sendEmptyMessage(15);
                break;
            case 24:
                // Message 24 retries the load and falls back to an immediate exit when loadAd
                // fails; 22 just forwards to 15, and 2 shows msg.obj as a toast.
                if (!this.splashView.loadAd()) {
                    this.handler.sendEmptyMessage(15);
                }
                break;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Before the launch, a copy of the extras, a hasComponent flag and the action
        // startActivity go out through ActionManager.sendBroadcast.
        Intent action = new Intent();
        action.putExtras(intent);
        action.putExtra("hasComponent", intent.getComponent() != null);
        action.setAction("startActivity");
        ActionManager.sendBroadcast(action);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key code 4 is the back key; consuming it keeps back from closing the splash.
        if (event.getKeyCode() == 4) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the exit transition.
        overridePendingTransition(0, 0);
    }
}
