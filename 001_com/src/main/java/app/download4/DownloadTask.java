/*
 * Pairs a download id, used as the manager's map key, with the listener that receives that
 * download's state callbacks.
 */
package app.download4;

public class DownloadTask {
    String taskId;
    DownloadListener listener; //下载状态监听器

    public DownloadTask(String taskId, DownloadListener listener) {
        this.taskId = taskId;
        this.listener = listener;
    }

    public DownloadListener getListener() {
        return this.listener;
    }

    public String getId() {
        return taskId;
    }
}
