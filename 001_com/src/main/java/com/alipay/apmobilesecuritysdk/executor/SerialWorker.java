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
            // The queue is read under the executor lock that execute adds under, and the thread
            // field is cleared in the same hold as the empty check, so a task execute adds then
            // is either taken here or starts a new worker.
            while(true) {
                Runnable runnable;
                synchronized (wraplist) {
                    if (wraplist.queue.isEmpty()) {
                        wraplist.thread = null;
                        break;
                    }
                    runnable = wraplist.queue.get(0);
                    wraplist.queue.remove(0);
                }
                if (runnable != null) {
                    // A task that throws an Exception ends the loop, and the remaining queued
                    // tasks wait until the next execute starts a new worker.
                    runnable.run();
                }
            }
        } catch (Exception e) {
            /* Ignore */
        } finally {
            // Clearing this lets the next execute call start a fresh worker thread; a worker that
            // execute has already started after this one leaves the queue keeps its place.
            synchronized (wraplist) {
                if (wraplist.thread == Thread.currentThread()) {
                    wraplist.thread = null;
                }
            }
        }
    }
}
