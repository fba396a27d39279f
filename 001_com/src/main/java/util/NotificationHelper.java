/*
 * Shows or removes one ongoing status notification for the push connection. It is keyed by a fixed
 * ID, so each update replaces the previous notification.
 */
package util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import push.message.StateListener;

/**
 * Status line of the push connection in the notification bar: shown while the push runs in this
 * process, removed when it stops.
 */
public class NotificationHelper {

    private static final int STATUS_ID = 0x6e6b;
    private static final String CHANNEL_ID = "nocket_status";

    public static void updateStatus(Context context, int status) {
        if (context == null) {
            return;
        }
        Logger.debug("NotificationHelper[[updateStatus]] status:" + status);
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every status other than STATE_ACTIVE only cancels the notification. Cancelling when
            // nothing is shown is harmless.
            if (status != StateListener.STATE_ACTIVE) {
                manager.cancel(STATUS_ID);
                return;
            }
            Notification.Builder builder;
            // From API 26 a notification needs a channel. Creating an existing channel again with
            // the same ID leaves it as it is, so doing this on every update is fine.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "nocket", NotificationManager.IMPORTANCE_MIN));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            // Marking the notification as ongoing keeps the user from swiping it away while the
            // connection is active.
            builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("nocket")
                    .setContentText("status " + status)
                    .setOngoing(true);
            manager.notify(STATUS_ID, builder.build());
        } catch (Throwable t) {
            // Every failure, such as a missing notification service, is logged, so callers never
            // see an exception.
            Logger.log(t);
        }
    }
}
