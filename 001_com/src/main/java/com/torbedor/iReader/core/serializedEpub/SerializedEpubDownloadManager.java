/*
 * Keeps serialized-pack Download tasks in one map keyed by task key, and starts, looks up or
 * removes them under the manager's lock. startTask registers and starts a new key, or, for a key
 * already present, restarts the old task only when its status is 2. getPendingTask and
 * getCurrentDownload filter the stored tasks by status 3 and 1. Tasks stay in the map until
 * removeTask is called; finishing does not remove them.
 */
package com.torbedor.iReader.core.serializedEpub;

import com.torbedor.iReader.core.download.BaseDownloadManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 串行包下载管理类
 *
 */
public class SerializedEpubDownloadManager extends BaseDownloadManager {
    /**
     * Created in the constructor after initialize(), so it is non-null for any constructed
     * manager.
     */
    private ConcurrentHashMap<String, Download> downloads;

    public SerializedEpubDownloadManager() {
        super.initialize();

        if (downloads == null) {
            downloads = new ConcurrentHashMap<>();
        }
    }

    /**
     * 开始下载一个任务
     */
    public synchronized void startTask(String taskKey, Download task) {
        // A null or empty key, or a null task, makes the call do nothing.
        if (downloads != null && !StringUtil.isEmpty(taskKey) && task != null) {
            if (downloads.containsKey(taskKey)) {
                LOG.D(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask " + " containsKey::" + taskKey);
                Download old = downloads.get(taskKey);
                int status = old.mDownloadInfo.downloadStatus;
                // For a duplicate key, status 1 or 3 leaves the existing task alone and status 2
                // restarts the old instance. Any other status, such as 4 after onFinish, does
                // nothing. In every duplicate case the passed-in task is ignored and never
                // started.
                if (status == 1 || status == 3) {
                    LOG.E(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask " + " STATUS_RUN STATUS_WAIT::" + status);
                } else if (status == 2) {
                    LOG.E(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask " + " STATUS_PAUSE::");
                    old.start();
                }
            } else {
                LOG.D(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask " + "::" + taskKey);
                downloads.put(taskKey, task);
                task.start();
            }
        }
    }

    /**
     * 删除一个任务
     */
    public synchronized void removeTask(String taskKey) {
        if (downloads != null && !StringUtil.isEmpty(taskKey)) {
            downloads.remove(taskKey);
        }

    }

    /**
     * 获取一个任务
     */
    public synchronized Download getTask(String key) {
        if (downloads != null && !StringUtil.isEmpty(key)) {
            return downloads.get(key);
        } else {
            return null;
        }
    }

    /**
     * 是否有该任务
     */
    public synchronized boolean hasTask(String key) {
        return downloads != null && !StringUtil.isEmpty(key) && downloads.containsKey(key);
    }

    /**
     * 是否正在下载（任务仍在管理中）
     */
    public boolean isDownloading(String key) {
        // Same as hasTask: a task counts as downloading while its key is in the map, whatever its
        // status.
        return hasTask(key);
    }

    /**
     * 获取等待中的任务
     */
    public synchronized Download getPendingTask(String key) {
        Download task = getTask(key);
        // Returns the task only when its status is 3; a missing key or any other status gives
        // null.
        return task != null && task.mDownloadInfo.downloadStatus == 3 ? task : null;
    }

    /**
     * 获取当前正在运行的任务
     */
    public synchronized Download getCurrentDownload() {
        if (downloads != null) {
            // ConcurrentHashMap iteration order is unspecified, so if several tasks have status 1,
            // whichever is met first is returned.
            for (Download task : downloads.values()) {
                if (task.mDownloadInfo != null && task.mDownloadInfo.downloadStatus == 1) {
                    return task;
                }
            }
        }
        return null;
    }
}
