package app.download4;

import java.util.HashMap;

/**
 * 下载监听器
 */
public interface DownloadListener {

    /**
     * 开始下载
     */
    void onStart();

    /**
     * Polled state rather than a callback, unlike the on* methods.
     */
    boolean isPaused();

    void setExtras(HashMap<String, Object> extras);

    Object getExtra(String key);

    void onResponseHeaders(HashMap<String, String> map);


    /**
     * 暂停下载
     */
    void onPause();

    /**
     * 取消下载
     */
    void onCancel();

    /**
     * 下载成功
     */
    void onComplete();

    /**
     * 下载进度
     *
     * @param downloaded 已下载
     * @param total      总大小
     */
    void onProgress(int downloaded, int total);
}
