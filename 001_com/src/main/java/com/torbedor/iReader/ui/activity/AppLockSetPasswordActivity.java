/*
 * Sets a gesture-pattern password in two steps: the first finished pattern goes into firstPassword
 * and a second one must match it. On a match the view saves the pattern, APP.appIsLock is cleared
 * and the screen closes; when opened with "open_app_lock" it also turns the lock switch on and
 * registers a ScreenFitlerReceiver for user-present and screen-off broadcasts in APP.receiver,
 * which AppLockActivity unregisters when the lock is turned off. The reset link clears the first
 * pattern to start over. Back and navigation use the same two-press exit while locked, and the
 * screen closes in multi-window mode.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

/**
 * 设置锁界面
 */

public class AppLockSetPasswordActivity extends AppLockActivityBase implements View.OnClickListener{

    private TextView remindTextView;
    private Animation shakeAnimation;
    private View resetPasswordView;

    private LocusPassWordView passwordView;
    /**
     * Holds the first drawn pattern; while null or empty, the next pattern counts as the first
     * entry.
     */
    private String firstPassword;

    private int exitClickCount;

    //设置成功后是否打开应用加锁开关
    private boolean openAppLock;

    private Runnable resetExitCountTask = new Runnable() {

        @Override
        public void run() {
            exitClickCount = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         openAppLock=getIntent().getBooleanExtra("open_app_lock",false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_lock_set_password);
        initView();
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindTextView = (TextView) findViewById(R.id.tv_locus_remind);
        resetPasswordView = findViewById(R.id.tv_reset_password);
        resetPasswordView.setOnClickListener(this);
        resetPasswordView.setVisibility(View.INVISIBLE);
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String mPassword) {
                // Logged before the pattern is checked, so too-short and mismatching confirmations
                // are counted too.
                if (openAppLock && !TextUtils.isEmpty(firstPassword)) {
                    // 如果来自(应用加锁)，设置密码
                    BEvent.event("affirm_password");
                }
                // A too-short pattern changes no state; firstPassword keeps whatever it held.
                if ("-1".equals(mPassword)) {
                    remindTextView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindTextView.setText(R.string.app_lock_password_short);
                    remindTextView.startAnimation(shakeAnimation);
                } else {
                    // Example: draw A and firstPassword becomes A, the view clears and the reset
                    // link appears; draw B and an error shows; draw A again and the pattern is
                    // saved.
                    if (TextUtils.isEmpty(firstPassword)) {
                        firstPassword = mPassword;
                        passwordView.clearPassword();
                        remindTextView.setTextColor(getResources().getColor(R.color.white));
                        remindTextView.setText(R.string.app_lock_resetpassword);
                        resetPasswordView.setVisibility(View.VISIBLE);
                    } else if (firstPassword.equals(mPassword)) {
                        APP.appIsLock = false;
                        passwordView.savePassword(mPassword);
                        passwordView.clearPassword(); //最后设置成功后，清空手势解锁的view
                        APP.showToast(R.string.app_lock_setpassword_ok);
                        // The receiver is registered on the application context, so it outlives
                        // this finishing activity.
                        finish();
                        if (openAppLock) {
                            //设置加锁开关
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
                            // Overwrites APP.receiver; a receiver already stored there is not
                            // unregistered here.
                            APP.receiver = new ScreenFitlerReceiver();
                            IntentFilter intentfilter = new IntentFilter();
                            intentfilter.addAction(Intent.ACTION_USER_PRESENT);
                            intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
                            getApplicationContext().registerReceiver(APP.receiver, intentfilter);
                        }
                    } else {
                        remindTextView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        remindTextView.setText(R.string.app_lock_resetpassword_error);
                        remindTextView.startAnimation(shakeAnimation);
                        // The first pattern is kept on a mismatch, so only the confirmation is
                        // redrawn; the reset link is the way to choose a new first pattern.
                        passwordView.clearPassword();
                    }
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_reset_password) {
            //重置密码
            firstPassword = null;
            remindTextView.setTextColor(getResources().getColor(R.color.white));
            remindTextView.setText(R.string.app_lock_def_remind);
            resetPasswordView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same two-press exit as the unlock screen: the first press is consumed with a toast, a
        // second one within 3 s exits the app.
        if (keyCode == KeyEvent.KEYCODE_BACK && APP.appIsLock) {
            exitClickCount++;
            if (exitClickCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(resetExitCountTask, 3000);
                return true;
            } else {
                getHandler().removeCallbacks(resetExitCountTask);
                super.finish();
                APP.onAppExit();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
    @Override protected boolean isAppLockPage(){
        return true;
    }

    /**
     * Toolbar navigation follows the same two-press rule while locked and simply closes the screen
     * otherwise.
     */
    @Override public void onNavigationClick(View view) {
        if(APP.appIsLock){
            exitClickCount++;
            if (exitClickCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(resetExitCountTask, 3000);
            } else {
                getHandler().removeCallbacks(resetExitCountTask);
                super.finish();
                APP.onAppExit();
            }
        }else{
            finish();
        }
    }

    @Override public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        //设备在分屏模式下，关闭当前页面
        if (isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }
}
