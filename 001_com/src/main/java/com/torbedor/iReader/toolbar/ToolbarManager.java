/*
 * attachToolbar searches the root view depth-first for the first ZYToolbar, keeps it in a field,
 * and replaces its click listeners with ones that call the host. setImmersive then works on that
 * kept toolbar and does nothing when none was found. Call attachToolbar before setImmersive, since
 * the field is null until then.
 */
package com.torbedor.iReader.toolbar;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the ZYToolbar in a screen's layout and wires it to the screen.
 */
public class ToolbarManager {

    private ZYToolbar toolbar;

    /**
     * Null when the layout holds no ZYToolbar. The host fills the toolbar (assembleToolbar) once it
     * holds what this returns.
     */
    public ZYToolbar attachToolbar(final IToolbar host, View rootView) {
        toolbar = findToolbar(rootView);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.onNavigationClick(v);
                }
            });
            // A listener the screen set on its own toolbar still gets the clicks the host leaves.
            final Toolbar.OnMenuItemClickListener own = toolbar.getOnMenuItemClickListener();
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // With no own listener, an item the host doesn't take returns false.
                    return host.onToolMenuItemClick(item) || (own != null && own.onMenuItemClick(item));
                }
            });
        }
        return toolbar;
    }

    public void setImmersive(boolean immersive) {
        if (toolbar != null) {
            toolbar.setImmersive(immersive);
        }
    }

    /**
     * Searches depth-first in child order, with the root itself checked first. With two toolbars
     * in the layout, the first one met wins.
     */
    private static ZYToolbar findToolbar(View view) {
        if (view instanceof ZYToolbar) {
            return (ZYToolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ZYToolbar found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
