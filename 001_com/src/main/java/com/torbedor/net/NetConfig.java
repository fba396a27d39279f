/*
 * Holds one process-wide value shared by the network code.
 */
package com.torbedor.net;

/**
 * Network-wide values: the offset of the server clock from the device clock (ms), taken from the
 * Date header of the task server's answer.
 */
public class NetConfig {

    /**
     * volatile, so a value written on one thread is seen on others; it stays 0 until set.
     */
    public static volatile long serverTimeOffset = 0;
}
