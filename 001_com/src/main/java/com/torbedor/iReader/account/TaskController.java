package com.torbedor.iReader.account;

/**
 * Lets a caller stop a running task and ask whether it was stopped.
 */
public interface TaskController
{
    void cancel();

    boolean isCancelled();
}
