/*
 * Like HttpCallback, but also passes the client that raised the event.
 */
package com.torbedor.net;

// Listener for http events.
public interface HttpEventListener {
    public void onHttpEvent(HttpClientBase httpClient, int event, Object data);
}
