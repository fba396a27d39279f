/*
 * Single-method string callback, called by BookCityWindowManager.notifyTertiaryJson for non-empty
 * strings.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnJsonCallbackA {
    void onJsonA(String json);
}
