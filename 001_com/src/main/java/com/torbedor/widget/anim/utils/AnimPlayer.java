/*
 * Contract for playing an animation into a caller's Bitmap, by frame number, by timestamp or frame
 * after frame, with controls for speed, reset and releasing resources.
 */
package com.torbedor.widget.anim.utils;

import android.graphics.Bitmap;

/**
 * An animated image played frame by frame into a bitmap; frames are numbered from 1.
 */
public interface AnimPlayer {
    String getDescription();

    int getFrameInterval();

    int getWidth();

    int getHeight();

    int getImageCount();

    int getLoopCount();

    int getFrameDuration();

    void renderFrame(int frameNumber, Bitmap pixels);

    long getTimestamp();

    void renderFrameAt(int timestamp, Bitmap pixels);

    /**
     * Renders the next frame and returns how long it stays on screen.
     */
    long renderNextFrame(Bitmap pixels);

    void start();

    void reset();

    void setSpeed(float speedFactor);

    void recycle();

    void dispose();

    int getCurrentFrame();

    boolean isRecycled();
}
