/*
 * Callbacks for a click or a long click on a MenuItem, each given the view that received it.
 */
package com.torbedor.iReader.ui.window;

import android.view.View;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

public interface IWindowMenu {

    void onClickItem(MenuItem item, View v);

    void onLongClickItem(MenuItem item, View v);
}
