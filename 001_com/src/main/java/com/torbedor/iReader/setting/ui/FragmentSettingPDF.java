/*
 * Reading-settings screen that reuses FragmentSettingDefault but strips most items and two group
 * entries, leaving system bar, volume key, protect eyes, screen-off time, sleep time and progress
 * mode.
 */
package com.torbedor.iReader.setting.ui;

import com.vellelor.xincao.kuaidiankanshu.R;

public class FragmentSettingPDF extends FragmentSettingDefault {

    @Override
    protected void initPreferences() {
        // Super runs first so that every field is bound. Removal only detaches items from the
        // screen and leaves the fields set, so the inherited sync and listener code still works on
        // them. Removing immersive here makes the later hideImmersiveIfUnsupported a no-op, since
        // removal is null-safe.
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

        removePreferenceById(R.string.setting_key_group_show2);
        removePreferenceById(R.string.setting_key_group_show3);
        removePreferenceById(R.string.setting_key_setting_show_immersive);
    }

}
