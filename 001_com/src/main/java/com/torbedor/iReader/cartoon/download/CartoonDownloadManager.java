/*
 * A process-wide singleton that keeps one DownloadTaskQueue per cartoon id and routes most
 * download actions to it. Public calls wrap a request in a TaskAction with a numeric type and pass
 * it to dispatchAction. dispatchAction creates the queue on first use and calls handleAction.
 * Action types 2, 7 and 17 are gated first: when mobile data is not yet allowed and
 * Device.getNetType() is not 3, a confirmation dialog is shown, and the action is replayed only if
 * the user continues. Tasks report back through the notify methods, which broadcast a
 * CartoonDownloadResult via APP.sendMessage. Methods lock both the manager and the map, and the
 * static mobileDataAllowed is shared state that the dialog sets.
 */
package com.torbedor.iReader.cartoon.download;

import android.content.DialogInterface;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.DownloadTaskQueue.TaskAction;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CartoonDownloadManager {

    /**
     * 允许进行3G／2G／EDGE下载
     */
    public static boolean mobileDataAllowed = false;

    private static CartoonDownloadManager instance;

    /**
     * Queues keyed by cartoon id. The LinkedHashMap keeps first-dispatch order, which is the order
     * waitAll, pauseAllTasks and clearAll visit. Access is also guarded by the map's own monitor.
     */
    private final LinkedHashMap<String, DownloadTaskQueue> taskers = new LinkedHashMap<String, DownloadTaskQueue>();

    private CartoonDownloadManager() {
    }

    public static CartoonDownloadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonDownloadManager.class) {
                if (instance == null) {
                    instance = new CartoonDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Cancel all tasks to  the cartoon and reset the download queue
     */
    public synchronized void cancelTask(String cartoonId) {
        synchronized (taskers) {
            // Removes and releases the queue directly, with no action dispatch and no network
            // check. A later action for the same id builds a fresh queue in dispatchAction.
            DownloadTaskQueue tasker = taskers.remove(cartoonId);
            if (tasker != null) {
                tasker.release();
            }
        }
    }

    /**
     * 创建下载任务
     */
    public synchronized CartoonDownloadTask createTask(String cartoonId, int paintId, String feeUrl, String downloadHeadUrl) {
        // Only builds the task. Nothing is queued until the task is passed to startDownload or
        // addRequests.
        return new CartoonDownloadTask(cartoonId, paintId, feeUrl, downloadHeadUrl);
    }

    /**
     * 创建下载任务
     */
    public synchronized CartoonDownloadTask createTask(String cartoonId, int paintId, String downloadUrl) {
        return new CartoonDownloadTask(cartoonId, paintId, downloadUrl);
    }

    /**
     * 下载漫画
     *
     * @param cartoonId 漫画id
     */
    public synchronized void startDownload(String cartoonId, ArrayList<CartoonDownloadTask> requests, int donwloadStatus) {
        // An empty id or an empty request list is dropped in enqueueTasks, with no notification.
        enqueueTasks(cartoonId, requests, donwloadStatus);
    }

    /**
     * Gets the requests included current state to the cartoon
     *
     * @param cartoonId Cartoon ID
     * @return Download task request list
     */
    public synchronized ArrayList<CartoonDownloadTask> getRequests(String cartoonId) {
        ArrayList<CartoonDownloadTask> result = null;
        synchronized (taskers) {
            if (taskers.containsKey(cartoonId)) {
                DownloadTaskQueue tasker = taskers.get(cartoonId);
                if (tasker != null) {
                    // Null when the cartoon has no queue, so callers must check for null;
                    // otherwise this is the queue's unfinished tasks.
                    result = tasker.getUnfinishedTasks();
                }
            }
        }
        return result;
    }

    /**
     * Gets the requests included current state to the cartoon
     *
     * @return Download task request list
     */
    public synchronized ArrayList<CartoonDownloadTask> getAllRequests() {
        // Gathers the unfinished tasks of every queue in map order, then re-sorts them with
        // CartoonUtil.sortDownloadItems, so the result does not follow queue order.
        ArrayList<CartoonDownloadTask> result = new ArrayList<CartoonDownloadTask>();
        synchronized (taskers) {
            for (Map.Entry<String, DownloadTaskQueue> entry : taskers.entrySet()) {
                DownloadTaskQueue tasker = entry.getValue();
                if (tasker != null && tasker.getUnfinishedTasks() != null) {
                    result.addAll(tasker.getUnfinishedTasks());
                }
            }
        }
        //排序
        CartoonUtil.sortDownloadItems(result);
        return result;
    }

    /**
     * 获取漫画正在下载的章节数量
     *
     * @return 正在下载的章节数量
     */
    public synchronized int getTaskCount() {
        int size = 0;
        synchronized (taskers) {
            for (Map.Entry<String, DownloadTaskQueue> entry : taskers.entrySet()) {
                DownloadTaskQueue tasker = entry.getValue();
                if (tasker != null && tasker.getUnfinishedTasks() != null) {
                    // Adds downloading and waiting counts per queue. Example: a queue with 1
                    // downloading and 4 waiting adds 5; queues whose unfinished list is null add
                    // nothing.
                    size = size + tasker.countDownloading();//下载中或下载暂停的
                    size = size + tasker.countWaiting();//待下载的
                }
            }
        }
        return size;
    }

    /**
     * 章节是否正在下载列表
     *
     * @param cartoonId 漫画id
     * @param paintId   章节id
     * @return true:下载中；false:未下载中，可能状态有下载完成，下载失败，下载暂停等
     */
    public synchronized boolean isPaintDownloading(String cartoonId, int paintId) {
        boolean is = false;
        synchronized (taskers) {
            // True only when the cartoon already has a queue and that queue reports containing the
            // chapter id.
            if (taskers.containsKey(cartoonId)) {
                DownloadTaskQueue tasker = taskers.get(cartoonId);
                if (tasker != null && tasker.containsTask(paintId)) {
                    is = true;
                }
            }
        }
        return is;
    }


    /**
     * 添加任务到漫画的下载列表中，此列表包含已完成的任务，不影响正在下载的任务，并且会接着下载
     *
     * @param cartoonId 漫画id
     * @param tasks     任务列表
     */
    public synchronized void addRequests(String cartoonId, ArrayList<CartoonDownloadTask> tasks) {
        // Type 8 is not one of the network-gated types in dispatchAction, so adding requests never
        // opens the mobile-data dialog.
        TaskAction action = new TaskAction();
        action.type = 8;
        action.tasks = tasks;
        dispatchAction(cartoonId, action);
    }

    /**
     * 漫画的下载任务进入等待下载
     *
     * @param cartoonId Cartoon ID
     */
    public synchronized void waitCartoon(String cartoonId) {
        // Type 2 is network-gated: without mobile permission on a network type other than 3, it
        // waits for the dialog before reaching the queue.
        TaskAction action = new TaskAction();
        action.type = 2;
        dispatchAction(cartoonId, action);
    }

    /**
     * 暂停漫画的下载任务
     *
     * @param cartoonId Cartoon ID
     */
    public synchronized void pauseCartoon(String cartoonId) {
        // Type 3 reaches the queue with no network check. That is what lets the dialog's cancel
        // path pause everything without opening the dialog again.
        TaskAction action = new TaskAction();
        action.type = 3;
        dispatchAction(cartoonId, action);
    }

    /**
     * 开始下载漫画的某一章节
     *
     * @param cartoonId Cartoon ID
     * @param paintId   漫画章节ID
     */
    public synchronized void startPaint(String cartoonId, int paintId) {
        // Type 7 carries the chapter id and is gated like type 2.
        TaskAction action = new TaskAction();
        action.type = 7;
        action.paintId = paintId;
        dispatchAction(cartoonId, action);
    }

    /**
     * 取消漫画下载任务
     *
     * @param cartoonId 漫画id
     */
    public synchronized void cancelPaint(String cartoonId, int paintId) {
        TaskAction action = new TaskAction();
        // Type 4 carries the chapter id and is not gated, so a cancel is never held back by the
        // dialog.
        action.type = 4;
        action.paintId = paintId;
        dispatchAction(cartoonId, action);
    }

    /**
     * 初始化漫画下载任务 初始化为等待下载状态
     *
     * @param cartoonId 漫画id
     */
    public synchronized void resetCartoon(String cartoonId) {
        synchronized (taskers) {
            // Skips dispatchAction and the network check and calls startNextWaiting directly. An
            // unknown id does nothing.
            if (taskers.containsKey(cartoonId)) {
                DownloadTaskQueue tasker = taskers.get(cartoonId);
                if (tasker != null && tasker.getUnfinishedTasks() != null) {
                    tasker.startNextWaiting();
                }
            }
        }
    }

    /**
     * 获取API使用
     */
    public synchronized int getUnfinishedCount(String id) {
        synchronized (taskers) {
            int count = 0;
            if (taskers.containsKey(id)) {
                DownloadTaskQueue tasker = taskers.get(id);
                // An unknown id yields 0.
                count = tasker.countUnfinished();
            }
            return count;
        }
    }

    /**
     * 获取漫画某章节的下载信息
     *
     * @param bookId  漫画ID
     * @param paintId 章节ID
     * @return 下载信息或者null
     */
    public synchronized DOWNLOAD_INFO getDownloadInfo(String bookId, int paintId) {
        DOWNLOAD_INFO mInfo = null;
        // A null or empty id returns null, as does an id with no queue.
        if (bookId != null && !bookId.equals("")) {
            if (taskers.containsKey(bookId)) {
                DownloadTaskQueue tasksThread = taskers.get(bookId);
                mInfo = tasksThread.getDownloadInfo(paintId);
            }
        }
        return mInfo;
    }

    /**
     * 停止漫画下载，释放资源
     *
     * @param cartoonId 漫画id
     */
    public synchronized void stopCartoon(String cartoonId) {
        TaskAction action = new TaskAction();
        // Type 5 is sent to the queue; unlike cancelTask, the queue stays in the map.
        action.type = 5;
        dispatchAction(cartoonId, action);
    }

    /**
     * 点击下载按钮 无网络或网络状态不好点击“重试”继续下载
     */
    public synchronized void finishPaint(CartoonDownloadResult result) {
        if (result != null) {
            TaskAction action = new TaskAction();
            // Sends type 9 with the chapter id taken from the result. A null result is ignored.
            action.type = 9;
            action.paintId = result.mPaintId;
            dispatchAction(result.mCartoonId, action);
        }
    }

    /**
     * 漫画阅读界面下载
     *
     * @param result 漫画下载数据封装类
     */
    public synchronized void retryPaint(CartoonDownloadResult result) {
        if (result != null) {
            TaskAction action = new TaskAction();
            // Sends the same action as retryCartoon for result.mCartoonId; the result's chapter id
            // is not passed on.
            action.type = 17;
            dispatchAction(result.mCartoonId, action);
        }
    }

    /**
     * 漫画阅读界面下载整本漫画
     *
     * @param bookId 漫画id
     */
    public synchronized void retryCartoon(String bookId) {
        // A null or empty id is ignored.
        if (!StringUtil.isEmpty(bookId)) {
            TaskAction action = new TaskAction();
            action.type = 17;
            dispatchAction(bookId, action);
        }
    }

    protected void notifyStarted(CartoonDownloadTask tasker) {
        // Each notify method posts a fixed message code with a CartoonDownloadResult holding the
        // task's ids and current DOWNLOAD_INFO; receivers tell events apart by the code.
        APP.sendMessage(910004, new CartoonDownloadResult(tasker.cartoonId,
                tasker.paintId, tasker.getDownloadInfo()));
    }

    protected void notifyError(CartoonDownloadTask tasker) {
        APP.sendMessage(910006, new CartoonDownloadResult(tasker.cartoonId,
                tasker.paintId, tasker.getDownloadInfo()));
    }

    protected void notifyWaiting(CartoonDownloadTask tasker) {
        APP.sendMessage(910003, new CartoonDownloadResult(tasker.cartoonId,
                tasker.paintId, tasker.getDownloadInfo()));
    }

    protected void notifyFinished(CartoonDownloadTask tasker) {
        APP.sendMessage(910005, new CartoonDownloadResult(tasker.cartoonId,
                tasker.paintId, tasker.getDownloadInfo()));
    }

    /**
     * 下载请求进入下载队列
     *
     * @param cartoonId 漫画id
     * @param requests  下载章节列表
     */
    private void enqueueTasks(String cartoonId, ArrayList<CartoonDownloadTask> requests, int donwloadStatus) {
        // Type 1 also carries the caller's download status, which the queue receives along with
        // the tasks.
        if (cartoonId == null || cartoonId.equals("")) {
            return;
        }

        int size = requests == null ? 0 : requests.size();
        if (size == 0) return;

        TaskAction action = new TaskAction();
        action.type = 1;
        action.tasks = requests;
        action.downloadStatus = donwloadStatus;
        dispatchAction(cartoonId, action);
    }

    private void dispatchAction(final String bookId, final TaskAction action) {
        if (action != null) {
            // Only types 2, 7 and 17 are checked against the network; every other type goes
            // straight to the queue below.
            switch (action.type) {
                case 2:
                case 7:
                case 17: {
                    //未允许走流量下载时，非wifi需先确认
                    if (!mobileDataAllowed) {
                        // Example: with permission off and net -1, a toast is shown and, since -1
                        // is also not 3, the dialog is still requested and the action is deferred.
                        // With net 3 the action proceeds at once.
                        int net = Device.getNetType();
                        if (net == -1) {
                            APP.showToast(R.string.reminder_update_fail);
                        }
                        if (net != 3) {
                            // The replay calls dispatchAction with the same action. The yes
                            // handler has already set mobileDataAllowed by then, so the gate is
                            // skipped and no second dialog appears.
                            confirmMobileDownload(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchAction(bookId, action);
                                }
                            });
                            // The action is dropped here unless the user continues. The cancel and
                            // dismiss paths pause all tasks instead.
                            return;
                        }
                    }
                    break;
                }
            }
            synchronized (taskers) {
                // Queues are created on the first action for an id. Even a pause or cancel for an
                // unknown id therefore leaves an empty queue in the map.
                if (!taskers.containsKey(bookId)) {
                    DownloadTaskQueue thread = new DownloadTaskQueue(bookId);
                    taskers.put(bookId, thread);
                }
                DownloadTaskQueue task = taskers.get(bookId);
                if (task != null) {
                    task.handleAction(action);
                }
            }
        }
    }

    /**
     * 判断网络状态后让所有下载任务进入等待下载
     */
    public void startAll() {
        // Unlike dispatchAction, a -1 network type stops here with a toast and no dialog.
        int net = Device.getNetType();
        if (net == -1) {
            APP.showToast(R.string.reminder_update_fail);
        } else {
            if (net != 3) {//是否是wifi
                //不允许走流量则先弹框确认
                if (!mobileDataAllowed) {
                    // After confirmation, waitAll dispatches type 2 per cartoon; these actions
                    // pass the gate because mobileDataAllowed has just been set.
                    confirmMobileDownload(new Runnable() {
                        @Override
                        public void run() {
                            waitAll();
                        }
                    });
                } else {
                    //允许走流量则继续下载
                    waitAll();
                }
            } else {//wifi状态直接下载
                waitAll();
            }
        }
    }

    /**
     * 所有漫画的下载任务进入等待下载
     */
    public synchronized void waitAll() {
        synchronized (taskers) {
            // Calls waitCartoon while holding the taskers lock. dispatchAction takes the same lock
            // again, which Java monitors allow on the same thread.
            for (Map.Entry<String, DownloadTaskQueue> entry : taskers.entrySet()) {
                DownloadTaskQueue tasker = entry.getValue();
                if (tasker != null && tasker.getUnfinishedTasks() != null) {
                    String cartoonId = tasker.getCartoonId();
                    waitCartoon(cartoonId);
                }
            }
        }
    }

    /**
     * 暂停下载 取消提示框时使用 避免死循环
     */
    public synchronized void pauseAllTasks() {
        // Pause actions are not network-gated, so this can run from the dialog's handlers without
        // reopening the dialog.
        synchronized (taskers) {
            for (Map.Entry<String, DownloadTaskQueue> entry : taskers.entrySet()) {
                DownloadTaskQueue tasker = entry.getValue();
                if (tasker != null && tasker.getUnfinishedTasks() != null) {
                    String cartoonId = tasker.getCartoonId();
                    pauseCartoon(cartoonId);
                }
            }
        }
    }

    /**
     * 停止所有下载任务
     */
    public synchronized void clearAll() {
        synchronized (taskers) {
            // Every entry is removed through the iterator, including queues whose unfinished list
            // is null. Stop, release and head-cache removal happen only for the others, and the
            // cache removal runs on the thread pool, so it can finish after this method returns.
            Iterator<Map.Entry<String, DownloadTaskQueue>> it = taskers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTaskQueue> entry = it.next();
                DownloadTaskQueue tasker = entry.getValue();
                if (tasker != null && tasker.getUnfinishedTasks() != null) {
                    final String cartoonId = tasker.getCartoonId();
                    stopCartoon(cartoonId);
                    tasker.release();
                    ThreadPoolHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            PaintHeadCache.getInstance().removeCartoon(cartoonId);
                        }
                    });
                }
                it.remove(); //使用迭代器的remove()方法删除元素
            }
        }
    }

    /**
     * 取消漫画某章节的下载，并从缓存中移除该章节
     *
     * @param cartoonId 漫画id
     * @param paintId   章节id
     */
    public synchronized void skipPaint(final String cartoonId, final int paintId) {
        synchronized (taskers) {
            // Finds the queue by comparing each queue's cartoon id rather than by key lookup. A
            // match gets a type 4 cancel, then the chapter is removed from PaintHeadCache and the
            // cache is saved on a pool thread.
            Iterator<Map.Entry<String, DownloadTaskQueue>> it = taskers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadTaskQueue> entry = it.next();
                DownloadTaskQueue tasker = entry.getValue();
                if (tasker != null) {
                    if (tasker.getCartoonId() != null &&
                            tasker.getCartoonId().equals(cartoonId)) {
                        cancelPaint(cartoonId, paintId);
                        ThreadPoolHelper.execute(new Runnable() {
                            @Override
                            public void run() {
                                PaintHeadCache.getInstance().removeChapter(cartoonId, paintId);
                                PaintHeadCache.getInstance().save(cartoonId);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 是否确认走流量下载
     */
    public void confirmMobileDownload(final Runnable runnable) {
        // A one-element array lets the footer and dismiss listeners share the yes flag.
        final boolean[] isButtonYesClicked = {
                false
        };
        // The dialog is built on the application handler. With no current ActivityBase the request
        // is dropped and the runnable never runs.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof ActivityBase)) {
                    return;
                }
                ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int event, Object obj) {
                        // Event 12 pauses everything. Event 11 marks yes, enables mobile data and
                        // runs the deferred action unless the network type is then -1. Other
                        // events do nothing here, and dismissal without yes pauses all tasks.
                        if (event == 12) {
                            pauseAllTasks();
                        } else {
                            boolean isYesClick = event == 11;
                            if (isYesClick) {
                                isButtonYesClicked[0] = true;
                                mobileDataAllowed = true;// 允许走流量下载
                                int net = Device.getNetType();
                                if (net == -1) {
                                    APP.showToast(R.string.reminder_update_fail);
                                } else if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        }
                    }
                });

                ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setDismissListener(new IDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog, Object obj) {
                        if (!isButtonYesClicked[0]) {
                            // 如果没有点击“确定”，则暂停所有的下载任务
                            pauseAllTasks();
                        }
                    }
                });

                ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi),
                        APP.getString(R.string.ask_tital), "取消", "继续下载", true, true);
            }
        });
    }


}
