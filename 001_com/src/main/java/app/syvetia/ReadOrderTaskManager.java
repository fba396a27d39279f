/*
 * Holds one front task and a set of background tasks keyed by task key, and keeps the front task
 * running ahead of the background ones. Most public calls post their work through runOnUiThread to
 * a private Internal method, which reads and writes frontTask and the two maps. Starting the front
 * task pauses running background tasks. Observers attached to the front task clear it and resume
 * background work when it reports. backgroundTasks holds every queued background task, and
 * executedBackgroundTasks records those started through startBackgroundTaskInternal. Status codes
 * 0 to 3 are used as the logs name them: IDLE, RUNNING, PAUSED and CANCELED.
 */
package app.syvetia;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownloadManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import task.TaskObservable;
import task.TaskObserver;

public final class ReadOrderTaskManager {
    private static final int MAX_CACHE_NUM = 5;
    private SerializedEpubDownloadManager downloadManager;
    private ReadOrderTask frontTask;
    /**
     * Upper bound kept between 1 and MAX_CACHE_NUM by setCacheMaxNum.
     */
    private int cacheMaxNum = 1;
    private ArrayMap<String, ReadOrderTask> backgroundTasks = new ArrayMap<>();
    /**
     * Keys whose background task has been started by startBackgroundTaskInternal; these keys are
     * refused a second start and a second add.
     */
    private ArrayMap<String, ReadOrderTask> executedBackgroundTasks = new ArrayMap<>();

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, under the JVM's
     * class-initialisation locking.
     */
    private static class SingletonHolder {
        private static final ReadOrderTaskManager INSTANCE = new ReadOrderTaskManager();
    }

    public static ReadOrderTaskManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ReadOrderTaskManager() {
    }

    /**
     * setFrontTask runs before startFrontTask so that the start works on this task; if the key is
     * already the front task, only the start runs, against the existing task.
     */
    public void addTask(ReadOrderTask task, TaskObserver observer) {
        if (task != null && !StringUtil.isEmpty(task.getTaskKey())) {
            setFrontTask(task);
            startFrontTask(observer);
        }
    }

    public void addTaskOnly(ReadOrderTask task) {
        if (task != null && !StringUtil.isEmpty(task.getTaskKey())) {
            setFrontTask(task);
            startFrontTask((TaskObserver) null);
        }
    }

    public void startFrontTask(TaskObserver observer) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadOrderTaskManager.this.startFrontTaskInternal(observer);
            }
        });
    }

    /**
     * Skips the post when a task with the same key is already front, so a repeated call doesn't
     * finish and replace the running task.
     */
    public void setFrontTask(final ReadOrderTask readOrderTask) {
        if (readOrderTask != null && !StringUtil.isEmpty(readOrderTask.getTaskKey())) {
            if (isFrontTask(readOrderTask)) {
                LOG.D("SERIALIZEDEPUB", "setFrontTask  hasFrontTask::" + readOrderTask.getTaskKey());
            } else {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReadOrderTaskManager.this.setFrontTaskInternal(readOrderTask);
                    }
                });
            }
        }
    }

    public void cancelFrontTask() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadOrderTaskManager.this.cancelFrontTaskInternal();
            }
        });
    }

    public void cancelTask(final String taskKey) {
        if (!StringUtil.isEmpty(taskKey)) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadOrderTaskManager.this.cancelTaskInternal(taskKey);
                }
            });
        }
    }

    /**
     * Queues the task, then posts a start for its key; a start request is refused later if the
     * front task is running at that time.
     */
    public void startBackgroundTask(ReadOrderTask task) {
        if (task != null && !StringUtil.isEmpty(task.getTaskKey())) {
            addBackgroundTask(task);
            startBackgroundTaskAsync(task.getTaskKey());
        }
    }

    public void addBackgroundTask(final ReadOrderTask readOrderTask) {
        if (readOrderTask != null && !StringUtil.isEmpty(readOrderTask.getTaskKey()) && !isBackgroundTask(readOrderTask)) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadOrderTaskManager.this.addBackgroundTaskInternal(readOrderTask);
                }
            });
        }
    }

    /**
     * Runs on the caller's thread, not through runOnUiThread; it drops observers and both map
     * entries but doesn't finish the task.
     */
    public void removeTask(ReadOrderTask task) {
        if (task != null && !StringUtil.isEmpty(task.getTaskKey())) {
            task.deleteObservers();
            this.executedBackgroundTasks.remove(task.getTaskKey());
            this.backgroundTasks.remove(task.getTaskKey());
        }
    }

    /**
     * True when the key belongs to the front task or is queued in backgroundTasks; an empty key
     * gives false.
     */
    public boolean hasTask(String taskKey) {
        if (StringUtil.isEmpty(taskKey)) {
            return false;
        }
        if ((this.frontTask == null || !this.frontTask.getTaskKey().equals(taskKey)) && (this.backgroundTasks == null || !this.backgroundTasks.containsKey(taskKey))) {
            return false;
        }
        return true;
    }

    /**
     * The front task wins over a background task with the same key; null when neither holds it.
     */
    public ReadOrderTask getTask(String taskKey) {
        if (StringUtil.isEmpty(taskKey)) {
            return null;
        }
        if (this.frontTask != null && this.frontTask.getTaskKey().equals(taskKey)) {
            return this.frontTask;
        }
        if (this.backgroundTasks != null) {
            return this.backgroundTasks.get(taskKey);
        }
        return null;
    }

    /**
     * Returns -1 when getTask finds no task for the key, otherwise the task's own status code.
     */
    public int getTaskStatus(String taskKey) {
        ReadOrderTask task = getTask(taskKey);
        if (task != null) {
            return task.getStatus();
        }
        return -1;
    }

    /**
     * Throws on a null task or key; public callers check for an empty key before reaching here.
     */
    private boolean isFrontTask(ReadOrderTask readOrderTask) {
        if (readOrderTask == null || readOrderTask.getTaskKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }
        String key = readOrderTask.getTaskKey();
        if (this.frontTask == null || !key.equals(this.frontTask.getTaskKey())) {
            return false;
        }
        return true;
    }

    private boolean isBackgroundTask(ReadOrderTask readOrderTask) {
        if (readOrderTask == null || readOrderTask.getTaskKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }
        String key = readOrderTask.getTaskKey();
        if (this.backgroundTasks.containsKey(key)) {
            return true;
        }
        return false;
    }

    private void startBackgroundTaskAsync(final String taskKey) {
        if (!StringUtil.isEmpty(taskKey)) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadOrderTaskManager.this.startBackgroundTaskInternal(taskKey);
                }
            });
        }
    }

    private void pauseAllBackgroundTasksAsync() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadOrderTaskManager.this.pauseAllBackgroundTaskInternal();
            }
        });
    }

    private void resumeAllBackgroundTasksAsync() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadOrderTaskManager.this.resumeAllBackgroundTaskInternal();
            }
        });
    }

    /**
     * A task whose key has already started in the background gets a posted cancel, while one only
     * queued is removed from backgroundTasks. The old front task loses its observers before it is
     * finished, so its front observer can't clear the new front task or resume background work.
     */
    private void setFrontTaskInternal(final ReadOrderTask readOrderTask) {
        if (this.executedBackgroundTasks.containsKey(readOrderTask.getTaskKey())) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mHasExcuteBackgroundReadOrderTasks containsKey::" + readOrderTask.getTaskKey());
            cancelTask(readOrderTask.getTaskKey());
        } else if (this.backgroundTasks.containsKey(readOrderTask.getTaskKey())) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mBackgroundReadOrderTasks containsKey::" + readOrderTask.getTaskKey());
            this.backgroundTasks.remove(readOrderTask.getTaskKey());
        }
        if (this.frontTask != null) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mfrontReadOrderTask != null ");
            this.frontTask.deleteObservers();
            this.frontTask.finish();
            this.frontTask = null;
        }
        this.frontTask = readOrderTask;
        // Added last, so observers registered through startFrontTask are called before this one.
        // On any update from the current front task, whether success or failure, the front slot is
        // cleared and background tasks are resumed. The identity check ignores late updates from a
        // task that has already been replaced.
        this.frontTask.addObserverLast(new TaskObserver() {
            @Override
            public void onUpdate(TaskObservable observable, boolean success, Object args) {
                if (ReadOrderTaskManager.this.frontTask != null && ReadOrderTaskManager.this.frontTask == observable) {
                    ReadOrderTaskManager.this.frontTask.deleteObservers();
                    ReadOrderTaskManager.this.frontTask = null;
                    ReadOrderTaskManager.this.resumeAllBackgroundTasksAsync();
                }
            }
        });
    }

    /**
     * PAUSED resumes and IDLE starts, each after pausing background tasks and attaching the
     * caller's observer. CANCELED hides the progress dialog and drops the front slot. RUNNING only
     * logs, so the observer passed in is not attached in that case.
     */
    private void startFrontTaskInternal(TaskObserver observer) {
        if (this.frontTask != null) {
            if (this.frontTask.getStatus() == 2) {
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal PAUSED ");
                pauseAllBackgroundTasksAsync();
                if (observer != null) {
                    this.frontTask.addObserver(observer);
                }
                this.frontTask.resume();
            } else if (this.frontTask.getStatus() == 0) {
                LOG.D("SERIALIZEDEPUB", "startFrontTaskInternal IDLE ");
                pauseAllBackgroundTasksAsync();
                if (observer != null) {
                    this.frontTask.addObserver(observer);
                }
                this.frontTask.start();
            } else if (this.frontTask.getStatus() == 3) {
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal CANCELED ");
                APP.hideProgressDialog();
                this.frontTask.deleteObservers();
                this.frontTask = null;
            } else if (this.frontTask.getStatus() == 1) {
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal RUNNING:: " + this.frontTask.getTaskKey());
            }
        } else {
            LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal mfrontReadOrderTask == null ");
        }
    }

    /**
     * Does nothing when there is no front task or it is already CANCELED. frontTask is read again
     * after finish because the front observer from setFrontTaskInternal clears it if finish
     * notifies observers. The remaining task then gets a changed-and-progress notification.
     */
    private void cancelFrontTaskInternal() {
        if (this.frontTask == null || this.frontTask.getStatus() == 3) {
            LOG.E("SERIALIZEDEPUB", "cancelFrontTaskInternal  fail");
            return;
        }
        LOG.D("SERIALIZEDEPUB", "cancelFrontTaskInternal");
        this.frontTask.finish();
        if (this.frontTask != null) {
            this.frontTask.setChanged();
            this.frontTask.notifyProgress();
        }
        APP.sendEmptyMessage(920004);
    }

    /**
     * A front key goes through the posted cancelFrontTask. A background task is finished only if
     * it isn't already CANCELED; its observers are removed before finish so the removal observer
     * doesn't run, and its entries are deleted here.
     */
    private void cancelTaskInternal(String taskKey) {
        if (!StringUtil.isEmpty(taskKey)) {
            if (this.frontTask != null && this.frontTask.getTaskKey().equals(taskKey)) {
                LOG.D("SERIALIZEDEPUB", "cancelTaskInternal cancelFrontTask");
                cancelFrontTask();
            } else if (this.backgroundTasks != null && this.backgroundTasks.containsKey(taskKey)) {
                ReadOrderTask task = this.backgroundTasks.get(taskKey);
                if (task != null && task.getStatus() != 3) {
                    LOG.D("SERIALIZEDEPUB", "cancelTaskInternal cancelBackgroundTask");
                    task.deleteObservers();
                    task.finish();
                    this.backgroundTasks.remove(taskKey);
                    this.executedBackgroundTasks.remove(taskKey);
                }
            }
        }
    }

    /**
     * If the key matches the front task, the incoming task is paused and the front slot is emptied
     * without finishing the old front task. The task is then stored only if its key is in neither
     * map, so a second task with a known key is ignored and the first instance stays.
     */
    private void addBackgroundTaskInternal(ReadOrderTask readOrderTask) {
        if (readOrderTask != null && readOrderTask.getTaskKey() != null) {
            if (this.frontTask != null && this.frontTask.getTaskKey().equals(readOrderTask.getTaskKey())) {
                LOG.E("SERIALIZEDEPUB", "addBackgroundTaskInternal equals frontReadOrderTask");
                readOrderTask.pause();
                this.frontTask = null;
            }
            if (!this.backgroundTasks.containsKey(readOrderTask.getTaskKey()) && !this.executedBackgroundTasks.containsKey(readOrderTask.getTaskKey())) {
                LOG.D("SERIALIZEDEPUB", "addBackgroundTaskInternal");
                this.backgroundTasks.put(readOrderTask.getTaskKey(), readOrderTask);
            }
        }
    }

    /**
     * Refused while the front task is RUNNING or the key is empty. A key already in
     * executedBackgroundTasks is skipped, so a task is started this way at most once while it
     * stays recorded.
     */
    private void startBackgroundTaskInternal(final String taskKey) {
        if ((this.frontTask != null && this.frontTask.getStatus() == 1) || StringUtil.isEmpty(taskKey)) {
            LOG.E("SERIALIZEDEPUB", "startBackgroundTaskInternal fail");
        } else if (!this.executedBackgroundTasks.containsKey(taskKey)) {
            final ReadOrderTask task = this.backgroundTasks.get(taskKey);
            // The task must already be queued by addBackgroundTaskInternal; startBackgroundTask
            // posts the add before this start for that reason.
            if (task == null || task.getStatus() == 1) {
                LOG.E("SERIALIZEDEPUB", "startBackgroundTaskInternal fail");
                return;
            }
            // Recorded before start so that a repeated start request for the same key is refused
            // even while this one is still running.
            this.executedBackgroundTasks.put(taskKey, task);
            // On any update, success or failure, the task loses all observers and leaves both
            // maps, so a finished key can be added again.
            task.addObserverLast(new TaskObserver() {
                @Override
                public void onUpdate(TaskObservable observable, boolean success, Object args) {
                    if (task != null && task == observable) {
                        task.deleteObservers();
                        ReadOrderTaskManager.this.executedBackgroundTasks.remove(taskKey);
                        ReadOrderTaskManager.this.backgroundTasks.remove(taskKey);
                    }
                }
            });
            LOG.D("SERIALIZEDEPUB", "startBackgroundTaskInternal");
            task.start();
        }
    }

    /**
     * Running tasks are collected first and paused afterwards, so an observer that removes map
     * entries during pause can't change backgroundTasks while it is being iterated.
     */
    private void pauseAllBackgroundTaskInternal() {
        if (this.backgroundTasks != null) {
            LOG.D("SERIALIZEDEPUB", "pauseAllBackgroundTaskInternal");
            List<ReadOrderTask> pauseBackReadOrderTasks = null;
            for (ReadOrderTask readOrderTask : this.backgroundTasks.values()) {
                if (readOrderTask != null && readOrderTask.getStatus() == 1) {
                    if (pauseBackReadOrderTasks == null) {
                        pauseBackReadOrderTasks = new ArrayList<>();
                    }
                    pauseBackReadOrderTasks.add(readOrderTask);
                }
            }
            if (pauseBackReadOrderTasks != null) {
                for (ReadOrderTask pauseBackReadOrderTask : pauseBackReadOrderTasks) {
                    pauseBackReadOrderTask.pause();
                }
            }
        }
    }

    /**
     * PAUSED tasks are resumed and IDLE tasks are started, each through a main-looper post that
     * runs after this loop. CANCELED tasks are collected and removed after the loop. RUNNING tasks
     * are left as they are. Tasks started here are not recorded in executedBackgroundTasks.
     */
    private void resumeAllBackgroundTaskInternal() {
        List<ReadOrderTask> delBackReadOrderTasks = null;
        Iterator<ReadOrderTask> iterator = this.backgroundTasks.values().iterator();
        while (iterator.hasNext()) {
            final ReadOrderTask readOrderTask = iterator.next();
            LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal");
            if (readOrderTask != null) {
                int status = readOrderTask.getStatus();
                if (status == 2) {
                    LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal PAUSED::" + readOrderTask.getTaskKey());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Same cleanup as the observer in startBackgroundTaskInternal: on any
                            // update the task drops its observers and both map entries.
                            readOrderTask.addObserverLast(new TaskObserver() {
                                @Override
                                public void onUpdate(TaskObservable observable, boolean success, Object args) {
                                    ReadOrderTask task = (ReadOrderTask) observable;
                                    task.deleteObservers();
                                    ReadOrderTaskManager.this.executedBackgroundTasks.remove(task.getTaskKey());
                                    ReadOrderTaskManager.this.backgroundTasks.remove(task.getTaskKey());
                                }
                            });
                            readOrderTask.resume();
                        }
                    });
                } else if (status == 0) {
                    LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal IDLE::" + readOrderTask.getTaskKey());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            readOrderTask.addObserverLast(new TaskObserver() {
                                @Override
                                public void onUpdate(TaskObservable observable, boolean success, Object args) {
                                    ReadOrderTask task = (ReadOrderTask) observable;
                                    task.deleteObservers();
                                    ReadOrderTaskManager.this.executedBackgroundTasks.remove(task.getTaskKey());
                                    ReadOrderTaskManager.this.backgroundTasks.remove(task.getTaskKey());
                                }
                            });
                            readOrderTask.start();
                        }
                    });
                } else if (status == 3) {
                    if (delBackReadOrderTasks == null) {
                        delBackReadOrderTasks = new ArrayList<>();
                    }
                    delBackReadOrderTasks.add(readOrderTask);
                }
            }
        }
        if (delBackReadOrderTasks != null) {
            for (ReadOrderTask delBackReadOrderTask : delBackReadOrderTasks) {
                LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal CANCELED::" + delBackReadOrderTask.getTaskKey());
                delBackReadOrderTask.deleteObservers();
                this.executedBackgroundTasks.remove(delBackReadOrderTask.getTaskKey());
                this.backgroundTasks.remove(delBackReadOrderTask.getTaskKey());
            }
        }
    }

    /**
     * Values of 0 or less are ignored and the previous limit stays. Larger values are clamped, so
     * 3 stays 3 and 8 becomes 5.
     */
    protected void setCacheMaxNum(int maxNum) {
        if (maxNum > 0) {
            this.cacheMaxNum = maxNum;
            if (this.cacheMaxNum > 5) {
                this.cacheMaxNum = MAX_CACHE_NUM;
            }
        }
    }

    public int getCacheMaxNum() {
        return this.cacheMaxNum;
    }

    /**
     * Created lazily on first use, then reused by the singleton.
     */
    public SerializedEpubDownloadManager getCache() {
        if (this.downloadManager == null) {
            this.downloadManager = new SerializedEpubDownloadManager();
        }
        return this.downloadManager;
    }

    /**
     * Finishes every queued background task whose getBookId equals bookId, whether or not it has
     * started. Matches are collected first and removed afterwards, so the map is not changed while
     * it is iterated. Each task loses its observers before finish so its removal observer doesn't
     * run.
     */
    public void cancelAllBackgroundTasks(final int bookId) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ReadOrderTaskManager.this.backgroundTasks != null && ReadOrderTaskManager.this.backgroundTasks.size() > 0) {
                    List<ReadOrderTask> delBackReadOrderTasks = null;
                    for (ReadOrderTask task : ReadOrderTaskManager.this.backgroundTasks.values()) {
                        if (task.getBookId() == bookId) {
                            if (delBackReadOrderTasks == null) {
                                delBackReadOrderTasks = new ArrayList<>();
                            }
                            delBackReadOrderTasks.add(task);
                        }
                    }
                    if (delBackReadOrderTasks != null) {
                        for (ReadOrderTask delBackReadOrderTask : delBackReadOrderTasks) {
                            LOG.D("SERIALIZEDEPUB", "cancelAllBackgroundTask CANCELED::" + delBackReadOrderTask.getTaskKey());
                            delBackReadOrderTask.deleteObservers();
                            delBackReadOrderTask.finish();
                            ReadOrderTaskManager.this.executedBackgroundTasks.remove(delBackReadOrderTask.getTaskKey());
                            ReadOrderTaskManager.this.backgroundTasks.remove(delBackReadOrderTask.getTaskKey());
                        }
                    }
                }
            }
        });
    }
}
