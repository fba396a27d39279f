/*
 * Robolectric tests drive the message centre against a LocalHost that answers canned JSON for each
 * request path. Each test registers answers, triggers PushManager2 or UrlRouter, and polls with
 * waitUntil, which sleeps and drains the main looper so results from background requests reach the
 * UI thread. withText walks the view tree to find shown labels, and a tapped row is found by
 * climbing from its label to the nearest clickable ancestor. setUp signs the package and starts
 * the host, and tearDown stops it. The last test replaces the host with an AppServer, which signs
 * a user up and in and creates a message through an admin path.
 */
package com.torbedor.iReader.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testserver.AppServer;
import testserver.LocalHost;

/**
 * The message centre: the server's unread counts light the red dot; the centre lists the
 * message groups and a group its messages, each message with the date it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {
    /**
     * Set fresh for every test; aMessageShowsTheDateItWasSent stops it and sets it to null, which
     * is why tearDown checks for null before stopping.
     */
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        // An installed app is signed; some stores are keyed by the signature.
        Application app = RuntimeEnvironment.getApplication();
        // The signature goes onto the package info held by the shadow package manager, so any
        // later read of the app's signatures during the test sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        // Answers registered later with answer() are served for requests whose path matches, and
        // every request is recorded in hits.
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Polls up to 200 times at 25 ms each, about five seconds: the sleep lets background threads
     * progress, and idling the main looper runs what they posted. On timeout it returns without
     * failing, so the assertion that follows reports the failure.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Unread messages on the server light the red dot; opening the centre clears it. */
    @Test
    public void unreadCountsLightTheRedDot() throws Exception {
        // Zeroing the count first makes hasNewPush false, so the wait below can only end because
        // of the server's answer.
        PushManager2.getInstance().setUnreadCount(0);
        assertFalse(PushManager2.getInstance().hasNewPush());
        // Only the "message" bucket has a nonzero num (2); notice and community are 0, so the
        // count read back under "message" must be exactly 2.
        host.answer("/api/get_msg_num_new", "{\"code\":0,\"msg\":\"\",\"body\":{\"notice\":{\"num\":0,\"timestamp\":0},"
                + "\"message\":{\"num\":2,\"timestamp\":1700000000},\"community\":{\"num\":0,\"timestamp\":0},\"interval\":30}}");

        // The check is asynchronous; waitUntil keeps draining the looper until hasNewPush turns
        // true.
        PushManager2.getInstance().checkUnreadMessage();
        waitUntil(() -> PushManager2.getInstance().hasNewPush());

        assertEquals(2, PushManager2.getInstance().getUnreadCount("message"));
        // Zeroing the stored count again must turn hasNewPush false, so the red dot follows the
        // count alone.
        PushManager2.getInstance().setUnreadCount(0);
        assertFalse(PushManager2.getInstance().hasNewPush());
    }

    /** The centre, opened by its page address, lists the groups; a tapped group lists its messages. */
    @Test
    public void groupsAndTheirMessagesAreListed() throws Exception {
        // Two groups are answered; the wait below looks for the first group's title, and the tap
        // is aimed at its group_name "Replies".
        host.answer("/zybk/api/message/groups", "{\"code\":0,\"msg\":\"\",\"body\":["
                + "{\"group_name\":\"Replies\",\"group_type\":\"reply\",\"title\":\"Ann replied to you\",\"timestamp\":\"1700000000\"},"
                + "{\"group_name\":\"Notices\",\"group_type\":\"notice\",\"title\":\"Welcome\",\"timestamp\":\"0\"}]}");
        // This answer is served for whatever group is asked for; the test checks afterwards that
        // the request named the tapped group.
        host.answer("/zybk/api/message/listByGroup", "{\"code\":0,\"msg\":\"\",\"body\":{\"lastId\":\"m1\",\"data\":["
                + "{\"id\":\"m1\",\"title\":\"Ann\",\"content\":\"Nice list!\",\"isRead\":0,\"publishTime\":\"1700000000\",\"type\":\"reply\"}]}}");
        // ActivityWeb is the host activity; UrlRouter pushes the page onto its cover fragment
        // manager.
        final ActivityBase activity = Robolectric.buildActivity(ActivityWeb.class).setup().get();

        UrlRouter.openUrl(activity, UrlRouter.buildPageUrl("MessageFragment"), null);
        // The decor view is searched because the fragment's view may not exist until the groups
        // arrive.
        waitUntil(() -> withText(activity.getWindow().getDecorView(), "Ann replied to you") != null);
        BaseFragment top = activity.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof MessageFragment);
        View group = withText(top.getView(), "Replies");
        assertNotNull(group);

        // The label TextView is not the clickable row, so the walk goes up to the first clickable
        // ancestor, stopping when the parent is no longer a View.
        while (!group.isClickable() && group.getParent() instanceof View) {
            group = (View) group.getParent();
        }
        Thread.sleep(600);
        group.performClick();
        waitUntil(() -> withText(activity.getWindow().getDecorView(), "Nice list!") != null);
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof MessageListFragment);
        // The most recent request the host saw must be the group list, carrying the tapped row's
        // group_type "reply" as its groupType parameter.
        String list = host.hits.get(host.hits.size() - 1).uri;
        assertTrue(list.startsWith("/zybk/api/message/listByGroup"));
        assertTrue(list.contains("groupType=reply"));
    }

    /**
     * Opened to show its close-tip hint after a community message, the centre shows the hint with
     * its text once, and a finger on its × closes it; opened again, it shows no hint.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void closeTipHintShowsOnceAndClosesByFinger() throws Exception {
        // An empty group list leaves the centre with no rows, so the hint's text is the only thing
        // the wait can find.
        host.answer("/zybk/api/message/groups", "{\"code\":0,\"msg\":\"\",\"body\":[]}");
        // A stored community timestamp is the condition, named in the test's comment, under which
        // the hint appears.
        PushManager2.getInstance().setTimestamp(1700000000L, "community");
        final ActivityBase activity = Robolectric.buildActivity(ActivityWeb.class).setup().get();
        Bundle args = new Bundle();
        // The same Bundle, with showCloseTipHint true, is used again for the second opening, so
        // the hint's absence there comes only from it having been closed.
        args.putBoolean("showCloseTipHint", true);
        UrlRouter.openUrl(activity, UrlRouter.buildPageUrl("MessageFragment"), args);
        waitUntil(() -> withText(activity.getWindow().getDecorView(), APP.getString(R.string.message_close_tip_hint)) != null);
        // A second of looper time lets delayed layout and animation posts finish, so the hint has
        // its final position before its location is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View hint = activity.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.ll_close_tip_hint);
        assertTrue(hint.isShown());
        View close = hint.findViewById(R.id.close_hint);
        // The native graphics mode and fixed 360×640 dp xxhdpi screen give the views real sizes
        // and positions, so the touch is aimed at the × centre: its window location plus half its
        // width and height.
        int[] at = new int[2];
        close.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The touch goes through the activity so normal event routing reaches the ×; DOWN and then
        // UP 50 ms later at the same point make a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + close.getWidth() / 2f, at[1] + close.getHeight() / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + close.getWidth() / 2f, at[1] + close.getHeight() / 2f, 0));
        // Idling runs the click handling, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hint.isShown());

        // A new activity and fragment must still hide the hint, so the closed state is kept
        // outside the first activity's views.
        final ActivityBase again = Robolectric.buildActivity(ActivityWeb.class).setup().get();
        UrlRouter.openUrl(again, UrlRouter.buildPageUrl("MessageFragment"), args);
        // There is no hint text to wait for here, so the wait is on the top fragment's type.
        waitUntil(() -> again.getCoverFragmentManager().getTopFragment() instanceof MessageFragment);
        assertFalse(again.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.ll_close_tip_hint).isShown());
    }

    /** A message the replacement server keeps for the reader lists with its time as a date. */
    @Test
    public void aMessageShowsTheDateItWasSent() throws Exception {
        // This test uses AppServer instead; stopping and nulling the host makes tearDown skip it.
        host.stop();
        host = null;
        AppServer server = AppServer.start();
        try {
            NewProcess.start();
            APP.initAPPOnWelcome();
            // The account must exist and be signed in before the admin call, because the message
            // is addressed to Account's current user name.
            server.signUp();
            server.signIn("13800000558");
            // The admin path creates a message of group "reply" titled Ann with content Nice, so
            // the centre shows a group labelled "reply".
            server.get("/admin/message?group=reply&title=Ann&content=Nice&user=" + Account.getInstance().getUserName());
            final ActivityBase activity = Robolectric.buildActivity(ActivityWeb.class).setup().get();
            UrlRouter.openUrl(activity, UrlRouter.buildPageUrl("MessageFragment"), null);
            waitUntil(() -> withText(activity.getWindow().getDecorView(), "reply") != null);
            View group = withText(activity.getWindow().getDecorView(), "reply");
            while (!group.isClickable() && group.getParent() instanceof View) {
                group = (View) group.getParent();
            }
            Thread.sleep(600);
            group.performClick();
            waitUntil(() -> withText(activity.getWindow().getDecorView(), "Nice") != null);
            // The list shows the send time as yyyy-MM-dd HH:mm. Because the message was just
            // created, today's date followed by the pattern for a two-digit hour and minute must
            // match a shown label, for example "2024-05-01 09:30". withText treats the string as a
            // pattern.
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            assertNotNull(withText(activity.getWindow().getDecorView(), today + " [0-9]{2}:[0-9]{2}"));
        } finally {
            // Stops the AppServer even when an assertion fails.
            server.stop();
        }
    }

    /** The first shown TextView whose whole text is the given one (or, for a pattern, matches it). */
    private static View withText(View v, String text) {
        // Exact equality is tried first, so a literal text with pattern characters still matches.
        // Otherwise the text is a regular expression that must match the whole label. isShown
        // excludes hidden views, and the search is depth-first in child order.
        if (v instanceof TextView && v.isShown() && (text.equals(((TextView) v).getText().toString())
                || ((TextView) v).getText().toString().matches(text))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
