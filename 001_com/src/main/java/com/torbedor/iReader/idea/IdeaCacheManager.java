/*
 * Keeps a book's per-chapter idea counts in an in-memory IdeaCache limited to a window around the
 * current chapter, and spills the rest to ServerIdeaNumTable. requestIdeaNum trims the IdeaCache
 * on the caller's thread and queues the removed chapters. One worker takes requests in FIFO order:
 * it saves them, reads the window chapters missing from memory back from the database, and posts
 * the merge and the listener callback to the main thread. A clear request deletes stored rows
 * outside the window and then ends the worker, as stop does.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import app.idea.ServerIdeaNumTable;
import app.idea.ServerIdeaTable;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.idea.bean.IdeaCache;
import com.torbedor.iReader.idea.bean.IdeaPosition;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class IdeaCacheManager {

    /*** 未设置数值*/
    public static int UNSET_CHAPTER_ID = -1;
    /*** 当前章节前后各保留的章节数*/
    public static int PRELOAD_PREV_COUNT = 1;
    /**
     * These mutable statics set the window from the current chapter minus PRELOAD_PREV_COUNT
     * through the current chapter plus PRELOAD_NEXT_COUNT, and every manager shares them.
     */
    public static int PRELOAD_NEXT_COUNT = 1;
    /**
     * When false, the constructor creates no queue, handler or thread, and both request methods
     * return early.
     */
    private boolean enabled = true;

    private CacheWorker cacheWorker;
    private LinkedBlockingQueue<CacheRequest> requestQueue;
    private BookItem bookItem;
    private Handler mainHandler;
    
    /**
     * Each manager starts its own worker thread at once, and any failure from start is swallowed.
     */
    public IdeaCacheManager(BookItem item) {
        
        bookItem = item;
        if (enabled) {
            mainHandler = new Handler(Looper.getMainLooper());
            requestQueue = new LinkedBlockingQueue<>();
            cacheWorker = new CacheWorker();
            cacheWorker.setName("IdeaCacheThread");
            try {
                cacheWorker.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 提交清理缓存请求，处理后工作线程结束
     * @param curChapterId
     */
    public void removeAroundChapter(int curChapterId){
        // The request queues behind earlier ones, so pending saves finish first. The worker exits
        // after handling it, and requests added later are never taken.
        if (enabled) {
            CacheRequest request = new CacheRequest();
            request.chapterId = curChapterId;
            request.timestamp = System.currentTimeMillis();
            request.clearOnly = true;
            requestQueue.add(request);
        }
    }

    public void requestIdeaNum(IdeaCache numBean, int curChapterId,boolean isPercent, IdeaManager.ChapterIdeaListener listener) {
        
        boolean isIdeaOn = SPHelper.getInstance().isIdeaSwitchOn();
        // Returns without queueing when the idea switch is off or numBean has no count map, so no
        // listener callback follows.
        if (!enabled || !isIdeaOn || numBean == null || numBean.getChapterGroupCounts() == null) {
            return;
        }
        
        CacheRequest request = new CacheRequest();
        request.chapterId = curChapterId;
        request.isPercent = isPercent;
        request.listener = listener;
        request.timestamp = System.currentTimeMillis();
        request.numBean = numBean;
        // Eviction happens now, before queueing: out-of-window chapters leave numBean immediately,
        // and only the database write is deferred to the worker.
        request.outOfRangeIdeas = takeOutOfRangeChapters(numBean, curChapterId);
        requestQueue.add(request);
    }
    
    public void stop() {

        if (cacheWorker != null) {
            // Interrupting makes a blocked take throw InterruptedException, which breaks the
            // worker loop.
            cacheWorker.interrupt();
        }
    }
    
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> takeOutOfRangeChapters(IdeaCache numBean, int curChapterId) {

        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> deleteMap = null;
        if (numBean == null || numBean.getChapterGroupCounts() == null) {
            return null;
        }
        
        deleteMap = new ConcurrentHashMap<>();
        Iterator<Integer> iterator = numBean.getChapterGroupCounts().keySet().iterator();
        while (iterator.hasNext()) {
            int chapterId = iterator.next();
            // For example, with current chapter 5 and keys 3, 5 and 9, chapters 3 and 9 move to
            // the returned map and are removed from numBean's own map through the key iterator.
            int offset = chapterId - curChapterId;
            // With both counts at 1, this keeps offsets -1 to 1. Example:
            // current chapter 5 keeps 4, 5 and 6 and evicts the rest.
            if (offset > PRELOAD_NEXT_COUNT || offset < -PRELOAD_PREV_COUNT) {
                deleteMap.put(chapterId, numBean.getChapterGroupCounts().get(chapterId));
                iterator.remove();
            }
        }
        return deleteMap;
    }
    
    /**
     * Each chapter's rows for this book and isPercent are deleted before the insert, so saving a
     * chapter again replaces it. For example, {3: {0.5: 2, 0.8: 1}} deletes chapter 3 and inserts
     * two rows. A chapter with a null group map is only deleted.
     */
    private void saveToCache(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> data, boolean isPercent) {

        if (data == null || data.size() == 0) {
            return;
        }

        ArrayList<Integer> cacheChapter = new ArrayList<>();
        Iterator<Integer> iterator = data.keySet().iterator();
        ArrayList<IdeaPosition> cacheList = new ArrayList<>();
        while (iterator.hasNext()) {
            int chapterId = iterator.next();
            ConcurrentHashMap<Double, Integer> needCacheMap = data.get(chapterId);
            cacheChapter.add(chapterId);
            if (needCacheMap != null) {
                Iterator<Double> numIterator = needCacheMap.keySet().iterator();
                while (numIterator.hasNext()) {
                    Double scale = numIterator.next();
                    Integer noteType = needCacheMap.get(scale);
                    IdeaPosition bean = new IdeaPosition();
                    bean.bookId = bookItem.mBookID;
                    bean.chapterId = chapterId;
                    bean.groupId = scale;
                    bean.isPercent = isPercent;
                    bean.num = noteType != null ? noteType : 0;
                    cacheList.add(bean);
                }
            }
        }
        ServerIdeaNumTable.getInstance().deleteByChapters(bookItem.mBookID,isPercent, cacheChapter.toArray(new Integer[cacheChapter.size()]));
        ServerIdeaNumTable.getInstance().insertRow(cacheList);
    }
    
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loadMissingFromDb(IdeaCache numBean, int curChapterId, boolean isPercent) {

        ArrayList<Integer> needLoadFromDb = new ArrayList<>();
        // Only window chapters absent from numBean are queried, so with current chapter 5 already
        // present, 4 and 6 are read. Near the start of the book the range includes chapter 0 and
        // below.
        for (int i = curChapterId - PRELOAD_PREV_COUNT; i <= PRELOAD_NEXT_COUNT + curChapterId; ++i) {
            if (!numBean.containsChapter(i)) {
                needLoadFromDb.add(i);
            }
        }

        return ServerIdeaNumTable.getInstance().queryGroupedNums(bookItem.mBookID, isPercent, needLoadFromDb.toArray(new Integer[needLoadFromDb.size()]));
    }
    
    private class CacheWorker extends Thread {

        @Override
        public void run() {

            while (true) {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    final CacheRequest request = requestQueue.take();
                    int curChapterId = request.chapterId;
                    boolean isPercent = request.isPercent;
                    final IdeaManager.ChapterIdeaListener listener = request.listener;
                    final IdeaCache numBean = request.numBean;
                    // Keeps the window's positive chapter ids and deletes every other chapter of
                    // the book from both tables; for example, current chapter 1 keeps 1 and 2. The
                    // return then ends run, so the thread stops.
                    if (request.clearOnly){
                        ArrayList<Integer> cacheChapter = new ArrayList<>();
                        for (int i = curChapterId - PRELOAD_PREV_COUNT; i <= PRELOAD_NEXT_COUNT + curChapterId; ++i) {
                            if (i > 0) {
                                cacheChapter.add(i);
                            }
                        }
                        ServerIdeaTable.getInstance().deleteExcludingChapters(bookItem.mBookID,cacheChapter);
                        ServerIdeaNumTable.getInstance().deleteExcludingChapters(bookItem.mBookID,cacheChapter);
                        return;
                    }
                    // 1.将请求数据存入DB
                    saveToCache(request.outOfRangeIdeas, isPercent);

                    // 2.查找DB
                    final ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> loadedNum = loadMissingFromDb(numBean, curChapterId,isPercent);
                    // numBean is changed inside this posted Runnable on the main thread, not on
                    // the worker.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadedNum != null && loadedNum.size() > 0) {
                                Iterator<Integer> iterator = loadedNum.keySet().iterator();
                                Integer firstChapter = null;
                                if (iterator.hasNext()) {
                                    firstChapter = iterator.next();
                                }
                                // Only the first key the iterator yields is checked. If numBean
                                // already has that chapter, none of the loaded map is merged;
                                // otherwise all of it is put.
                                if (numBean.getChapterGroupCounts() == null
                                        || !numBean.getChapterGroupCounts().containsKey(firstChapter)) {
                                    // 主线程
                                    numBean.putAllGroupCounts(loadedNum);
                                }
                            }
                            
                            // The listener is told success with the ids that were read, even when
                            // the merge was skipped or the map is empty.
                            if (loadedNum != null && listener != null) {
                                ArrayList<Integer> cacheChapter = new ArrayList<>();
                                Iterator<Integer> iterator = loadedNum.keySet().iterator();
                                while (iterator.hasNext()) {
                                    cacheChapter.add(iterator.next());
                                }
                                listener.onChaptersLoaded(true, cacheChapter);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // Interruption ends the loop, while any other exception is printed and the
                    // worker waits for the next request.
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * A clear request carries only chapterId, timestamp and clearOnly, and its other fields stay
     * null or default.
     */
    private class CacheRequest {

        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> outOfRangeIdeas;
        IdeaManager.ChapterIdeaListener listener;
        int chapterId;
        long timestamp;
        boolean isPercent;
        IdeaCache numBean;
        boolean clearOnly;
    }
}
