/*
 * Singleton that records reading time and feature flags per account and uploads them. While no
 * upload is running, new records go straight to ReadTaskManager. While the uploading flag is set,
 * they wait in three in-memory queues, and flushQueues writes them out and clears the flag once
 * the upload ends. An upload builds JSON from the stored data, posts it, and on a success reply
 * replaces the stored data with the uploaded snapshot before flushing. addReadTask splits time
 * that crosses midnight between today and yesterday.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.ReadTaskManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel2;
import com.torbedor.net.HttpCallback;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TaskMgr {
    public static final String TAG  = "TaskMgr";
    private static TaskMgr instance = new TaskMgr();
    private Queue<ReadTask>      todayTaskQueue;//今日阅读任务队列，待插入今日阅读任务表
    private Queue<ReadTask>      historyTaskQueue;//历史阅读任务队列，待插入历史阅读任务表
    private Queue<FeatureTask>   featureTaskQueue;//特征队列，待插入特征表
    /**
     * volatile so pool threads see changes; it is set in the upload runnable and cleared only in
     * flushQueues.
     */
    private volatile boolean uploading;//阅读任务提交到服务器的任务进行中

    private TaskMgr() {
        todayTaskQueue = new LinkedList<>();
        historyTaskQueue = new LinkedList<>();
        featureTaskQueue = new LinkedList<>();
    }

    public static TaskMgr getInstance() {
        return instance;
    }

    /**
     * 添加一个特征任务
     *
     * @param featureId 合并的FeatureId
     */
    public void addFeatureTask(int featureId) {
        Date date = new Date(DATE.getFixedTimeStamp());
        FeatureTask task = new FeatureTask(date, ReadTaskManager.FEATURE_COLUMNS.length);
        try {
            // The featureId is decoded into a word index and a bit number, and a value that fails
            // these checks throws and is logged, so nothing is saved.
            int bit = TaskUploadData.checkFeatureId(featureId);
            int index = TaskUploadData.checkFeatureIndex(featureId);
            task.setFeatureBit(index, bit);
            // The dispatch method tests the flag again under the lock, so a task is queued only if
            // an upload is still running.
            dispatchFeatureTask(task, uploading);// 不上传时才更新表
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage());
        }
    }

    /**
     * 添加阅读任务
     *
     * @param bookId   书籍 id
     * @param duration 阅读时长 s
     */
    public void addReadTask(String bookId, final String format, final int duration, final String resType) {
        final String account = Account.getInstance().getUserName();
        // Time for a logged-out user is dropped.
        if (TextUtils.isEmpty(account)) {
            return;//未登录，不上传
        }
        final String bid = TextUtils.isEmpty(bookId) ? "0" : bookId;
        ThreadPoolHelper.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    long currentMills = getCurrentTimestamp();
                    Date today = new Date(currentMills);
                    /**
                     * 拆分今日和昨日阅读时间
                     */
                    int todayDuration = duration;
                    int yesterdayDuration = 0;
                    // Seconds since the start of the day: 600 at ten minutes past midnight.
                    int todaySpend = (int) ((currentMills - DATE.getDayBegin(currentMills)) / 1000);
                    ReadTask todayReadTask = new ReadTask(today, account, bid, resType, format, duration);
                    // When no upload is running, the stored total for today is added so the cap
                    // below covers the whole day. During an upload, only the new duration is used.
                    if (!uploading) {
                        todayDuration += ReadTaskManager.getInstance().getTodayDecodedDuration(todayReadTask);
                    }
                    //将今日阅读时间封装成任务对象，如果跨天，超出部分拆分为昨日的阅读时间
                    if (todayDuration > todaySpend) {
                        todayReadTask.setReadTime(todaySpend);
                        todayReadTask.setDuration(TaskUploadData.encodeDuration(todaySpend));
                        yesterdayDuration = todayDuration - todaySpend;
                    } else {
                        todayReadTask.setReadTime(todayDuration);
                        todayReadTask.setDuration(TaskUploadData.encodeDuration(todayDuration));
                    }
                    /**
                     * 今日阅读时间加入阅读时间任务表，待上传
                     */
                    dispatchTodayTask(todayReadTask, uploading);// 不上传时才更新表
                    /**
                     * 昨日阅读时间加入阅读时间任务表，待上传
                     */
                    if (yesterdayDuration != 0) {
                        // Yesterday is 24 hours earlier. This task also goes through
                        // dispatchTodayTask, and its own date keeps it apart from today's task.
                        Date yesterday = new Date(currentMills - 86400000L);
                        ReadTask yesterdayReadTask = new ReadTask(yesterday, account, bid, resType, format, yesterdayDuration);
                        dispatchTodayTask(yesterdayReadTask, uploading);// 不上传时才更新表
                    }
                    /**
                     * 在统计表中记录当日阅读时间
                     */
                    int i = duration > todaySpend ? todaySpend : duration;//最坏情况下，加上所有时间也不会超过todaySpend
                    ReadTask todayAccumalateTask = new ReadTask(today, account, bid, resType, format, i);
                    ReadTaskManager.getInstance().updateTodayAccumulateDuration(todayAccumalateTask);
                } catch (Throwable e) {
                    LOG.E(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 上传阅读时间
     */
    public void uploadTasks() {
        String account = Account.getInstance().getUserName();
        uploadTasks(account);
    }

    /**
     * 判断该账号的阅读时间是不是需要上传
     */
    public void uploadTasks(final String account) {
        // This check avoids scheduling at all, and the worker repeats it because another runnable
        // may have set the flag in the meantime.
        if (uploading || TextUtils.isEmpty(account)) {
            return;//上一次上传未完成，不要重复上传
        }
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (uploading || TextUtils.isEmpty(account)) {
                    return;//上一次上传未完成，不要重复上传
                }
                uploading = true;
                uploadAccountTasks(account);
            }
        });
    }

    private void uploadAccountTasks(final String account) {
        try {
            // Captured before the request, so the snapshot clears data relative to the date at the
            // start of the upload.
            String today = Util.getTimeFormatStr(new Date(getCurrentTimestamp()), "yyyy-MM-dd");
            final String postJson = TaskUploadData.buildUploadJson(account);
            // With nothing to send, flushQueues still runs so the flag is cleared.
            if (TextUtils.isEmpty(postJson)) {//没有任务需要提交
                flushQueues();
                LOG.I(TAG, "postJson is empty");
                return;
            }
            LOG.I(TAG, "postJson \n" + postJson);
            Map<String, String> postdata = TaskUploadData.buildPostData(account, postJson);
            HttpChannel2 mChannel = new HttpChannel2(new HttpCallback() {
                @Override
                public void onHttpEvent(int event, Object data) {
                    switch (event) {
                        // Event 0 is treated as failure, and event 5 carries the response text.
                        case 0:
                            flushQueues();
                            LOG.E(TAG, "doUpload fail");
                            break;
                        case 5:
                            // The snapshot is saved only on a success reply, but the queues are
                            // flushed either way.
                            if (TaskUploadData.isUploadSuccess((String) data)) {
                                //提交成功，清理已上传的数据并写入本次上传的阅读时间，然后将队列中的数据刷入
                                saveUploadSnapshot(account, today, postJson);
                            }
                            flushQueues();
                            LOG.I(TAG, "do Uploading success\n");
                            break;
                    }
                }
            });
            mChannel.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_TASK_REPORT), postdata);
            LOG.I(TAG, "do Uploading");
        } catch (Exception e) {
            // A failure before or during posting also flushes the queues, so the flag does not
            // stay set.
            flushQueues();
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    /**
     * Synchronized with flushQueues: once a flush has cleared the flag under the lock, a later
     * dispatch writes directly instead of queueing into already drained queues.
     */
    private synchronized void dispatchFeatureTask(FeatureTask task, boolean toQueue) {
        if (toQueue && uploading) {
            featureTaskQueue.add(task);
        } else {
            ReadTaskManager.getInstance().saveFeatureTask(task);
        }
    }

    private synchronized void dispatchReadTask(ReadTask task, boolean toQueue) {
        if (toQueue && uploading) {
            historyTaskQueue.add(task);
        } else {
            ReadTaskManager.getInstance().saveHistoryDuration(task);
        }
    }

    private synchronized void dispatchTodayTask(ReadTask task, boolean toQueue) {
        if (toQueue && uploading) {
            todayTaskQueue.add(task);
        } else {
            ReadTaskManager.getInstance().updateTodayDuration(task);
        }
    }

    /**
     * Drains today tasks, then history tasks, then feature tasks, each with toQueue false so it
     * goes to the database, and clears the flag only after draining while still holding the lock.
     */
    private synchronized void flushQueues() {
        ReadTask todayReadTask;
        while ((todayReadTask = todayTaskQueue.poll()) != null) {
            dispatchTodayTask(todayReadTask, false);
        }
        ReadTask histroyReadTask;
        while ((histroyReadTask = historyTaskQueue.poll()) != null) {
            dispatchReadTask(histroyReadTask, false);
        }
        FeatureTask featureTask;
        while ((featureTask = featureTaskQueue.poll()) != null) {
            dispatchFeatureTask(featureTask, false);
        }
        uploading = false;
    }

    private void saveUploadSnapshot(String savedAccount, String savedDateString, String savedPostJsonString) {
        // Stale data is cleared first and the uploaded JSON is imported afterwards for the
        // account.
        ReadTaskManager.getInstance().clearStaleData(savedDateString);
        ReadTaskManager.getInstance().importReadTimeJson(savedPostJsonString, savedAccount);
        LOG.I(TAG, "task.db clear");
    }

    private long getCurrentTimestamp() {
        return DATE.getFixedTimeStamp();
    }
}
