/*
 * Builds the main settings screen from the setting_my XML and sends every row tap, plus the
 * night-mode switch change, to a SettingPresenter created in onCreate. onCreate inflates the XML,
 * then looks up each row by its string key, then binds listeners, and each step needs the one
 * before it. onResume re-reads the night-mode flag from ConfigMgr and adds or removes the logout
 * row according to login state. showLoggedOutState and setNightModeChecked let outside callers
 * update the same rows without waiting for a resume.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;

public class FragmentSetting extends AbsFragmentSetting<SettingPresenter> implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        IAddThemeView, OnThemeChangedListener, IToolbar {

    /**
     * These fields are filled by key lookup in initPreferences, and onPreferenceClick compares
     * against them by identity, so each field must hold the same instance that is on screen.
     */
    private Preference advanceSettingPref; // 高级设置
    private Preference accountSafetyPref; // 账号安全
    private Preference notificationPref; // 消息通知设置
    private Preference plugPref; // 我的插件
    private Preference checkUpdatePref; // 检查更新
    private PreferenceRightIcon aboutPref; // 关于我们
    private Preference shelfBackupPref; // 书架备份和恢复

    private Preference themePref; // 换肤中心
    private Preference fontPref; // 字体管理

    private Preference exitLoginPref; // 退出登录
    private PreferenceSwitch nightModePref; // 夜间模式
    private Preference readPref; // 阅读偏好

    private Preference infoEditPref; // 资料修改
    private Preference cacheClearPref; // 清除缓存

    private Preference privacyPolicyPref; // 隐私政策
    private Preference agreementPref;     // 用户协议

    /**
     * Checked together with the quick-click test in onPreferenceClick; while it is false, every
     * tap is ignored but still reported as handled.
     */
    private boolean clickEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be inflated before initPreferences, because findPreference only finds rows
        // already on this screen.
        addPreferencesFromResource(R.xml.setting_my);
        // The presenter is created and attached before any listener is bound, so onPreferenceClick
        // and onPreferenceChange always have a presenter to call.
        presenter = new SettingPresenter(this);
        attachPresenter(presenter);

        // Must run before bindClickListeners, which calls methods on every field this fills.
        initPreferences();

        bindClickListeners();
    }

    private void initPreferences() {
        advanceSettingPref = findPreference(getString(R.string.setting_key_advance_setting));
        accountSafetyPref = findPreference(getString(R.string.setting_key_my_account_safety));
        plugPref = findPreference(getString(R.string.setting_key_my_plug));
        checkUpdatePref = findPreference(getString(R.string.setting_key_my_check_update));
        notificationPref = findPreference(getString(R.string.setting_key_my_notification));
        themePref = findPreference(getString(R.string.setting_key_my_theme));
        fontPref = findPreference(getString(R.string.setting_key_my_font));
        shelfBackupPref = findPreference(getString(R.string.setting_key_my_shelf_backup_restore));
        aboutPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_my_about));

        exitLoginPref = findPreference(getString(R.string.setting_key_setting_exit_login));
        nightModePref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_night_mode));
        readPref = findPreference(getString(R.string.setting_key_my_read_pref));

        infoEditPref = findPreference(getString(R.string.setting_key_my_info_edit));
        cacheClearPref = findPreference(getString(R.string.setting_key_my_cache_clear));

        privacyPolicyPref = findPreference(getString(R.string.setting_key_my_privacy_policy)); // 隐私政策
        agreementPref = findPreference(getString(R.string.setting_key_my_agreement)); // 用户协议

        // Runs after the lookups, so privacyPolicyPref and agreementPref still hold their
        // instances even when the rows are removed from the screen, and bindClickListeners can
        // still set listeners on them.
        removeLoginOnlyPreferences();
    }

    /**
     * 平台不匹配时移除隐私政策和用户协议
     */
    public void removeLoginOnlyPreferences() {
        // When the platform does not match, both the privacy-policy row and the user-agreement row
        // are removed together; otherwise both stay.
        if (!LoginController.isPlatformMatch()) {
            getPreferenceScreen().removePreference(privacyPolicyPref);
            getPreferenceScreen().removePreference(agreementPref);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-synced on every resume, so the switch shows the stored mEnableNight value each time
        // the screen comes back.
        nightModePref.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        // When logged out, the divider under the about row is hidden and the logout row is removed
        // by key. When logged in, the row is added back if it is missing.
        if (!Account.getInstance().isLoggedIn()) {
            aboutPref.setLineVisible(false);
            removeExitLoginPreference(getString(R.string.setting_key_setting_exit_login));
        } else {
            aboutPref.setLineVisible(true);
            // The field is reassigned because addExitLoginPreference may return a newly created
            // row, and the listener is set again so that new row also reaches onPreferenceClick.
            exitLoginPref = addExitLoginPreference(getString(R.string.setting_key_setting_exit_login), getString(R.string.setting_exit_login));
            exitLoginPref.setOnPreferenceClickListener(this);
        }
    }

    // 退出登录
    protected Preference addExitLoginPreference(String idName, String title) {
        // An existing row with this key is reused, so repeated onResume calls never add a second
        // logout row. A PreferenceCenterHoriz row is created and appended only when the key is
        // absent.
        Preference pref = findPreference(idName);
        if (pref == null) {
            pref = new PreferenceCenterHoriz(getActivity());
            pref.setTitle(title);
            pref.setKey(idName);
            getPreferenceScreen().addPreference(pref);
        }
        return pref;
    }

    /**
     * All rows share this fragment as their click listener, and onPreferenceClick tells them apart
     * by comparing instances.
     */
    protected void bindClickListeners() {
        advanceSettingPref.setOnPreferenceClickListener(this);
        accountSafetyPref.setOnPreferenceClickListener(this);
        notificationPref.setOnPreferenceClickListener(this);
        plugPref.setOnPreferenceClickListener(this);
        checkUpdatePref.setOnPreferenceClickListener(this);
        themePref.setOnPreferenceClickListener(this);
        fontPref.setOnPreferenceClickListener(this);
        shelfBackupPref.setOnPreferenceClickListener(this);
        aboutPref.setOnPreferenceClickListener(this);

        exitLoginPref.setOnPreferenceClickListener(this);
        readPref.setOnPreferenceClickListener(this);

        infoEditPref.setOnPreferenceClickListener(this);
        cacheClearPref.setOnPreferenceClickListener(this);

        privacyPolicyPref.setOnPreferenceClickListener(this);
        agreementPref.setOnPreferenceClickListener(this);

        // The night-mode row uses a change listener instead of a click listener, so the new
        // checked value arrives as newValue.
        nightModePref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A tap is handled only when clickEnabled is true and Util.inQuickClick(200) returns
        // false. Each branch calls one presenter action, and some branches first log a BEvent
        // event name.
        if (clickEnabled && !Util.inQuickClick(200)) {
            if (preference == advanceSettingPref) {
                BEvent.event("readSet_0");
                presenter.openReadSettings();
            } else if (preference == accountSafetyPref) {
                BEvent.event("accSafe");
                presenter.openAccountSafety();
            } else if (preference == notificationPref) {
                presenter.openMessageNotification();
            } else if (preference == plugPref) {
                BEvent.event("sd02");
                presenter.openPlugins();
            } else if (preference == checkUpdatePref) {
                presenter.checkUpdate();
            } else if (preference == aboutPref) {
                BEvent.event("mu08");
                presenter.openAbout();
            } else if (preference == themePref) {
                BEvent.event("Skin");
                presenter.openSkinTheme();
            } else if (preference == fontPref) {
                BEvent.event("Typeface0");
                presenter.openFontSettings();
            } else if (preference == shelfBackupPref) {
                presenter.openBackup();
            } else if (preference == exitLoginPref) { // 退出登录
                presenter.logout();
            } else if (preference == readPref) {
                presenter.openReadPreference();
            }else if (preference == infoEditPref){
                presenter.editUserData();
            } else if (preference == cacheClearPref){
                presenter.clearCache();
            } else if (preference == privacyPolicyPref){
                presenter.openPrivacyAgreement();
            } else if (preference == agreementPref){
                presenter.openUserAgreement();
            }
        }
        // Returns true even when the tap was filtered out, so the tap always counts as handled.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast expects a Boolean newValue. In this class only nightModePref registers this
        // listener.
        boolean isCheck = (Boolean) newValue;
        if (preference == nightModePref) {
            presenter.setNightMode(isCheck);
        }
        // Returning true lets the switch keep the new checked state.
        return true;
    }

    @Override
    public void assembleToolbar() {
        // Uses the toolbar field provided by the base class.
        toolbar.setTitle(R.string.dialog_menu_setting);
    }

    /**
     * Same steps as the logged-out branch of onResume, so the screen can switch to the logged-out
     * layout right away.
     */
    public void showLoggedOutState() {
        aboutPref.setLineVisible(false);
        removeExitLoginPreference(getString(R.string.setting_key_setting_exit_login));
    }

    public void setNightModeChecked(boolean isChecked) {
        nightModePref.setChecked(isChecked);
    }
}
