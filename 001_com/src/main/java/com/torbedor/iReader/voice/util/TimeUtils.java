/*
 * Uses long arithmetic: 1000 hours gives 3,600,000,000 ms, past int range.
 */
package com.torbedor.iReader.voice.util;

/**
 * 时间单位换算
 */
public class TimeUtils {

    public static long hour2Millisecond(int hours) {
        return hours * 60L * 60L * 1000L;
    }
}
