/*
 * Callers add checks, then start() drains the list on one pool thread by polling the head until it
 * is empty. Each check therefore runs in turn, and the listener is called on that worker thread
 * afterwards. The list is shared with callers under the object lock, so removeTask can drop a
 * check that has not been polled yet.
 */
package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.threadpool.ThreadPoolHelper;

import java.util.LinkedList;

/**
 * Runs its tasks one after another, in the order they were added, on one pool thread, and tells the
 * listener once none is left. A task removed before its turn does not run.
 */
public class DiagnoseTaskQueue {

    public interface OnAllFinishedListener {
        void onAllFinished();
    }

    private final LinkedList<DiagnoseTask<?>> tasks = new LinkedList<>();
    private OnAllFinishedListener listener;

    public DiagnoseTaskQueue setOnAllFinishedListener(OnAllFinishedListener listener) {
        this.listener = listener;
        return this;
    }

    public synchronized DiagnoseTaskQueue addTask(DiagnoseTask<?> task) {
        tasks.add(task);
        return this;
    }

    public synchronized void removeTask(DiagnoseTask<?> task) {
        tasks.remove(task);
    }

    private synchronized DiagnoseTask<?> next() {
        return tasks.poll();
    }

    public void start() {
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                DiagnoseTask<?> task;
                // Tasks added while the list is being drained still run, because the loop stops
                // only when poll finds the list empty.
                while ((task = next()) != null) {
                    task.run();
                }
                if (listener != null) {
                    listener.onAllFinished();
                }
            }
        });
    }
}
