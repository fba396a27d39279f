/*
 * Supplies the current network type as an int code.
 */
package com.torbedor.net;

// A provider of basic device information for requests.
public interface NetworkState {
    public int getNetworkType();
}
