/*
 * Adds onShareResult to IShareStatus, so one object hears both the detailed status and the bare
 * result.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * A share listener that also hears the bare result (0 shared, 1 cancelled, 2 failed).
 */
public interface ShareStatusCallback extends IShareStatus {
    void onShareResult(int result);
}
