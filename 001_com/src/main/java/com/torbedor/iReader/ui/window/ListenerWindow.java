/*
 * Callbacks for when a window, identified by its integer key, opens or closes; each receives the
 * window object.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerWindow {

    void onOpen(int windowKey, AbsWindow window);

    void onClose(int windowKey, AbsWindow window);
}
