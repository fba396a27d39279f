/*
 * The small playback contract that AudioFocusManager drives on focus, headset and call events.
 */
package com.torbedor.iReader.voice.media;

public interface IFocusPlayer {
    void start();
    void pause();
    void stop();
    boolean isPlaying();
}
