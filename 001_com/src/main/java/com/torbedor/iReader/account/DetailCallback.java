/*
 * Listener notified on start, then with network state, result code, time, and collection and
 * history counts.
 */
package com.torbedor.iReader.account;

public interface DetailCallback
{
    void onStart();

    void onResult(boolean netConnected, int resultCode, String time, int collection, int history);
}
