/*
 * Listener pair whose onShown and onHidden methods take no arguments and return nothing.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnVisibilityListener {
    void onShown();

    void onHidden();
}
