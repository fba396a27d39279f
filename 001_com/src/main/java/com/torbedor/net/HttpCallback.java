/*
 * Receives an event code and a payload whose type varies by event.
 */
package com.torbedor.net;

// This is the http event callback for all requests.
public interface HttpCallback {
    public void onHttpEvent(int event, Object data);
}
