/*
 * Anything shown along the bottom of the page implements dismiss to close itself.
 */
package com.torbedor.iReader.read.ui;

/** A window along the bottom of the reading page. */
public interface FooterWindow {
    void dismiss();
}
