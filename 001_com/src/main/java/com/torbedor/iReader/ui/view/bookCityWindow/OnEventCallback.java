/*
 * Callback receiving a JSON string plus a type; dispatchEvent passes only TYPE_FIRST or
 * TYPE_SECOND.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnEventCallback {
    int TYPE_FIRST = 0x0001;
    int TYPE_SECOND = 0x0002;

    void onEvent(String json, int type);
}
