/*
 * Turns a token request from another app into one outcome for AccountService. It reads appId,
 * packageName and packageSign from the intent, then either asks OpenAuthLogin at once (already
 * logged in), routes through LoginActivity first, or fails straight away. Every path ends in
 * finishAuth, which stores the token, sets authAccepted under authLock and wakes the waiting
 * thread. The done flag lets only the first outcome through, and onDestroy supplies a cancel when
 * nothing else did.
 */
package com.torbedor.iReader.account.Login.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountService;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.account.AuthTokenCallback;
import com.torbedor.iReader.account.OpenAuthLogin;

/**
 * Started by AccountService for another app that asks for a token: logs in first when needed and
 * allowed (extra showLogin), asks the server for the app's token, then hands the outcome to the
 * waiting service call (AccountService.authAccepted, authTokens, authLock) and closes.
 */
public class AuthorActivity extends Activity {

    private static final int REQUEST_LOGIN = 28672;

    private String appId;
    private String packageName;
    private String packageSign;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        appId = intent.getStringExtra("appId");
        packageName = intent.getStringExtra("packageName");
        packageSign = intent.getStringExtra("packageSign");
        if (Account.getInstance().isLoggedIn()) {
            authorize();
        } else if (intent.getBooleanExtra("showLogin", true)) {
            // The login screen answers in onActivityResult under REQUEST_LOGIN; nothing is handed
            // to AccountService until then.
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        } else {
            // Not logged in and login not allowed: the caller gets ERR_CODE_NO_ACCOUNT at once,
            // and the activity never shows a screen.
            AuthToken token = new AuthToken();
            token.setErrorno(AuthToken.ERR_CODE_NO_ACCOUNT);
            finishAuth(false, token);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOGIN) return;
        // Both checks are needed: a RESULT_OK while still logged out counts as a user cancel.
        if (resultCode == RESULT_OK && Account.getInstance().isLoggedIn()) {
            authorize();
        } else {
            AuthToken token = new AuthToken();
            token.setErrorno(AuthToken.ERR_CODE_USER_CANCEL);
            finishAuth(false, token);
        }
    }

    private void authorize() {
        new OpenAuthLogin().authorize(appId, packageName, packageSign, new AuthTokenCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, int resultCode, AuthToken authToken, String serverTime) {
                finishAuth(success, authToken);
            }
        });
    }

    private void finishAuth(boolean accepted, AuthToken token) {
        // The first call wins. If the server answers first, the later call from onDestroy returns
        // here. If the activity is destroyed first, a cancel is reported and the late server
        // answer is dropped.
        if (done) return;
        done = true;
        // The token is stored before the notify, so the woken thread finds it in authTokens.
        AccountService.authTokens.put(appId, token);
        // authAccepted is written inside the lock, so the thread woken by notifyAll reads the new
        // value.
        synchronized (AccountService.authLock) {
            AccountService.authAccepted = accepted;
            AccountService.authLock.notifyAll();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closed without an answer: the waiting call must not hang.
        AuthToken token = new AuthToken();
        token.setErrorno(AuthToken.ERR_CODE_USER_CANCEL);
        finishAuth(false, token);
        super.onDestroy();
    }
}
