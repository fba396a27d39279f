/*
 * Callbacks that report the start, success and failure of loading a theme.
 */
package com.torbedor.iReader.theme.listener;

public interface ThemeLoadListener {
    void onLoadStart();

    void onLoadSuccess();

    void onLoadFailed();
}
