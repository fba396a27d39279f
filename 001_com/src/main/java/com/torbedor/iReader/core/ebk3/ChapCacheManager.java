/*
 * Decides, for each chapter request, whether the chapter file is already on disk, already being
 * fetched, should wait for a free download slot, or should start now. One shared instance keeps an
 * insertion-ordered map of chapters deferred while the base manager's running-task limit is full,
 * and startNextDownload picks the oldest of them. When the book is auto-ordered (cached by
 * updateFeeState) or the cache limit is nonzero, downloads run through this manager together with
 * a fee task. Otherwise the request goes straight to ChapDownloadManager. Removals and failures
 * also drop the chapter from the deferred map.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.BaseDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.Map;

//自动加载包内容维护类
public class ChapCacheManager extends BaseDownloadManager {

	private static ChapCacheManager instance;
	
	/**
	 * Starts at 1 in the constructor and is capped at MAX_NEXT_CACHE_NUM by setCacheMaxNum; here
	 * it is only compared with zero, which turns caching off.
	 */
	public int cacheMaxNum = 0;
	public static final int MAX_NEXT_CACHE_NUM = 5;
	private boolean isFeeBook = false;
	/**
	 * Deferred chapters keyed by chapter file path; LinkedHashMap keeps insertion order, so
	 * startNextDownload always takes the earliest deferred one.
	 */
	private Map<String, ChapCacheDownload> downloadTasks = new LinkedHashMap<String, ChapCacheDownload>();
	
	private ChapCacheManager() {
		cacheMaxNum = 1;
		isFeeBook = false;
		initialize();
	}
	
	/**
	 * Creates the instance lazily under the class lock; every call takes that lock, including
	 * calls after creation.
	 */
	public static ChapCacheManager getInstance() {
		{
			synchronized (ChapCacheManager.class) {
				if (instance == null) {
					instance = new ChapCacheManager();
					return instance;
				}

			}
		}
		return instance;
	}	
	
	public synchronized void updateFeeState(int bookId) {
		// The result is kept so prepareChap can branch without asking FeeManager each time; call
		// this whenever the current book changes.
		isFeeBook = FeeManager.isAutoOrderBook(bookId);
	}
	
	public synchronized boolean isFeeBook() {
		return isFeeBook;
	}
	
	/**
	 * cache chap if needed
	 * @return the path of this chapter
	 */
	public synchronized String prepareChap(int bookId, int chapId) {
		String chapPathName = PATH.getChapPathName(bookId, chapId);
		// A chapter already in progress in ChapDownloadManager is left alone, and only its path is
		// returned.
		if (ChapDownloadManager.getInstance().containsTask(chapPathName)) { // in ChapDown process.
		} else {
			// not in Chap process
			ChapDownloadManager.getInstance().removeWaiting(chapPathName);
			
			if (isFeeBook || cacheMaxNum != 0) { 
				if (FILE.isExist(chapPathName)) {
					// exist return
				} else if (containsTask(chapPathName)) { 
					// in cache, do nothing
				} else { // not download
					// Example: with getMaxRunning() of 2 and two tasks running, the chapter is
					// only recorded in downloadTasks and starts later from startNextDownload.
					if (getRunningCount() >= getMaxRunning()) { //running is full
						// running is full, do later
						// add to waiting set.

						if (!downloadTasks.containsKey(chapPathName)) {
							ChapCacheDownload task = new ChapCacheDownload();
							if (!FILE.isExist(chapPathName)) {
								task.init(bookId, chapId, "", chapPathName);
								downloadTasks.put(chapPathName, task);
							}
						}
					} else {
						// queue
						if (downloadTasks.containsKey(chapPathName)) {
							// A chapter deferred earlier is promoted and its existing task object
							// is reused instead of building a new one.
							ChapCacheDownload task = downloadTasks.remove(chapPathName);
							if (task != null) {
								// remove next download, add
								int bookId1 = task.getBookId();
								int chapId1 = task.getChapId();
								addTask(task);	
								String url = ChapDownloadManager.getInstance().buildFeeUrl(bookId1, chapId1);
						        FeeManager.getInstance().startTask(url, chapPathName, 7);
							}
						} else {
							// tryStartChapDownload returns true only when the file is absent, no
							// task exists for it and addTask accepts it; only then is the fee task
							// started.
							if (tryStartChapDownload(bookId, chapId, "", null)) {
								String url = ChapDownloadManager.getInstance().buildFeeUrl(bookId, chapId);
								FeeManager.getInstance().startTask(url, chapPathName, 7);
							}
						}
					}
				}
			} else { // not fee cache, try request now
				// With no fee book and caching off, the chapter is requested directly from
				// ChapDownloadManager.
				ChapDownloadManager.getInstance().requestChap(bookId, chapId, 1);
			}
			
		}
		
		return chapPathName;
	}

	/**
	 * Example: 8 is stored as 5; 0 clears both deferred and running tasks; a negative value is
	 * stored unchanged.
	 */
	public synchronized void setCacheMaxNum(int nextCacheMaxNum) {
		cacheMaxNum = nextCacheMaxNum;
		if (cacheMaxNum == 0) { // clear cache if set to 0
			clearDownloads();
		}
		// set to max
		if (cacheMaxNum > MAX_NEXT_CACHE_NUM) {
			cacheMaxNum = MAX_NEXT_CACHE_NUM;
		}
	}
	
	public synchronized int getCacheMaxNum() {
		return cacheMaxNum;
	}
	
	/**
	 * Reads the first deferred entry without removing it; it leaves the map only through
	 * removeTask or onDownloadFail. The auto-order check here queries FeeManager directly rather
	 * than the cached flag, and any other case falls back to ChapDownloadManager.requestChap.
	 */
	public synchronized void startNextDownload() {
		if (!downloadTasks.isEmpty()) {
			if (getRunningCount() >= getMaxRunning()) {
				LOG.I("chap", "runing count:" + getRunningCount());
			} else {
				String chapPathName = downloadTasks.keySet().iterator().next();
				ChapCacheDownload chapCacheDownload = downloadTasks.get(chapPathName);
				if (chapCacheDownload != null && !containsTask(chapCacheDownload.mDownloadInfo.filePathName)) {
					int bookId = chapCacheDownload.getBookId();
					int chapId = chapCacheDownload.getChapId();
					if (FeeManager.isAutoOrderBook(bookId) && tryStartChapDownload(bookId, chapId, "", null)) {
						String url = ChapDownloadManager.getInstance().buildFeeUrl(bookId, chapId);
						FeeManager.getInstance().startTask(url, chapPathName, 7);
					} else {
						ChapDownloadManager.getInstance().requestChap(bookId, chapId, 1);
					}
				}
			}
		}
	}
 
	@Override
	public synchronized void removeTask(String filePathName) {
		// Base bookkeeping runs first, then the chapter is dropped from the deferred map so it is
		// not started again.
		super.removeTask(filePathName);
		
		if (downloadTasks.containsKey(filePathName)) {
			downloadTasks.remove(filePathName);
		}
	}
	
    /**
     * Not synchronized itself; every caller in this class is synchronized. Callers pass an empty
     * URL.
     */
    private boolean tryStartChapDownload(int bookID, int chapID,
            String downloadURL, String ebk3PathName) {
        String cachePathName = PATH.getChapPathName(bookID, chapID);

        if (!FILE.isExist(cachePathName)) {
            ChapCacheDownload d = new ChapCacheDownload();
            d.init(bookID, chapID, downloadURL, cachePathName);

            if (!containsTask(cachePathName)) {
                return addTask(d);
            }
        }
        return false;
    }
	
	@Override
	public synchronized void onDownloadFail(String filePathName) {
		super.onDownloadFail(filePathName);
		
		if (downloadTasks.containsKey(filePathName)) {
			downloadTasks.remove(filePathName);
		}
		
	}
	
	/**
	 * Empties the deferred map and the base manager's tasks together.
	 */
	public synchronized void clearDownloads() {
		downloadTasks.clear();
		clearTasks();
	}
	
}
