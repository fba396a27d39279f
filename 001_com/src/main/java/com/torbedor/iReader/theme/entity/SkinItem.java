/*
 * Ties a weakly held view to its SkinAttrs and a theme-mode mask. update decides from
 * ThemeManager's current theme whether the item is re-skinned. Non-dimension attributes are
 * applied then, colors only or all of them. Dimensions are applied only on a full refresh. clear
 * empties the item.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A view and its themeable attributes, with the theme modes (bit mask) it follows.
 */
public class SkinItem {

    /**
     * A weak reference, so being registered does not keep a view alive. Collected views are
     * skipped.
     */
    public WeakReference<View> viewRef;
    public List<SkinAttr> skinAttrs = new ArrayList<>();
    /**
     * Example: a mask of 0b011 follows theme mode 0b010 but not 0b100, unless the default theme is
     * active.
     */
    public int themeMode;

    /**
     * Applies every attribute but the dimensions; without refreshAll only the color ones.
     */
    public void applyTheme(boolean refreshAll) {
        View view = viewRef == null ? null : viewRef.get();
        if (view == null) {
            return;
        }
        for (SkinAttr attr : skinAttrs) {
            // Example: with refreshAll false, a textColor of type "color" is applied, while a
            // background drawable and the dimensions are not.
            if (!attr.isDimen() && (refreshAll || attr.isColor())) {
                attr.apply(view);
            }
        }
    }

    public boolean needsDyncDimen() {
        for (SkinAttr attr : skinAttrs) {
            if (attr.isDimen()) {
                return true;
            }
        }
        return false;
    }

    public void applyDyncDimen(boolean refreshAll) {
        View view = viewRef == null ? null : viewRef.get();
        if (view == null) {
            return;
        }
        for (SkinAttr attr : skinAttrs) {
            if (attr.isDimen()) {
                attr.apply(view);
            }
        }
    }

    /**
     * On a theme change: the default theme restores every item, another theme only the items
     * whose mask covers it.
     */
    public void update(boolean refreshAll) {
        ThemeManager mgr = ThemeManager.getInstance();
        if (mgr.isDefaultTheme() || (mgr.getThemeMode() & themeMode) != 0) {
            applyTheme(refreshAll);
            if (refreshAll) {
                // Dimensions are reapplied only on a full refresh, after the other attributes.
                applyDyncDimen(refreshAll);
            }
        }
    }

    public void clear() {
        skinAttrs.clear();
        // Dropping the view reference makes later applies return at once.
        viewRef = null;
    }
}
