/*
 * Keeps the download tasks of one cartoon in a map keyed by paint id and drives them through
 * status codes 1 downloading, 2 paused, 3 waiting and 4 finished. Callers submit TaskAction
 * commands to handleAction, which dispatches under the map's lock to add, pause, resume, toggle,
 * remove, delete or clear tasks. Every path that starts a download first computes 1 minus the
 * number downloading, so a task starts only when none is counted as downloading, and tasks that
 * cannot start are set waiting or paused. startWaiting and startNextWaiting promote waiting tasks
 * in ascending paint id order, and addTasks registers each accepted task's head URL in
 * PaintHeadCache.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class DownloadTaskQueue {

    private String cartoonId;

    protected boolean released;

    /**
     * The TreeMap keeps paint ids ascending, which fixes the order in which waiting tasks are
     * promoted; it also serves as the lock for every change.
     */
    protected final TreeMap<Integer, CartoonDownloadTask> taskMap = new TreeMap<Integer, CartoonDownloadTask>();

    protected DownloadTaskQueue(String cartoonId) {
        this.cartoonId = cartoonId;
    }

    public String getCartoonId() {
        return cartoonId;
    }

    /**
     * Copies the tasks and orders them by paintId ascending; a list of fewer than two is returned
     * as copied.
     */
    protected ArrayList<CartoonDownloadTask> getSortedTasks() {
        ArrayList<CartoonDownloadTask> items = new ArrayList<CartoonDownloadTask>(taskMap.values());
        if (items.size() >= 2) {
            Collections.sort(items, new Comparator<CartoonDownloadTask>() {
                @Override
                public int compare(CartoonDownloadTask lhs, CartoonDownloadTask rhs) {
                    return lhs.paintId > rhs.paintId ? 1 : -1;
                }
            });
        }
        return items;
    }

    /**
     * Collects tasks whose status is not 4 and orders them with CartoonUtil.sortDownloadItems when
     * there are two or more.
     */
    protected ArrayList<CartoonDownloadTask> getUnfinishedTasks() {
        ArrayList<CartoonDownloadTask> items = new ArrayList<CartoonDownloadTask>();
        Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
        Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
            CartoonDownloadTask tasker = entry.getValue();
            DOWNLOAD_INFO downloadInfo = tasker.getDownloadInfo();
            if (downloadInfo.downloadStatus != 4) {
                items.add(tasker);
            }
        }
        if (items.size() >= 2) {
            CartoonUtil.sortDownloadItems(items);
        }
        return items;
    }

    /**
     * Null when no task exists for the paint id.
     */
    protected DOWNLOAD_INFO getDownloadInfo(int paintId) {
        CartoonDownloadTask tasker = taskMap.get(paintId);
        return tasker == null ? null : tasker.getDownloadInfo();
    }

    protected boolean containsTask(int path) {
        return taskMap.containsKey(path);
    }

    /**
     * 处理一个命令
     * 
     * @param action
     */
    protected void handleAction(TaskAction action) {
        synchronized (taskMap) {
            switch (action.type) {
            case TaskAction.ACTION_ADD: // 添加任务
                // action.tasks must be an ArrayList of tasks here; downloadStatus 2 adds them
                // paused and 3 adds them waiting.
                addTasks((ArrayList<CartoonDownloadTask>) action.tasks, action.downloadStatus);
                break;
            case TaskAction.ACTION_RESUME_ALL: // 恢复任务
                resumeTasks();
                break;
            case TaskAction.ACTION_PAUSE_ALL:
                pauseAll();
                break;
            case TaskAction.ACTION_DELETE: // 删除任务
                deleteTask(action.paintId);
                break;
            case TaskAction.ACTION_CLEAR: // 清空任务
                clearAll();
                break;
            case TaskAction.ACTION_ADD_WAITING:
                // Adds the given tasks as waiting, then tries to start one if the slot is free; an
                // empty list only tries the tasks already waiting.
                ArrayList<CartoonDownloadTask> list = (ArrayList<CartoonDownloadTask>) action.tasks;
                if (list != null && list.size() > 0) {
                    addTasks(list, 3);
                }
                startWaiting();
                break;
            case TaskAction.ACTION_REMOVE:
                // Removing without cancelling frees the entry, then the next waiting task may take
                // the free slot.
                removeTask(action.paintId);
                startWaiting();
                break;
            case TaskAction.ACTION_START_WAITING:
                startWaiting();
                break;
            case TaskAction.ACTION_TOGGLE:
                toggleTask(action.paintId);
                break;
            default:
                break;
            }
        }
    }

    protected void release() {
        released = true;
    }

    /**
     * Counts every task whose status is not 4, paused ones included.
     */
    protected int countUnfinished() {
        int noFinish = 0;
        Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
        Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
            CartoonDownloadTask tasker = entry.getValue();
            DOWNLOAD_INFO downloadInfo = tasker.getDownloadInfo();
            if (downloadInfo.downloadStatus != 4) {
                noFinish++;
            }

        }
        return noFinish;
    }

    /**
     * The value behind every start decision: 1 minus this count is how many tasks may still start.
     */
    protected int countDownloading() {
        int downloading = 0;
        Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
        Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
            CartoonDownloadTask tasker = entry.getValue();
            DOWNLOAD_INFO downloadInfo = tasker.getDownloadInfo();
            if (downloadInfo.downloadStatus == 1) {
                downloading++;
            }

        }
        return downloading;
    }

    protected int countWaiting() {
        int waiting = 0;
        Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
        Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
            CartoonDownloadTask tasker = entry.getValue();
            DOWNLOAD_INFO downloadInfo = tasker.getDownloadInfo();
            if (downloadInfo.downloadStatus == 3) {
                waiting++;
            }
        }
        return waiting;
    }

    /**
     * 恢复任务
     */
    private void resumeTasks() {
        synchronized (taskMap) {
            Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
            Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();

            while (iterator.hasNext()) {
                Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
                CartoonDownloadTask task = entry.getValue();
                DOWNLOAD_INFO downloadInfo = task.getDownloadInfo();
                if (downloadInfo.downloadStatus == 4) {// 下载完成
                    continue;
                }
                if (downloadInfo.downloadStatus == 1) {// 下载中
                    continue;
                }
                int canStartSize = 1 - countDownloading();
                if (canStartSize <= 0) {
                    task.waitDownload();
                    continue;
                }
                task.startDownload();

            }
        }
    }

    /**
     * 启动排队中的任务，同时只下载一个
     */
    private void startWaiting() {
        LOG.I("Tasker", "---startWaiting----");

        synchronized (taskMap) {
            int canStartSize = 1 - countDownloading();
            if (canStartSize <= 0) {
                return;
            }
            int tmpIndex = 0;
            Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
            Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
                if (tmpIndex >= canStartSize) {
                    break;
                }
                CartoonDownloadTask task = entry.getValue();
                // The network type is read again for each task; -1 is treated as no network below.
                int netType = DeviceInfor.getNetType(APP.getAppContext());
                DOWNLOAD_INFO downloadInfo = task.getDownloadInfo();
                if (downloadInfo == null) {
                    continue;
                }
                // 无网络时暂停未完成的任务
                if (netType == -1 && downloadInfo.downloadStatus != 4) {
                    task.pause();
                    continue;
                }
                if (downloadInfo.downloadStatus == 3) {
                    tmpIndex++;
                    task.startDownload();
                }
            }
        }

    }

    /**
     * A task is skipped when its paint file already exists or its paint id is already in the map,
     * so adding twice is harmless; a downloadStatus other than 2 or 3 leaves the task's own state.
     */
    private void addTasks(ArrayList<CartoonDownloadTask> tasks, int downloadStatus) {
        synchronized (taskMap) {
            int size = tasks == null ? 0 : tasks.size();
            for (int i = 0; i < size; i++) {
                CartoonDownloadTask tasker = tasks.get(i);
                String dest = PATH.getPaintPath(cartoonId, String.valueOf(tasker.paintId));
                if (FILE.isExist(dest) || taskMap.containsKey(tasker.paintId)) {
                    continue;
                }
                switch (downloadStatus) {
                case 2: // 暂停
                    tasker.pause();
                    break;
                case 3: // 排队
                    tasker.waitDownload();
                    break;
                default:
                    break;
                }
                // Each accepted task's head URL is recorded in PaintHeadCache before the task
                // enters the map.
                PaintHeadCache.getInstance().addChapter(tasker.cartoonId, tasker.paintId,
                        tasker.downloadHeadUrl);
                taskMap.put(tasker.paintId, tasker);
            }
        }

    }

    private void pauseAll() {
        synchronized (taskMap) {
            Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
            Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
                CartoonDownloadTask task = entry.getValue();
                DOWNLOAD_INFO downloadInfo = task.getDownloadInfo();
                if (downloadInfo == null || downloadInfo.downloadStatus == 4) {
                    continue;
                }
                task.pause();
            }
        }
    }

    /**
     * 删除任务，根据id
     * 
     * @param path
     */
    private void removeTask(int path) {
        synchronized (taskMap) {
            if (taskMap.containsKey(path)) {
                taskMap.remove(path);
            }
        }
    }

    /**
     * Cancels the paint head download by its path even when no task is queued for the id, then
     * removes and cancels the download task if present.
     */
    private void deleteTask(int path) {
        synchronized (taskMap) {
            CartoonHeadManager.getInstance().cancelTask(
                    PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(path)));
            if (taskMap.containsKey(path)) {
                CartoonDownloadTask task = taskMap.remove(path);
                if (task != null) {
                    task.cancel();
                }
            }
        }

    }

    /**
     * Removes through the iterator so the map can change while being walked; every head download
     * is cancelled, but finished tasks are removed without cancel.
     */
    private void clearAll() {
        synchronized (taskMap) {
            Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
            Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
                CartoonDownloadTask task = entry.getValue();
                iterator.remove();
                CartoonHeadManager.getInstance().cancelTask(
                        PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(task.paintId)));
                if (task.getDownloadInfo().downloadStatus == 4) {
                    continue;
                }
                task.cancel();
            }
        }
    }

    /**
     * Status 2 resumes or queues, 1 pauses and hands the slot to the next waiting task, 3 starts
     * if the slot is free or else pauses, 4 does nothing, and any other status starts or pauses
     * like 3.
     */
    private void toggleTask(int pathIndex) {
        synchronized (taskMap) {
            int canStartSize = 1 - countDownloading();
            if (taskMap.containsKey(pathIndex)) {
                CartoonDownloadTask task = taskMap.get(pathIndex);
                if (task != null) {
                    DOWNLOAD_INFO downloadInfo = task.getDownloadInfo();
                    switch (downloadInfo.downloadStatus) {
                    case 2: // 继续下载
                        if (canStartSize > 0) {
                            task.startDownload();
                            break;
                        }
                        task.waitDownload();
                        break;
                    case 1: // 暂停
                        task.pause();
                        startWaiting();
                        break;
                    case 3: // 排队
                        if (canStartSize > 0) {
                            task.startDownload();
                        } else {
                            task.pause();
                        }
                        break;
                    case 4: // 完成
                        break;
                    default:
                        if (canStartSize > 0) {
                            task.startDownload();
                        }
                        else
                        {
                            task.pause();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the first waiting task in paint id order is considered; if a download is running it
     * stays waiting and the loop still ends.
     */
    public void startNextWaiting() {
        synchronized (taskMap) {
            Set<Map.Entry<Integer, CartoonDownloadTask>> entris = taskMap.entrySet();
            Iterator<Map.Entry<Integer, CartoonDownloadTask>> iterator = entris.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, CartoonDownloadTask> entry = iterator.next();
                CartoonDownloadTask task = entry.getValue();
                DOWNLOAD_INFO downloadInfo = task.getDownloadInfo();
                if (downloadInfo.downloadStatus != 3) {
                    continue;
                }
                int canStartSize = 1 - countDownloading();
                if (canStartSize > 0) {
                    task.startDownload();
                }
                break;
            }
        }

    }

    /**
     * 任务命令
     */
    protected static class TaskAction {
        protected static final int ACTION_ADD = 1;

        protected static final int ACTION_RESUME_ALL = 2;

        protected static final int ACTION_PAUSE_ALL = 3;

        protected static final int ACTION_DELETE = 4; // 删除下载任务

        protected static final int ACTION_CLEAR = 5; // 清空

        protected static final int ACTION_TOGGLE = 7;

        protected static final int ACTION_REMOVE = 9;

        protected static final int ACTION_START_WAITING = 17;

        protected static final int ACTION_ADD_WAITING = 8;

        protected int type;

        protected int paintId;

        /**
         * Read only by ACTION_ADD.
         */
        protected int downloadStatus;// 下载状态 下载暂停等

        public Object tasks;

    }

}
