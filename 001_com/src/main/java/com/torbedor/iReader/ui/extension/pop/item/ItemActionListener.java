/*
 * Callbacks for a tap or long press on an adapter item, receiving its id, data, view and adapter.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.view.View;

public interface ItemActionListener {
	void onItemClick(int id, Object data, View itemView, ObservableAdapter adapter);
	void onItemLongClick(int id, Object data, View itemView, ObservableAdapter adapter);
}
