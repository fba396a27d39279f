/*
 * Shows a gesture-pattern unlock screen, and forwards to the set-password screen first when no
 * pattern is stored yet. LocusPassWordView reports each finished pattern through
 * OnCompleteListener: "-1" means too short, a matching pattern clears APP.appIsLock and finishes,
 * and a wrong one shows an error and resets the view. The intent extras decide what follows an
 * unlock: "close_app_lock" turns the lock off and unregisters the global receivers, and
 * "setting_in" opens the set-password screen. While APP.appIsLock is set, back and toolbar
 * navigation share exitClickCount and need two presses within 3 seconds to exit the app.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

public class AppLockActivity extends AppLockActivityBase implements View.OnClickListener{
    private TextView remindTextView;
    private Animation shakeAnimation;
    private View forgetPasswordView;

    private LocusPassWordView passwordView;

    /**
     * Counts exit presses while locked: 1 shows a hint toast, and a second press before the reset
     * task runs exits the app.
     */
    private int exitClickCount;

    private boolean fromSetting;
    private boolean closeAppLock;

    /**
     * Posted 3000 ms after a first press, so a later press starts counting from one again.
     */
    private Runnable resetExitCountTask = new Runnable() {

        @Override
        public void run() {
            exitClickCount = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.isWeixinOpen = false;
        // Both flags are read only here; onNewIntent never rereads them.
        fromSetting = getIntent().getBooleanExtra("setting_in", false);
        closeAppLock=getIntent().getBooleanExtra("close_app_lock",false);
        // Drops the flag that would force a non-full-screen window, then makes the window full
        // screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_lock_main);
        initView();
    }

    @Override protected boolean isEnableGuesture(){
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Closes only this screen without animation; super.finish skips the push-right transition
        // of the override below.
        if (intent.getBooleanExtra("is_exit2", false)) {
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }
        // Replaces this screen with the set-password screen. The two checks are independent, so an
        // intent carrying both extras runs both branches.
        if (intent.getBooleanExtra("is_exit", false)) {
            Intent mIntent = new Intent(this, AppLockSetPasswordActivity.class);
            startActivity(mIntent);
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }

    }


    private void initView() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        forgetPasswordView = findViewById(R.id.forgetPassword);
        forgetPasswordView.setVisibility(View.VISIBLE);
        forgetPasswordView.setOnClickListener(this);
        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindTextView = (TextView) findViewById(R.id.tv_locus_remind);
        //是否设置过密码,没有密码则直接进入到设置页面
        boolean passwordEmpty = passwordView.isPasswordEmpty();
        // The set-password screen opens on top, and this activity still goes on to install its
        // listener below it.
        if (passwordEmpty) {
            Intent intent = new Intent(this, AppLockSetPasswordActivity.class);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_left_in,
                    R.anim.push_left_out);
        }
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String mPassword) {
                // "-1" is what the view reports for a pattern that is too short; nothing is
                // verified and the drawing is not cleared.
                if ("-1".equals(mPassword)) {
                    remindTextView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindTextView.setText(R.string.app_lock_password_short);
                    remindTextView.startAnimation(shakeAnimation);
                } else {
                    if (passwordView.verifyPassword(mPassword)) {

                        // The shared flag is read by every lock page, so back and navigation stop
                        // requiring the double press from here on.
                        APP.appIsLock=false;
                        // When the lock is being turned off, the switch and stored password are
                        // cleared and both app-wide receivers unregistered; the empty catch
                        // swallows the exception unregisterReceiver throws for a receiver that is
                        // not registered.
                        if(closeAppLock){
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);

                            try {
                                if (APP.receiver != null) {
                                    getApplicationContext().unregisterReceiver(APP.receiver);
                                }
                                if(APP.screenFitlerReceiver!=null){
                                    getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // finish runs before startActivity, and the set-password screen still
                        // opens because the intent is sent from this finishing activity.
                        finish();
                        //由界面跳过来的非强制设置密码的情况下
                        if (fromSetting) {
                            Intent intent = new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class);
                            startActivity(intent);
                            Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in,
                                    R.anim.push_left_out);
                        }
                    } else {
                        remindTextView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        remindTextView.setText(R.string.app_lock_password_error);
                        remindTextView.startAnimation(shakeAnimation);
                        // A wrong pattern is wiped and marked as an error, so the user redraws it
                        // from scratch.
                        passwordView.clearPassword();
                        passwordView.markError();
                    }
                }
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen discards a pending first press, so coming back needs two new presses.
        exitClickCount = 0;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only while locked; once unlocked, back falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && APP.appIsLock) {
            exitClickCount++;
            // Example: first press sets the count to 1, shows the toast and consumes the event; a
            // second press within 3 s sets it to 2, removes the pending reset, finishes and exits
            // the app.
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
        // On the exit path the event also reaches super.onKeyDown after the activity has finished.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.forgetPassword){
            Intent intent = new Intent(this, AppLockForgetPasswordActivity.class);
            intent.putExtra("close_app_lock",closeAppLock);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_left_in,R.anim.push_left_out);
        }
    }

    /**
     * Every normal close plays the push-right animation; the exit paths call super.finish to avoid
     * it.
     */
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @Override
    protected boolean isAppLockPage() {
        return true;
    }

    /**
     * Applies the same two-press exit rule to the toolbar navigation button; when unlocked it just
     * closes the screen.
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
}
