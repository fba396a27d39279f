/*
 * Shows the set-password screen. newInstance stores pcodeSid and isForgetPwd as arguments, and
 * onAttach creates the presenter. onCreateView inflates the form and sends the submitted password
 * to the presenter's submitPassword. The fragment also titles the toolbar, turns off gestures and
 * chooses enter and exit animations.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginSetPwdPresenter;

public class LoginSetpwdFragment extends BaseFragment<LoginSetPwdPresenter> {

    public static LoginSetpwdFragment newInstance(String pcodeSid, boolean isForgetPwd) {

        LoginSetpwdFragment fragment = new LoginSetpwdFragment();

        Bundle bundle = new Bundle();
        // Stored under the keys "pcodeSid" and "isForgetPwd"; any reader must use these exact
        // keys.
        bundle.putString("pcodeSid", pcodeSid);
        bundle.putBoolean("isForgetPwd", isForgetPwd);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new LoginSetPwdPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, as in LoginFragment; the submit listener is attached to the
        // form found inside it.
        View rootView = inflater.inflate(R.layout.account_main_setpwd, null);
        LoginViewSetPwd view = (LoginViewSetPwd) rootView.findViewById(R.id.setpwd);
        view.setOnClickSubmitPwdListener(submitListener);

        // Runs on every view creation, so a recreated view records the show event again.
        LoginController.trackChangePwdShow(1);

        return rootView;
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public void onNavigationClick(View view) {
        mPresenter.onNavigationClick();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("设置密码");
    }

    @Override
    protected int onCreateAnimation(boolean enter) {
        // enter selects the push-in style; leaving selects the panel exit animation.
        return enter ? R.style.pushBottomInAnimation : R.anim.options_panel_exit;
    }

    private LoginViewSetPwd.SetPwdSubmitListener submitListener = new LoginViewSetPwd.SetPwdSubmitListener() {
        @Override
        public void onSubmit(String pwd) {
            mPresenter.submitPassword(pwd);
        }
    };
}
