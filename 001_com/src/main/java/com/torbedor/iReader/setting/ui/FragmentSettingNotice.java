/*
 * Notification settings screen with one push-message switch that starts from the general config's
 * mEnablePush; each toggle sets the switch by hand, applies the value through ConfigChanger and
 * logs an event.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class FragmentSettingNotice extends AbsFragmentSetting {

    private ConfigChanger configChanger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_notice);
        initPushSwitch();
        configChanger = new ConfigChanger();
    }

    private void initPushSwitch() {
        final PreferenceSwitch switchPreference = (PreferenceSwitch) findPreference(getString(R.string.setting_key_push_message));
        switchPreference.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        // The listener sets the checked state itself and returns false, so the framework neither
        // applies nor persists the value; the switch and the config are kept in step only by this
        // code.
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                switchPreference.setChecked(isChecked);
                configChanger.enablePushSwitch(isChecked);

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", isChecked ? "1" : "0");
                BEvent.event("mu0503", map);

                return false;
            }
        });
    }

}
