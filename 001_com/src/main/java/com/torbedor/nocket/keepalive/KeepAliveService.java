/*
 * Each run of the periodic job sends NocketService a COMMAND_START_THREADS intent, then reports
 * the job finished.
 */
package com.torbedor.nocket.keepalive;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.torbedor.nocket.service.NocketService;

import util.Logger;

/**
 * Job of KeepAliveManager: starts the push service (which does nothing when it runs already).
 */
@TargetApi(21)
public class KeepAliveService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent intent = new Intent(getApplicationContext(), NocketService.class);
            intent.putExtra("do_command", NocketService.COMMAND_START_THREADS);
            startService(intent);
        } catch (Throwable t) {
            Logger.log("KeepAliveService", t);
        }
        // false: the work is done before this returns, so the job needs no jobFinished call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a stopped run is not retried; the periodic job comes back at its next period.
        return false;
    }
}
