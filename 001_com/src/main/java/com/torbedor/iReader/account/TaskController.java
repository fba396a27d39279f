package com.torbedor.iReader.account;

/**
 * Lets a caller stop a running task and ask whether it was stopped.
 */
public interface TaskController
{
    void cancel();

    /**
     * Starts the task. A task that is started in another way (the account logins) does not
     * support it.
     */
    default void execute() {
        throw new UnsupportedOperationException();
    }

    boolean isCancelled();
}
