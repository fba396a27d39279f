/*
 * Opens the reader settings activity for one kind of reader, taps a preference row in its list and
 * checks that the matching reader value flipped. open builds and resumes the activity with the
 * kind as the setting_type extra and returns its preference fragment. row maps a preference key to
 * its adapter position, and click waits, taps that position and drains the main looper. Each test
 * reads the value before the tap and expects its negation after it, so the result does not depend
 * on the value the run starts with.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reading settings of each kind: a row's switch changes the value the reader reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {

    @Test
    public void textReaderVolumeKeySwitch() throws Exception {
        PreferenceFragment fragment = open("default");
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        // The same Config_Read object is read again after the tap, so this passes only if the tap
        // changes that instance in place.
        boolean before = config.mEnableVolumeKey;
        click(fragment, R.string.setting_key_read_sound_key);
        assertEquals(!before, config.mEnableVolumeKey);
    }

    @Test
    public void cartoonDoubleClickZoomSwitch() throws Exception {
        PreferenceFragment fragment = open("cartoon");
        boolean before = CartoonHelper.isDoubleClickZoom();
        click(fragment, R.string.setting_key_double_click_zoom);
        assertEquals(!before, CartoonHelper.isDoubleClickZoom());
    }

    @Test
    public void chmKeepsOnlyItsRows() throws Exception {
        PreferenceFragment fragment = open("chm");
        // A CHM screen has no volume-key row; row gives null whether that key has no preference at
        // all or the list does not show it.
        assertNull(row(fragment, R.string.setting_key_read_sound_key));
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        boolean before = config.mEnableShowSysBar;
        click(fragment, R.string.setting_key_read_show_state);
        assertEquals(!before, config.mEnableShowSysBar);
    }

    private static PreferenceFragment open(String kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityReaderSetting.class);
        intent.putExtra("setting_type", kind);
        ActivityReaderSetting activity = Robolectric.buildActivity(ActivityReaderSetting.class, intent).setup().get();
        // Drains the main-thread work queued during start-up, so the fragment is attached and its
        // list is filled before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);
    }

    /** The list position of the preference's row, or null when the screen does not show it. */
    private static Integer row(PreferenceFragment fragment, int keyId) {
        Preference preference = fragment.findPreference(fragment.getString(keyId));
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        // A missing preference skips the loop and gives null; rows are matched by identity against
        // the adapter's items.
        for (int i = 0; preference != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                return i;
            }
        }
        return null;
    }

    /** A tap on the preference's row, later than the quick-click guard of a previous one. */
    private static void click(PreferenceFragment fragment, int keyId) throws InterruptedException {
        // Waits 250 ms so this tap is not dropped as a repeat of the previous one.
        Thread.sleep(250);
        Integer i = row(fragment, keyId);
        if (i == null) {
            throw new AssertionError("no row for " + fragment.getString(keyId));
        }
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // No row view is passed, so the list's click handling gets only the position and id; the
        // looper is then drained so work posted by the click runs before the assertion.
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
