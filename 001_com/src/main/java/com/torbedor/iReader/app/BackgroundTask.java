/*
 * A thread named "BackgroundTask" at minimum priority. execute only starts it, so like start it
 * may run once per instance; a second call throws IllegalThreadStateException.
 */
package com.torbedor.iReader.app;

/**
 * A low-priority thread for work that must not hold up the screen.
 */
public class BackgroundTask extends Thread {

    /**
     * Without a Runnable, the thread runs its own run(), which does nothing unless a subclass
     * overrides it.
     */
    public BackgroundTask() {
        super("BackgroundTask");
        setPriority(Thread.MIN_PRIORITY);
    }

    public BackgroundTask(Runnable runnable) {
        super(runnable, "BackgroundTask");
        setPriority(Thread.MIN_PRIORITY);
    }

    public void execute() {
        start();
    }
}
