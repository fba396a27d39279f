/*
 * Single callback that receives an arbitrary object when notified.
 */
package com.torbedor.iReader.ui.extension.pop.item;

public interface ObjectListener {
	void onNotify(Object data);
}
