/*
 * A callback contract for reading-time tracking. Its flags 1, 2 and 4 are separate bits that OR
 * together into FLAG_ALL, which is 7.
 */
package com.torbedor.iReader.sign;

public interface ReadTimeListener {
    int FLAG_READING = 1;
    int FLAG_PAUSED = 2;
    int FLAG_FINISHED = 4;
    int FLAG_ALL = FLAG_READING | FLAG_PAUSED | FLAG_FINISHED;

    void onReadTimeStarted();

    void onReadTimeStopped();

    void onReadTimeChanged(int readTime);

    boolean isReadTimeActive();
}
