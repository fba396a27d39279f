/*
 * Runs submitted Runnables one at a time, in the order they were submitted, on a background
 * thread. execute queues a task and starts a SerialWorker only when no worker thread is recorded,
 * and that worker drains the shared queue.
 */
package com.alipay.apmobilesecuritysdk.executor;

import java.util.LinkedList;

/**
 * 串行执行器
 * 
 */
public final class SerialExecutor {
    Thread thread;
    LinkedList<Runnable> queue;
    private static SerialExecutor instance;
    
    static {
        instance = new SerialExecutor();   
    }
    
    public SerialExecutor() {
        thread = null;
        queue = new LinkedList<Runnable>();
    }
    
    public static SerialExecutor getInstance() {
        return instance;
    }
    
    public final synchronized void execute(Runnable r) {
        queue.add(r);
        if (thread == null) {
            thread = new Thread(new SerialWorker(this));
            thread.start();
        }
    }
}
