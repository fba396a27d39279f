/*
 * Presents the set-password screen. The constructor reads the sid and the forgot-password flag
 * from the fragment's arguments, submitPassword hands the password to a LoginController, and the
 * controller's callbacks drive the progress dialog and the result. On success it broadcasts either
 * the login-finish or the change-password-success action. Its receiver, registered for both
 * actions, lets the finish callbacks close the fragment, and it is unregistered in onDestroy.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class LoginSetPwdPresenter extends FragmentPresenter<LoginSetpwdFragment> implements LoginBroadReceiver.LoginResultCallback, LoginController.LoadingView, LoginController.LoginUiCallback {

    /**
     * Assigned only in the constructor; it picks the broadcast action and decides whether
     * LoginLauncher is told of the result.
     */
    private boolean isForgetPwd;
    private final LoginController loginModel;
    private LoginBroadReceiver broadReceiver;
    /**
     * Delay returned by LoginLauncher. In the forgot-password flow it is never assigned and stays
     * 0, so that broadcast is sent at once with needFinishAnimation true.
     */
    private int loginDelay;

    /**
     * The fragment must already have arguments, since "pcodeSid" and "isForgetPwd" are read from
     * them. The filter's priority 1 is below the 3 that LoginPresenter uses for the login-finish
     * action.
     */
    public LoginSetPwdPresenter(LoginSetpwdFragment view) {
        super(view);
        loginModel = new LoginController(view.getActivity());
        loginModel.setLoadingView(this);
        loginModel.setLoginUiCallback(this);
        loginModel.setSid(getView().getArguments().getString("pcodeSid"));
        isForgetPwd = getView().getArguments().getBoolean("isForgetPwd");
        broadReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        filter.setPriority(1);
        ActionManager.registerBroadcastReceiver(broadReceiver, filter);
    }

    public void onNavigationClick() {
        if (isViewAttached()) {
            getView().getActivity().onBackPressed();
        }
    }

    public void submitPassword(String password) {
        loginModel.submitPassword(password, isForgetPwd);
    }

    @Override
    public void showLoading(String msg) {
        if (isViewAttached()) {
            getView().showProgressDialog(msg);
        }
    }

    @Override
    public void hideLoading() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onBindRequired(boolean needBind) {
    }

    /**
     * Uses the same two deferred steps as the login screen, posted on the fragment's handler and
     * re-checking attachment before each. Only a normal set-password success is tracked.
     */
    @Override
    public void onLoginSuccess(final boolean loginSuccess) {
        if (isViewAttached()) {
            getView().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (!isForgetPwd) {
                        loginDelay = LoginLauncher.notifyLoginResult(loginSuccess);
                    }
                    if (isViewAttached()) {
                        getView().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isViewAttached()) {
                                    Intent intent = new Intent();
                                    intent.setAction(!isForgetPwd ? "MSG_NOTIFIY_LOGIN_FINISH" : "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
                                    intent.putExtra("loginSuccess", loginSuccess);
                                    intent.putExtra("needFinishAnimation", loginDelay == 0);
                                    ActionManager.sendOrderedBroadcast(intent);
                                }
                            }
                        }, loginDelay);
                    }
                }
            });
            if (loginSuccess && !isForgetPwd) {
                LoginController.trackChangePwdSuccess(1);
            }
        }
    }

    @Override
    public void onLoginError(int error, String message, String body) {
        switch (error) {
            default:
                break;
        }
    }

    @Override
    public void onLoginFinishWithAnimation(boolean loginSuccess) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation((BaseFragment) getView());
        }
    }

    @Override
    public void onLoginFinished(boolean loginSuccess) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment((BaseFragment) getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(broadReceiver);
    }

}
