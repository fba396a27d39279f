/*
 * Low-level player events: start, state change, progress as chapter id, position and total
 * duration, error, seek, and buffering percentage.
 */
package com.torbedor.iReader.voice.media;

public interface PlayerCallback {
    public void onStart();

    public void onStateChanged(int state);

    public void onProgress(int chapterId, int duration, int allDuration);

    public void onError(Exception ex);

    public void onSeek(int progress);

    public void onBufferingUpdate(int loadingProgress);
}
