/*
 * Reuses the default reader settings, then removes by key the rows comic reading does not use and
 * hides two dividers. It appends three switches: double-click zoom, sensor reading and network
 * prompt. Each switch writes its value to CartoonHelper and sets an on/off content description.
 * onResume reads all three values back from CartoonHelper so the switches show the stored state.
 */
package com.torbedor.iReader.setting.ui;

import android.preference.Preference;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;

public class FragmentSettingCartoon extends FragmentSettingDefault {

    /**
     * Assigned in initPreferences; onResume calls setChecked on them, so it relies on
     * initPreferences having run first.
     */
    private PreferenceSwitch sensorPref;
    private PreferenceSwitch networkPromptPref;
    private PreferenceSwitch doubleClickZoomPref;

    @Override
    protected void initPreferences() {
        super.initPreferences();
        removePreferenceById(R.string.setting_key_use_open_book_animation);
        removePreferenceById(R.string.setting_key_read_cloud_sysch);
        removePreferenceById(R.string.setting_key_read_show_topbar);
        removePreferenceById(R.string.setting_key_read_show_bottombar);
        removePreferenceById(R.string.setting_key_book_bian);
        removePreferenceById(R.string.setting_key_cover_flower);
        removePreferenceById(R.string.setting_key_auto_download_font_string);
        removePreferenceById(R.string.setting_key_sendidea_onlyforself);
        removePreferenceById(R.string.setting_key_read_progress_show_type);
        removePreferenceById(R.string.setting_key_read_show_battery_type);
        removePreferenceById(R.string.setting_key_read_auto_buy);
        systemBarSwitch.setLineVisible(false);
        // Unlike the CHM variant, the sound-key row and group_show stay on this screen.
        removePreferenceById(R.string.setting_key_group_show2);
        removePreferenceById(R.string.setting_key_group_show3);

        // volumeKeySwitch, like systemBarSwitch, is a field set by the parent's initPreferences.
        volumeKeySwitch.setLineVisible(false);

        //漫画阅读-双击放大布局
        doubleClickZoomPref = addSwitchPreference(getString(R.string.setting_key_double_click_zoom),
                getString(R.string.cartoon_read_double_click_zoom),
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The value is saved to CartoonHelper before the content description
                        // changes, and returning true lets the switch take the new state.
                        boolean isCheck = (Boolean) newValue;
                        CartoonHelper.setDoubleClickZoom(isCheck);
                        Util.setContentDesc(doubleClickZoomPref, isCheck ? "double_click_zoom/on" : "double_click_zoom/off");
                        return true;
                    }
                });

        //漫画阅读-体感阅读
        sensorPref = addSwitchPreference(getString(R.string.setting_key_cartoon_read_sensor),
                getString(R.string.cartoon_read_sensor),
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Same pattern for sensor reading: save to CartoonHelper, then set the
                        // on/off description.
                        boolean isCheck = (Boolean) newValue;
                        CartoonHelper.setSensorEnable(isCheck);
                        Util.setContentDesc(sensorPref, isCheck ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
                        return true;
                    }
                });

        //网络阅读提示开关
        networkPromptPref = addSwitchPreference(getString(R.string.setting_key_read_network_prompt),
                getString(R.string.cartoon_read_network_prompt),
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean isCheck = (Boolean) newValue;
                        // Same pattern for the network prompt: save to CartoonHelper, then set the
                        // on/off description.
                        CartoonHelper.setNetworkPrompt(isCheck);
                        Util.setContentDesc(networkPromptPref, isCheck ? "network_read/on" : "network_read/off");
                        return true;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        //同步阅读偏好状态
        doubleClickZoomPref.setChecked(CartoonHelper.isDoubleClickZoom());
        sensorPref.setChecked(CartoonHelper.isSensorEnable());
        networkPromptPref.setChecked(CartoonHelper.isNetworkPrompt());

        // Uses the same on/off strings as the change listeners, so the description matches the
        // state however it was reached.
        Util.setContentDesc(doubleClickZoomPref, CartoonHelper.isDoubleClickZoom() ? "double_click_zoom/on" : "double_click_zoom/off");
        Util.setContentDesc(sensorPref, CartoonHelper.isSensorEnable() ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
        Util.setContentDesc(networkPromptPref, CartoonHelper.isNetworkPrompt() ? "network_read/on" : "network_read/off");
    }
}
