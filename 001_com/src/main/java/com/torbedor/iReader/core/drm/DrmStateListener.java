/*
 * Reports a token on success, or a state code and message on failure.
 */
package com.torbedor.iReader.core.drm;

public interface DrmStateListener
{
    public void onSuccess(String token);
    public void onError(int state, String msg);
}
