/*
 * Checks the head of the 我的 tab against a local AppServer after signing a phone in through the
 * server. Before each test, startApp starts a fresh server, runs NewProcess.start and launches the
 * app; stop shuts the server afterwards. mineShows opens 我的 anew by clicking 书架 and then 我的, and
 * waits until the wanted text is visible. click drives a settings row through its preference key.
 * The third test feeds one reading session through ReadDuration and watches the local total drain
 * to zero once 我的 has sent it.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import testserver.AppServer;

/**
 * The 我的 tab's head for a reader who signs in by phone code against the replacement server,
 * from the app's start: it shows the account's nickname, the sign-in prompt after logging out in
 * the settings, and a nickname changed on the profile page (settings → 个人资料); its 累计 counts the
 * reading time once, whether sent to the server or not yet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineAccountTest {

    /**
     * A new server for every test: startApp starts it and stop shuts it, so no two tests share
     * one.
     */
    private AppServer server;
    private Activity main;

    @Before
    public void startApp() throws Exception {
        server = AppServer.start();
        NewProcess.start();
        main = AppStart.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void headShowsTheNicknameAfterSignInAndLoginAfterLogOut() throws Exception {
        // The sign-in happens through the server rather than the UI; the nickname it leaves in
        // Account is what the head must show.
        server.signIn("13800000555");
        String nick = Account.getInstance().getNickName();
        assertTrue(nick, nick.startsWith("Reader "));
        assertTrue(mineShows(nick));

        // A separate settings activity is built and set up; the log-out row is clicked by its
        // preference key and then confirmed in the dialog it raises.
        Activity settings = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        click(settings, R.string.setting_key_setting_exit_login);
        // The dialog may appear after the click returns, so the wait ends only when one exists and
        // is showing.
        AppServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        Views.withText(confirm.getWindow().getDecorView(), settings.getString(R.string.btn_ok)).performClick();
        // Answers to the signed-in account's requests still on the way may show its name again
        // after the log-out, until 我的 is opened once more.
        boolean loginShown = false;
        // Up to three reopenings of 我的, each with its own wait, before the test gives up.
        for (int i = 0; i < 3 && !loginShown; i++) {
            loginShown = mineShows(main.getString(R.string.login));
        }
        assertTrue(loginShown);
    }

    @Test
    public void nicknameChangedOnTheProfilePageShowsOnMine() throws Exception {
        server.signIn("13800000556");
        ActivityBase settings = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        click(settings, R.string.setting_key_my_info_edit);
        // The profile row may push a page onto the cover-fragment stack or start a new activity;
        // the wait ends on whichever comes first.
        AppServer.waitFor(() -> settings.getCoverFragmentManager().getTopFragment() != null
                || shadowOf(settings).peekNextStartedActivity() != null);
        BaseFragment page = settings.getCoverFragmentManager().getTopFragment();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // The url comes from the pushed page's arguments, or else from the started intent's extra;
        // it must carry the signed-in session id.
        String url = page != null ? page.getArguments().getString("url") : started.getStringExtra("url");
        assertTrue(url, url.contains("zysid=" + Account.getInstance().getSessionId()));

        // The page's form, as the web view sends it.
        HttpURLConnection form = (HttpURLConnection) new java.net.URL(url).openConnection();
        // With output enabled, the connection sends the bytes below as a POST body.
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // Form encoding turns the plus sign into a space, so the head is then expected to show
            // "Rainy Reader".
            out.write("nick=Rainy+Reader".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the answer page, which must
        // contain "Saved.".
        String answer = new String(AppServer.readAll(form.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(url + "\n" + answer, answer.contains("Saved."));
        assertTrue(mineShows("Rainy Reader"));
    }

    @Test
    public void readingTimeSentCountsOnceInTheTotal() throws Exception {
        server.signIn("13800000557");
        // 125 minutes in a book, as the reader's timer reports them when the book is closed.
        ReadDuration reading = ReadDuration.create().setBookId("1").setBookType("txt").setReadType(ReadDuration.TYPE_READ);
        // The clock jump between start and finish becomes the session's length: the wait below
        // expects 125 × 60 = 7500 seconds in the local total.
        reading.start();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(125));
        reading.finish(false);
        AppServer.waitFor(() -> Util.getLocalAllReadingTime() == 125 * 60);
        // 我的 sends them to the server, then shows them again from there.
        mineShows("", true);
        AppServer.waitFor(() -> Util.getLocalAllReadingTime() == 0);
        // 7500 seconds is 2 hours 5 minutes, shown as 2小时; counted twice it would be 15000
        // seconds, over 4 hours, and the text would differ.
        assertTrue(mineShows(" · 累计2小时 · ", true));
    }

    private boolean mineShows(String text) throws Exception {
        return mineShows(text, false);
    }

    /** Opens 我的 (again, after the quick-click guard) and waits until its head shows the text (or a text with it in). */
    private boolean mineShows(String text, boolean part) throws Exception {
        // 书架 is clicked before 我的 so that 我的 is entered anew even when it is already the shown
        // tab.
        for (String tab : new String[]{"书架", "我的"}) {
            Thread.sleep(600);
            View label = Views.withText(main.getWindow().getDecorView(), tab);
            // The label's own view may have no click listener; the climb stops at the first
            // ancestor that has one.
            while (!label.hasOnClickListeners()) {
                label = (View) label.getParent();
            }
            label.performClick();
        }
        // waitFor returns whether the condition came true in time; a match must also be shown, so
        // a hidden view left from an earlier head does not count.
        return AppServer.waitFor(() -> {
            View shown = part ? containing(main.getWindow().getDecorView(), text) : Views.withText(main.getWindow().getDecorView(), text);
            return shown != null && shown.isShown();
        });
    }

    /**
     * Depth-first search for the first shown TextView whose text contains the given text; null
     * when none does.
     */
    private static View containing(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) {
            return v;
        }
        // The loop's condition also does the type check: for a view that is not a ViewGroup it
        // never runs.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = containing(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on the settings row of the key. */
    private static void click(Activity settings, int keyId) throws InterruptedException {
        Thread.sleep(250);
        // The preference fragment sits in the activity_setting container, and the key's string
        // resolves to the preference to click.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_setting);
        Preference preference = fragment.findPreference(fragment.getString(keyId));
        assertNotNull(preference);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity with the preference; performItemClick at that position runs
        // the list's item-click handling as a tap on the row would.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
