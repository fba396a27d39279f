/*
 * Reuses the default reader settings from FragmentSettingDefault and then removes by key the rows
 * this variant does not offer, including all three group_show rows.
 */
package com.torbedor.iReader.setting.ui;

import com.vellelor.xincao.kuaidiankanshu.R;

public class FragmentSettingCHM extends FragmentSettingDefault {

    @Override
    protected void initPreferences() {
        super.initPreferences();
        removePreferenceById(R.string.setting_key_use_open_book_animation);
        removePreferenceById(R.string.setting_key_read_sound_key);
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
        removePreferenceById(R.string.setting_key_group_show);
        removePreferenceById(R.string.setting_key_group_show2);
        removePreferenceById(R.string.setting_key_group_show3);
        // systemBarSwitch is used after super.initPreferences, so the parent call must come first;
        // only its divider line is hidden here.
        systemBarSwitch.setLineVisible(false);

    }

}
