/*
 * A checked exception that pairs a message with an AacError, so the player layer and the UI can
 * pass one exception type between them.
 */
package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * 由于AAC播放库没有统一Exception，而播放逻辑中异常基本是硬编码出来的<br/>
 * 此处将播放相关的异常统一，使得播放层抛出的和展示出来的异常皆为MediaException
 */
public class MediaException extends Exception {
    
    private AacError error;
    
    public MediaException(String detailMessage, AacError error) {
        super(detailMessage);
        this.error = error;
    }
    
    /**
     * Returns the AacError given to the constructor.
     */
    public AacError getError() {
        return error;
    }
}
