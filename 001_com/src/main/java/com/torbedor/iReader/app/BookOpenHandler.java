/*
 * Read-only view over state kept elsewhere: the open type is the in-memory source
 * AppLaunchRecorder holds, and the network check uses Device's net type code.
 */
package com.torbedor.iReader.app;

/**
 * How the next book is being opened.
 */
public class BookOpenHandler {

    /**
     * Where the book being opened comes from, as AppLaunchRecorder.recordOpenSource recorded it
     * (1: a document opened without the shelf's animation, 2: the shelf).
     */
    public static int getOpenType() {
        return AppLaunchRecorder.getOpenSource();
    }

    public static boolean isNetworkUnavailable() {
        // Only the code -1 counts as offline; the Wi-Fi code and any mobile code count as
        // connected.
        return Device.getNetType() == -1;
    }
}
