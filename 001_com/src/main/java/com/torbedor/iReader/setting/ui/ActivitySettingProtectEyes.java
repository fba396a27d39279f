/*
 * Reuses ActivityMySetting's container and routing but hosts FragmentSettingProtectEye instead.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/**
 * Host of the eye protection settings.
 */
public class ActivitySettingProtectEyes extends ActivityMySetting {

    @Override
    protected Fragment createSettingFragment() {
        return new FragmentSettingProtectEye();
    }
}
