/*
 * Callbacks from VideoAdView as its video starts, completes and is dismissed.
 */
package com.torbedor.iReader.read.ui;

/** Told when a video of a book page shows, finishes and is closed. */
public interface VideoAdListener {
    void onVideoShow();

    void onVideoComplete();

    void onVideoClose();
}
