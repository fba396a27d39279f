package com.torbedor.iReader.Platform.msg.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class AlarmChannelTest {

    /** On the alarm heartbeat the task list is asked from the server and each due task is run. */
    @Test
    public void heartbeatRunsTheTasksTheServerSends() throws Exception {
        LocalHost host = LocalHost.start().answer("/api/init_msg_task",
                "{\"data\":[{\"task\":4,\"interval\":3600,\"version\":\"v7\",\"flag\":\"Y\",\"route\":0,\"data\":\"ad-config\"}]}");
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
            new BroadcastReceiverRate().onReceive(app, new Intent(ChannelSession.ACTION_ALARM));

            assertEquals("4/3600/v7/ad-config", notified.poll(15, TimeUnit.SECONDS));
            assertTrue(host.hits.get(0).text().startsWith("tasks="));
        } finally {
            host.stop();
        }
    }
}
