/*
 * Presents the login fragment in one of several modes chosen from its launch arguments. It
 * forwards password, SMS-code, third-party and one-key login requests to a LoginController and
 * turns the controller's callbacks into view updates. A successful login first reports to
 * LoginLauncher. After the delay that returns, it sends an ordered "MSG_NOTIFIY_LOGIN_FINISH"
 * broadcast, which the receiver registered in the constructor also hears, and the finish callbacks
 * close the fragment. Server errors 30054 and 30055 open a new LoginFragment in NEED_VERIFY or
 * NEED_BIND mode, carrying the user name from the last login() call.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.ResultCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter extends FragmentPresenter<LoginFragment> implements LoginBroadReceiver.LoginResultCallback,
        LoginController.VerifyCodeCallback, LoginController.LoadingView, LoginController.LoginUiCallback, ResultCallback {

    /**
     * User name from the most recent login() call; onLoginError hands it to the follow-up verify
     * or bind screen as "LoginUserName".
     */
    private String pendingUserName = "";
    /**
     * Becomes true once any verification code is requested and is never reset here, so from then
     * on onBackPress asks before leaving.
     */
    private boolean codeSent;

    /**
     * Bound to the looper of the thread that builds the presenter; onLoginSuccess uses it to defer
     * the result steps.
     */
    private Handler handler = new Handler(Looper.myLooper());

    /**
     * Phone number and account name from the launch arguments; in NEED_VERIFY and NEED_BIND modes
     * userName replaces the id sent by login().
     */
    private String phoneNum;
    private String userName;
    /**
     * Entry point and purpose of this screen, given defaults in onViewCreated when the arguments
     * omit them.
     */
    private LauncherByType launcherBy;
    private LauncherForType launcherFor;

    private LoginBroadReceiver broadReceiver;
    private LoginController loginModel;

    /**
     * Registers this presenter for every controller callback before any request can start. It then
     * listens for the finish broadcast with priority 3, above the 1 that LoginSetPwdPresenter's
     * filter gives the same action.
     */
    public LoginPresenter(LoginFragment view) {
        super(view);
        loginModel = new LoginController(view.getActivity());
        loginModel.setBindingCallback(this);
        loginModel.setVerifyCodeCallback(this);
        loginModel.setLoadingView(this);
        loginModel.setLoginUiCallback(this);
        broadReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.setPriority(3);
        ActionManager.registerBroadcastReceiver(broadReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Defaults used when the fragment has no arguments or lacks either key, so a missing value
        // becomes Unknow or LOGIN rather than null.
        launcherBy = LauncherByType.Unknow;
        launcherFor = LauncherForType.LOGIN;
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            Serializable by = bundle.getSerializable("LauncherBy");
            Serializable fo = bundle.getSerializable("LauncherFor");
            launcherBy = by == null ? LauncherByType.Unknow : (LauncherByType) by;
            launcherFor = fo == null ? LauncherForType.LOGIN : (LauncherForType) fo;
            phoneNum = bundle.getString("LoginPhoneNum");
            userName = bundle.getString("LoginUserName");
            readArguments(bundle);
        }
        initViews();
        bindDialogListener();
        // Records when the login screen was last shown and reports the launch origin as the enum's
        // ordinal.
        long now = System.currentTimeMillis();
        SPHelper.getInstance().setLong("login_remind_time", now);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("origin", String.valueOf(launcherBy.ordinal()));
        BEvent.event("launchLogin", map);
    }

    @Override
    public void onResume() {
    }

    /**
     * Picks the screen for launcherFor. Only the verify and bind modes skip
     * updateBottomVisibility, and any unlisted mode falls back to password login.
     */
    private void initViews() {
        switch (launcherFor) {
            case LOGIN:
                getView().showPasswordLogin();
                getView().updateBottomVisibility();
                break;
            case CHANGE_PWD:
                getView().showChangePwd(phoneNum);
                getView().updateBottomVisibility();
                break;
            case BIND_PHONE:
                getView().showBindPhone();
                getView().updateBottomVisibility();
                break;
            case NEED_VERIFY:
                getView().showPhoneIdentify(phoneNum);
                break;
            case NEED_BIND:
                getView().showPhoneBind();
                break;
            default:
                getView().showPasswordLogin();
                getView().updateBottomVisibility();
                break;
        }
    }

    public void sendVerifyCode(String phonenum, int sendType, boolean isForgetPwd) {

        // Set before the request is made, so onBackPress asks for confirmation even if the
        // request later fails.
        codeSent = true;
        // Change-password mode sets controller flag 2 here as well as in login(), so the code
        // request and the later submit carry the same flag.
        if (launcherFor == LauncherForType.CHANGE_PWD) {
            loginModel.setFlags(2);
        }
        loginModel.requestSmsCode(phonenum, sendType, isForgetPwd);
    }

    public void changePassword(String password, String newpswd) {
        loginModel.changePassword(password, newpswd);
    }

    /**
     * Maps the tapped platform to the channel name the controller expects. sms starts one-key
     * login instead of a third-party login, and other values do nothing.
     */
    public void loginWithPlatform(OnUiPlatformClickListener.Platform platform) {
        switch (platform) {
            case qq:
                loginModel.loginThirdParty("qq");
                break;
            case sina:
                loginModel.loginThirdParty("weibo");
                break;
            case weixin:
                loginModel.loginThirdParty("weixin");
                break;
            case sms:
                loginModel.requestOneKeyLogin();
                break;
            default:
                break;
        }
    }

    public void openForgetPassword() {
        if (getView() != null) {
            // Opens the forgot-password page on the cover manager with request code 1.
            getView().getCoverFragmentManager().startFragmentForResult(new LoginForgetpwdFragment(), 1);
        }
    }

    /**
     * The mode set at launch overrides the caller's loginType, so the view can always pass its
     * default type. In NEED_VERIFY and NEED_BIND modes the id comes from userName. For example, if
     * a LOGIN-mode attempt as "user1" fails with 30054, the new fragment gets LoginUserName
     * "user1" and its login() sends "user1" as pidOrLoginId. Those two modes also log a confirm
     * click.
     */
    public void login(LoginType loginType, String username, String password, String pidOrLoginId) {
        pendingUserName = username;
        if (launcherFor == LauncherForType.CHANGE_PWD) {
            loginModel.setFlags(2);
            loginType = LoginType.ChangePwd;
        } else if (launcherFor == LauncherForType.BIND_PHONE) {
            loginModel.setFlags(4);
            loginType = LoginType.BundPhone;
        } else if (launcherFor == LauncherForType.NEED_VERIFY) {
            loginType = LoginType.NeedVerify;
            pidOrLoginId = userName;

            EventMapData data = new EventMapData();
            data.page_type = "account_code";
            data.page_name = "验证码校验账号";
            data.cli_res_type = "confirm";
            Util.clickEvent(data);
        } else if (launcherFor == LauncherForType.NEED_BIND) {
            loginType = LoginType.NeedBindPhone;
            pidOrLoginId = userName;
            loginModel.setFlags(4);

            EventMapData data = new EventMapData();
            data.page_type = "account_phone";
            data.page_name = "手机号校验账号";
            data.cli_res_type = "confirm";
            Util.clickEvent(data);
        }
        loginModel.loginByAccount(loginType, username, password, pidOrLoginId);
    }

    /**
     * Cancelling the activity's progress dialog aborts a running one-key login; the activity must
     * be an ActivityBase for the cast to succeed.
     */
    private void bindDialogListener() {
        if (isViewAttached()) {
            ((ActivityBase) getView().getActivity()).setDialogListener(new APP.ProgressCancelListener() {
                @Override
                public void onCancel(Object obj) {
                    loginModel.cancelOneKeyLogin();
                }
            }, null);
        }
    }

    @Override
    public void onSmsCodeReceived(String smsCode) {
        // Like the other callbacks, the code is only filled in while the view is attached.
        if (isViewAttached()) {
            getView().fillSmsCode(smsCode);
        }
    }

    @Override
    public void onCountdownError(int errno) {
        if (isViewAttached()) {
            getView().adjustPagerHeight();
        }
    }

    @Override
    public void onCountdownTick(boolean get, boolean finish, String countdownStr) {
        if (isViewAttached()) {
            getView().setGetCodeState(get, finish, countdownStr);
        }
    }

    /**
     * Called when the controller starts a request; shows the shared progress text until onResult
     * or hideLoading closes it.
     */
    @Override
    public void onStart() {
        if (isViewAttached()) {
            getView().showProgressDialog(APP.getString(R.string.progressing));
        }
    }

    /**
     * Result of a third-party or one-key authorization. The progress dialog is closed first; then
     * success continues as a normal login and failure only shows a toast.
     */
    @Override
    public void onResult(boolean success, int flag) {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
        if(success){
            onLoginSuccess(success);
        }else{
            APP.showToast(R.string.authorize_failure);
        }
    }

    @Override
    public void onError() {
    }

    /**
     * Goes through the activity's back handling, so onBackPress can still decide whether to ask
     * for confirmation.
     */
    public void onNavigationClick() {
        getView().getActivity().onBackPressed();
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

    /**
     * Opens the set-password page with the controller's current sid, only when binding is required
     * and the view is attached.
     */
    @Override
    public void onBindRequired(boolean needBind) {
        if (needBind && isViewAttached()) {
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getSid(), false));
        }
    }

    /**
     * Runs in two deferred steps, each re-checking that the view is still attached. The first
     * reports the result to LoginLauncher, which returns a delay in milliseconds. The second,
     * after that delay, broadcasts the finish intent, with needFinishAnimation true only when the
     * delay was 0. Change-password success is tracked at once, without waiting for either step.
     */
    @Override
    public void onLoginSuccess(final boolean loginSuccess) {
        if (isViewAttached()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final int delayMillis = LoginLauncher.notifyLoginResult(loginSuccess);
                    if (isViewAttached()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isViewAttached()) {
                                    Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                                    intent.putExtra("loginSuccess", loginSuccess);
                                    intent.putExtra("needFinishAnimation", delayMillis == 0);
                                    ActionManager.sendOrderedBroadcast(intent);
                                }
                            }
                        }, delayMillis);
                    }
                }
            });
            if (loginSuccess && launcherFor == LauncherForType.CHANGE_PWD) {
                LoginController.trackChangePwdSuccess(2);
            }
        }
    }

    @Override
    public void onLoginError(int error, String message, String body) {
        Bundle bundle;
        LoginFragment fragment;
        switch (error) {
            // 30054 opens a NEED_VERIFY fragment, prefilled with the phone from the response body
            // when it has one.
            case 30054:
                bundle = new Bundle();
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_VERIFY);
                bundle.putString("LoginUserName", pendingUserName);
                String phone = parsePhoneFromJson(body);
                if (!TextUtils.isEmpty(phone)) {
                    bundle.putString("LoginPhoneNum", phone);
                }
                fragment = LoginFragment.newInstance(bundle);
                if (isViewAttached()) {
                    getView().getCoverFragmentManager().startFragment(fragment);
                }
                break;
            // 30055 opens a NEED_BIND fragment for the same account; no phone is passed.
            case 30055:
                bundle = new Bundle();
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_BIND);
                bundle.putString("LoginUserName", pendingUserName);
                fragment = LoginFragment.newInstance(bundle);
                if (isViewAttached()) {
                    getView().getCoverFragmentManager().startFragment(fragment);
                }
                break;
            // Any other code only shows the server's message, and nothing at all when the message
            // is empty.
            default:
                if (!TextUtils.isEmpty(message)) {
                    APP.showToast(message);
                }
                break;
        }
    }

    /**
     * Reads body.phone from the response, so {"body":{"phone":"123"}} gives "123". Empty input,
     * invalid JSON, or a missing body or phone all give "".
     */
    private String parsePhoneFromJson(String json) {
        String phone = "";
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                object = object.optJSONObject("body");
                if (object != null) {
                    phone = object.optString("phone", "");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return phone;
    }

    /**
     * Returns true when it has taken over the back press. Until a code has been sent, back simply
     * reports a failed login and returns false so the caller proceeds.
     */
    public boolean onBackPress() {
        boolean show = codeSent && isViewAttached() && getView().getActivity() instanceof ActivityBase;
        if (show) {
            ((ActivityBase) getView().getActivity()).setDialogEventListener(
                    new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int which, Object event) {
                            // The screen is finished and failure reported only for button 11; any
                            // other choice leaves the user on the page.
                            boolean ok = which == 11;
                            if (ok && isViewAttached()) {
                                getView().finish();
                                LoginLauncher.notifyLoginResult(false);
                            }
                        }
                    }, null);

            // The dialog is requested as message 3103 through the activity's handler, with title
            // and text in obj and the button set in arg1.
            Message msg = new Message();
            String[] args = {"登录提醒", "未完成验证，是否退出"};
            msg.what = 3103;
            msg.arg1 = R.array.alert_btn_tip_exit_pcode;
            msg.arg2 = 0;
            msg.obj = args;
            ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
            return true;
        }
        LoginLauncher.notifyLoginResult(false);
        return false;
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

    /**
     * Closes any progress dialog before the base cleanup, then unregisters the receiver so later
     * finish broadcasts no longer reach this presenter.
     */
    @Override
    public void onDestroy() {
        hideLoading();
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(broadReceiver);
    }

    public void openUserAgreement() {
        String url = URL.URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html";
        WebNavigator.openUrl(url);
    }

    public void openPrivacyPolicy() {
        String url = URL.URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html";
        WebNavigator.openUrl(url);
    }

    /**
     * Reads an optional JSON string under "data"; its loginFromBindPhone flag decides whether the
     * controller skips the set-password step. Missing or invalid JSON leaves the flag false, and
     * the controller is set either way.
     */
    private void readArguments(Bundle args) {
        if (loginModel == null || args == null) {
            return;
        }
        boolean fromBindPhone = false;
        String data = args.getString("data");
        if (!StringUtil.isEmpty(data)) {
            try {
                JSONObject object = new JSONObject(data);
                fromBindPhone = object.optBoolean("loginFromBindPhone", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loginModel.setSkipSetPassword(fromBindPhone);
    }

    /**
     * Opens the unbind web page and logs it as a change click on the code-verification page.
     */
    public void openUnbindPage() {
        String url = URL.URL_UNBIND_PAGE;
        WebNavigator.openUrl(url);
        EventMapData data = new EventMapData();
        data.page_type = "account_code";
        data.page_name = "验证码校验账号";
        data.cli_res_type = "change";
        Util.clickEvent(data);
    }

    /**
     * Shows the agreement prompt as a full-width text view with 24 dp side and top margins; the
     * caller's listener receives the dialog's button events.
     */
    public void showAgreementDialog(IDefaultFooterListener mDialogFooterListener) {
        if (isViewAttached()) {
            View view = View.inflate(getView().getActivity(), R.layout.dialog_agreement_privacy_policy, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = Util.dipToPixelRounded(24);
            params.rightMargin = Util.dipToPixelRounded(24);
            params.topMargin = Util.dipToPixelRounded(24);
            view.setLayoutParams(params);
            TextView textView = (TextView) view;
            textView.setText("根据相关政策要求，需要阅读并同意“使用协议和隐私策略”后才能进行登录操作。");
            AlertDialogController dialogController = new AlertDialogController();
            dialogController.showDialog(getView().getActivity(), view, "", R.array.alert_login_agreement, true, false);
            dialogController.setListenerResult(mDialogFooterListener);
        }
    }
}
