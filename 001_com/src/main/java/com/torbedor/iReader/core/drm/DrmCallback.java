/*
 * Receives fetchTimeStamp's parsed time stamp, or its raw response or null.
 */
package com.torbedor.iReader.core.drm;

public interface DrmCallback
{
    public void onTimeStamp(String timeStamp);

    public void onResult(String result);
}
