/*
 * Presents the forgot-password screen: it sends SMS verification codes and performs account logins
 * through a LoginController, and registers itself as that controller's loading, code-countdown and
 * post-login UI callbacks. The constructor registers a LoginBroadReceiver for the login-finish and
 * password-change actions, and onDestroy unregisters it. When a code request fails with the
 * unregistered-phone error, the number is remembered, so a later password login with that name is
 * sent as a phone login. Almost every callback first checks isViewAttached, so results that arrive
 * after the fragment is detached are dropped.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;

public class ForgetPwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> implements LoginBroadReceiver.LoginResultCallback,
        LoginController.VerifyCodeCallback, LoginController.LoadingView, LoginController.LoginUiCallback {

    /**
     * Built from the view's activity; this presenter is its verify-code, loading and login-UI
     * callback.
     */
    private final LoginController loginModel;
    private LoginBroadReceiver loginReceiver;

    /**
     * Created lazily on the first 30023 error and kept free of duplicates; loginWithPassword reads
     * it to override the login type.
     */
    private ArrayList<String> unregisteredPhones;

    /**
     * Number from the latest sendVerifyCode call; onCountdownError records it and can request a
     * new code for it.
     */
    private String phoneNum;

    public ForgetPwdPresenter(LoginForgetpwdFragment view) {
        super(view);
        loginModel = new LoginController(view.getActivity());
        loginModel.setVerifyCodeCallback(this);
        loginModel.setLoadingView(this);
        loginModel.setLoginUiCallback(this); // 登录结束后的界面行为
        // The receiver reports back to this presenter; it is registered here and released in
        // onDestroy, one register per instance.
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        filter.setPriority(2);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    public void goBack() {
        getView().getActivity().onBackPressed();
    }

    public void loginWithPassword(LoginType type, String name, String password) {
        loginModel.setFlags(1);
        // Example: if "123" earlier produced error 30023, loginWithPassword(Email, "123", pw) is
        // sent with LoginType.Phone instead.
        if (unregisteredPhones != null && unregisteredPhones.contains(name)) {
            type = LoginType.Phone;
        }

        loginModel.loginByAccount(type, name, password, "");
    }

    public void sendVerifyCode(String phonenum, int sendType, boolean isForgetPwd) {
        loginModel.setFlags(1);
        loginModel.requestSmsCode(phonenum, sendType, isForgetPwd);
        // Stored after the request is issued, so later countdown errors refer to this number.
        phoneNum = phonenum;
    }

    @Override
    public void showLoading(String msg) {
        if (this.isViewAttached()) {
            getView().showProgressDialog(msg);
        }
    }

    @Override
    public void hideLoading() {
        if (this.isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onSmsCodeReceived(String code) {
        if (this.isViewAttached()) {
            getView().setSmsCode(code);
        }
    }

    @Override
    public void onCountdownError(int errNum) {
        if (this.isViewAttached()) {
            // 手机号未注册
            if (errNum == 30023) {
                if (unregisteredPhones == null) {
                    unregisteredPhones = new ArrayList<>();
                }
                if (!unregisteredPhones.contains(phoneNum)) {
                    unregisteredPhones.add(phoneNum);
                }
                // The dialog listener and handler come from ActivityBase, so other hosts show no
                // dialog, although the number is still recorded.
                if (getView().getActivity() instanceof ActivityBase) {
                    ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int event, Object extInfo) {
                            // Only event 11 counts as positive; it re-requests a code for the
                            // stored number with send type 0 and isForgetPwd false.
                            boolean positive = event == 11;
                            if (positive) {
                                loginModel.requestSmsCode(phoneNum, 0, false);
                            }
                        }
                    }, null);
                    // The title and tip strings go in obj and the button array resource in arg1;
                    // the activity handler processes the message as what 3103.
                    Message msg = new Message();
                    String[] result = new String[]{APP.getString(R.string.phone_number_not_register),
                            APP.getString(R.string.phone_number_not_register_tip)};
                    msg.what = 3103;
                    msg.arg1 = R.array.alert_btn_d;
                    msg.arg2 = 0;
                    msg.obj = result;
                    ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
                }
            } else if (this.isViewAttached()) {
                // Every other error code resets the get-code control through resetCodeFail.
                getView().resetCodeFail();
            }
        }
    }

    @Override
    public void onCountdownTick(boolean enable, boolean get, String msg) {
        if (this.isViewAttached()) {
            getView().setGetCodeState(enable, get, msg);
        }
    }

    @Override
    public void onBindRequired(boolean needSetPwd) {
        if (needSetPwd && isViewAttached()) {
            // Opens the set-password page with the controller's sid only when needSetPwd is true;
            // otherwise nothing happens.
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getSid(), true));
        }
    }

    @Override
    public void onLoginSuccess(boolean success) {
        if (isViewAttached()) {
            // The fragment closes on this callback whatever the success flag says.
            getView().getCoverFragmentManager().finishFragment((BaseFragment) getView());
        }
    }

    @Override
    public void onLoginError(int errorCode, String errMsg, String json) {
        // Only 30055 is handled: it opens the login page with the host activity's intent extras.
        // Other codes are ignored here.
        switch (errorCode) {
            case 30055:
                // Like the other callbacks this one acts only while the view is attached.
                if (isViewAttached()) {
                    LoginFragment fragment = LoginFragment.newInstance(getView().getActivity().getIntent().getExtras());
                    getView().getCoverFragmentManager().startFragment(fragment);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginFinishWithAnimation(boolean loginSuccess) {
        if (isViewAttached()) {
            Intent intent = new Intent();
            intent.putExtra("phone", loginModel.getPhoneNumber());
            // Both finish callbacks return result 1 with the controller's phone number; they
            // differ only in whether finishing animates.
            getView().setResult(1, intent);
            getView().finish();
        }
    }

    @Override
    public void onLoginFinished(boolean loginSuccess) {
        if (isViewAttached()) {
            Intent intent = new Intent();
            intent.putExtra("phone", loginModel.getPhoneNumber());
            getView().setResult(1, intent);
            getView().finishWithoutAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }
}
