package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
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
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app settings screen: the night-mode switch changes the mode, its rows open the about,
 * font, skin and plugin screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void nightModeSwitchAndScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);

        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        click(fragment, R.string.setting_key_night_mode);
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);

        shadowOf(app).clearNextStartedActivities();
        click(fragment, R.string.setting_key_my_about);
        assertEquals(ActivityAbout.class.getName(), startedActivity(app, activity));
        click(fragment, R.string.setting_key_my_font);
        assertTrue(startedActivity(app, activity).endsWith("ActivityAllFont"));
        click(fragment, R.string.setting_key_my_theme);
        assertTrue(startedActivity(app, activity).endsWith("ActivitySkin"));
        click(fragment, R.string.setting_key_my_plug);
        assertTrue(startedActivity(app, activity).endsWith("ActivityPluginMain"));
    }

    private static String startedActivity(Application app, Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent.getComponent().getClassName();
    }

    /** A tap on the preference's row, later than the quick-click guard of the previous one. */
    private static void click(PreferenceFragment fragment, int keyId) throws InterruptedException {
        Thread.sleep(250);
        Preference preference = fragment.findPreference(fragment.getString(keyId));
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
