/*
 * One test follows the alarm heartbeat from start to finish against an AppServer. A task is added
 * on the server, AlarmChannel is initialised with a listener that queues interval-change notices,
 * and a BroadcastReceiverRate that receives ChannelSession.ACTION_ALARM starts the task fetch. The
 * blocking queue carries the notice from whichever thread delivers it back to the test, which
 * waits up to 15 seconds for it.
 */
package com.torbedor.iReader.Platform.msg.channel;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmChannelTest {

    /** On the alarm heartbeat the task list is asked from the server and each task added there is run. */
    @Test
    public void heartbeatRunsTheTasksTheServerSends() throws Exception {
        AppServer host = AppServer.start();
        // The admin response is JSON holding the new task's version, and the regex keeps only the
        // captured "v" plus digits; for example, a response containing "version":"v12" gives
        // "v12". Without a match, replaceAll returns the whole response unchanged.
        String version = host.get("/admin/task?task=4&interval=3600&data=ad-config").replaceAll(".*\"version\":\"(v[0-9]+)\".*", "$1");
        final BlockingQueue<String> notified = new LinkedBlockingQueue<>();
        Application app = RuntimeEnvironment.getApplication();
        // The task files are keyed by the signing certificate, which an installed app always has.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        try {
            AlarmChannel.getInstance().init(app, new ChannelListener() {
                @Override
                public void onTaskVersionChanged(int taskId, String newVersion, String dataPath, String oldMsg, String newMsg) {
                }

                @Override
                public void onTaskIntervalChanged(int taskId, int newInterval, String newVersion, String dataPath, String msg) {
                    notified.add(taskId + "/" + newInterval + "/" + newVersion + "/" + msg);
                }
            });
            // Delivers the alarm intent straight to the receiver, with no scheduled alarm.
            new BroadcastReceiverRate().onReceive(app, new Intent(ChannelSession.ACTION_ALARM));

            // poll returns null after 15 s, so a missing notice fails as a mismatch; the expected
            // form is taskId/interval/version/msg, for example "4/3600/v12/ad-config".
            assertEquals("4/3600/" + version + "/ad-config", notified.poll(15, TimeUnit.SECONDS));
        } finally {
            host.stop();
        }
    }
}
