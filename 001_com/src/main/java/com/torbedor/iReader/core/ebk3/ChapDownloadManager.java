/*
 * Manages single-chapter downloads for EBK3 books, with at most one running at a time as limited
 * by getMaxRunning. requestChap starts foreground chapters at once. It queues background chapters
 * in waitingTasks, and startNextWaiting drains that queue in insertion order. Both routes register
 * a ChapDownload with the base manager and hand it to FeeManager with a URL from buildFeeUrl. The
 * startChapTask variants bypass the queue and start or fee-gate a task directly. minFeeChapIds
 * records each book's first paid chapter, so queued background chapters at or beyond it are
 * dropped. Public entry points are synchronized on the singleton, which guards the queue and the
 * foreground flag.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.BaseDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 章节下载管理类
 *
 */
public class ChapDownloadManager extends BaseDownloadManager {
    
    /**
     * Created on first getInstance call; creation happens inside a class lock so only one instance
     * is built.
     */
    private static ChapDownloadManager instance = null;

    // 是否前台下载
    private boolean foreground = false;

    // 等待的下载队列
    private Map<String, WaitInfo> waitingTasks = new LinkedHashMap<String, WaitInfo>();
    
    // 最大并发数
    private static final int MAX_CONCURRENT = 1;
    
    // 后台模式
    public static final int TYPE_BACKGROUND = 1;
    
    // 前台模式
    public static final int TYPE_FOREGROUND = 0;

    /**
     * Maps bookID to the lowest chapter ID known to need payment; a missing key and a stored 0
     * both read back as 0, meaning unknown.
     */
    private SparseIntArray minFeeChapIds = new SparseIntArray();
    
    /**
     * One queued background request, keyed in waitingTasks by its chapter path.
     */
    private class WaitInfo {
        public int bookID;
        public int chapID;
        public int downloadType;
    }
    
    private ChapDownloadManager() {
        initialize();
    }
    
    public static ChapDownloadManager getInstance() {
        synchronized (ChapDownloadManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new ChapDownloadManager();
        }
        return instance;
    }
    
    @Override
    public int getMaxRunning() {
        return MAX_CONCURRENT;
    }

    /**
     * 记录第一个需要付费的章节ID
     *
     * @param bookID
     * @param minFeeChapID
     */
    public void recordMinFeeChapId(int bookID, int minFeeChapID) {
        // Keeps only the smallest ID seen. For book 7, recording 12 and then 20 leaves 12, and
        // recording 5 afterwards lowers it to 5.
        int currChapID = getMinFeeChapId(bookID);
        // A value of 0 means nothing is recorded yet, so any ID is accepted then.
        if (currChapID == 0 || (minFeeChapID < currChapID)) {
            minFeeChapIds.put(bookID, minFeeChapID);
        }
    }

    /**
     * 获取第一个需要付费的章节ID
     *
     * @param bookID
     * @return
     */
    public int getMinFeeChapId(int bookID) {
        int currChapID = 0;
        // The lookup is guarded so an absent book yields 0 rather than the array's default.
        if (minFeeChapIds.indexOfKey(bookID) >= 0) {
            currChapID = minFeeChapIds.get(bookID);
        }
        return currChapID;
    }

    /**
     * 请求下载章节(获取等待状态)
     * 
     * @param bookID
     * @param chapID
     * @return 章节路径(返回之后， 若章节未下载好，则需自行判断何时再取一次章节)
     */
    public synchronized String requestChap(int bookID, int chapID, int downloadType) {
        // Marks the manager as serving a reader request; the startChapTask methods reset this to
        // false.
        foreground = true;
        String chapPathName = PATH.getChapPathName(bookID, chapID);
        // A foreground request cancels any cache-manager task for the same path, so the two
        // managers do not fetch one chapter twice.
        if (downloadType == TYPE_FOREGROUND) {
            ChapCacheManager.getInstance().cancelTask(chapPathName);
        }
        // Nothing is done when the file is already on disk or a task for the path is registered;
        // the path is still returned, and the caller must poll for the file.
        if (!FILE.isExist(chapPathName) && !containsTask(chapPathName)) {
            // A chapter that is already waiting is promoted to an immediate fee-gated task only
            // for foreground requests; a repeated background request leaves it queued.
            if (waitingTasks.containsKey(chapPathName)) {
                if (downloadType == TYPE_FOREGROUND) {
                    //更新等待任务的下载模式
                    startWaitingTask(chapPathName);
                }
                LOG.I("chap", "isHaveTask:" + chapPathName);
            } else {
                // Background requests only join the queue; foreground requests are registered and
                // passed to FeeManager at once, with 4 as the third argument.
                if (downloadType != TYPE_FOREGROUND) {
                    WaitInfo waitInfo = new WaitInfo();
                    waitInfo.bookID = bookID;
                    waitInfo.chapID = chapID;
                    waitInfo.downloadType = downloadType;
                    waitingTasks.put(chapPathName, waitInfo);
                } else {
                    if (addTask(bookID, chapID, "", null)) {
                        FeeManager.getInstance().startTask(buildFeeUrl(bookID, chapID), chapPathName, 4);
                    }
                }

                // A queued chapter starts here only if no task is running, because MAX_CONCURRENT
                // is 1.
                startNextWaiting();
            }
        }
        return chapPathName;
    }

    /**
     * 启动下一章下载任务
     */
    public synchronized void startNextWaiting() {
        LOG.I("chap", "waiting count:" + waitingTasks.size());
        if (waitingTasks.isEmpty()) {
            return;
        }
        // Each call starts at most one queued chapter, and only when the running count is below
        // the limit.
        if (getRunningCount() < getMaxRunning()) {
            LOG.I("chap", "waiting start");
            // LinkedHashMap iterates in insertion order, so the oldest queued chapter is taken
            // first.
            String chapPathName = waitingTasks.keySet().iterator().next();
            WaitInfo waitInfo = waitingTasks.get(chapPathName);
            // The entry is removed before it is checked, so a chapter that already exists on disk
            // or already has a task is simply dropped from the queue.
            waitingTasks.remove(chapPathName);
            if (!FILE.isExist(chapPathName)) {
                if (containsTask(chapPathName)) {
                    LOG.E("chap", "startNextWaitingTask:" + getDownloadInfo(chapPathName));
                } else {
                    int bookID = waitInfo.bookID;
                    int chapID = waitInfo.chapID;

                    int minFeeChapID = getMinFeeChapId(bookID);
                    // With a known first paid chapter of 10, queued chapter 12 is not started, and
                    // every background entry for that book is purged instead.
                    if ((minFeeChapID > 0) && (chapID >= minFeeChapID)) {
                        removeWaitingByBook(bookID, TYPE_BACKGROUND);
                    } else {
                        if (addTask(bookID, chapID, "", null)) {
                            FeeManager.getInstance().startTask(buildFeeUrl(bookID, chapID), chapPathName, 3);
                        }
                    }
                }
            }
        } else {
            LOG.I("chap", "runing count:" + getRunningCount());
        }
    }
    
    /**
     * 指定等待下载队列中的某个任务改为前台下载模式进行下载
     * 
     * @param chapPathName
     */
    private void startWaitingTask(String chapPathName) {
        // Moves a queued chapter straight into a fee-gated task with the same third argument (4)
        // as a fresh foreground request; nothing happens if the path is no longer queued.
        WaitInfo waitInfo = waitingTasks.get(chapPathName);
        if (waitInfo != null) {
            waitingTasks.remove(chapPathName);
            int bookID = waitInfo.bookID;
            int chapID = waitInfo.chapID;
            if (addTask(bookID, chapID, "", null)) {
                FeeManager.getInstance().startTask(buildFeeUrl(bookID, chapID), chapPathName, 4);
            }
        }
    }

    /**
     * 开始下载章节
     * 
     * @param bookID
     * @param chapID
     * @param ebk3PathName
     * @param downloadURL
     * @return
     */
    public synchronized String startChapTask(int bookID, int chapID, String ebk3PathName, String downloadURL) {
        // Starts an unpaid chapter download directly, bypassing both the queue and FeeManager.
        foreground = false;
        String chapPathName = PATH.getChapPathName(bookID, chapID);
        if (!FILE.isExist(chapPathName)) {
            if (containsTask(chapPathName)) {
                LOG.E("chap", "startTask:" + getDownloadInfo(chapPathName));
            } else {
                ChapCacheManager.getInstance().cancelTask(chapPathName);
                ChapDownload task = new ChapDownload();
                task.init(bookID, chapID, downloadURL, ebk3PathName, chapPathName);
                // closeOpen is set here, while startChapTaskAutoOpen calls closeAutoOpen instead;
                // that is the only setup difference between the two.
                task.closeOpen();
                addTask(task);
                startTask(chapPathName);
            }
        }
        return chapPathName;
    }

    /**
     * 开始下载章节(需先缴费)
     *
     * @param bookID
     * @param chapID
     * @param ebk3PathName
     * @param feeURL
     * @param downloadURL
     * @return
     */
    public synchronized String startChapTaskWithFee(int bookID, int chapID, String ebk3PathName, String feeURL, String downloadURL) {
        foreground = false;
        String chapPathName = PATH.getChapPathName(bookID, chapID);
        if (!FILE.isExist(chapPathName)) {
            if (containsTask(chapPathName)) {
                LOG.E("chap", "startTask:" + getDownloadInfo(chapPathName));
            } else {
                ChapCacheManager.getInstance().cancelTask(chapPathName);
                String taskKey = PATH.getChapPathName(bookID, chapID);
                // The private addTask returns false when the file exists or a task is already
                // registered, and in that case neither the fee call nor the start happens.
                boolean addTaskSuccess = addTask(bookID, chapID, downloadURL, ebk3PathName);
                if (addTaskSuccess) {
                    // An empty or null fee URL means no payment step, so the task starts
                    // immediately; otherwise FeeManager receives the task key and handles the next
                    // step.
                    if (feeURL != null && feeURL.length() > 0) {
                        FeeManager.getInstance().startTask(URL.appendURLParam(feeURL), taskKey, 2);
                    } else {
                        startTask(taskKey);
                    }
                }
                chapPathName = taskKey;
            }
        }
        return chapPathName;
    }
    
    // 添加下载任务
    private boolean addTask(int bookID, int chapID, String downloadURL, String ebk3PathName) {
        // Builds the ChapDownload and registers it with the base manager without starting it;
        // queued and foreground paths pass an empty URL and a null EBK3 path here.
        String chapPathName = PATH.getChapPathName(bookID, chapID);
        if (!FILE.isExist(chapPathName)) {
            ChapDownload task = new ChapDownload();
            task.init(bookID, chapID, downloadURL, ebk3PathName, chapPathName);
            if (!containsTask(chapPathName)) {
                return addTask(task);
            }
        }
        return false;
    }

    /**
     * 获取缴费地址
     * 
     * @param bookID
     * @param chapID
     * @return
     */
    public String buildFeeUrl(int bookID, int chapID) {
        // The cp parameter is one higher than the local chapter ID. For example, bookID 100 and
        // chapID 4 give cp=5. save_assets is 1 only when the book is set to auto-order.
        String url = URL.appendURLParam(URL.URL_CHAP_FEE + bookID + "&cp=" + (chapID + 1) + "&rt=3"
                + FeeManager.getInstance().buildPayParams());
        //是否服务器缓存自动购买
        if (FeeManager.isAutoOrderBook(bookID)) {
            url += "&save_assets=1";
        } else {
            url += "&save_assets=0";
        }
        return url;
    }
    
    /**
     * 移除下载队列中的某个下载任务
     * 
     * @param chapPathName
     */
    public synchronized void removeWaiting(String chapPathName) {
        // Keys are unique, so at most one entry matches; the loop stops after removing it.
        Set<Entry<String, WaitInfo>> taskEntry = waitingTasks.entrySet();
        Iterator<Entry<String, WaitInfo>> iterator = taskEntry.iterator();
        while(iterator.hasNext()) {
            Entry<String, WaitInfo> entry = iterator.next();
            String tempKey = entry.getKey();
            if (tempKey != null && tempKey.equals(chapPathName)) {
                iterator.remove();
                break;
            }
        }
    }
    
    /**
     * 根据书籍编号移除下载队列中的某个下载任务
     * 
     * @param bookID
     * @param downloadType
     */
    public synchronized void removeWaitingByBook(int bookID, int downloadType) {
        Set<Entry<String, WaitInfo>> taskEntry = waitingTasks.entrySet();
        Iterator<Entry<String, WaitInfo>> iterator = taskEntry.iterator();
        while(iterator.hasNext()) {
            Entry<String, WaitInfo> entry = iterator.next();
            String chapPathName = entry.getKey();
            // The book ID is parsed back from each queued path, and only entries with the given
            // download type are removed through the iterator, which avoids a
            // ConcurrentModificationException during the loop.
            if (PATH.getBookIDByChapPathName(chapPathName) == bookID) {
                WaitInfo waitInfo = waitingTasks.get(chapPathName);
                if (waitInfo.downloadType == downloadType) {
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * 发送打开Ebk3章节消息(加载某章节)
     * 
     * @param bookPathName
     * @param chapID
     */
    public static void sendOpenBookMessage(String bookPathName, int chapID, boolean isLastRead) {
        // Posts message 110 to the app with the book path and chapter to open.
        Message msg = new Message();
        // 打开书籍消息
        msg.what = 110;
        Bundle bundle = new Bundle();
        bundle.putString("BookPathName", bookPathName);
        bundle.putInt("ChapID", chapID);
        // The OnlineRead flag is taken from isLastRead, and FromWeb is always set to true.
        bundle.putBoolean("OnlineRead", isLastRead);
        bundle.putBoolean("FromWeb", true);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }
    
    /**
     * 发送打开Ebk3消息(加载目录)
     * 
     * @param bookPathName
     */
    public static void sendBookPathMessage(String bookPathName) {
        Message msg = new Message();
        // 打开书籍消息
        msg.what = 110;
        Bundle bundle = new Bundle();
        bundle.putString("BookPathName", bookPathName);
        // A chapter ID of -1 asks the receiver to open the catalog rather than a chapter.
        bundle.putInt("ChapID", -1);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }
    
    /**
     * 显示可取消的Loading框
     * @param tip
     * @param chapPathName
     */
    public static void showCancelableProgress(String tip, final String chapPathName) {
        // The chapter path is given to the dialog as its parameter and returned to onCancel, which
        // cancels the matching download task.
        APP.showProgressDialog(tip, new APP.ProgressCancelListener() {
            
            @Override
            public void onCancel(Object param) {
                ChapDownloadManager.getInstance().cancelTask((String) param) ;
            }
        }, chapPathName);
    }

    /**
     * 判断是否前台下载
     *
     * @return
     */
    public boolean isForeground() {
        // Reflects only the most recent call: requestChap sets it to true and every startChapTask
        // variant sets it to false.
        return foreground;
    }

    /**
     * 开始下载章节，自动展示阅读
     * 
     * @param bookID
     * @param chapID
     * @param ebk3PathName
     * @param downloadURL
     * @return
     */
    public synchronized String startChapTaskAutoOpen(int bookID, int chapID, String ebk3PathName, String downloadURL) {
        foreground = false;
        String chapPathName = PATH.getChapPathName(bookID, chapID);
        // Unlike the other start methods, this one does not check for an existing file, so a
        // downloaded chapter is fetched again unless a task for it is already registered.
        if (containsTask(chapPathName)) {
            LOG.E("chap", "startTask:" + getDownloadInfo(chapPathName));
        } else {
            ChapCacheManager.getInstance().cancelTask(chapPathName);
            ChapDownload task = new ChapDownload();
            task.init(bookID, chapID, downloadURL, ebk3PathName, chapPathName);
            task.closeAutoOpen();
            addTask(task);
            startTask(chapPathName);
        }
        return chapPathName;
    }
}
