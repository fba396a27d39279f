/*
 * Reuses ActivityMySetting's container and routing but hosts FragmentSettingBackup instead.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/**
 * Host of the backup and restore settings.
 */
public class ActivitySettingBackup extends ActivityMySetting {

    @Override
    protected Fragment createSettingFragment() {
        return new FragmentSettingBackup();
    }
}
