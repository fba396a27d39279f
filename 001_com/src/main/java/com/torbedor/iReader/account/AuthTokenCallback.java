/*
 * Listener notified on start, then with success, result code, AuthToken and server time.
 */
package com.torbedor.iReader.account;

public interface AuthTokenCallback
{
    void onStart();

    void onResult(boolean success, int resultCode, AuthToken authToken, String serverTime);
}
