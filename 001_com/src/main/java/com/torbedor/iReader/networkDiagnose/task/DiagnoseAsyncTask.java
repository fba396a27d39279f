/*
 * Runs a job in three steps across threads: a hook on the caller's thread, the work on a
 * ThreadPoolHelper thread, and the outcome posted to the main thread. Whichever step fails, one
 * onResult call follows with a null result and the exception, so subclasses handle success and
 * failure in one place.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.LOG;

/**
 * onPreExecute on the calling thread, doInBackground on a pool thread, then onResult on the main
 * thread with the result or the exception that stopped either step.
 */
public abstract class DiagnoseAsyncTask {

    protected void onPreExecute() throws Exception {
    }

    protected abstract Object doInBackground() throws Exception;

    protected abstract void onResult(Object result, Exception e) throws Exception;

    public void execute() {
        try {
            onPreExecute();
        } catch (Exception e) {
            // If the hook throws, the background step is skipped, and the failure is still posted
            // to the main thread rather than delivered at once.
            deliver(null, e);
            return;
        }
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Exception error = null;
                try {
                    result = doInBackground();
                } catch (Exception e) {
                    error = e;
                }
                deliver(result, error);
            }
        });
    }

    private void deliver(final Object result, final Exception error) {
        // A fresh main-looper Handler is made for each delivery; an exception from onResult is
        // only logged, so it cannot crash the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    onResult(result, error);
                } catch (Exception e) {
                    LOG.e("DiagnoseAsyncTask onResult fail::", e);
                }
            }
        });
    }
}
