/*
 * Exercises the sign-in controller and the reading-time upload against a local app server that is
 * started before each test and stopped after it. One test loads today's sign state and its tips.
 * Another holds an upload open on a hand-built host to check that minutes saved in the meantime go
 * out with the next upload. The last uploads minutes and shows the week's total on the shelf
 * strip. Each test waits by polling: it sleeps briefly and drains the main looper until the data
 * changes or a limit passes.
 */
package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.DB.ExperienceReadDao;
import com.torbedor.iReader.account.ui.ReadExperienceManager;

import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.AppServer;
import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class SignControllerTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // Every test starts with a freshly signed-up account on a new server.
        server.signUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The shelf's sign-in strip is asked for the user and shows whether today is signed and its tips. */
    @Test
    public void signDataIsLoaded() throws Exception {
        server.get("/api/sign_jump_default?" + Account.getInstance().getAccountParams());
        SignController controller = SignController.getInstance();
        controller.setSwitch(true);
        // The state is checked as unsigned first, so the signed state below can come only from
        // requestSignData.
        assertFalse(controller.getSignData().is_signed);
        controller.requestSignData();

        // Polls up to 200 times at 25 ms, about five seconds, draining the main looper so the
        // answer is delivered.
        for (int i = 0; i < 200 && !controller.getSignData().is_signed; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SignData data = controller.getSignData();
        assertTrue(data.is_signed);
        assertEquals("Signed in", data.buttonText);
        assertEquals("Signed in on 1 day(s)", data.tipList.get(0).tipName);
    }

    /** Minutes read while an upload is on its way are kept and go out with the next upload. */
    @Test
    public void readTimeSavedDuringAnUploadIsSentNext() throws Exception {
        // The app server is replaced by a bare host whose upload handler can be held open.
        server.stop();
        final LocalHost host = LocalHost.start();
        final CountDownLatch sent = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // The handler records the request and signals that it arrived. It then waits up to ten
        // seconds for the test's go-ahead before answering code 0, which keeps the first upload in
        // flight.
        host.server.createContext("/api/upload_experience_read", ex -> {
            host.record(ex);
            sent.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] ok = "{\"code\":0,\"msg\":\"\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        try {
            ReadExperienceManager.getInstance().saveReadRecord("Rain", "/sdcard/Rain.txt", 0, 125);
            ReadExperienceManager.getInstance().uploadReadExperience();
            assertTrue(sent.await(10, TimeUnit.SECONDS));
            // Saved while the first upload, which carries Rain, is still unanswered.
            ReadExperienceManager.getInstance().saveReadRecord("Snow", "/sdcard/Snow.txt", 0, 30);
            answer.countDown();
            // Upload is called again on each poll until the host has seen a second request.
            assertTrue(AppServer.waitFor(() -> {
                ReadExperienceManager.getInstance().uploadReadExperience();
                return host.hits.size() > 1;
            }));
            // The body is decoded twice because its text arrives URL-encoded twice.
            String next = URLDecoder.decode(URLDecoder.decode(host.hits.get(1).text(), "UTF-8"), "UTF-8");
            assertTrue(next, next.contains("Snow.txt"));
            assertFalse(next, next.contains("Rain.txt"));
            // the second upload's answer clears the records before the next test
            assertTrue(AppServer.waitFor(() -> ExperienceReadDao.getInstance().getTotalReadTime() == 0));
        } finally {
            host.stop();
            // A new app server is started so that tearDown has one to stop.
            server = AppServer.start();
        }
    }

    /** The minutes read, uploaded, come back from the server as the week's reading time shown on the shelf's strip. */
    @Test
    public void weekReadTimeIsLoadedAndShown() throws Exception {
        ReadExperienceManager.getInstance().saveReadRecord("Rain", "/sdcard/Rain.txt", 0, 125);
        ReadExperienceManager.getInstance().uploadReadExperience();
        String params = Account.getInstance().getAccountParams();
        // Waits until the server's digest reports the 125 minutes, so the controller's later
        // request sees them.
        assertTrue(AppServer.waitFor(() -> server.get("/api/bookshelf_digest_readtime?" + params).contains("\"readingTime\":125")));
        SignController controller = SignController.getInstance();
        controller.setSwitch(true);
        controller.requestReadTime(true);
        // Polls until read-time data with activityId readtime has arrived, or about five seconds
        // pass.
        for (int i = 0; i < 200 && (controller.getReadTimeData() == null || !"readtime".equals(controller.getReadTimeData().activityId)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // What the shelf does when told the reading time changed.
        ReadTimeLayout layout = new ReadTimeLayout(RuntimeEnvironment.getApplication());
        WeekReadTimeHelper.refreshReadTime(layout);
        ViewGroup digits = layout.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.time_container);
        StringBuilder shown = new StringBuilder();
        // Each child of the time container shows one part of the number; joined together, they
        // must read 125.
        for (int i = 0; i < digits.getChildCount(); i++) {
            shown.append(((TextView) digits.getChildAt(i)).getText());
        }
        assertEquals("125", shown.toString());
    }
}
