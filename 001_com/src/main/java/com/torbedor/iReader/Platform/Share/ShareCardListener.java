/*
 * Told which platform, summary and picture were chosen on the share card.
 */
package com.torbedor.iReader.Platform.Share;

public interface ShareCardListener {
    void onShareCardConfirmed(ShareEnum shareEnum, String summary, String picturePath);
}
