/*
 * Runs tasks on one fixed pool of four threads held in a static field. Every method is
 * synchronized, so cancelAll's swap of the pool can't race a submission.
 */
package com.torbedor.iReader.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's shared pool of background threads.
 */
public class ThreadPoolHelper {

	private static final int POOL_SIZE = 4;

	private static ExecutorService sExecutor = Executors.newFixedThreadPool(POOL_SIZE);

	public static synchronized void execute(Runnable task) {
		sExecutor.execute(task);
	}

	public static synchronized Future<?> submit(Runnable task) {
		return sExecutor.submit(task);
	}

	/** Interrupts the running work, drops the waiting work and starts a fresh pool. */
	public static synchronized void cancelAll() {
		// Tasks that ignore interrupts keep running on the old threads beside the new pool.
		sExecutor.shutdownNow();
		sExecutor = Executors.newFixedThreadPool(POOL_SIZE);
	}
}
