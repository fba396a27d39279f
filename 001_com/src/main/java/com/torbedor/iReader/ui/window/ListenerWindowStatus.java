/*
 * Notifications that the window with the given key has opened or has closed, passing only the key.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerWindowStatus {

    void onOpened(int windowKey);

    void onClosed(int windowKey);

}
