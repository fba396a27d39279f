/*
 * Receives the alarm broadcast. Each delivery hands off to the AlarmChannel singleton, which runs
 * a heartbeat and rearms the alarm.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.tools.LOG;

public class BroadcastReceiverRate extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        LOG.I("LOG", "----onReceive-----");
        AlarmChannel.getInstance().rescheduleHeartbeat();
    }
}
