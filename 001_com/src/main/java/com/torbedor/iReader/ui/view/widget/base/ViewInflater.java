/*
 * Passes a null root, so the root element's layout_ attributes are dropped and the view is
 * attached nowhere until the caller adds it.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates a layout with no parent.
 */
public class ViewInflater {

    public static View inflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
