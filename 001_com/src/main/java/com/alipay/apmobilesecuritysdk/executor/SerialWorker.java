package com.alipay.apmobilesecuritysdk.executor;

import android.os.Process;

/**
 * Serial Worker Runnable
 * 
 */
final class SerialWorker implements Runnable {
    
    /* Link SerialExecutor */
    final SerialExecutor wraplist;
    
    /**
     * Constructor
     * @param sri
     */
    SerialWorker(SerialExecutor sri) {
        this.wraplist = sri;
    }

    @Override
    public final void run() {
        try {              
            // Priority 0 is the default Android thread priority.
            Process.setThreadPriority(0);
            // The queue is read here without holding the executor lock, while execute adds under
            // that lock.
            while(!wraplist.queue.isEmpty()) {
                Runnable runnable = wraplist.queue.get(0);
                wraplist.queue.remove(0);
                if (runnable != null) {
                    // A task that throws an Exception ends the loop, and the remaining queued
                    // tasks wait until the next execute starts a new worker.
                    runnable.run();
                }
            }
        } catch (Exception e) {
            /* Ignore */
        } finally {
            // Clearing this lets the next execute call start a fresh worker thread.
            wraplist.thread = null;
        }
    }
}
