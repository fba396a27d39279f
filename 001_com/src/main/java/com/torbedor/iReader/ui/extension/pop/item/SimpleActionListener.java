/*
 * Single no-argument callback for a plain action.
 */
package com.torbedor.iReader.ui.extension.pop.item;

public interface SimpleActionListener {
	void onAction();
}
