package com.torbedor.net;

// This is the http event callback for all requests.
public interface HttpCallback {
    public void onEvent(int event, Object data);
}
