/*
 * Declares a listener notified, with no arguments, on confirm or cancel.
 */
package com.torbedor.iReader.read.HighLine;

public interface HighLineCallback {
	void onConfirm();
	void onCancel();
}
