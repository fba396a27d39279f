/*
 * Abstract model for the in-progress downloads page. It loads the task list, starts, pauses,
 * stops, restarts or clears tasks, loads fees, and reports the running and unfinished task counts.
 */
package com.torbedor.iReader.batch.model;

import java.util.List;

// 正在下载页M 接口

public abstract class DownloadingModel<T> {

    public abstract void loadDownloadingList();

    public abstract void onStartAllTasks();

    public abstract void onPauseAllTasks();

    public abstract void onClearDownload(T task);

    public abstract void stopDownload(T task);

    public abstract void restartDownload(T task);

    public abstract void loadFee(T task);

    public abstract void clearAllRunningTasks();

    public abstract boolean isNoRunningTasks();

    public abstract int getNoneFinishTaskCount();

    /**
     * These lifecycle hooks do nothing by default, so subclasses override only the ones they need.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    public interface IDownloadingListener<Generic> {
        void updateItem(int currentTaskId, int state, int progress);

        void onLoadDownloadingList(List<Generic> list, int count);

        void onAllFilesDeleted();

        void onLoadIngListFailed();
    }
}
