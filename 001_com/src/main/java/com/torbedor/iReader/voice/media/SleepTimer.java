/*
 * A single shared sleep timer that counts down in one-second ticks with Android's CountDownTimer
 * and notifies every registered TimerCallback on each tick and at the end. remainingTime is the
 * shared state: start sets it, each tick updates it, pause keeps it, reset clears it, and resume
 * rebuilds a new CountDownTimer from it. Because isClocking looks only at remainingTime, a paused
 * timer with time left still counts as clocking. An optional book id ties the timer to one book.
 */
package com.torbedor.iReader.voice.media;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时功能
 */
public class SleepTimer {
    
    /**
     * Created eagerly, and the private constructor prevents other instances, so all callers share
     * one timer state.
     */
    private static     SleepTimer       instance = new SleepTimer();
    public             boolean          active;
    private            CountDownTimer   countDownTimer;
    private            boolean          clockRunning;
    private            long             remainingTime;
    /**
     * 0 means no book is set, and isForBook then matches nothing.
     */
    private            long             bookId;
    /**
     * Callbacks are called in the order they were added. A callback added twice is notified twice,
     * and remove drops one occurrence.
     */
    private List<TimerCallback> callbacks = new ArrayList<>();
    
    // 定时器计时回调对象
    public interface TimerCallback {
        void clockTimer(long remainingMillis);
        
        void clockTimerFinish();
    }
    
    private SleepTimer() {
    }
    
    public static SleepTimer getInstance() {
        return instance;
    }
    
    /**
     * 添加Callback
     * @param timerCallback
     */
    public void addCallback(TimerCallback timerCallback) {
        if (timerCallback != null) {
            callbacks.add(timerCallback);
        }
    }
    
    /**
     * 移除Callback
     * @param timerCallback
     */
    public void removeCallback(TimerCallback timerCallback) {
        if (timerCallback != null) {
            callbacks.remove(timerCallback);
        }
    }
    
    // 开始计时
    public void startClock(long valueTime) {
        // Cancelling first keeps a second start from leaving two timers ticking together.
        if (countDownTimer != null)// countDownTimer 线程 多次启动
            countDownTimer.cancel();
        clockRunning = true;
        remainingTime = valueTime;
        // With zero or negative time no timer is built, so no tick or finish is delivered, and
        // isClocking returns false.
        if (remainingTime > 0) {
            countDownTimer = new CountDownTimer(remainingTime, 1000) {
                // 每秒走一次
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingTime = millisUntilFinished;
                    remainingTime = millisUntilFinished;
                    // The loop uses an index and reads size() on every pass, so a callback that
                    // removes itself during the loop makes the next callback be skipped.
                    for (int i = 0; i < callbacks.size(); i++) {
                        TimerCallback callback = callbacks.get(i);
                        callback.clockTimer(millisUntilFinished);
                    }
                }
                
                @Override
                public void onFinish() {
                    // When the timer ends by itself, remainingTime is reset to 0, so isClocking
                    // turns false before the finish callbacks run.
                    clockRunning = false;
                    remainingTime = 0;
                    // 回调当前对象
                    for (int i = 0; i < callbacks.size(); i++) {
                        TimerCallback callback = callbacks.get(i);
                        callback.clockTimerFinish();
                    }
                }
            };
            countDownTimer.start();
        }
    }
    
    /**
     * 暂停计时
     */
    public void pauseClock() {
        // remainingTime keeps the last tick's value, which is at most one second stale, and
        // resumeClock continues from it.
        clockRunning = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    
    /**
     * 重置计时
     */
    public void resetClock() {
        clockRunning = false;
        // Zeroing the time means a later resumeClock starts nothing, and isClocking returns false.
        remainingTime = 0;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    
    /**
     * 恢复计时
     */
    public void resumeClock() {
        // A CountDownTimer cannot be resumed, so a new one is built from the saved remaining time.
        // For example, pausing a 60,000 ms timer after 15 ticks leaves about 45,000 ms, and resume
        // counts down from there.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        clockRunning = true;
        if (remainingTime > 0) {
            countDownTimer = new CountDownTimer(remainingTime, 1000) {
                // 每秒走一次
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingTime = millisUntilFinished;
                    for (int i = 0; i < callbacks.size(); i++) {
                        TimerCallback callback = callbacks.get(i);
                        callback.clockTimer(millisUntilFinished);
                    }
                }
                
                @Override
                public void onFinish() {
                    clockRunning = false;
                    remainingTime = 0;
                    // 回调当前对象
                    for (int i = 0; i < callbacks.size(); i++) {
                        TimerCallback callback = callbacks.get(i);
                        callback.clockTimerFinish();
                    }
                }
            };
            countDownTimer.start();
        }
    }
    
    /**
     * 是否在计时
     */
    public boolean isClocking() {
        // Based only on the remaining time, not on clockRunning.
        return remainingTime > 0;
    }
    
    public void setBookId(long bookId) {
        this.bookId = bookId;
    }
    
    public boolean isForBook(long bookId) {
        // The id must be non-zero and equal to the stored one.
        return this.bookId != 0 && this.bookId == bookId;
    }
    
    public long getRemainingTime() {
        return remainingTime;
    }
    
    public void setRemainingTime(long mClockingTime) {
        // Only sets the value. It has no effect on a running timer until the next resumeClock.
        this.remainingTime = mClockingTime;
    }
    
}
