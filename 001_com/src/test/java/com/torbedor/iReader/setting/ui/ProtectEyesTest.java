/*
 * Turns the eye-protection preference on and off on its settings screen, and checks both the
 * reading config's flag and the screen-filter service that the application starts and stops.
 * Overlay permission is granted first through ShadowSettings, so the switch can start the filter.
 * The local click taps the preference's row in the fragment's list, as in the app settings test,
 * but with no wait before the tap.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Eye protection: its switch on the settings screen starts the screen filter and keeps the
 * choice; switching off stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectEyesTest {

    @Test
    public void switchStartsAndStopsTheScreenFilter() {
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(ActivitySettingProtectEyes.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);
        Preference eyesSwitch = fragment.findPreference(activity.getString(R.string.setting_key_protect_eyes_switch));
        // The flag starts off, so the first tap turns it on.
        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes);

        click(fragment, eyesSwitch);
        assertTrue(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        // The application's shadow records the started service without running it, and only its
        // class is compared.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenFilterService.class.getName(), started.getComponent().getClassName());

        // A second tap on the same row turns it off and stops the same service.
        click(fragment, eyesSwitch);
        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ScreenFilterService.class.getName(), stopped.getComponent().getClassName());
    }

    /** A tap on the preference's row of the settings list. */
    private static void click(PreferenceFragment fragment, Preference preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched by identity with the preference object; idling then runs the work the click
            // posts.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
