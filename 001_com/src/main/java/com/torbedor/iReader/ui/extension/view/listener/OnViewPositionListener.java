/*
 * Callback reporting that a position was selected on a view, with an int flag.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

public interface OnViewPositionListener {
    public void onPositionSelected(View view, int flag);
}
