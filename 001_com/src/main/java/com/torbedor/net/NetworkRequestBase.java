package com.torbedor.net;

// Base class for network requests; subclasses supply the logger and the device info provider.
abstract class NetworkRequestBase {
    protected HttpLogger logger;
    protected NetworkState deviceInfoProvider;

    // Supplies the logger.
    protected abstract HttpLogger createLogger();

    // Supplies the device info provider.
    protected abstract NetworkState createDeviceInfo();
}
