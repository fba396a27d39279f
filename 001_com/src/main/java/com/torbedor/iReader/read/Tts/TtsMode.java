package com.torbedor.iReader.read.Tts;

/**
 * TTS 播放引擎模式
 */
public class TtsMode {

    /**
     * 本地播放引擎
     */
    public static final int MODE_LOCAL = 0;

    /**
     * 在线播放引擎
     */
    public static final int MODE_CLOUD = 1;

}
