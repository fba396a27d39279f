/*
 * Forgotten password screen. A LoginViewPcode form takes a phone number and an SMS code, and its
 * code requests and submits go to ForgetPwdPresenter. The presenter pushes results back through
 * setSmsCode, resetCodeFail and setGetCodeState. Because the presenter is set in onAttach, the
 * form listeners and the toolbar back action rely on the fragment being attached first.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ForgetPwdPresenter;

/**
 * 忘记密码
 *
 */
public class LoginForgetpwdFragment extends BaseFragment<ForgetPwdPresenter> {
    private View rootView;
    private LoginViewPcode loginView;// 登录界面

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new ForgetPwdPresenter(this));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.account_forgetpwd, null);
        // 初始化view
        initView();
        return rootView;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("忘记密码");
    }

    /**
     * The toolbar navigation button goes back through the presenter.
     */
    @Override
    public void onNavigationClick(View v) {
        mPresenter.goBack();
    }

    @Override
    protected int onCreateAnimation(boolean enter) {
        return enter ? R.style.pushBottomInAnimation : R.anim.options_panel_exit;
    }

    /**
     * Gesture navigation is turned off for this screen.
     */
    @Override
    protected boolean enableGesture() {
        return false;
    }

    private void initView() {
        // The submit button is relabeled, and both listeners are attached before initPcodeView
        // prepares the code input.
        loginView = (LoginViewPcode) rootView.findViewById(R.id.login_view);
        loginView.setLoginListener(loginListener);
        loginView.setPcodeListener(pcodeListener);
        loginView.setSubmitName("提交");
        loginView.initPcodeView();
    }

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLogin(LoginType loginType, String phone, String code) {
            // The loginType the view reports is ignored; every submit is sent as LoginType.Forget.
            mPresenter.loginWithPassword(LoginType.Forget, phone, code);
        }
    };

    // 获取验证码
    private PcodeListener pcodeListener = new PcodeListener() {
        @Override
        public void onSendCode(String phone, int type) {
            mPresenter.sendVerifyCode(phone, type, true);
        }
    };


    /**
     * Fills in a received code, then sets the get-code control to not-sending and enabled with an
     * empty message before telling the view the code has arrived.
     */
    public void setSmsCode(String code) {
        loginView.setSMSCode(code);
        loginView.setGetCode(false, true, "");
        loginView.onSmsCodeReceived();
    }

    public void resetCodeFail() {
        loginView.setCodeFailVisible(View.VISIBLE);
    }

    public void setGetCodeState(boolean isSend, boolean canPcode, String codeMsg) {
        loginView.setGetCode(isSend, canPcode, codeMsg);
    }
}
