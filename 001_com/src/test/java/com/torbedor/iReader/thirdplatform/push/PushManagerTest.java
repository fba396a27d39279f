/*
 * Checks the push path in both directions: a message delivered through the push agent becomes a
 * notification, and a click on a push is reported to a local host. The first test builds the
 * message in the form the agent reads. It starts the push agent, delivers the message and drains
 * the main looper before reading the notification manager.
 */
package com.torbedor.iReader.thirdplatform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.Util;
import com.umeng.message.entity.UMessage;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /** A push from the Umeng stand-in becomes a notification that opens the app. */
    @Test
    public void thirdPartyPushShowsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject push = new JSONObject().put("id", "1001").put("title", "New").put("msg", "A book")
                .put("action", "4").put("show", "3");
        // The push JSON is DES-encrypted and then Base64-encoded, which is the form the message's
        // custom field carries.
        String custom = BASE64.encode(Util.desEncrypt(push.toString().getBytes("UTF-8"), "YOUR_KEY"));
        new YoumengPushAgent().startPush(app);

        UMessage message = new UMessage(new JSONObject().put("msg_id", "m1")
                .put("body", new JSONObject().put("custom", custom)));
        assertTrue(com.umeng.message.PushAgent.getInstance(app).deliver(message));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is expected, and its content intent opens the welcome screen
        // with the push id from the payload.
        assertEquals(1, shown.size());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("1001", opens.getStringExtra("pushId"));
    }

    /** A click on a push is reported to the server with the push id. */
    @Test
    public void pushClickIsReported() throws Exception {
        LocalHost host = LocalHost.start().answer("/api/notify_push_click", "{\"code\":0}");
        try {
            // The second argument is null; the report must still carry both the push id and the
            // alias.
            PushManager.getInstance().reportPushClick("1001", null, "alias-1");
            // Polls up to 100 times at 100 ms, about ten seconds, for the report to arrive.
            for (int i = 0; i < 100 && host.hits.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, host.hits.size());
            assertTrue(host.hits.get(0).text().contains("push_id=1001"));
            assertTrue(host.hits.get(0).text().contains("alias=alias-1"));
        } finally {
            host.stop();
        }
    }
}
