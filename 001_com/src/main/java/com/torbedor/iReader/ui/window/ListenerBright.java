/*
 * Callbacks from a brightness control for the level, the system-brightness switch and the night
 * switch.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerBright {

    void onChangeBright(float p);

    void onSwitchSys(boolean sys);

    void onSwitchNight(boolean night);

}
