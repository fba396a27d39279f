/*
 * Receives the forwarded http event code and its payload during an upload.
 */
package com.torbedor.net;

// Listener for uploading
public interface UploadListener {
    public void onEvent(int event, Object data);
}
