/*
 * Reuses ActivityMySetting's container and message routing, but hosts FragmentMessageNotification
 * instead.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;

/**
 * Host of the notification settings.
 */
public class ActivityMessageNotification extends ActivityMySetting {

    @Override
    protected Fragment createSettingFragment() {
        return new FragmentMessageNotification();
    }
}
