/*
 * Single-method string callback, called by BookCityWindowManager.notifySecondaryJson for non-empty
 * strings.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnJsonCallbackC {
    void onJsonC(String json);

}
