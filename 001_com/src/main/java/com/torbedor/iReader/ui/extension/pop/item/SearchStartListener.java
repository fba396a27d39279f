/*
 * Callback fired when a search starts, carrying a flag and a payload.
 */
package com.torbedor.iReader.ui.extension.pop.item;

public interface SearchStartListener {
	void onStartSearch(int flag, Object data);
}
