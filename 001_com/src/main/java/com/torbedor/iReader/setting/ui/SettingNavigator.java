/*
 * Static helpers that start setting screens: the personal settings screen is started from the
 * given activity, and the reader settings screen is started through APP with request code 17 and a
 * setting_type extra.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

/**
 * 设置菜单的UI导航
 */
public class SettingNavigator {

    public static void startMySettingActivity(Activity from) {
        Intent intent = new Intent(from, ActivityMySetting.class);
        from.startActivity(intent);
    }

    public static void startReaderSettingActivity(Activity from, String settingType) {
        Intent intent = new Intent(from, ActivityReaderSetting.class);
        intent.putExtra("setting_type", settingType);
        APP.startActivityForResult(intent, 17);
    }
}
