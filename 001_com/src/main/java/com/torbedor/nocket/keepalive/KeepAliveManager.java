/*
 * Schedules and cancels one periodic JobScheduler job that runs KeepAliveService every 15 minutes
 * whenever any network is present. Both methods return at once below API 21, where JobScheduler is
 * missing, and they log failures instead of throwing.
 */
package com.torbedor.nocket.keepalive;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.torbedor.nocket.core.NocketConfig;

import util.Logger;

/**
 * Keeps the push alive: a periodic job (KeepAliveService) that starts the push service again
 * when the system has stopped it.
 */
public class KeepAliveManager {

    /**
     * Fixed id: scheduling again replaces the pending job that has this id, and stopKeepAlive
     * cancels it by the same id.
     */
    private static final int JOB_ID = 0x6e6f;
    /**
     * 15 minutes, the shortest period JobScheduler honours on recent Android versions.
     */
    private static final long PERIOD = 15 * 60 * 1000L;

    private static final KeepAliveManager instance = new KeepAliveManager();

    public static KeepAliveManager getInstance() {
        return instance;
    }

    public void startKeepAlive() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        try {
            // The context comes from NocketConfig, so it must be set first; NocketService.onCreate
            // sets it.
            Context context = NocketConfig.getInstance().getContext();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepAliveService.class))
                    .setPeriodic(PERIOD)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            scheduler.schedule(job);
        } catch (Throwable t) {
            Logger.log("startKeepAlive", t);
        }
    }

    public void stopKeepAlive() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        try {
            Context context = NocketConfig.getInstance().getContext();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        } catch (Throwable t) {
            Logger.log("stopKeepAlive", t);
        }
    }
}
