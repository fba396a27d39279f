/*
 * Shared pool with 3 core threads and no queue: each task goes to an idle thread or a new one, and
 * extra threads end after 600 idle seconds.
 */
package com.torbedor.net;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Simple thread pool
public class TaskExecutor {
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE,
            600, TimeUnit.SECONDS,
            new SynchronousQueue());

    private TaskExecutor() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
