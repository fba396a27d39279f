/*
 * One shared map from book id to a boolean. Every method is synchronized, so any thread may call
 * them.
 */
package com.torbedor.iReader.read.ui;

import android.util.SparseBooleanArray;

/**
 * Auto-order choices made for books while the reader runs (on the fee page or in the settings);
 * the open book takes its choice over when it resumes, and the choices are dropped when the reader
 * closes.
 */
public class ReadAutoOrderManager {
    private static final ReadAutoOrderManager sInstance = new ReadAutoOrderManager();
    private final SparseBooleanArray mChoices = new SparseBooleanArray();

    public static ReadAutoOrderManager getInstance() {
        return sInstance;
    }

    public synchronized void setAutoOrder(int bookId, boolean enable) {
        mChoices.put(bookId, enable);
    }

    /**
     * Tells an explicit false apart from no choice at all, which isAutoOrder cannot do.
     */
    public synchronized boolean hasAutoOrderSetting(int bookId) {
        return mChoices.indexOfKey(bookId) >= 0;
    }

    public synchronized boolean isAutoOrder(int bookId) {
        // A book with no choice also reads false here.
        return mChoices.get(bookId);
    }

    public synchronized void clear() {
        mChoices.clear();
    }
}
