/*
 * Forwards each camera auto-focus result to the Handler registered through setHandler, posting it
 * after a fixed 1500 ms delay; with no handler the result is only logged.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class AutoFocusHandler implements Camera.AutoFocusCallback {
	
  private static final long AUTO_FOCUS_DELAY_MS = 1500L;

	private int autoFocusMessage;
	private Handler autoFocusHandler;

	
	public void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
		this.autoFocusHandler = autoFocusHandler;
		this.autoFocusMessage = autoFocusMessage;
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (autoFocusHandler != null) {
			// The message's what is the registered code and its obj the boxed success flag; the
			// handler stays registered, so every later callback is forwarded too.
			Message message = autoFocusHandler.obtainMessage(autoFocusMessage, success);
      autoFocusHandler.sendMessageDelayed(message, AUTO_FOCUS_DELAY_MS);
		} else {
			Log.e("devTest", "Got auto-focus callback, but no handler for it");
		}
	}
	
}
