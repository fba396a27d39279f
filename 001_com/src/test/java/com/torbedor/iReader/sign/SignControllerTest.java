package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class SignControllerTest {
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The shelf's sign-in strip is asked for the user and shows whether today is signed and its tips. */
    @Test
    public void signDataIsLoaded() throws Exception {
        host.answer("/api/sign_data", "{\"code\":0,\"msg\":\"\",\"body\":{\"isSigned\":1,\"currentTs\":1700000000,"
                + "\"button\":[{\"icon\":\"i.png\",\"text\":\"Day 3\",\"url\":\"page://sign\"}],"
                + "\"tip\":\"[{\\\"id\\\":\\\"t1\\\",\\\"name\\\":\\\"Read 10 minutes\\\",\\\"url\\\":\\\"page://task\\\"}]\"}}");
        SignController controller = SignController.getInstance();
        controller.setSwitch(true);
        assertFalse(controller.getSignData().is_signed);
        controller.requestSignData();

        for (int i = 0; i < 200 && !controller.getSignData().is_signed; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SignData data = controller.getSignData();
        assertTrue(data.is_signed);
        assertEquals("Day 3", data.buttonText);
        assertEquals("Read 10 minutes", data.tipList.get(0).tipName);
        String body = URLDecoder.decode(host.hits.get(0).text(), "UTF-8");
        assertTrue(body.contains("usr=" + Account.getInstance().getUserName()));
    }

    /** The shelf's reading time of the week comes from the server and is shown on the shelf's strip. */
    @Test
    public void weekReadTimeIsLoadedAndShown() throws Exception {
        host.answer("/api/bookshelf_digest_readtime", "{\"code\":0,\"msg\":\"\",\"body\":{\"activityId\":\"a1\","
                + "\"jumpUrl\":\"page://read\",\"readingTime\":95,\"totalTime\":600}}");
        SignController controller = SignController.getInstance();
        controller.setSwitch(true);
        controller.requestReadTime(true);
        for (int i = 0; i < 200 && (controller.getReadTimeData() == null || !"a1".equals(controller.getReadTimeData().activityId)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // What the shelf does when told the reading time changed.
        ReadTimeLayout layout = new ReadTimeLayout(RuntimeEnvironment.getApplication());
        WeekReadTimeHelper.refreshReadTime(layout);
        ViewGroup digits = layout.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.time_container);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < digits.getChildCount(); i++) {
            shown.append(((TextView) digits.getChildAt(i)).getText());
        }
        assertEquals("95", shown.toString());
        assertEquals("a1", controller.getReadTimeData().activityId);
    }
}
