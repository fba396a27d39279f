/*
 * Callback that receives each HTTP event code and its parameter from FileUploader.
 */
package com.torbedor.iReader.core.download;

public interface UploadEventListener {
    public void onEvent(int event, Object param);
}
