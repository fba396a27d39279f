/*
 * Keeps one shared registry of chapter head downloads keyed by head file path, plus a cache of
 * decoded heads keyed by the same path. Callers register a HeadDownloadTask with addTask, which
 * attaches the shared taskListener, and then run it with startTask. Once a download URL and result
 * are known, they come back through resolveTask or updateTaskAndGetPath, which call finishDownload
 * on the task. Whatever status the task reports, taskListener posts a result through
 * APP.sendMessage and removes the task from the map. On success it first decodes the head into the
 * cache.
 */
package com.torbedor.iReader.cartoon.download;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintLoader.CartoonHeader;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <br>类描述:	<b>CartoonHeadManager</b> 从后台下载漫画章节头文件信息
 */
public class CartoonHeadManager {

    /**
     * Lazily created singleton; getInstance is the only place that assigns it.
     */
    private static CartoonHeadManager  instance;
    /**
     * Attached to every task in addTask, so all registered head tasks report their outcome here.
     */
    private        DownloadStatusListener taskListener = new DownloadStatusListener() {

        @Override
        public void onTaskStatusChanged(int status, CartoonHeader header) {
            CartoonHeadResult cResult = null;
            switch (status) {
                case DownloadStatusListener.STATUS_SUCCESS:
                    // On success the head is decoded or taken from the cache, and the result is
                    // always posted with 910017, even when decoding fails and paint is null.
                    CartoonPaintHead paint = getOrDecodeHead(header.headPath);
                    sendHeadResult(header.feeType, header, paint);
                    break;
                case DownloadStatusListener.STATUS_FAILED:
                    // Failures are posted only for fee-type headers; free headers that fail send
                    // no message here.
                    if (CartoonUtil.isFeeType(header.feeType)) {
                        cResult = new CartoonHeadResult(header.feeType, header, null);
                        APP.sendMessage(910018, cResult);
                    }
                    break;
                case DownloadStatusListener.STATUS_CANCELLED:
                    if (CartoonUtil.isFeeType(header.feeType)) {
                        final CartoonHeadResult cResult2 = new CartoonHeadResult(header.feeType, header, null);
                        // Cancellation resets the read tip flag, then posts 910018 on the main
                        // looper after 400 ms, again only for fee-type headers.
                        ActivityCartoon.setReadTipShown(false);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                APP.sendMessage(910018, cResult2);
                            }
                        }, 400);
                    }
                    break;
            }
            // Runs for every status, so a finished, failed or cancelled task leaves the map; it
            // does nothing if resolveTask or cancelTask already removed the entry.
            removeTask(header.headPath);
        }
    };

    /**
     * A paint id in this set makes HeadDownloadTask download even when the head file already
     * exists; HeadDownloadTask removes the id once it starts the HTTP request. A plain HashSet,
     * not guarded by any lock in this class.
     */
    public  Set<Integer> pendingPaintIds = new HashSet<>();
    // 从后台下载的漫画章节列表
    private ConcurrentHashMap<String, HeadDownloadTask> tasks;
    // 漫画头文件信息缓存列表
    private ConcurrentHashMap<String, CartoonPaintHead> headCache;
    /**
     * Maps a book id to the paint id last passed through recordDownloadedPaint; a later record for
     * the same book overwrites the earlier one.
     */
    private LinkedHashMap<String, Integer> lastPaintIdByCartoon;

    /**
     * Last path given to startTask, kept even if no task matched it, so cancelCurrentTask targets
     * that path.
     */
    private String currentHeadPath;

    private CartoonHeadManager() {
        tasks = new ConcurrentHashMap<>();
        headCache = new ConcurrentHashMap<>();
        lastPaintIdByCartoon = new LinkedHashMap<>();
    }

    /**
     * Checks for null, then checks again under the class lock so only the first caller creates the
     * instance.
     */
    public static CartoonHeadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonHeadManager.class) {
                if (instance != null) {
                    return instance;
                }
                instance = new CartoonHeadManager();
            }
        }
        return instance;
    }
    
    public void addTask(HeadDownloadTask tasker) {
        String headPath = tasker.getHeadPath();
        synchronized (tasks) {
            // A second task for the same head path is ignored, so the first registered task keeps
            // its listener and locker.
            if (!tasks.containsKey(headPath)) {
                LOG.I("LOG"," AddHead:" + tasker.header.paintId);
                tasker.setStatusListener(taskListener);
                tasks.put(headPath, tasker);
            }
        }
    }

    public void startTask(String headpath) {
        synchronized (tasks) {
            // Recorded before the lookup, so an unknown path still becomes the current one.
            currentHeadPath = headpath;
            if (tasks.containsKey(headpath)) {
                HeadDownloadTask tasker = tasks.get(headpath);
                if (tasker != null) {
                    tasker.start();
                }
            }
        }
    }

    public void cancelCurrentTask(){

        if (!StringUtil.isBlank(currentHeadPath)) {
            cancelTask(currentHeadPath);
        }
    }

    /**
     * Removes the entry without taking the tasks lock and fails the locker, but unlike cancelTask
     * it neither stops the HTTP request nor notifies the listener.
     */
    public void removeAndStopTask(String filePath) {
        HeadDownloadTask tasker = tasks.remove(filePath);
        if (tasker != null) {
            tasker.releaseLocker(false);
        }
    }

    public void cancelTask(String filePath) {
        synchronized (tasks) {
            // Removed first, so the removeTask call made by the cancel callback finds nothing.
            // cancel itself stops the request, deletes the temp file, fails the locker and reports
            // STATUS_CANCELLED.
            HeadDownloadTask tasker = tasks.remove(filePath);
            if (tasker != null) {
                tasker.cancel();
            }
        }
    }

    public void cancelAllTasks() {
        synchronized (tasks) {
            // Each cancel reports back through taskListener, which removes the entry while this
            // loop runs; ConcurrentHashMap iterators are weakly consistent, so this does not
            // throw.
            Iterator<Map.Entry<String, HeadDownloadTask>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, HeadDownloadTask> entry = iterator.next();
                entry.getValue().cancel();
            }
        }

        synchronized (tasks) {
            // The decoded head cache is emptied as well.
            headCache.clear();
        }
    }

    /**
     * Records only while a task for the path is still registered; the book id and paint id come
     * from that task's header.
     */
    public void recordDownloadedPaint(String filePath) {
        synchronized (tasks) {
            HeadDownloadTask tasker = tasks.get(filePath);
            if (tasker != null) {
                lastPaintIdByCartoon.put(tasker.header.bookId, tasker.header.paintId);
            }
        }
    }

    /**
     * A paint counts as available when it is below the last recorded paint id plus the chapter
     * cache maximum, or when nothing was recorded for the book (read as 0). Example: with last 5
     * and cache max 3, paint 7 gives true and paint 8 gives false.
     */
    public boolean isPaintAvailable(String cartoonId, int paintId) {
        boolean available = false;
        int lastPaintId = lastPaintIdByCartoon.containsKey(cartoonId) ? lastPaintIdByCartoon.get(cartoonId) : 0;
        int nextChapMaxNum = ChapCacheManager.getInstance().getCacheMaxNum();
        return ((lastPaintId + nextChapMaxNum) > paintId || lastPaintId == 0) ? true : available;
    }

    /*
     * 找到对应漫画章节的任务，设置下载地址和结果，并返回其头文件路径
     */
    public String updateTaskAndGetPath(String downloadURL, String cartoonId, int paintId, boolean status) {

        synchronized (tasks) {
            // Linear scan matching book id and paint id. The first match is updated and its head
            // path returned, and null means no registered task matched. The task stays in the map
            // until its listener removes it.
            Iterator<Map.Entry<String, HeadDownloadTask>> iterator               = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, HeadDownloadTask> taskEntry   = iterator.next();
                HeadDownloadTask                    headDownloadTask = taskEntry.getValue();

                if (headDownloadTask.header.bookId.equals(cartoonId) && headDownloadTask.header.paintId == paintId) {
                    headDownloadTask.setDownloadUrl(downloadURL);
                    headDownloadTask.finishDownload(status);
                    return headDownloadTask.header.headPath;
                }
            }
        }

        return null;

    }
    
    public void resolveTask(String downloadURL, String filePath, boolean status) {
        synchronized (tasks) {
            // Unlike updateTaskAndGetPath, the task is removed before finishDownload runs, so its
            // later status callback finds no entry to remove.
            HeadDownloadTask tasker = tasks.remove(filePath);
            if (tasker != null) {
                tasker.setDownloadUrl(downloadURL);
                tasker.finishDownload(status);
            }
        }
    }
    
    public void clearHeadCache() {
        synchronized (headCache) {
            headCache.clear();
        }
    }

    /**
     * Returns the cached head, or on a miss decodes the file with the native decoder and parses
     * the JSON. A null parse is turned into an exception so both failures share one catch. An
     * empty path or a missing file gives null.
     */
    public CartoonPaintHead getOrDecodeHead(String fileHeadPath) {
        CartoonPaintHead paint = null;
        if (!StringUtil.isEmpty(fileHeadPath)) {
            synchronized (headCache) {
                paint = headCache.get(fileHeadPath);
                if (paint == null && FILE.isExist(fileHeadPath)) {
                    try {
                        String headerJSON = cartcore.decodeHeader(fileHeadPath);
                        paint = CartoonUtil.parseHeader(headerJSON);
                        if (paint == null) {
                            throw new NullPointerException();
                        }
                        headCache.put(fileHeadPath, paint);
                    } catch (Exception e1) {
                        // A head that cannot be decoded is deleted, so the next
                        // HeadDownloadTask.start sees no file and downloads it again; the method
                        // then returns null.
                        FILE.delete(fileHeadPath);
                        LOG.I("CartoonHeadManager", "onParserCartoonHead()-->parse error");
                    }
                }
            }
        }
        return paint;
    }

    /**
     * Cache lookup only; it never reads or decodes the file.
     */
    public CartoonPaintHead getCachedHead(String fileHeadPath) {
        CartoonPaintHead paint = null;
        if (!StringUtil.isEmpty(fileHeadPath)) {
            synchronized (headCache) {
                paint = headCache.get(fileHeadPath);
            }
        }
        return paint;
    }

    public void sendHeadResult(int feeType, CartoonHeader header, CartoonPaintHead result) {
        CartoonHeadResult cResult = new CartoonHeadResult(feeType, header, result);
        APP.sendMessage(910017, cResult);
    }

    /**
     * Called from taskListener after every status report.
     */
    private void removeTask(String filePath) {
        synchronized (tasks) {
            tasks.remove(filePath);
        }
    }
}
