/*
 * Start, outcome (network flag, result code) and error notices; PlatformLoginManager uses all
 * three.
 */
package com.torbedor.iReader.account;

public interface ResultCallback
{
    void onStart();

    void onResult(boolean netConnected, int resultCode);

    void onError();
}
