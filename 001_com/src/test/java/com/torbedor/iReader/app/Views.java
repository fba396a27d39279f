/*
 * Walks a view tree depth first, children in index order, to find a view by its text or by its
 * type, and sends a tap through the window's root view.
 */
package com.torbedor.iReader.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view in a view tree, depth first, and touches it, for the tests that drive the app's screens. */
public final class Views {

    private Views() {
    }

    /** The first TextView whose text is the given one, or null. */
    public static View withText(View v, String text) {
        // The whole text must match exactly: a TextView showing 下载中 does not match 下载.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // A match anywhere in an earlier child's subtree wins over a later sibling, so the
            // first hit in pre-order is returned.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the given type, or null. */
    public static View first(View v, Class<?> type) {
        // Subclasses match as well, so first(root, View.class) returns root itself.
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger on the middle of the view, put down and lifted through its window. */
    public static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates: a view at (40, 100) that is 200 by 60 gives (140,
        // 130).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sent to the root view because the coordinates are relative to the window, not to v.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The lift comes 50 ms after the press at the same point, far short of a long press.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
