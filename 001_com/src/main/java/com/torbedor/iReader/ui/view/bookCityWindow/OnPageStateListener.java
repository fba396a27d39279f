/*
 * Listener taking one int state, with four state constants valued one through four.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface OnPageStateListener {
    int STATE_FIRST = 0x0001;
    int STATE_SECOND = 0x0002;
    int STATE_THIRD = 0x0003;
    int STATE_FOURTH = 0x0004;

    void onPageState(int state);
}
