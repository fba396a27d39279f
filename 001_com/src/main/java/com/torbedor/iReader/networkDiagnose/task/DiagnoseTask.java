/*
 * Base of each network check. run() times the check from its start, turns any exception into a
 * DiagnoseException with the elapsed ms, and reports to the callback on the thread that runs it.
 * Cancelling never interrupts a running check; it only drops the callback.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.os.SystemClock;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

/**
 * One check of the network diagnosis. A DiagnoseTaskQueue runs it on its worker thread; the result
 * or the failure goes to the callback on that thread, and nothing is reported once it is cancelled.
 */
public abstract class DiagnoseTask<T> {

    public interface Callback<T> {
        void onSuccess(T t);

        void onFailure(DiagnoseException e);
    }

    private final Callback<T> callback;
    /**
     * Volatile because cancel() is called from a different thread than the one inside run().
     */
    private volatile boolean cancelled;
    private long startTime;

    protected DiagnoseTask(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * Does the check; a thrown exception is reported as the failure.
     */
    protected abstract T diagnose() throws Exception;

    /**
     * Milliseconds since the check started.
     */
    protected long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Package-private, so only DiagnoseTaskQueue drives it. startTime is set here, so elapsed() is
     * meaningful only inside diagnose() or afterwards.
     */
    void run() {
        if (cancelled) {
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        T result;
        try {
            result = diagnose();
        } catch (Exception e) {
            if (!cancelled) {
                callback.onFailure(new DiagnoseException(e, elapsed()));
            }
            return;
        }
        if (!cancelled) {
            callback.onSuccess(result);
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
