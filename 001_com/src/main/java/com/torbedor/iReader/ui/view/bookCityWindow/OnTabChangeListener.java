/*
 * Listener taking one int tab, with four tab constants valued one through four.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnTabChangeListener {
    int TAB_FIRST = 0x0001;
    int TAB_SECOND = 0x0002;
    int TAB_THIRD = 0x0003;
    int TAB_FOURTH = 0x0004;

    void onTabChanged(int tab);
}
