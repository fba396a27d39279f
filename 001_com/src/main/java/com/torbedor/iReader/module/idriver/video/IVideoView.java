/*
 * Player view contract: attach an IVideoCallback, start with one or more paths, then control
 * playback, seeking, speed, orientation, immersive mode and title, and finally release.
 */
package com.torbedor.iReader.module.idriver.video;

public interface IVideoView {

    void setCallback(IVideoCallback callback);

    void start(String... path);

    boolean isPlaying();

    long getPosition();

    long getDuration();

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(int s);

    public void setSpeed(float speed);

    void onConfigurationChanged(boolean isLandscape);

    void setImmersive(boolean isImmersive);

    void setTitle(String title);
}
