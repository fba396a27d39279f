/*
 * Listener notified on start, then with network flag, result code and a user name.
 */
package com.torbedor.iReader.account;

public interface StatusCallback
{
    void onStart();

    void onResult(boolean netConnected, int resultCode, String userName);
}
