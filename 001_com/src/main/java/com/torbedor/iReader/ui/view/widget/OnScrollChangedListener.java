/*
 * One-method callback receiving the tab item that moved with its horizontal and vertical deltas.
 */
package com.torbedor.iReader.ui.view.widget;

/**
 * Told when the scrolling content of a library tab moves; (-1, -1) asks the header to expand.
 */
public interface OnScrollChangedListener {

    void onScrollChanged(ILibraryTabLinkageItem item, int dx, int dy);
}
