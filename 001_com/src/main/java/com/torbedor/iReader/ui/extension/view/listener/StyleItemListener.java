/*
 * Callback reporting a changed OrderedItem from the read config along with its position.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import com.torbedor.iReader.read.Config.OrderedItem;

public interface StyleItemListener {
	public void onConfigItemChanged(OrderedItem item, int pos);
}
