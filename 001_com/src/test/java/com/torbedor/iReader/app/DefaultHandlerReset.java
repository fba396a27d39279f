/*
 * Puts back, at the start of every test, the JVM-wide default uncaught-exception handler that was
 * in place when the run built this listener.
 */
package com.torbedor.iReader.app;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Robolectric runs all tests of a run in one process, and each test's Application installs the
 * app's CrashHandler again, which would then keep itself as the previous handler and call itself
 * without end. Each test starts with the process's first default handler, as a new process would.
 */
public class DefaultHandlerReset extends RunListener {

    /**
     * Captured once, when the listener is created and before any test's Application has installed
     * a handler; null is a valid value and is restored as is.
     */
    private final Thread.UncaughtExceptionHandler first = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(first);
    }
}
