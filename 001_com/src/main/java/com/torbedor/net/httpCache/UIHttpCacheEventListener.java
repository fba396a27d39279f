/*
 * Callback of HttpCacheManager; one request can call it twice, once from each source.
 */
package com.torbedor.net.httpCache;

/**
 * Result of a cached request, called on the main thread.
 */
public interface UIHttpCacheEventListener {

    /**
     * Where the data came from.
     */
    enum From {
        CACHE,
        NET
    }

    void onUIHttpEvent(String filePath, String url, HttpCacheResponseType type, Object data, From from);
}
