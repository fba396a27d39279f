/*
 * Single-method callback interface whose onClose takes no arguments and returns nothing.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnCloseListener {
    void onClose();
}
