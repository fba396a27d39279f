/*
 * Callback for an item click carrying the view, its text, a section index and untyped params.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

public interface CompoundChangeListener {
    public void onItemClick(View view, CharSequence cs, int section, Object params);
}
