/*
 * ToolbarManager.attachToolbar routes the toolbar's navigation and menu clicks to these methods.
 * Returning true from onToolMenuItemClick keeps the screen's own listener from running.
 */
package com.torbedor.iReader.toolbar;

import android.view.MenuItem;
import android.view.View;

/**
 * A screen that owns a ZYToolbar: it fills the toolbar once attached and gets its clicks.
 */
public interface IToolbar {

    void assembleToolbar();

    boolean onToolMenuItemClick(MenuItem item);

    void onNavigationClick(View navigation);
}
