/*
 * Callback that a view or component implements to redraw itself when the theme changes.
 */
package com.torbedor.iReader.theme.listener;

public interface OnThemeChangedListener {
    void onThemeChanged(boolean refreshAll);
}
