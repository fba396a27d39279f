/*
 * Base that holds a logger and a network state, which subclasses produce through the two factory
 * methods; both fields stay null until code assigns them.
 */
package com.torbedor.net;

// Base class for network requests; subclasses supply the logger and the network state provider.
abstract class NetworkRequestBase {
    protected HttpLogger channel;
    protected NetworkState network;

    // Supplies the logger.
    protected abstract HttpLogger createLogger();

    // Supplies the network state provider.
    protected abstract NetworkState createNetworkState();
}
