/*
 * Shows the backup screen with two rows, shelf backup and local backup, and passes taps on them to
 * a BackupSettingPresenter. The presenter is attached in the constructor, before onCreate inflates
 * setting_backup and binds the listeners. Configuration changes in multi-window mode are passed to
 * the presenter.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;

public class FragmentSettingBackup extends AbsFragmentSetting<BackupSettingPresenter> implements
        Preference.OnPreferenceClickListener,
        IAddThemeView, OnThemeChangedListener, IToolbar {

    private Preference shelfBackupPref;
    private Preference localBackupPref;

    /**
     * Attached during construction, so the presenter already exists when onCreate binds listeners
     * and when configuration changes arrive.
     */
    public FragmentSettingBackup(){
        BackupSettingPresenter presenter = new BackupSettingPresenter(this);
        attachPresenter(presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_backup);
        bindClickListeners();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void bindClickListeners() {
        // These lookups need the XML inflated in onCreate just before this call.
        shelfBackupPref = findPreference(getString(R.string.setting_key_shelf_backup_restore));
        localBackupPref = findPreference(getString(R.string.setting_key_local_backup_restore));
        shelfBackupPref.setOnPreferenceClickListener(this);
        localBackupPref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (!Util.inQuickClick(200)) {
            if (preference == localBackupPref) {
                presenter.showBackupOptions();
            } else if (preference == shelfBackupPref) {
                presenter.showShelfSyncOptions();
            }
        }
        // Returns true even when the tap is filtered out by the quick-click check.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passed on only in multi-window mode and only when a presenter is set.
        if (APP.isInMultiWindowMode && presenter != null) {
            presenter.adjustForMultiWindow(newConfig);
        }
    }
}
