/*
 * Receives chapter download progress updates, flagged when the download has completed.
 */
package com.torbedor.iReader.core.ebk3;

public interface BulkDownloadListener {
    void onEventProgress(ChapterDownloadProgress progress, boolean completed);
}
