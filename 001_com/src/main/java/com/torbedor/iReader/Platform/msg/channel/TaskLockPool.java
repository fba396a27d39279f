/*
 * Maps task ids to ReentrantLocks that are created on first request. A tasker is submitted to
 * ThreadPoolHelper only when its lock exists and is not held.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.util.SparseArray;

import com.torbedor.iReader.threadpool.ThreadPoolHelper;

import java.util.concurrent.locks.ReentrantLock;

public class TaskLockPool {
    private SparseArray<ReentrantLock> locks;

    public TaskLockPool() {
        locks = new SparseArray<ReentrantLock>();
    }

    void runIfUnlocked(Tasker t) {
        if (t != null) {
            ReentrantLock l = locks.get(t.getTaskId());
            if (l != null && !l.isLocked()) {
                ThreadPoolHelper.submit(t);
            }
        }
    }

    ReentrantLock getLock(int taskId) {
        ReentrantLock ret = locks.get(taskId);
        if (ret == null) {
            ret = new ReentrantLock();
            locks.put(taskId, ret);
        }
        return ret;
    }

    /**
     * Cancels all pooled work, then drops every lock, so later runTask calls create fresh ones.
     */
    void clearLocks() {
    	ThreadPoolHelper.cancelAll();
        locks.clear();
    }
}
