/*
 * Callback a head download task uses to report success, failure or cancellation together with its
 * header.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.PaintLoader.CartoonHeader;

interface DownloadStatusListener {
    /** 下载成功 */
    static final int STATUS_SUCCESS = 1;
    /** 下载失败 */
    static final int STATUS_FAILED = 2;
    /** 取消下载 */
    static final int STATUS_CANCELLED = 3;

    void onTaskStatusChanged(int status, CartoonHeader header);
}
