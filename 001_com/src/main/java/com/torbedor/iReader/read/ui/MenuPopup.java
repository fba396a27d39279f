/*
 * A popup that the reading page can ask whether it is showing, and close.
 */
package com.torbedor.iReader.read.ui;

/** A popup menu over the reading page. */
public interface MenuPopup {
    boolean isShowing();

    void dismiss();
}
