/*
 * Callbacks for auto-scroll: one for a speed change given as two ints, one for starting or
 * stopping.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerAutoScroll {

    void changeSpeed(int fake, int offset);

    void changeScrollStatus(boolean scroll);

}
