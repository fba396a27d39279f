/*
 * Single-method callback, onPageChanged, with no arguments or return value.
 */
package com.torbedor.iReader.cartoon.ui;

public interface PageChangeListener {
    public void onPageChanged();
}
