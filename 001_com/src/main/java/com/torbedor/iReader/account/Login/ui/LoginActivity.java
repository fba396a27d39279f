/*
 * Hosts the login flow. It shows LoginFragment in a frame, built from the launch extras, and
 * listens for the login-finish broadcast from onCreate until onDestroy. A finish broadcast that
 * reports success closes the activity with RESULT_OK and a copy of the launch extras. A finish
 * without success leaves the screen open.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

/**
 * Host of the login screens. The launch extras (LauncherBy, LauncherFor, LoginPhoneNum,
 * LoginUserName, data) become the LoginFragment's arguments; a finished login comes back as
 * RESULT_OK with the same extras, which the callers of request 28672 read.
 */
public class LoginActivity extends ActivityBase {

    // Lowest priority, so the login presenters see the finish broadcast first.
    private ActionObservable.ActionReceiver finishReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the success extra reads as false, so the activity stays.
            if (intent.getBooleanExtra(LoginBroadReceiver.EXTRA_LOGIN_SUCCESS, false)) {
                Intent data = new Intent();
                // getExtras is null when the activity was started without extras, as
                // AuthorActivity does. The result then carries an empty intent.
                if (getIntent().getExtras() != null) {
                    data.putExtras(getIntent().getExtras());
                }
                LoginActivity.this.setResult(RESULT_OK, data);
                LoginActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new WrapNoSaveStateFrameLayout(this);
        setContentView(frameLayout);
        IntentFilter filter = new IntentFilter(LoginBroadReceiver.ACTION_LOGIN_FINISH);
        filter.setPriority(0);
        ActionManager.registerBroadcastReceiver(finishReceiver, filter);
        getCoverFragmentManager().startFragment(LoginFragment.newInstance(getIntent().getExtras()));
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate. Without it, the receiver would keep
        // pointing at a destroyed activity and could finish it again.
        ActionManager.unregisterBroadcastReceiver(finishReceiver);
        super.onDestroy();
    }
}
