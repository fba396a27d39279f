/*
 * Receives playback lifecycle events from an IVideoView it was registered with through
 * setCallback.
 */
package com.torbedor.iReader.module.idriver.video;

public interface IVideoCallback {
    void onStart();
    
    void onPlayFrame();
    
    void onStop();
    
    void onPlay();
    
    void onPause();
    
    void onCompeleted();
    
    void onError();
}
