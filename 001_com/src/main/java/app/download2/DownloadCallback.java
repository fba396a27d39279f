/*
 * Receives a download's outcome, passing its DownloadData on success or failure.
 */
package app.download2;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * 下载状态回调
 */

public interface DownloadCallback {

    /**
     * 下载完成
     */
    void onDownloadFinished(DownloadData downloadData);

    void onDownloadFailed(DownloadData downloadData);
}
