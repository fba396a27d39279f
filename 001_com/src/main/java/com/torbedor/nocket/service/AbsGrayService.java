/*
 * Both services share one notification id. Below API 26, onCreate puts the service in the
 * foreground with an empty Notification. From API 19 it also starts AbsGrayInnerService, which
 * enters the foreground under the same id, leaves it while removing the notification, and stops
 * itself. Failures are only logged.
 */
package com.torbedor.nocket.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import util.Logger;

/**
 * Base of the push service: runs it in the foreground so the system keeps it, and (API 18 to 25)
 * lets an inner service take the same notification away again so nothing shows. From API 26 on
 * a foreground service must show its notification, so the service stays an ordinary one.
 */
public abstract class AbsGrayService extends Service {

    /**
     * Shared by both services; the inner service removes the notification posted under this id.
     */
    private static final int GRAY_SERVICE_ID = 0x6e63;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            return;
        }
        try {
            startForeground(GRAY_SERVICE_ID, new Notification());
            // Together with the check above, this limits the inner service to API 19 to 25.
            if (Build.VERSION.SDK_INT > 18) {
                startService(new Intent(this, AbsGrayInnerService.class));
            }
        } catch (Throwable t) {
            Logger.log("AbsGrayService", t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class AbsGrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                startForeground(GRAY_SERVICE_ID, new Notification());
                // true removes the notification that was posted under the shared id.
                stopForeground(true);
            } catch (Throwable t) {
                Logger.log("AbsGrayInnerService", t);
            }
            // Runs even if the foreground calls threw; START_NOT_STICKY keeps the system from
            // recreating the inner service.
            stopSelf();
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
