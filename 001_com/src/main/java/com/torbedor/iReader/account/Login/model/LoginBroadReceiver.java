/*
 * Turns login-result broadcasts into callback calls. onReceive reads the success extra, then uses
 * the animation extra to pick which of the two LoginResultCallback methods gets it. Both extras
 * default to false when absent, so a bare intent reports an unsuccessful login without animation.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

public class LoginBroadReceiver extends ActionObservable.ActionReceiver {
    public static final String ACTION_LOGIN_FINISH = "MSG_NOTIFIY_LOGIN_FINISH";
    public static final String ACTION_CHANGE_PWD_SUCCESS = "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS";

    public static final String EXTRA_LOGIN_SUCCESS = "loginSuccess";
    public static final String EXTRA_NEED_FINISH_ANIMATION = "needFinishAnimation";

    public interface LoginResultCallback {
        void onLoginFinishWithAnimation(boolean success);
        void onLoginFinished(boolean success);
    }

    private LoginResultCallback callback;

    public LoginBroadReceiver(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback the broadcast is dropped; a null callback from the constructor is
        // allowed.
        if (callback != null) {
            boolean success = intent.getBooleanExtra(LoginBroadReceiver.EXTRA_LOGIN_SUCCESS, false);

            if (intent.getBooleanExtra(LoginBroadReceiver.EXTRA_NEED_FINISH_ANIMATION, false)) {
                callback.onLoginFinishWithAnimation(success);
            } else {
                callback.onLoginFinished(success);
            }
        }
    }
}
