/*
 * A MediaException subclass for DRM failures. It adds constant keys and one numeric code but no
 * state of its own beyond the message and the AacError.
 */
package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * 用于解析错误提示信息 {@link DrmException#KEY_DRM_STATUS}/{@link AacError#DRM_ERROR}
 */
public class DrmException extends MediaException {
    
    public static final String KEY_DRM_STATUS          = "KEY_DRM_STATUS";
    public static final String KEY_DRM_VIP_CODE        = "KEY_DRM_VIP_CODE";//vip code 1.免费 2.需购买 3.有效
    public static final String KEY_TOKEN_UNLOGIN       = "KEY_TOKEN_UN_LOGIN";
    /**
     * A fixed numeric code, kept next to the string key KEY_TOKEN_UNLOGIN.
     */
    public static final int    KEY_TOKEN_UNLOGIN_CODE  = 50000;
    public static final String KEY_TOKEN_INVALID_MSG   = "KEY_TOKEN_INVALID_MSG";
    
    public DrmException(String detailMessage, AacError error) {
        super(detailMessage, error);
    }
    
}
