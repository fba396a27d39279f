/*
 * Adds a non-persistent author-notice switch to the notice screen and connects it to
 * PrivacyPresenter. A change sends "open" or "close" and leaves the switch as it was.
 * showAuthorNotice then sets its state and enables it when the server answers. The presenter is
 * set in the constructor, so it gets the whole forwarded lifecycle.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;

import presenter.PrivacyPresenter;
import privacy.PrivacyModel;

/**
 * Notification settings with, besides the push switch, the account's author-notice switch, which
 * is kept on the server: read through PrivacyPresenter when the screen opens, changed through it
 * when switched.
 */
public class FragmentMessageNotification extends FragmentSettingNotice {

    private static final String KEY_AUTHOR_NOTICE = "setting_key_author_notice";

    private final PrivacyPresenter privacyPresenter;
    private PreferenceSwitch authorNoticeSwitch;

    @SuppressWarnings("unchecked")
    public FragmentMessageNotification() {
        // Set in the constructor, so AbsFragmentSetting forwards every hook from onAttach on to
        // this presenter.
        privacyPresenter = new PrivacyPresenter(this);
        setPresenter(privacyPresenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authorNoticeSwitch = new PreferenceSwitch(getActivity());
        authorNoticeSwitch.setKey(KEY_AUTHOR_NOTICE);
        authorNoticeSwitch.setTitle("作者动态通知");
        // Not persistent, so the switch's state is never written to local preferences and the
        // server's value stays the only source.
        authorNoticeSwitch.setPersistent(false);
        // Stays off until the server's setting has been read.
        authorNoticeSwitch.setEnabled(false);
        authorNoticeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                // Checked sends "open" and unchecked sends "close", both under
                // PrivacyModel.KIND_FIRST.
                privacyPresenter.updatePrivacy(PrivacyModel.KIND_FIRST, isChecked ? "open" : "close");
                // The switch follows the server's answer (showAuthorNotice).
                return false;
            }
        });
        // This relies on super.onCreate having set up the preference screen.
        getPreferenceScreen().addPreference(authorNoticeSwitch);
    }

    /**
     * @param authorNotice the server's setting: "1" (or "open") on, anything else off
     */
    public void showAuthorNotice(String authorNotice) {
        // A reply that comes before onCreate built the switch is dropped.
        if (authorNoticeSwitch == null) {
            return;
        }
        authorNoticeSwitch.setEnabled(true);
        // Example: "1" or "open" gives checked, and "0" or null gives unchecked. Either way the
        // switch becomes enabled.
        authorNoticeSwitch.setChecked("1".equals(authorNotice) || "open".equals(authorNotice));
    }
}
