/*
 * Single-method callback receiving an int when the TTS timeout changes.
 */
package com.torbedor.iReader.ui.extension.view.listener;

public interface ListenerTTSTimeout {

	public void onChangeTTSTimeout(int mal);

}
