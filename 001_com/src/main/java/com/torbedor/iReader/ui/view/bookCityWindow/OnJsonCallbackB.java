/*
 * Single-method string callback, called by BookCityWindowManager.notifyPrimaryJson for non-empty
 * strings.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnJsonCallbackB {
    void onJsonB(String json);
}
