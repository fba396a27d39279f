/*
 * Callback contract through which a view reports a change in its Aliquot segment count.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

import com.torbedor.iReader.View.box.Aliquot;

public interface ListenerAliquot {

    /**
     * <b>Description: 当片段数发生变化时</b><br />
     *
     * @param seek
     */
    public void onAliquotChanged(View seek, Aliquot aliquot);
}
