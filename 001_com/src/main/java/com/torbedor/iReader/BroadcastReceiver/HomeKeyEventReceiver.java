/*
 * Turns the system's close-dialogs broadcast into a background event when its reason is homekey.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Home key (system dialogs closed with reason "homekey"): the app goes to the background, which
 * the behaviour log records.
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constants are on the left of equals, so a missing action or reason just fails the
        // test; any other reason is ignored.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && "homekey".equals(intent.getStringExtra("reason"))) {
            BEvent.onApplicationBackgroud();
        }
    }
}
