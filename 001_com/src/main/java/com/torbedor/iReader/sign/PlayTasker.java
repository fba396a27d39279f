/*
 * Serializable bundle of public playback-related fields with no behavior; callers read and write
 * them directly.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

public class PlayTasker implements Serializable
{
    public String mPath;
    public String mUrl;
    public int mDuration;
    public int mPlayerState;
    public Exception mError;
    public int mPosition;
    public float mPencent;
}
