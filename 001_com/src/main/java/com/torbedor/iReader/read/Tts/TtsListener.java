/*
 * Callbacks a TTS player reports through: play, pause, stop, speed and status changes, progress as
 * an int position, and errors.
 */
package com.torbedor.iReader.read.Tts;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

/**
 * Tts 监听器
 */
public interface TtsListener {

    public void onPlay();

    public void onStop();

    /**
     * 回调播放进度
     */
    public void onProgress(int pos);

    public void onSpeedChanged(int speed);

    public void onPause();

    public void onStatusChanged(TTSStatus status);

    public void onError();
}
