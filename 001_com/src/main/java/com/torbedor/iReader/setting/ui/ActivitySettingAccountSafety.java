/*
 * Reuses ActivityMySetting's container and routing but hosts FragmentSettingAccountSafe instead.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/**
 * Host of the account safety settings.
 */
public class ActivitySettingAccountSafety extends ActivityMySetting {

    @Override
    protected Fragment createSettingFragment() {
        return new FragmentSettingAccountSafe();
    }
}
