/*
 * Delivers one camera preview frame to the Handler registered through setHandler, together with
 * the camera resolution taken from CameraManager; setHandler must be called again before another
 * frame is delivered.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import barcode.CameraManager;

public class PreviewFrameHandler implements Camera.PreviewCallback {

	private Handler previewHandler;
	private int previewMessage;
	
	private boolean useOneShotPreviewCallback;
	
	public PreviewFrameHandler(boolean useOneShot) {
		useOneShotPreviewCallback=useOneShot;
	}
	
	public void setHandler(Handler previewHandler, int previewMessage) {
		this.previewHandler = previewHandler;
		this.previewMessage = previewMessage;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point cameraResolution = CameraManager.get().getCameraResolution();
		// With a continuous (not one-shot) callback, unregistering it here stops further frames
		// from arriving.
		if (!useOneShotPreviewCallback && camera!=null) {
			camera.setPreviewCallback(null);
		}
		if (previewHandler != null) {
			// arg1 and arg2 carry the resolution width and height, and obj carries the raw frame
			// bytes.
			Message message = previewHandler.obtainMessage(previewMessage, cameraResolution.x,cameraResolution.y, data);
			message.sendToTarget();
			// Cleared after sending, so later frames are logged and dropped until setHandler
			// re-arms it.
			previewHandler = null;
		} else {
			Log.e("devTest", "Got preview callback, but no handler for it");
		}
	}

	
}
