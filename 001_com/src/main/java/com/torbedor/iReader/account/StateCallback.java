/*
 * Listener notified on start, then with a network flag and result code.
 */
package com.torbedor.iReader.account;

public interface StateCallback
{
    void onStart();

    void onResult(boolean netConnected, int resultCode);
}
