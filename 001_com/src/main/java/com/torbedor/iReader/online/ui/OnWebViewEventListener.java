/*
 * Single-method receiver of a CustomWebView's numbered events, each with its data.
 */
package com.torbedor.iReader.online.ui;

/**
 * State of a CustomWebView; the codes are listed on CustomWebView.
 */
public interface OnWebViewEventListener {
    void onWebViewEvent(CustomWebView webView, int type, Object data);
}
