package com.torbedor.iReader.core.download.logic;

/**
 * Callbacks for download progress. Each task-level call receives the same DownloadTask that is
 * being downloaded.
 */
public interface DownloadListener {


    /**
     * 单个任务开始
     *
     * @param task 下载任务
     */
    void onTaskStart(DownloadTask task);

    /**
     * 单个任务进度
     *
     * @param task 下载任务
     */
    void onTaskProgress(DownloadTask task);

    /**
     * 单个任务完成
     *
     * @param task 下载任务
     */
    void onTaskComplete(DownloadTask task);

    /**
     * 错误
     *
     * @param errCode      错误码
     * @param downloadMode 下载模式
     * @param type         类型
     * @param e            异常
     */
    void onError(int errCode, int downloadMode, int type, Exception e);
}
