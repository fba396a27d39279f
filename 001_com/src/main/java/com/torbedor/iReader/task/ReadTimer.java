/*
 * Start and pause timing, finish to report, with or without the crash flag, and reset to clear.
 */
package com.torbedor.iReader.task;

/**
 * 阅读计时
 */
public interface ReadTimer {
    void reset();
    void finish(boolean onCrash);
    void start();
    void pause();
}
