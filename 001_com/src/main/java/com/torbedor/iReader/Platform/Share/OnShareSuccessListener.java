/*
 * Single-method callback for a successful share.
 */
package com.torbedor.iReader.Platform.Share;

public interface OnShareSuccessListener {
    void onShareSuccesss();
}
