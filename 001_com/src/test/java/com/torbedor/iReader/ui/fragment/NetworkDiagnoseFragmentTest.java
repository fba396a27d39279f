/*
 * Runs the network diagnosis screen against a LocalHost that serves /network.html and
 * /network.txt, and reads the result text it ends on. diagnose starts the host with both answers,
 * builds the activity and steps the main looper until the result leaves the pending tip text,
 * failing after 20 seconds. It then expects exactly two requests and stops the host in any case.
 * The tests vary the two answers: both "ok\n", both "busy", or only the .txt page "busy".
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnoseFragmentTest {

    /** The diagnosis screen checks the app's server and ends normal when its pages answer "ok". */
    @Test
    public void serverAnsweringOkIsNormal() throws Exception {
        Activity activity = diagnose("ok\n");
        assertEquals(activity.getString(R.string.diagnose_result_normal), resultOf(activity));
    }

    /** A page answering anything but "ok" marks the network abnormal. */
    @Test
    public void otherAnswerIsAbnormal() throws Exception {
        Activity activity = diagnose("busy");
        assertEquals(activity.getString(R.string.diagnose_result_abnormal), resultOf(activity));
    }

    /** The content server's page alone answering otherwise marks the network abnormal too. */
    @Test
    public void cdnAnswerAloneIsAbnormal() throws Exception {
        Activity activity = diagnose("ok\n", "busy");
        assertEquals(activity.getString(R.string.diagnose_result_abnormal), resultOf(activity));
    }

    private static Activity diagnose(String answer) throws Exception {
        // The same answer for both pages.
        return diagnose(answer, answer);
    }

    private static Activity diagnose(String answer, String cdnAnswer) throws Exception {
        // Both paths answer 200, so only the bodies differ between tests.
        LocalHost host = LocalHost.start()
                .answer("/network.html", 200, "text/html", answer.getBytes(StandardCharsets.UTF_8))
                .answer("/network.txt", 200, "text/plain", cdnAnswer.getBytes(StandardCharsets.UTF_8));
        try {
            Activity activity = Robolectric.buildActivity(NetworkDiagnoseActivity.class).setup().get();
            // The tip text is what the result view holds while the diagnosis runs; the loop ends
            // as soon as it changes.
            String pending = activity.getString(R.string.diagnose_result_tip);
            long end = System.currentTimeMillis() + 20000;
            while (pending.equals(resultOf(activity))) {
                if (System.currentTimeMillis() > end) {
                    fail("diagnosis did not finish");
                }
                // Idling the main looper in 50 ms steps delivers results posted to it, and the
                // short real sleep gives other threads time to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // One hit per page: neither was skipped or fetched twice.
            assertEquals(2, host.hits.size());
            return activity;
        } finally {
            host.stop();
        }
    }

    private static String resultOf(Activity activity) {
        return ((TextView) activity.findViewById(R.id.diagnose_tv_result)).getText().toString();
    }
}
