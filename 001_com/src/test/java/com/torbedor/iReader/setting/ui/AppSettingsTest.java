/*
 * Builds the settings activities with Robolectric and taps their preference rows through the list
 * the PreferenceFragment shows. It then checks the general config, the screens started, the cache
 * folder and, against a local test server, the account. Every tap goes through click: it waits 250
 * ms so the app's quick-tap guard does not drop a tap that follows another, finds the row whose
 * adapter item is the preference, and idles the main looper so the click's work runs. Started
 * screens are read from the activity's shadow first and the application's second. Toasts are
 * matched by the text in their own view as well as by Robolectric's record.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.vellelor.iReader.start.AppStart;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testserver.AppServer;

/**
 * The app settings screen: the night-mode switch changes the mode, its rows open the about,
 * font, skin, plugin, account-safety and notification screens; the cache row empties the cache;
 * the notification screen's switch turns push on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void nightModeSwitchAndScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        // The preferences sit in a PreferenceFragment inside the activity_setting container.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);

        // The switch is read before the tap, so the check expects the opposite from either
        // starting state.
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        click(fragment, R.string.setting_key_night_mode);
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);

        // Earlier starts are cleared from the application, so startedActivity sees only what these
        // taps start.
        shadowOf(app).clearNextStartedActivities();
        click(fragment, R.string.setting_key_my_about);
        assertEquals(ActivityAbout.class.getName(), startedActivity(app, activity));
        click(fragment, R.string.setting_key_my_font);
        // The font, skin and plugin screens are matched by the end of their class names, as those
        // classes are not imported here.
        assertTrue(startedActivity(app, activity).endsWith("ActivityAllFont"));
        click(fragment, R.string.setting_key_my_theme);
        assertTrue(startedActivity(app, activity).endsWith("ActivitySkin"));
        click(fragment, R.string.setting_key_my_plug);
        assertTrue(startedActivity(app, activity).endsWith("ActivityPluginMain"));
        click(fragment, R.string.setting_key_my_account_safety);
        assertEquals(ActivitySettingAccountSafety.class.getName(), startedActivity(app, activity));
        click(fragment, R.string.setting_key_my_notification);
        assertEquals(ActivityMessageNotification.class.getName(), startedActivity(app, activity));
    }

    @Test
    public void cacheCleanEmptiesTheCacheFolder() throws Exception {
        // A file placed in the cache folder must be gone once the clean has run.
        File cached = new File(PATH.getCacheDir(), "page.tmp");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        Activity activity = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        String done = activity.getString(R.string.clean_cache_succ);
        // Tapped again, as a user would, when a tap started no clean (the row's 200 ms quick-tap
        // guard shares its clock with every job's taps). One message at a time: the app's toasts
        // share one view, whose text a later toast (of a job still running from an earlier test)
        // would replace.
        for (int tap = 0; tap < 3 && !toastShown(done); tap++) {
            click((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting),
                    R.string.setting_key_my_cache_clear);
            // Up to 100 rounds of 50 ms, about five seconds per tap, run main-looper tasks one at
            // a time and stop as soon as the message shows.
            for (int i = 0; i < 100 && !toastShown(done); i++) {
                Thread.sleep(50);
                while (!toastShown(done) && !shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
        }
        assertTrue(toastShown(done));
        assertFalse(cached.exists());
    }

    @Test
    public void notificationScreenSwitchesPush() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityMessageNotification.class).setup().get();
        // Read before the tap, so the check expects the opposite whatever push setting is stored.
        boolean push = ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
        click((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting),
                R.string.setting_key_push_message);
        assertEquals(!push, ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
    }

    @Test
    public void accountSafetyShowsTheAppLockState() {
        // The lock is on before the screen is built, so the screen shows it at setup; finally
        // turns it off again even if a check fails.
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
        try {
            Activity activity = Robolectric.buildActivity(ActivitySettingAccountSafety.class).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);
            // With the lock on, the open switch is checked and the reset row is enabled.
            assertTrue(((PreferenceSwitch) fragment.findPreference(fragment.getString(R.string.setting_key_setting_open_app_lock))).isChecked());
            assertTrue(fragment.findPreference(fragment.getString(R.string.setting_key_setting_reset_app_lock)).isEnabled());
        } finally {
            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
        }
    }

    /**
     * From the start against the replacement server, a device account with no phone: 账号与安全's
     * 绑定手机 opens its form, which binds the phone by the code the server sends.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bindPhoneFormBindsThePhoneByCode() throws Exception {
        // The server is stopped in finally even if a step fails.
        AppServer server = AppServer.start();
        try {
            NewProcess.start();
            AppStart.launch();
            // signUp leaves a device account that has a user name and no phone, which the next
            // assertion checks.
            server.signUp();
            String account = Account.getInstance().getUserName();
            assertTrue(account, !account.isEmpty() && Account.getInstance().getUserPhone().isEmpty());
            Activity safety = Robolectric.buildActivity(ActivitySettingAccountSafety.class).setup().get();
            click((PreferenceFragment) safety.getFragmentManager().findFragmentById(R.id.activity_setting),
                    R.string.setting_key_setting_bind_phone);
            // The form is built from the intent the safety screen started, so it opens in
            // bind-phone mode.
            Activity form = Robolectric.buildActivity(LoginActivity.class, shadowOf(safety).getNextStartedActivity()).setup().get();
            // waitFor polls until the form holds a LoginViewPcode.
            AppServer.waitFor(() -> Views.first(form.getWindow().getDecorView(), LoginViewPcode.class) != null);
            LoginViewPcode pcode = (LoginViewPcode) Views.first(form.getWindow().getDecorView(), LoginViewPcode.class);
            pcode.setPhoneNum("13800000777");
            // Child 2 of the code view requests a code, and child 1 is the field the code is typed
            // into.
            pcode.getChildAt(2).performClick();
            AppServer.waitFor(() -> server.get("/admin/sms?phone=13800000777").contains("\"code\":\""));
            // The regex keeps only the digits that follow "code":" in the server's JSON answer.
            String code = server.get("/admin/sms?phone=13800000777").replaceAll(".*\"code\":\"([0-9]+)\".*", "$1");
            ((EditText) pcode.getChildAt(1)).setText(code);
            Thread.sleep(600); // the code is typed later than the quick-click guard
            pcode.submit();

            assertTrue(AppServer.waitFor(() -> "13800000777".equals(Account.getInstance().getUserPhone())));
            // Binding sets the phone but keeps the same user name.
            assertEquals(account, Account.getInstance().getUserName());
            // A newly bound phone is then given a password on the page the form opens.
            assertTrue(AppServer.waitFor(() -> ((LoginActivity) form).getCoverFragmentManager().getTopFragment() instanceof LoginSetpwdFragment));
        } finally {
            server.stop();
        }
    }

    /** Whether a toast showed the text (the app's toasts show it in a view of their own). */
    private static boolean toastShown(String text) {
        // Toasts with a view of their own are checked by their first child's text; other toasts
        // fall back to ShadowToast.showedToast.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
                    && text.equals(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString())) {
                return true;
            }
        }
        return ShadowToast.showedToast(text);
    }

    private static String startedActivity(Application app, Activity activity) {
        // The activity's record is read first, and the application's when the activity recorded
        // nothing; if both are empty, getComponent throws a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent.getComponent().getClassName();
    }

    /** A tap on the preference's row, later than the quick-click guard of the previous one. */
    private static void click(PreferenceFragment fragment, int keyId) throws InterruptedException {
        // 250 ms is longer than the 200 ms quick-tap guard, so consecutive taps are not dropped.
        Thread.sleep(250);
        Preference preference = fragment.findPreference(fragment.getString(keyId));
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the preference object, not by key.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling runs the work the click posts before the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The preference is not among the list's rows, so there is nothing to tap.
        throw new AssertionError("no row for " + preference.getKey());
    }
}
