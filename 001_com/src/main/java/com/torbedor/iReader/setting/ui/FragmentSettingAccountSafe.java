/*
 * Shows the account-security screen: bind phone, change password, an app-lock switch, reset app
 * lock and a web safety center. initPreferences inflates the XML, finds the rows, binds listeners
 * and starts an async phone lookup. reloadPreferences clears the screen and runs that sequence
 * again. Actions that need login start LoginActivity for result with request code 28672 and a
 * LauncherByType tag, and onActivityResult reads that tag back from the result data to resume the
 * action that was cut short. The app-lock switch never accepts its own change; its checked state
 * is set in updateAppLockState.
 */
package com.torbedor.iReader.setting.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import app.apkdownload.WebAccountBridge;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.UserInfoCallback;
import com.torbedor.iReader.account.UserInfoFetcher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class FragmentSettingAccountSafe extends AbsFragmentSetting implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Bridge used to open the bind-phone and change-password flows, each given the current
     * activity.
     */
    private WebAccountBridge accountSafePresenter;

    private PreferenceItem bindPhonePref;//绑定手机
    private PreferenceRightIcon changePasswordPref;//修改密码
    private PreferenceRightIcon resetAppLockPref;//重置密码锁
    private PreferenceRightIcon safetyCenterPref;//安全中心
    private PreferenceSwitch appLockPref;//密码锁

    /**
     * Written only by the queryBoundPhone callback and false until it answers, so a tap on the
     * bind-phone row before then opens the bind flow.
     */
    private boolean hasBoundPhone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountSafePresenter = new WebAccountBridge();
        initPreferences();
    }

    private void initPreferences() {
        // Runs again on every reload, re-inflating the XML, replacing every row field and issuing
        // a new phone query each time.
        addPreferencesFromResource(R.xml.setting_account_safe);
        findPreferences();
        bindListeners();
        // Placed last because the phone query callbacks write to bindPhonePref, which
        // findPreferences has just set.
        checkPhoneBinding();
    }

    private void bindListeners() {
        appLockPref.setOnPreferenceChangeListener(this);
        bindPhonePref.setOnPreferenceClickListener(this);
        changePasswordPref.setOnPreferenceClickListener(this);
        resetAppLockPref.setOnPreferenceClickListener(this);
        safetyCenterPref.setOnPreferenceClickListener(this);
    }

    private void findPreferences() {
        bindPhonePref = (PreferenceItem) findPreference(getString(R.string.setting_key_setting_bind_phone));
        changePasswordPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_login_change_pwd));
        appLockPref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_open_app_lock));
        resetAppLockPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_reset_app_lock));
        safetyCenterPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_safety_center));
    }

    /**
     * Returns false for the app-lock switch in every case, so the tap never flips it directly. For
     * example, a logged-in user who turns the switch off only gets AppLockActivity launched with
     * close_app_lock, and the switch keeps its state until the next updateAppLockState.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean isCheck = (Boolean) newValue;
        if (preference == appLockPref) {
            // In multi-window mode only a toast is shown and nothing else happens.
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            } else if (checkLoginForAppLock(LauncherByType.AppLock)) {
                toggleAppLock(isCheck);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an account, or when logged out, the change-password key goes to
        // removeExitLoginPreference and the bind-phone divider is hidden. When logged in, the
        // whole screen is rebuilt, which also queries the phone again.
        if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
            removeExitLoginPreference(getString(R.string.setting_key_login_change_pwd));
            bindPhonePref.setLineVisible(false);
        } else {
            reloadPreferences();
        }

        // Runs after either branch, so on the logged-in path it reads the appLockPref and
        // resetAppLockPref that the rebuild just created.
        updateAppLockState();
    }

    private void reloadPreferences() {
        // removeAll must come first; otherwise initPreferences would inflate the XML on top of the
        // existing rows and show every row twice.
        getPreferenceScreen().removeAll();
        initPreferences();
    }

    /**
     * Set in onActivityResult when a login started from the app-lock switch succeeds. It is
     * consumed and cleared by the next updateAppLockState.
     */
    private boolean pendingAppLockCheck; // 临时打开了登录弹窗，延迟勾选密码锁开关
    /**
     * 刷新密码锁状态
     */
    private void updateAppLockState() {
        boolean isAppLock = false;
        // The switch still shows the state from before the login, so the opposite value is
        // requested: unchecked leads to toggleAppLock(true) and the set-password screen. isAppLock
        // keeps the pre-toggle state, so the reset row follows that state.
        if (pendingAppLockCheck) {
            isAppLock = appLockPref.isChecked();
            pendingAppLockCheck = false;
            toggleAppLock(!appLockPref.isChecked());
        } else {
            isAppLock = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
            appLockPref.setChecked(isAppLock);
        }

        // The reset-lock row can be tapped only while the lock counts as on; otherwise it is both
        // disabled and not selectable.
        if (isAppLock) {
            resetAppLockPref.setEnabled(true);
            resetAppLockPref.setSelectable(true);
        } else {
            resetAppLockPref.setEnabled(false);
            resetAppLockPref.setSelectable(false);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Logs phoBind with tg set to 1 or 0 from the cached bound state on every tap, but opens
        // the bind flow only when no phone is bound.
        if (bindPhonePref == preference) {
            ArrayMap<String, String> map = new ArrayMap();
            map.put("tg", hasBoundPhone ? "1" : "0");
            BEvent.event("phoBind", map);
            if (!hasBoundPhone) {
                accountSafePresenter.openBindPhone(getActivity(), null);
            }
        } else if (changePasswordPref == preference) {
            accountSafePresenter.changePassword(getActivity(), null);
            BEvent.event("chaPas");
        } else if (resetAppLockPref == preference) {
            openResetAppLock();
        } else if (safetyCenterPref == preference) {
            openSafetyCenter();
            BEvent.event("secCenter");
        }
        // Returns false for every row.
        return false;
    }

    @Override
    public void setPresenter(Object o) {

    }

    /**
     * Returns true at once when logged in. Otherwise it shows a login prompt and returns false,
     * and on event code 11 it starts LoginActivity with the given tag and request code 28672
     * through the activity's startActivityForResult, not the fragment's. Callers pass AppLock or
     * RESETSOFTPSW so onActivityResult can resume the right action.
     */
    public boolean checkLoginForAppLock(LauncherByType poCurLauncherByType) {
        boolean flag = true;
        if (!Account.getInstance().isLoggedIn()) {
            flag = false;
            AlertDialogController poAlert = new AlertDialogController();
            String title = getActivity().getString(R.string.login_tip);
            String msg = getActivity().getString(R.string.app_lock_bind_phone_msg);
            LauncherByType launcherByType = poCurLauncherByType;
            poAlert.setListenerResult(new IDefaultFooterListener() {

                @Override
                public void onEvent(int eventCode, Object msg) {
                    // Only event code 11 starts login; any other code closes the prompt and does
                    // nothing.
                    if (eventCode == 11) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("LauncherBy", launcherByType);
                        getActivity().startActivityForResult(intent, 28672);

                        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
                    }
                }
            });

            poAlert.showDialog(getActivity(), msg, title, R.array.alert_cloud_login);
        }

        return flag;
    }

    /**
     * Logs encrypt with tg set to 1 (turn on) or 0 (turn off), then starts the set-password screen
     * with open_app_lock, or AppLockActivity with close_app_lock. This method never writes
     * mEnableAppLock itself.
     */
    private void toggleAppLock(boolean isCheck) {
        if (isCheck) {
            ArrayMap<String, String> map = new ArrayMap();
            map.put("tg", "1");
            BEvent.event("encrypt", map);
            Intent intent = new Intent(getActivity(), AppLockSetPasswordActivity.class);
            intent.putExtra("open_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else {
            ArrayMap<String, String> map = new ArrayMap();
            map.put("tg", "0");
            BEvent.event("encrypt", map);
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("close_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Blocked in multi-window mode with a toast. Otherwise it does nothing unless mEnableAppLock
     * is true, and when logged out it shows the login prompt tagged RESETSOFTPSW, so
     * onActivityResult calls this method again after a successful login.
     */
    private void openResetAppLock() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        } else if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && checkLoginForAppLock(LauncherByType.RESETSOFTPSW)) {
            BEvent.event("change_password");
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("setting_in", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);

        }
    }

    /**
     * Built once when the class loads, from URL.URL_BASE_PHP.
     */
    private static final String safetyCenterUrl = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index";

    private void openSafetyCenter() {
        // When logged out, login is started from the fragment tagged ACCOUNTSAFE, so a successful
        // result re-enters this method. When logged in, the page is opened in ActivityWeb with the
        // URL.appendURLParam parameters plus pk, under request code 8450, whose result rebuilds
        // the screen.
        if (!Account.getInstance().isLoggedIn()) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            loginIntent.putExtra("LauncherBy", LauncherByType.ACCOUNTSAFE);
            startActivityForResult(loginIntent, 28672);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
        } else {
            Intent intent2 = new Intent(getActivity(), ActivityWeb.class);
            String url = URL.appendURLParam(safetyCenterUrl) + "&pk=client_secCenter";
            intent2.putExtra("url", url);
            intent2.putExtra("hideRightIcon", true);
            startActivityForResult(intent2, 8450);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void openSwitchUser() {
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        loginIntent.putExtra("LauncherBy", LauncherByType.SwitchUser);
        startActivityForResult(loginIntent, 28672);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * A new fetcher is made on each call. Its callback shows a progress dialog at start and hides
     * it on result. A non-empty phone sets hasBoundPhone and shows the number; an empty phone or a
     * failed fetch clears it and shows the default tip. For example, success with phone "" ends in
     * setBindPhoneSummaryDefault, and desc is used only in the bound case.
     */
    private void queryBoundPhone() {
        UserInfoFetcher queryer = new UserInfoFetcher();
        queryer.setCallback(new UserInfoCallback() {
            @Override
            public void onStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onResult(boolean success, Bundle callbackBundle) {
                APP.hideProgressDialog();
                String desc = "";
                if (success) {
                    String curPhone = callbackBundle.getString("phone");
                    if (TextUtils.isEmpty(curPhone)) {
                        hasBoundPhone = false;
                        desc = APP.getString(R.string.setting_bind_phone_tip);
                    } else {
                        hasBoundPhone = true;
                        desc = curPhone;
                    }
                } else {
                    hasBoundPhone = false;
                    desc = APP.getString(R.string.setting_bind_phone_tip);
                }

                if (hasBoundPhone) {
                    showBoundPhone(desc);
                } else {
                    setBindPhoneSummaryDefault();
                }
            }
        });
        queryer.fetchUserInfo();
    }

    /**
     * When logged out, the default summary is set first, but the query still runs in both cases,
     * so its callback may overwrite that summary.
     */
    private void checkPhoneBinding() {
        if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
            setBindPhoneSummaryDefault();
        }
        queryBoundPhone();
    }

    /**
     * Posted with runOnUiThread so the row is updated on the UI thread whatever thread calls this.
     * It is skipped when getActivity returns null.
     */
    private void setBindPhoneSummaryDefault() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void run() {
                    String sumaryStr = APP.getString(R.string.setting_bind_phone_tip);
                    bindPhonePref.setSummary(sumaryStr);
                }
            });
        }
    }

    /**
     * Sets the title as well as the summary, and is skipped when the fragment has no activity.
     */
    private void showBoundPhone(final String phone) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void run() {
                    bindPhonePref.setTitle(APP.getString(R.string.setting_bind_phone));
                    bindPhonePref.setSummary(phone);
                }
            });
        }
    }

    /**
     * Request code 8450 (return from the safety-center page) always rebuilds the screen. Request
     * code 28672 acts only on RESULT_OK: it queries the phone again, resumes the action named by
     * the returned LauncherBy tag, then rebuilds when logged in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 8450:
                reloadPreferences();
                break;
            case 28672:
                if (resultCode == Activity.RESULT_OK) {
                    queryBoundPhone();

                    if (data != null) {
                        LauncherByType curLauncherByType = (LauncherByType) data.getSerializableExtra("LauncherBy");
                        if (curLauncherByType == LauncherByType.ACCOUNTSAFE) {
                            openSafetyCenter();
                        } else if (curLauncherByType == LauncherByType.AppLock) {
                            // Only a flag is set here; the toggle itself runs in the next
                            // updateAppLockState, after the rebuild below has replaced
                            // appLockPref.
                            pendingAppLockCheck = true;
                        } else if (curLauncherByType == LauncherByType.RESETSOFTPSW) {
                            openResetAppLock();
                        }

                        if (Account.getInstance().hasAccount() && Account.getInstance().isLoggedIn()) {
                            reloadPreferences();
                        }

                    }
                }
                break;
        }
    }
}
