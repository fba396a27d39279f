package com.torbedor.iReader.Platform.Share;

/**
 * Hears how a share went: 0 shared, 1 shared before, 2 failed (msg), 5 file too large, 6 and 10
 * not possible (msg), 7 no platform chosen, 8 show the share card.
 */
public interface IShareStatus {
    void onShareStatus(MessageReq req, int stat, String msg);
}
