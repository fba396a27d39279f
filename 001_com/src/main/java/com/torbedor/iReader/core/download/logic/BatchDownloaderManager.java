/*
 * Schedules chapter audio downloads one at a time through a singleton that keeps pending tasks in
 * an insertion-ordered map keyed by each chapter's media file path. startNextTask runs the
 * earliest task whose status is 3 (reported as WAIT); a task with no media URL first goes back
 * through the fee check on mFeeCallback, whose success fills in the URL and starts it. Batch
 * selections wait in mPendingChapters until mBatchFeeCallback says which chapter ids passed, and
 * only those become tasks. Each network entry point checks the connection first: with no network
 * it shows a toast, on Wi-Fi it proceeds, and on other networks it asks once through a dialog
 * unless the static flag is already set. Download listener events update status, persist through
 * DownloadTaskDao, notify observers and advance the queue.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginRely.OnDownloadStateChangedListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.callback.ActionCallback;
import app.drasalia.AssetInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 书籍下载调度器
 */
public final class BatchDownloaderManager {

    /**
     * Task last chosen by startNextTask; while its status is 1 (reported as RUN), startNextTask
     * returns at once, so at most one download is started by this manager at a time.
     */
    private DownloadTask mCurrentTask;
    /**
     * Values compared with Device.getNetType(); any type other than these two counts as a metered
     * network and goes through runAfterNetworkConfirm.
     */
    public static final int NET_TYPE_INVALID = -1;
    public static final int NET_TYPE_WIFI = 3;
    /**
     * Volatile so the double-checked locking in instance() never hands out a partly built object.
     */
    private static volatile BatchDownloaderManager sInstance;
    /**
     * Lookups by book, chapter and type rebuild the key with getAbkPath or buildTaskPath, so it
     * must equal mMediaFilePath; insertion order decides which waiting task starts next. All
     * access goes through synchronized (mTaskMap).
     */
    private final Map<String, DownloadTask> mTaskMap = new LinkedHashMap<String, DownloadTask>();
    private static final String TAG = "BatchDownloaderManager";

    /**
     * Static, so a confirmation outlives exit() and a fresh instance; once true, metered-network
     * requests skip the dialog.
     */
    private static boolean mNetworkWarningConfirmed = false;

    /**
     * Plain HashSet with no locking: notification order is unspecified and adding the same
     * listener twice has no effect.
     */
    private Set<OnDownloadStateChangedListener> mDownloadListeners = new HashSet<OnDownloadStateChangedListener>();

    /**
     * When empty, enqueueTasks shows a toast itself instead of handing new tasks to observers.
     */
    private Set<TaskEnqueueObserver> mEnqueueObservers = new HashSet<>();

    /** 鉴权文件的缓存表， 使用chapterPath做key， value中First是书名，second是章节名 */
    private Map<String, android.util.Pair<String, String>> mPendingTitles = new LinkedHashMap<>();
    /** 缓存订阅请求，回调方法中加入下载队列 */
    private List<ChapterBean> mPendingChapters = new ArrayList<>();

    /**
     * 单一章节下载任务鉴权回调。
     * 下载页音频鉴权和批量下载的鉴权分为两个callback
     */
    private ActionCallback<AssetInfo> mFeeCallback = new ActionCallback<AssetInfo>() {
        @Override
        public void onActionSuccess(AssetInfo data) {
            handleSuccess(data);
        }

        @Override
        public void onActionFailed(AssetInfo data) {
            handleFailure(data);
        }

        @Override
        public void onActionCancel(AssetInfo data) {
            handleCancel(data);
        }

        public void handleCancel(AssetInfo data) {
            // Without chapter ids the chapter id falls back to 0, so the cancel looks up the path
            // for chapter 0.
            handleFeeCancel(data.bookId, data.chapterIds != null ? data.chapterIds.get(0) : 0, data.quality);
        }

        public void handleSuccess(AssetInfo data) {
            try {
                // The key comes from book, first chapter id and quality, the same inputs
                // feeWithCheckNetwork used when it stored the titles under mMediaFilePath.
                String path = buildTaskPath(data.bookId, data.chapterIds != null ? data.chapterIds.get(0) : 0, data.quality);
                synchronized (mTaskMap) {
                    DownloadTask task = mTaskMap.get(path);
                    // With no queued task and no chapter ids there is nothing to resume or build,
                    // so the result is dropped.
                    if (task == null && data.chapterIds == null) {
                        return;
                    }
                    // A task is created only if feeWithCheckNetwork stored titles for this path;
                    // if the path is neither queued nor pending, nothing happens.
                    if (task == null && mPendingTitles.get(path) != null) { // 如果列表无此任务，则新建
                        task = new DownloadTask(
                                data.bookId,
                                mPendingTitles.get(path).first,
                                data.chapterIds.get(0),
                                mPendingTitles.get(path).second,
                                data.quality);
                        task.mDownloadInfo.downloadStatus = 3;
                        task.mStatus = DownloadStatus.WAIT;
                        task.mMediaUrl = data.mediaUrl;
                        task.mMediaToken = data.token;
                        // The key is new here, so addTask inserts it with status 3 and fires
                        // onWait; the block below then applies the same fields again.
                        addTask(task, false);
                    }
                    if (task != null) {
                        task.mDownloadInfo.downloadStatus = 3;
                        task.mStatus = DownloadStatus.WAIT;
                        task.mMediaUrl = data.mediaUrl;
                        task.mMediaToken = data.token;
                        notifyWait(task);
                        // Media URL and token are persisted so a restored task can download
                        // without another fee request.
                        DownloadTaskDao.getInstance().updateTask(task);
                        // When startNextTask picked this task without a URL and requested the fee,
                        // it is still current and starts directly; otherwise startNextTask runs,
                        // which does nothing if another task is running.
                        if (task == mCurrentTask) {
                            task.start(mTaskListener);
                        } else {
                            startNextTask();
                        }

                    }
                }

            } catch (Exception e) {
                // Exceptions are logged and dropped, so a bad response never escapes the callback.
                LOG.E(TAG, "onActionSuccess " + e.getMessage());
            }
        }

        public void handleFailure(AssetInfo data) {
            // handleError marks the queued task -1 (ERROR), tells listeners and moves the queue
            // on.
            handleError(data.bookId,
                    data.chapterIds != null ? data.chapterIds.get(0) : 0,
                    data.quality,
                    data.error);
        }
    };

    /**
     * 批量下载的回调
     * 如果一次选中了多个章节参与鉴权
     * 回调中只处理所有成功鉴权的章节
     */
    private ActionCallback<AssetInfo> mBatchFeeCallback = new ActionCallback<AssetInfo>() {

        @Override
        public void onActionSuccess(AssetInfo data){
            handleSuccess(data);
        }

        @Override
        public void onActionFailed(AssetInfo data) {
            handleFailure(data);
        }

        @Override
        public void onActionCancel(AssetInfo data) {
            handleCancel(data);
        }

        public void handleCancel(AssetInfo data){
            // Every chapter in the request is marked 8 (LOADING_FEE); clearing the pending list
            // keeps a later batch from matching these chapters.
            cancelFeeForChapters(data.bookId, data.chapterIds, data.quality);
            mPendingChapters.clear();
        }

        public void handleSuccess(AssetInfo data) {
            // Both broadcasts go out before the null and empty checks, so they fire even when no
            // task is built.
            sendQueryAssetBroadcast();
            sendAddBookshelfBroadcast();
            if (mPendingChapters.isEmpty() || data == null) {
                return;
            }
            List<DownloadTask> downloadTaskList = new ArrayList<>();
            // 逐个比较已鉴权的章节，可下载的加入任务列表
            for (ChapterBean tmp : mPendingChapters) {
                // Marks each pending chapter whose id was approved; for example pending 10, 11, 12
                // with approved [10, 12] sets canDownload on 10 and 12, while 11 keeps whatever
                // flag it had.
                for (int chapterId : data.chapterIds) {
                    if (tmp.mChapterId == chapterId) {
                        tmp.canDownload = true;
                        break;
                    }
                }

                // A chapter becomes a task only if it can be downloaded and its mCheckStatus is 1.
                if (tmp.canDownload && tmp.mCheckStatus == 1) {
                    DownloadTask task = new DownloadTask(tmp.mBookId, tmp.mBookName, tmp.mChapterId, tmp.mChapterName, data.quality);
                    task.type = data.quality;
                    downloadTaskList.add(task);
                }
            }

            // 有新任务时提示
            if (data != null && !downloadTaskList.isEmpty()) {
                // The toast text depends on whether the book is set to auto-order in FeeManager.
                boolean isAutoOrder = FeeManager.isAutoOrderBook(data.bookId);
                if (isAutoOrder) {
                    PluginRely.showToast(R.string.response_download_fee_sync_added);
                } else {
                    PluginRely.showToast(R.string.response_download_task_added);
                }
            }

            // Cleared before enqueueing, so the list is empty again even if the network dialog
            // below delays the enqueue.
            mPendingChapters.clear();
            // The network check runs again here; on a metered network that is not yet confirmed,
            // the dialog appears a second time.
            startDownloadListWithCheckNetwork(downloadTaskList);
        }

        public void handleFailure(AssetInfo data) {
            LOG.E(TAG, "onActionFailed");
            handleError(data.bookId,
                    data.chapterIds != null ? data.chapterIds.get(0) : 0,
                    27,
                    data.error);
            // The pending batch is dropped on failure; the user has to select the chapters again.
            mPendingChapters.clear();
        }
    };

    private DownloadListener mTaskListener = new DownloadListener() {

        @Override
        public void onTaskComplete(DownloadTask task) {
            onTaskCompleted(task);
        }

        @Override
        public void onTaskStart(DownloadTask task) {
            // Stores the total size once so the percentage helpers have a divisor.
            updateFileSize(task);
        }

        @Override
        public void onTaskProgress(DownloadTask task) {
            notifyProgress(task);
        }

        @Override
        public void onError(int bookId, int chapterId, int type, Exception e) {
            handleError(bookId, chapterId, type, e);
        }
    };

    /**
     * Private; the only way in is instance().
     */
    private BatchDownloaderManager() {

    }

    /**
     * 方法名称:instance
     * <p>功能说明:获取下载管理单例</p>
     * <p>参数及返回值说明</p>
     * 返回值 :BatchDownloaderManager
     */
    public static BatchDownloaderManager instance() {
        // The first check avoids locking on every call; the second, inside the lock, stops two
        // threads from both creating an instance.
        if (sInstance == null) {
            synchronized (BatchDownloaderManager.class) {
                if (sInstance == null) {
                    sInstance = new BatchDownloaderManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 方法名称:enqueueTasks
     * <p>功能说明:任务入队</p>
     * <p>参数及返回值说明</p>
     * 返回值 :void
     */
    private void enqueueTasks(List<DownloadTask> taskList) {
        // A null list does nothing: no toast, no observers, no startNextTask.
        if (taskList == null){
            return;
        }
        boolean newInserted = false;
        for (DownloadTask task : taskList) {
            // Storage is checked before each task; if it runs out, the method returns at once, so
            // tasks already added in this loop stay in the map but are neither saved nor started
            // by this call.
            if (StorageUtil.getAvailableSize(StorageUtil.getStorageDir()) <= 0) {
                APP.showToast(R.string.no_storage);
                return;
            }
            notifyLoadTasker(task.mBookId, task.mChapterId, task.type);
            // 记录是否有新加入的任务
            newInserted = addTask(task, false) ? newInserted : true;
        }
        // The cast needs an ArrayList; every shown caller builds one.
        DownloadTaskDao.getInstance().saveAll((ArrayList<DownloadTask>) taskList);
        // The queue is started before observers are notified.
        startNextTask();

        // An empty list, or one whose tasks were all queued already, goes to onTasksExisting
        // instead.
        if (!taskList.isEmpty() && newInserted) {
            if (mEnqueueObservers.isEmpty()) {
                PluginRely.showToast(R.string.response_download_task_added);
            } else {
                for (TaskEnqueueObserver observer : mEnqueueObservers) {
                    observer.onTasksEnqueued(taskList);
                }
            }
        } else {
            for (TaskEnqueueObserver observer : mEnqueueObservers) {
                observer.onTasksExisting(taskList);
            }
        }
    }

    /**
     * 方法名称:resumeAllTasks
     * <p>功能说明:重新启动所有未完成任务</p>
     * <p>参数及返回值说明:</p>
     * <p>isResume 是否要重头开始启动</p>
     */
    private void resumeAllTasks(boolean isResume) {
        // With no network nothing is re-queued; only the toast appears.
        if (Device.getNetType() == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
        } else {
            synchronized (mTaskMap) {
                for (Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                    DownloadTask task = entry.getValue();
                    // A full disk ends the loop and skips startNextTask, leaving the tasks visited
                    // so far with their updated status.
                    if (StorageUtil.getAvailableSize(StorageUtil.getStorageDir()) <= 0) {
                        APP.showToast(R.string.no_storage);
                        return;
                    }
                    notifyLoadTasker(task.mBookId, task.mChapterId, task.type);
                    // Every key here is already in the map, so addTask only changes status and
                    // never puts, which lets it run inside this iteration. With isResume true the
                    // stored statuses stay; with false every task not at 8 goes back to 3.
                    addTask(task, isResume);
                }
            }
            startNextTask();
        }
    }

    /**
     * 用于autoResume的启动
     */
    public void restartDownloadListWithCheckNetwork(boolean isResume) {
        // Nothing is queued, so no network check or dialog is needed.
        if (getNoneFinishTaskCount() == 0) {
            return;
        }
        // 判断网络
        int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
        } else {
            if (netType == NET_TYPE_WIFI) {
                resumeAllTasks(isResume);
            } else {
                if (!mNetworkWarningConfirmed) {
                    runAfterNetworkConfirm(new Runnable() {
                        @Override
                        public void run() {
                            // After confirmation this passes false rather than isResume, so every
                            // task not at status 8 is reset to waiting.
                            resumeAllTasks(false);
                        }
                    });
                } else {
                    resumeAllTasks(isResume);
                }
            }
        }
    }

    /**
     * 用于批量下载的判断计费逻辑，
     */
    public void multiFeeWithCheckNetwork(
            final AlbumDownloader processor,
            final ArrayList<Integer> toBuyIdList,
            List<ChapterBean> toDownloadList) {
        int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);

        } else {
            // Chapters are recorded before the fee request so mBatchFeeCallback can match them
            // against the returned ids, even when the request waits for the dialog.
            mPendingChapters.addAll(toDownloadList);
            if (netType == NET_TYPE_WIFI) {
                processor.loadChaptersDetail(true, toBuyIdList, "", 5, mBatchFeeCallback);
            } else {
                if (!mNetworkWarningConfirmed) {
                    runAfterNetworkConfirm(new Runnable() {
                        @Override
                        public void run() {
                            processor.loadChaptersDetail(true, toBuyIdList, "", 5, mBatchFeeCallback);
                        }
                    });
                } else {
                    processor.loadChaptersDetail(true, toBuyIdList, "", 5, mBatchFeeCallback);
                }
            }
        }
    }

    public void startDownloadWithCheckNetwork(
            int bookId,
            String bookName,
            int chapterId,
            String chapterName,
            int type) {
        // A single chapter goes through the fee check before it is queued; isBatchTask false later
        // selects 5 instead of 6 in startNextTask's fee request.
        DownloadTask task = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
        task.isBatchTask = false;
        feeWithCheckNetwork(task);
    }

    public void restartDownloadWithCheckNetwork(
            int bookId,
            String bookName,
            int chapterId,
            String chapterName,
            int type) {
        // This path skips the fee check; the task has no media URL, so startNextTask requests the
        // fee when it picks the task.
        DownloadTask task = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
        task.isBatchTask = false;
        List<DownloadTask> list = new ArrayList<>(1);
        list.add(task);
        // Wraps the single task in a one-element ArrayList to reuse the list path, including its
        // network check and observers.
        startDownloadListWithCheckNetwork(list);
    }

    /**
     * 单章节下载，先进行鉴权
     */
    public void feeWithCheckNetwork(final DownloadTask downloadTask) {
        // Titles are stored before the network check and stay stored even if the request never
        // runs; handleSuccess reads them under the same key to build the task.
        mPendingTitles.put(downloadTask.mMediaFilePath, new Pair<>(downloadTask.mBookName, downloadTask.mChapterName));
        int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
        } else {
            if (netType == NET_TYPE_WIFI) {
                downloadTask.getProcessor().loadAlbumDetail(false, downloadTask.mChapterId, "down", 5, mFeeCallback);
            } else {
                if (!mNetworkWarningConfirmed) {
                    runAfterNetworkConfirm(new Runnable() {
                        @Override
                        public void run() {
                            downloadTask.getProcessor().loadAlbumDetail(false, downloadTask.mChapterId, "down", 5, mFeeCallback);
                        }
                    });
                } else {
                    downloadTask.getProcessor().loadAlbumDetail(false, downloadTask.mChapterId, "down", 5, mFeeCallback);
                }
            }
        }
    }

    /**
     * 将任务列表加入下载队列
     */
    public void startDownloadListWithCheckNetwork(final List<DownloadTask> list) {
        int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
        } else {
            if (netType == NET_TYPE_WIFI) {
                enqueueTasks(list);
            } else {
                if (!mNetworkWarningConfirmed) {
                    runAfterNetworkConfirm(new Runnable() {
                        @Override
                        public void run() {
                            enqueueTasks(list);
                        }
                    });
                } else {
                    enqueueTasks(list);
                }
            }
        }
    }

    private void runAfterNetworkConfirm(final Runnable runnable) {
        // One-element array so both anonymous listeners can share a flag that says whether the
        // continue button was pressed.
        final boolean[] isButtonYesClicked = new boolean[1];
        // Posted to the application handler so the dialog is built on its thread, whichever thread
        // called in.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Without a current ActivityBase no dialog appears and the runnable never runs.
                if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int eventCode, Object Msg) {
                            // Event 12 stops every download; event 11 is the confirm path
                            // described below.
                            if (eventCode == 12) {
                                stopAllDownloads();
                            } else if (eventCode == 11) {
                                // 确认在非wifi网络下继续下载
                                isButtonYesClicked[0] = true;
                                mNetworkWarningConfirmed = true;
                                // The network is checked again because it may have dropped while
                                // the dialog was open.
                                if (Device.getNetType() == BatchDownloaderManager.NET_TYPE_INVALID) {
                                    APP.showToast(R.string.reminder_update_fail);
                                } else if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        }
                    });
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setDismissListener(new IDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog, Object info) {
                            // Closing the dialog any other way stops all downloads, including
                            // those already running.
                            if (!isButtonYesClicked[0]) {
                                stopAllDownloads();
                            }
                        }
                    });
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi), APP.getString(R.string.ask_tital), "取消", "继续下载", true, true);
                }
            }
        });

    }

    /**
     * 发送查询资产广播
     */
    private void sendQueryAssetBroadcast() {
        Intent refreshIntent = new Intent("action_batch_download_query_asset");
        ActionManager.sendBroadcast(refreshIntent);
    }

    /**
     * 发送加入书架广播
     */
    private void sendAddBookshelfBroadcast() {
        Intent insertIntent = new Intent("action_batch_download_add_bookshelf");
        ActionManager.sendBroadcast(insertIntent);
    }

    /**
     * Returns true when a task with this path was already queued; the passed task is then not
     * stored.
     */
    private boolean addTask(DownloadTask task, boolean isResume) {
        boolean isExist = true;
        synchronized (mTaskMap) {
            if (!mTaskMap.containsKey(task.mMediaFilePath)) {
                task.mDownloadInfo.downloadStatus = 3;
                mTaskMap.put(task.mMediaFilePath, task);
                isExist = false;
            } else if (!isResume && mTaskMap.get(task.mMediaFilePath).mDownloadInfo.downloadStatus != 8) {
                mTaskMap.get(task.mMediaFilePath).mDownloadInfo.downloadStatus = 3;
            }
        }

        // onWait fires for new and existing tasks alike, even if the existing one kept status 8.
        notifyWait(task);
        return isExist;
    }

    /**
     * 方法名称:stopDownload
     * <p>功能说明:停止一个下载任务</p>
     * <p>参数及返回值说明</p>
     * 返回值 :void
     */
    public void stopDownload(int bookId, int chapterId, int type) {
        // The key is rebuilt from the type's path provider; if it differs from a task's
        // mMediaFilePath, the stop finds nothing.
        String path = VoiceDownloadManager.getInstance().getPathProvider(type)
                .getAbkPath(String.valueOf(bookId), chapterId);

        synchronized (mTaskMap) {
            DownloadTask task = mTaskMap.get(path);
            if (task == null) {
                return;
            }
            task.pause();
            DownloadTaskDao.getInstance().updateTask(task);
            // isStopAll true keeps notifyStop from starting the next task while the lock is held;
            // startNextTask runs once after the lock is released.
            notifyStop(task, true);
        }
        startNextTask();
    }

    /**
     * 方法名称:stopAllDownloads
     * <p>功能说明:停止所有任务</p>
     * <p>参数及返回值说明</p>
     * 返回值 :void
     */
    public void stopAllDownloads() {
        // Cleared first so the next startNextTask chooses again rather than waiting on a stopped
        // task.
        mCurrentTask = null;
        synchronized (mTaskMap) {
            for (Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                task.pause();
                notifyStop(task, true);
            }
        }
        // The whole stored table is set to status 2, which getDownloadStatus reports as STOP.
        DownloadTaskDao.getInstance().updateAllStatus(2);
    }


    /**
     * 方法名称:clearRunningTask
     * <p>功能说明:删除一个任务，并中止（正在进行的任务）,</p>
     * 删除完成后，启动下一个任务
     */
    public void clearRunningTask(DownloadTask task) {
        synchronized (mTaskMap) {
            // Looked up by path, so the argument may be a different instance for the same chapter;
            // files and the stored row are removed even if it is not queued.
            if (mTaskMap.containsKey(task.mMediaFilePath)) {
                mTaskMap.get(task.mMediaFilePath).pause();
                mTaskMap.remove(task.mMediaFilePath);
            }
        }
        VoiceDownloadManager.getInstance().getFileManager(task.type).deleteChapter(String.valueOf(task.mBookId), task.mChapterId);
        DownloadTaskDao.getInstance().deleteTask(task);
        startNextTask();

        // Observers hear of the removal after the next task has been started.
        for (TaskEnqueueObserver observer : mEnqueueObservers) {
            observer.onTaskRemoved(task.mBookId, task.mChapterId);
        }
    }

    /**
     * 方法名称:clearAllRunningTasks
     * <p>功能说明:停止所有任务，清空所有文件资料</p>
     * <p>参数及返回值说明</p>
     * 返回值 :void
     */
    public void clearAllRunningTasks() {

        for (TaskEnqueueObserver observer : mEnqueueObservers) {
            // Each observer gets its own copy of the task list, taken before the map is cleared
            // and outside the lock.
            observer.onAllTasksCleared(new ArrayList<DownloadTask>(mTaskMap.values()));
        }

        synchronized (mTaskMap) {
            for (Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                task.pause();

                // 清空所有文件
                VoiceDownloadManager.getInstance().getFileManager(task.type).deleteChapter(String.valueOf(task.mBookId), task.mChapterId);
            }
            // Cleared after the loop, since removing entries during the entrySet iteration would
            // throw ConcurrentModificationException.
            mTaskMap.clear();
        }
        DownloadTaskDao.getInstance().deleteAll();
    }

    private void notifyLoadTasker(int bookId, int chapterId, int type) {
        for (OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onLoadTasker(bookId, chapterId);
        }
    }

    private void notifyStart(DownloadTask task) {
        if (task != null) {
            for (OnDownloadStateChangedListener listener : mDownloadListeners) {
                listener.onStart(task.mBookId, task.mChapterId);
            }
        }
    }

    /**
     * 任务结束，或删除一个任务
     */
    private void onTaskCompleted(final  DownloadTask task) {
        synchronized (mTaskMap) {
            // Removed before anything else so startNextTask cannot pick the finished task again.
            mTaskMap.remove(task.mMediaFilePath);
        }
        // Listeners hear onCompleted whether the file manager reports it finished or stopped.
        VoiceDownloadManager.getInstance().getFileManager(task.type).setListener(String.valueOf(task.mBookId), new CompletionCallback() {
            @Override
            public void onFinished() {
                for (OnDownloadStateChangedListener listener : mDownloadListeners) {
                    listener.onCompleted(task.mBookId, task.mChapterId);
                }
            }

            @Override
            public void onStopped() {
                for (OnDownloadStateChangedListener listener : mDownloadListeners) {
                    listener.onCompleted(task.mBookId, task.mChapterId);
                }
            }
        });
        DownloadTaskDao.getInstance().deleteTask(task);
        // If the processor does not list the book as downloaded for this type, it is added there
        // with its name.
        if (task.getProcessor() != null && !task.getProcessor().isDownloaded(task.mBookId, task.type)) {
            task.getProcessor().addTask(task.mBookId, task.mBookName, task.type, "");
        }
        DownloadTaskDao.getInstance().deleteTask(task);
        // The queue advances only after the stored row is gone.
        startNextTask();
    }

    private void clearPendingCaches() {
        // Runs at the start of init, before stored tasks are loaded into the map.
        VoiceDownloadManager.getInstance().getFileManager(26).clearAll();
        VoiceDownloadManager.getInstance().getFileManager(27).clearAll();
        VoiceDownloadManager.getInstance().migrateOldTasks();
    }

    /**
     * 判断当前是否没有正在进行的任务
     */
    public boolean isNoRunningTasks() {
        // Only statuses 1, 3 and -2 count as active: a map with statuses {2, -1} gives true, {2,
        // 3} gives false, and an empty map gives true.
        boolean result = true;
        synchronized (mTaskMap) {
            if (!mTaskMap.isEmpty()) {
                for (Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                    DownloadTask task = entry.getValue();
                    // 任一任务仍在进行中即返回false
                    if (task.mDownloadInfo.downloadStatus == 1
                            || task.mDownloadInfo.downloadStatus == 3
                            || task.mDownloadInfo.downloadStatus == -2) {
                        return false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 方法名称:notifyProgress
     * <p>功能说明:更新并通知进度变化</p>
     * <p>参数及返回值说明</p>
     * 返回值 :void
     */
    private void notifyProgress(DownloadTask task) {
        // 修改数据库进度
        DownloadTaskDao.getInstance().updateTask(task);
        for (OnDownloadStateChangedListener listener : mDownloadListeners) {
            if (task.mDownloadInfo != null) {
                // The progress value is scaled by 100 and truncated, so 0.456 becomes 45.
                int progressInt = (int) (task.mDownloadInfo.getDownloadProgress() * 100.0D);
                listener.onProgressChanged(task.mBookId, task.mChapterId, progressInt);
            }
        }
    }

    private void handleError(int bookId, int chapterId, int type, Exception e) {
        synchronized (mTaskMap) {
            // buildTaskPath returns an empty string when the provider fails, so the lookup misses
            // and only listeners are told.
            String path = buildTaskPath(bookId, chapterId, type);
            DownloadTask task = mTaskMap.get(path);
            if (task != null) {
                // Status -1 maps to ERROR and is no longer 3, so startNextTask below skips this
                // task and moves on.
                task.mDownloadInfo.downloadStatus = -1;
                DownloadTaskDao.getInstance().updateTask(task);
            }
        }
        for (OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onError(bookId, chapterId, e);
        }
        startNextTask();
    }


    private void handleFeeCancel(int bookId, int chapterId, int type) {
        try {
            synchronized (mTaskMap) {
                String path = buildTaskPath(bookId, chapterId, type);
                DownloadTask task = mTaskMap.get(path);
                if (task != null) {
                    // Status 8 maps to LOADING_FEE; a non-resume addTask leaves it alone, so the
                    // task stays out of the queue until fee success sets it to 3.
                    task.mDownloadInfo.downloadStatus = 8;
                    DownloadTaskDao.getInstance().updateTask(task);
                }

            }
            for (OnDownloadStateChangedListener listener : mDownloadListeners) {
                listener.onCancelFee(bookId, chapterId);
            }
            startNextTask();
        } catch (Exception e) {
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }
    }

    private void cancelFeeForChapters(int bookId, List<Integer> chapterIdList, int type) {
        if (chapterIdList == null) {
            return;
        }
        try {
            for (Integer chapterId :
                    chapterIdList) {
                // The lock is taken once per chapter instead of for the whole list.
                String path = buildTaskPath(bookId, chapterId, type);
                synchronized (mTaskMap) {
                    DownloadTask task = mTaskMap.get(path);
                    if (task != null) {
                        task.mDownloadInfo.downloadStatus = 8;
                        DownloadTaskDao.getInstance().updateTask(task);
                    }
                }
                for (OnDownloadStateChangedListener listener : mDownloadListeners) {
                    listener.onCancelFee(bookId, chapterId);
                }
            }
        } catch (Exception e) {
            // An exception ends the loop partway, yet startNextTask below still runs.
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }
        startNextTask();
    }


    private void notifyStop(DownloadTask task, boolean isStopAll) {
        for (OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onStop(task.mBookId, task.mChapterId);
        }

        // Stops that are part of a bulk operation leave restarting to their caller.
        if (!isStopAll) {
            startNextTask();
        }
    }

    private void notifyWait(DownloadTask task) {
        for (OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onWait(task.mBookId, task.mChapterId);
        }
    }

    /**
     * 用于计算百分比
     */
    private void updateFileSize(DownloadTask task) {
        synchronized (mTaskMap) {
            DownloadTask downloadTask = mTaskMap.get(task.mMediaFilePath);
            // Only the first start sets the size; a later start of the same task keeps the value
            // already stored.
            if (downloadTask != null && downloadTask.mFileSize == 0) {
                downloadTask.mFileSize = task.mDownloadInfo.fileTotalSize;
                DownloadTaskDao.getInstance().updateTask(downloadTask);
            }
        }
    }

    // 开启一个任务的下载
    private void startNextTask() {
        // A running current task keeps its place; any other state lets a new choice be made.
        if (mCurrentTask != null && mCurrentTask.mDownloadInfo.downloadStatus == 1) {
            return;
        }
        mCurrentTask = null;
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                // The first task with status 3 in insertion order wins; if none is waiting,
                // mCurrentTask stays null.
                if (task != null && task.mDownloadInfo.downloadStatus == 3) {
                    mCurrentTask = task;
                    break;
                }
            }
        }

        if (mCurrentTask != null) {
            // With a media URL the download starts at once; without one, the fee request runs
            // first, and mFeeCallback starts the task once it is approved because the task is
            // still current.
            if (!TextUtils.isEmpty(mCurrentTask.mMediaUrl)) {
                mCurrentTask.start(mTaskListener);
            } else {
                mCurrentTask.getProcessor().loadAlbumDetail(false, mCurrentTask.mChapterId, "down", mCurrentTask.isBatchTask ? 6 : 5, mFeeCallback);
            }
            // onStart fires whether the download or the fee request was started.
            notifyStart(mCurrentTask);
        }
    }

    public synchronized DownloadStatus getDownloadStatus(int bookId, int chapterId, int type) {
        String path = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(String.valueOf(bookId), chapterId);
        // An existing file on disk means FINISH before the map is checked, even if a task is still
        // queued.
        if (FILE.isExist(path)) {
            return DownloadStatus.FINISH;
        }
        synchronized (mTaskMap) {
            DownloadTask task = mTaskMap.get(path);
            if (task != null) {
                // Status codes map to DownloadStatus here; codes not listed, and chapters not
                // queued, fall through to DEFAULT.
                if (task.mDownloadInfo.downloadStatus == 1) {
                    return DownloadStatus.RUN;
                } else if (task.mDownloadInfo.downloadStatus == 3) {
                    return DownloadStatus.WAIT;
                } else if (task.mDownloadInfo.downloadStatus == 2 || task.mDownloadInfo.downloadStatus == 0) {
                    return DownloadStatus.STOP;
                } else if (task.mDownloadInfo.downloadStatus == -1) {
                    return DownloadStatus.ERROR;
                } else if (task.mDownloadInfo.downloadStatus == 4) {
                    return DownloadStatus.FINISH;
                } else if (task.mDownloadInfo.downloadStatus == -2) {
                    return DownloadStatus.DEFAULT;
                } else if (task.mDownloadInfo.downloadStatus == 8) {
                    return DownloadStatus.LOADING_FEE;
                }
            }
        }
        return DownloadStatus.DEFAULT;
    }

    private int findTaskType(int bookId, int chapterId) {
        synchronized (mTaskMap) {
            for (Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                // The first match in insertion order wins; -1 means no queued task for the
                // chapter.
                if (task.mBookId == bookId && task.mChapterId == chapterId) {
                    return task.type;
                }
            }
        }
        return -1;
    }

    private String buildTaskPath(int bookId, int chapterId, int type) {
        String path = "";
        try {
            // On any exception the empty path is returned, which matches no key in the map.
            path = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(String.valueOf(bookId), chapterId);
        } catch (Exception e) {
            // 获取失败时返回空路径
        }
        return path;
    }

    /**
     * 方法名称:getDownloadPercent
     * <p>功能说明:获取下载百分比</p>
     * <p>参数及返回值说明</p>
     * 返回值 :float 0~100
     */
    @Deprecated
    public float getDownloadPercent(int bookId, int chapterId) {

        // The type is taken from the queued task, since callers pass only book and chapter.
        int type = findTaskType(bookId, chapterId);
        if (type == -1) {
            return 0f;
        }

        String path = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(String.valueOf(bookId), chapterId);
        synchronized (mTaskMap) {
            if (mTaskMap.get(path) == null) {
                return 0f;
            }
            long size = mTaskMap.get(path).mFileSize;
            // Bytes downloaded so far are read from the .tmp file next to the target path.
            long tempSize = new File(path + ".tmp").length();
            if (size == 0) {
                return 0f;
            }
            // Integer math: 1,500,000 of 4,000,000 bytes gives 150,000,000 / 4,000,000 = 37.
            return (int) (100 * tempSize / size);
        }
    }

    /**
     * 根据章节和BookID获得下载进度，仅适用于直接显示文件大小的广播进度更新（弃用）
     *
     * @param bookId
     * @param chapterId
     * @return
     */
    @Deprecated
    public String getDownloadProgress(int bookId, int chapterId) {

        int type = findTaskType(bookId, chapterId);
        if (type == -1) {
            return "";
        }

        String path = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(String.valueOf(bookId), chapterId);

        synchronized (mTaskMap) {
            if (mTaskMap.get(path) == null) {
                return "";
            }
            long size = mTaskMap.get(path).mFileSize;
            long tempSize = new File(path + ".tmp").length();
            if (size == 0) {
                return "";
            }
            // Both sizes go through Util.fileSizeToM and are joined as done/total.
            return Util.fileSizeToM(tempSize) + "/" + Util.fileSizeToM(size);
        }
    }

    /**
     * 更新进度监听器
     */
    public void addDownloadObserver(OnDownloadStateChangedListener listener) {
        mDownloadListeners.add(listener);
    }

    public void removeDownloadObserver(OnDownloadStateChangedListener listener) {
        mDownloadListeners.remove(listener);
    }

    /**
     * 入队监听器
     */
    public void addTaskEnqueuObserver(TaskEnqueueObserver observer) {
        mEnqueueObservers.add(observer);
    }

    public void removeTaskEnqueuObserver(TaskEnqueueObserver observer) {
        mEnqueueObservers.remove(observer);
    }

    /**
     * 获得下载中的任务
     */
    public synchronized int getNoneFinishTaskCount() {
        // Counts every queued entry, including stopped, errored and fee-cancelled ones.
        return mTaskMap.size();
    }

    /**
     * 获得一个未完成任务
     */
    public DownloadTask getDownloadTask(int bookId, int chapterId, int type) {
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                // A task matches only if book, chapter and type all agree.
                if (entry.getValue().mBookId == bookId && entry.getValue().mChapterId == chapterId && entry.getValue().type == type) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public synchronized Map<String, DownloadTask> getDownloadTask() {
        try {
            // The stored list is loaded only while the map is empty, so it never overwrites queued
            // tasks.
            if (mTaskMap.isEmpty()) {
                List<DownloadTask> taskList = DownloadTaskDao.getInstance().loadAll();
                if (taskList != null) {
                    synchronized (mTaskMap) {
                        for (DownloadTask task :
                                taskList) {
                            mTaskMap.put(task.mMediaFilePath, task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "加载下载列表失败 " + e.getMessage());
        }
        // The live map is returned, not a copy; callers iterating it need to hold its lock.
        return mTaskMap;
    }

    /**
     * 方法名称:isDownloaded
     * <p>功能说明:判断章节对应的文件是否存在</p>
     * <p>参数及返回值说明</p>
     * 返回值 :boolean
     */
    public boolean isDownloaded(int bookId, int chapterId, int type) {
        boolean ret = false;
        try {
            // Any exception from the file manager is reported as not downloaded.
            ret = VoiceDownloadManager.getInstance().getFileManager(type).isChapterDownloaded(bookId, chapterId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 判断任务是否已在队列中
     */
    public synchronized boolean isTaskExist(int bookId, int programId, int type) {

        String path = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(String.valueOf(bookId), programId);

        // True for a task in any state, since only the key is checked.
        return mTaskMap.containsKey(path);
    }

    /**
     * 释放单例
     */
    public void exit() {
        // Only the reference is cleared; queued tasks, listeners and the static confirmation flag
        // are not touched, and the next instance() builds an empty manager.
        sInstance = null;
    }

    /**
     * 方法名称:init
     * <p>功能说明:此处进行初始化</p>
     */
    public void init() {
        try {
            // Caches are cleared and old tasks migrated before the stored list is read.
            clearPendingCaches();
            //加载下载列表
            List<DownloadTask> taskList = DownloadTaskDao.getInstance().loadAll();
            if (taskList != null) {
                for (DownloadTask task :
                        taskList) {
                    synchronized (mTaskMap) {
                        mTaskMap.put(task.mMediaFilePath, task);
                    }

                    // A task stored as running is restored as the current task and put back to
                    // waiting (3), since nothing runs after a restart, so startNextTask picks it up.
                    if (task.mDownloadInfo.downloadStatus == 1) {
                        mCurrentTask = task;
                        task.mDownloadInfo.downloadStatus = 3;
                    }
                }
            }
            //5秒之后恢复未完成的任务
            if (!mTaskMap.isEmpty() && !isNoRunningTasks()) {
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isResume true keeps stored statuses, so only tasks already waiting are
                        // run again.
                        restartDownloadListWithCheckNetwork(true);
                    }
                }, 5000L);
            }
        } catch (Exception e) {
            LOG.E(TAG, "init Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Passed to the file manager by onTaskCompleted; both methods lead to onCompleted for
     * listeners.
     */
    public interface CompletionCallback {
        void onFinished();
        void onStopped();
    }

    /**
     * 任务入队监听，非进度监听
     */
    public interface TaskEnqueueObserver {
        /**
         * Receives the whole submitted list when at least one task in it was new.
         */
        void onTasksEnqueued(List<DownloadTask> taskList);
        void onTasksExisting(List<DownloadTask> taskList);
        void onTaskRemoved(int bookId, int chapterId);
        void onAllTasksCleared(ArrayList<DownloadTask> taskList);
    }
}
