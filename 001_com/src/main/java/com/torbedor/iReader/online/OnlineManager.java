/*
 * Process-wide flags guarded by the object lock. setBookChanged raises the changed flag and
 * records validity together, and reset returns both to their defaults: unchanged and valid.
 */
package com.torbedor.iReader.online;

/**
 * What the store said about the online book being read: it changed on the server, and whether
 * it is still valid (an invalid book is deleted when the reader comes back). Cleared when reading
 * ends.
 */
public class OnlineManager {

    private static final OnlineManager INSTANCE = new OnlineManager();

    private boolean bookChanged;
    private boolean bookValid = true;

    public static OnlineManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setBookChanged(boolean valid) {
        // Both are set in one locked call, so a reader never sees the changed flag paired with a
        // stale validity.
        bookChanged = true;
        bookValid = valid;
    }

    public synchronized boolean isBookChanged() {
        return bookChanged;
    }

    public synchronized boolean isBookValid() {
        return bookValid;
    }

    public synchronized void reset() {
        bookChanged = false;
        bookValid = true;
    }
}
