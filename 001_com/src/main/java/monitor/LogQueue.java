/*
 * Holds one process-wide unbounded blocking queue between the code that produces log lines and the
 * writer. enqueue never blocks, dequeue waits for the next item, and drainTo takes everything
 * queued at that moment.
 */
package monitor;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The lines waiting for the monitor log writer thread.
 */
public class LogQueue {
    private static final LogQueue sInstance = new LogQueue();
    private final LinkedBlockingQueue<LogItem> items = new LinkedBlockingQueue<>();

    public static LogQueue getInstance() {
        return sInstance;
    }

    public void enqueue(LogItem item) {
        // The queue has no capacity bound, so offer never turns an item away.
        items.offer(item);
    }

    /**
     * Waits until an item is there.
     */
    public LogItem dequeue() throws InterruptedException {
        return items.take();
    }

    public void drainTo(Collection<LogItem> to) {
        items.drainTo(to);
    }
}
