/*
 * Listener given a WindowWebView, an int event and an untyped data object; its four event
 * constants run from one to four.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnWebViewEventListener2 {
    int EVENT_FIRST = 0x0001;
    int EVENT_SECOND = 0x0002;
    int EVENT_THIRD = 0x0003;
    int EVENT_FOURTH = 0x0004;

    void onWebViewEvent(WindowWebView webView, int event, Object data);
}
