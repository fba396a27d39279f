/*
 * Hosts several account screens in one fragment: login by SMS code or password, change password,
 * phone binding and phone identity checks. Each screen is chosen by calling one show method, which
 * fills the account_stub ViewStub of the root layout and wires its views. The views' listeners
 * pass user input to the LoginPresenter: login, code requests, password changes, forgotten
 * passwords and third-party platforms. The login and change-password screens put two prebuilt
 * pages in a pager that does not swipe, and a switch text button flips between them. A ViewStub
 * leaves the hierarchy once inflated, so a second show method on the same view would find no stub.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.account.Login.ui.ChangePwdListener;
import com.torbedor.iReader.account.Login.ui.ForgetPasswordListener;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.SimUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

import java.util.ArrayList;

/**
 * The presenter drives this fragment by calling the show and state methods below; most of them
 * expect a show method to have built the views first.
 */
public class LoginFragment extends BaseFragment<LoginPresenter> {

    /**
     * Set by onCreateView; every show method looks up the stub and child views here, so it must
     * run before any of them.
     */
    private View rootView;
    /**
     * Built only by showPasswordLogin and showChangePwd; in the bind-phone screens it stays null,
     * which is why the save, restore and height code checks it.
     */
    private ZYViewPager contentPager;

    /**
     * Only showPasswordLogin creates it, so setPasswordPhoneNum and onFragmentResult check it for
     * null.
     */
    private LoginViewPassword passwordView;
    /**
     * Every show method sets this; setGetCodeState, fillSmsCode and adjustPagerHeight use it
     * unchecked, so they need a show method first.
     */
    private LoginViewPcode pcodeView;
    private LoginViewChangePwdByPwd changePwdView;

    private LinearLayout bottomLayout;
    private RelativeLayout threePlatformLayout;
    private TextView switchTypeView;
    /**
     * Found only by showBindPhone; showPhoneIdentify and showPhoneBind then make them visible.
     */
    private TextView newDeviceTipView;
    private TextView newDeviceVerifyTipView;
    private TextView phoneLostView;
    private ImageView weixinView;
    private ImageView sinaView;
    private ImageView qqView;

    /**
     * Only the login switch button changes it; updateBottomVisibility and the tracking calls read
     * it as a pager index.
     */
    private int currentTab = 0;
    /**
     * Returned by enableGesture; only the identify and bind screens turn it on.
     */
    private boolean gestureEnabled = false;

    //登录类型
    public static final int TAB_PASSWORD = 0;
    /**
     * These tab constants are compared with ViewPager item indices.
     */
    public static final int TAB_PCODE = 1;

    /**
     * Copies the caller's bundle into a new Bundle, so later changes to the caller's bundle do not
     * reach the arguments; a null bundle leaves the fragment without arguments.
     */
    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();

        if (bundle != null) {
            Bundle arguments = new Bundle();
            arguments.putAll(bundle);
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter is created at attach, before onCreateView, so it exists when the presenter
        // calls a show method and the listeners use mPresenter.
        setPresenter(new LoginPresenter(this));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so the root's XML layout params are not resolved against a
        // container; the SuppressLint covers this.
        rootView = inflater.inflate(R.layout.account_main, null);

        return rootView;
    }

    @Override
    protected boolean enableGesture() {
        return gestureEnabled;
    }

    @Override
    public void onNavigationClick(View view) {
        mPresenter.onNavigationClick();
    }

    @Override
    public boolean onBackPress() {
        return mPresenter.onBackPress();
    }

    /**
     * Builds the login screen. Page 0 of the pager is the code view and page 1 is the password
     * view. Only the code view gets the presenter directly. The method ends by setting the bottom
     * block's visibility for the starting tab.
     */
    public void showPasswordLogin() {

        mToolbar.setTitle(R.string.login_with_pcode);

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_login);
        stub.inflate();
        stub.requestFocus();

        //初始化
        pcodeView = new LoginViewPcode(getActivity());
        pcodeView.setPresenter(mPresenter);

        passwordView = new LoginViewPassword(getActivity());
        contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
        // Swiping is off, so the page changes only through the switch button, which keeps
        // currentTab in step with the pager.
        contentPager.setCanScroll(false);
        ArrayList<View> views = new ArrayList<>();
        views.add(pcodeView);
        views.add(passwordView);

        LoginPagerAdapter adapter = new LoginPagerAdapter(views);
        contentPager.setAdapter(adapter);

        weixinView = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_weixin);
        sinaView = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_sina_weibo);
        qqView = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_tencent_qq);
        weixinView.setOnClickListener(platformClickListener);
        sinaView.setOnClickListener(platformClickListener);
        qqView.setOnClickListener(platformClickListener);
        // Only platforms named in this string keep their buttons: with "qq", the WeChat and Weibo
        // buttons are hidden and only the QQ one stays.
        String platform = "qq";
        if (!platform.contains("weixin")) {
            weixinView.setVisibility(View.GONE);
        }
        if (!platform.contains("weibo")) {
            sinaView.setVisibility(View.GONE);
        }
        if (!platform.contains("qq")) {
            qqView.setVisibility(View.GONE);
        }

        switchTypeView = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);

        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        passwordView.setLoginListener(loginListener);
        passwordView.setForgetPasswordListener(forgetPwdListener);

        switchTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken from the pager's current item, not from the old currentTab: item 0 gives
                // TAB_PCODE (1), and item 1 gives TAB_PASSWORD (0).
                currentTab = contentPager.getCurrentItem() == TAB_PASSWORD ? TAB_PCODE : TAB_PASSWORD;
                contentPager.setCurrentItem(currentTab, true);
                // Copies the number typed in the code view into the password view, so it carries
                // over when the user switches pages.
                if (pcodeView != null) {
                    String phone = pcodeView.getPhoneNum();
                    setPasswordPhoneNum(phone);
                }
                updateBottomVisibility();
                LoginController.trackLoginPageShow(currentTab);
            }
        });
        contentPager.setOnPageChangeListener(new PageChangeListener(true));
        // onPageSelected does not run for the first page, so the label for page 0 is set here by
        // hand.
        switchTypeView.setText("账号密码登录");

        // Reports the starting page as TAB_PASSWORD, the starting value of currentTab.
        LoginController.trackLoginPageShow(TAB_PASSWORD);

        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
        threePlatformLayout = (RelativeLayout) rootView.findViewById(R.id.threeplatform_layout);


        TextView useAgreement = (TextView) rootView.findViewById(R.id.useAgreement);
        // setFlags replaces all paint flags with the underline flag, which drops anti-aliasing;
        // the next line turns it back on. The same holds for the privacy link.
        useAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        useAgreement.getPaint().setAntiAlias(true);
        TextView privacyPolicy = (TextView) rootView.findViewById(R.id.privacyPolicy);
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.getPaint().setAntiAlias(true);
        useAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginController.trackAgreementClick(currentTab);
                mPresenter.openUserAgreement();
            }
        });
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginController.trackPrivacyClick(currentTab);
                mPresenter.openPrivacyPolicy();
            }
        });

        //是否显示底部
        updateBottomVisibility();
    }

    /**
     * On both tabs, a platform match hides the bottom layout and no match shows it. On the
     * password tab, a match also pins the third-party block to the parent's bottom with a 23dp
     * margin. That rule stays on the params afterwards, because nothing removes it. Needs
     * bottomLayout and threePlatformLayout, which only showPasswordLogin sets.
     */
    public void updateBottomVisibility() {
        switch (currentTab) {
            case TAB_PASSWORD:
                if (LoginController.isPlatformMatch()) {
                    bottomLayout.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) threePlatformLayout.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = Util.dipToPixelRounded(getActivity(), 23);
                    // The changed params are set back so the view takes the new rule and margin.
                    threePlatformLayout.setLayoutParams(params);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            case TAB_PCODE:
                if (LoginController.isPlatformMatch()) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the code and password views of every screen; the presenter always gets an empty
     * fourth argument from here.
     */
    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLogin(LoginType type, String name, String password) {
            mPresenter.login(type, name, password, "");
        }
    };

    private ForgetPasswordListener forgetPwdListener = new ForgetPasswordListener() {
        @Override
        public void onForgetPassword() {
            mPresenter.openForgetPassword();
        }
    };

    private PcodeListener pcodeListener = new PcodeListener() {
        @Override
        public void onSendCode(String phonenum, int sendType) {
            mPresenter.sendVerifyCode(phonenum, sendType, false);
        }
    };

    private ChangePwdListener changePwdListener = new ChangePwdListener() {
        @Override
        public void onChangePassword(String oldPwd, String newPwd) {
            mPresenter.changePassword(oldPwd, newPwd);
        }
    };

    /**
     * Fills the code view only when the SIM reports a non-empty number other than "Unknown" (in
     * any letter case), and only when the field is still empty, so typed input is never
     * overwritten. Does nothing before a show method builds pcodeView.
     */
    public void fillSimPhoneNumber() {
        String simPhone = SimUtil.getPhoneNumber(getActivity());
        if (!TextUtils.isEmpty(simPhone) && !simPhone.equalsIgnoreCase("Unknown")) {
            if (pcodeView != null) {
                if (TextUtils.isEmpty(pcodeView.getPhoneNum())) {
                    pcodeView.setPhoneNum(simPhone);
                }
            }
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // A result with no data is ignored. Otherwise the "phone" extra replaces the password
        // view's number; it is null if the extra is missing.
        if (data == null) return;
        if (passwordView != null) {
            passwordView.setPhoneNum(data.getStringExtra("phone"));
        }
    }

    private View.OnClickListener platformClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Matches the clicked view by identity against the three platform buttons; any other
            // view does nothing.
            if (v == weixinView) {
                mPresenter.loginWithPlatform(OnUiPlatformClickListener.Platform.weixin);
            } else if (v == qqView) {
                mPresenter.loginWithPlatform(OnUiPlatformClickListener.Platform.qq);
            } else if (v == sinaView) {
                mPresenter.loginWithPlatform(OnUiPlatformClickListener.Platform.sina);
            }
        }
    };

    /**
     * Uses the same stub-and-pager pattern as the login screen. Page 0 is the code view in
     * change-password mode, prefilled with phone, and page 1 is the old-password form. Here the
     * switch button only flips the pager: currentTab, tracking and bottom visibility stay
     * untouched.
     */
    public void showChangePwd(String phone) {

        mToolbar.setTitle("修改密码");

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_changepwd);
        stub.inflate();
        stub.requestFocus();

        pcodeView = new LoginViewPcode(getActivity());
        changePwdView = new LoginViewChangePwdByPwd(getActivity());
        contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
        contentPager.setCanScroll(false);

        ArrayList<View> views = new ArrayList<>();
        views.add(pcodeView);
        views.add(changePwdView);

        LoginPagerAdapter adapter = new LoginPagerAdapter(views);
        contentPager.setAdapter(adapter);

        switchTypeView = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);

        pcodeView.setPhoneNum(phone);
        pcodeView.setChangePwdMode();
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        changePwdView.setListener(changePwdListener);
        switchTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentPager.setCurrentItem(contentPager.getCurrentItem() == TAB_PASSWORD ? TAB_PCODE : TAB_PASSWORD, true);
            }
        });
        contentPager.setOnPageChangeListener(new PageChangeListener(false));

        // Starting label for page 0, matching the label onPageSelected gives it outside login
        // mode.
        switchTypeView.setText("通过验证原密码修改");
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
    }

    /**
     * Builds the bind screen. Here the code view comes from the inflated layout instead of being
     * created in code, and no pager is set up. Also finds the tip and lost-phone views that
     * showPhoneIdentify and showPhoneBind adjust afterwards.
     */
    public void showBindPhone() {

        mToolbar.setTitle(getResources().getString(R.string.account_phone_bind));
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_bindphone);
        stub.inflate();

        pcodeView = (LoginViewPcode) rootView.findViewById(R.id.login_pcode);

        //初始化
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);

        pcodeView.setSubmitName(getResources().getString(R.string.btn_ok));
        newDeviceTipView = (TextView) rootView.findViewById(R.id.login_new_divice_tip);
        newDeviceVerifyTipView = (TextView) rootView.findViewById(R.id.login_new_divice_verify_tip);
        phoneLostView = (TextView) rootView.findViewById(R.id.login_phone_lost);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
    }

    public void showPhoneIdentify(String phone) {

        showBindPhone();
        mToolbar.setTitle(getResources().getString(R.string.account_phone_identify));
        // A null or empty phone becomes an empty string, and the field is locked so only this
        // number can be checked.
        pcodeView.setPhoneNum(TextUtils.isEmpty(phone) ? "" : phone);
        pcodeView.setNameEditable(false);
        gestureEnabled = true;
        newDeviceTipView.setVisibility(View.VISIBLE);
        newDeviceVerifyTipView.setVisibility(View.VISIBLE);
        newDeviceVerifyTipView.setText(getResources().getString(R.string.account_safe_identify_tip));
        phoneLostView.setVisibility(View.VISIBLE);

        phoneLostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openUnbindPage();
            }
        });

        // Sends a show event for this screen; showPhoneBind sends its own with different page
        // fields.
        EventMapData map = new EventMapData();
        map.page_type = "account_code";
        map.page_name = "验证码校验账号";
        map.cli_res_type = "show";
        Util.showEvent(map);
    }

    public void showPhoneBind() {

        showBindPhone();
        newDeviceTipView.setVisibility(View.VISIBLE);
        newDeviceVerifyTipView.setVisibility(View.VISIBLE);
        newDeviceVerifyTipView.setText(getResources().getString(R.string.account_safe_bind_tip));
        gestureEnabled = true;

        EventMapData map = new EventMapData();
        map.page_type = "account_phone";
        map.page_name = "手机号校验账号";
        map.cli_res_type = "show";
        Util.showEvent(map);
    }

    /**
     * Does nothing until showPasswordLogin has created the password view.
     */
    public void setPasswordPhoneNum(String phone) {
        if (passwordView != null) {
            passwordView.setPhoneNum(phone);
        }
    }

    //显示验证码失败提示并调整ViewPager高度
    public void adjustPagerHeight() {
        // Shows the code-failure hint. The pager is then fixed at 260dp, but only when the
        // platform matches and a pager exists. The cast assumes the pager sits in a LinearLayout.
        pcodeView.setCodeFailVisible(View.VISIBLE);
        if (LoginController.isPlatformMatch() && contentPager != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentPager.getLayoutParams();
            params.height = Util.dipToPixelRounded(260);
            contentPager.setLayoutParams(params);
        }
    }

    public void setGetCodeState(boolean show, boolean enable, String msg) {
        // Passes the get-code button's visibility, enabled state and label straight to the code
        // view.
        pcodeView.setGetCode(show, enable, msg);
    }

    //快速填充验证码
    public void fillSmsCode(String smsCode) {
        // Sets the code, resets the get-code button to hidden, enabled and with an empty label,
        // then submits. A received code therefore logs in without a tap.
        pcodeView.setSMSCode(smsCode);
        pcodeView.setGetCode(false, true, "");
        pcodeView.submit();
    }

    /**
     * Serves a fixed list of prebuilt views. instantiateItem adds the view at that position to the
     * container and returns the view itself as the page key, which isViewFromObject matches by
     * identity.
     */
    private class LoginPagerAdapter extends PagerAdapter {

        private ArrayList<View> views;

        public LoginPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }
    }

    /**
     * isLoginMode picks the labels for the login screen (true) or the change-password screen
     * (false).
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private boolean isLoginMode;

        public PageChangeListener(boolean isLoginMode) {
            this.isLoginMode = isLoginMode;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            if (isLoginMode) {
                // In login mode the switch button names the other page and the toolbar names the
                // current one. For example, page 0 shows the password-login label on the button
                // and login_with_pcode as the title. Returning to page 0 also calls the code
                // view's onShow.
                switchTypeView.setText(position == 0 ? "账号密码登录" : getResources().getString(R.string.login_with_pcode));
                mToolbar.setTitle(position == 0 ? getResources().getString(R.string.login_with_pcode) : "账号密码登录");
                if (position == 0) {
                    pcodeView.onShow();
                }
            } else {
                switchTypeView.setText(position == 0 ? "通过验证原密码修改" : "手机号找回密码");
                if (position == 1) {
                    // The change-password form on page 1 is tracked with 2; LoginSetpwdFragment
                    // tracks its own screen with 1.
                    LoginController.trackChangePwdShow(2);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is saved only when a pager exists; the bind screens save nothing.
        if (contentPager != null) {
            outState.putInt("index", contentPager.getCurrentItem());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the page without animation; a missing "index" key reads as 0. This only takes
        // effect if a show method has built the pager by this point.
        if (savedInstanceState != null && contentPager != null) {
            contentPager.setCurrentItem(savedInstanceState.getInt("index"), false);
        }
    }
}
