/*
 * Callback reporting a new float progress value together with its view.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

public interface ChangeSeekListener {
    public void onProgressChanged(View view, float progress);
}
