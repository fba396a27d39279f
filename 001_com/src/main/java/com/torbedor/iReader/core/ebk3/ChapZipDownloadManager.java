/*
 * Runs per-book zip downloads one at a time. Each book maps to a file named from the chapter
 * directory plus "<bookId>.z", and tasks sit in an insertion-ordered map keyed by that path. Only
 * a task added to an empty map starts at once; startNextZipDownload starts whichever task is at
 * the head. Callers remove finished tasks with removeZipTask and then call startNextZipDownload,
 * while cancelZipDownload cancels, removes and advances in one call.
 */
package com.torbedor.iReader.core.ebk3;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ChapZipDownloadManager {

    private static ChapZipDownloadManager instance;
	private LinkedHashMap<String,ChapCacheZipDownload> zipTasks = new LinkedHashMap<String, ChapCacheZipDownload>();
	
    public static ChapZipDownloadManager getInstance() {
		if (instance == null) {
			synchronized (ChapZipDownloadManager.class) {
				instance = new ChapZipDownloadManager();
			}
		}
		return instance;
	}
	
	private ChapZipDownloadManager() {
	}
	
	public synchronized void startZipDownload(int bookId, String url) {
		if (TextUtils.isEmpty(url) || url == null) {
			return;
		}
		// Example: bookId 42 gives the chapter directory followed by "42.z"; a second request for
		// the same book while its task is queued is ignored.
		String filePathName = PATH.getChapDir() + bookId + ".z";
		if (!zipTasks.containsKey(filePathName)) {
			ChapCacheZipDownload chapZipDownload= new ChapCacheZipDownload();
			chapZipDownload.init(url, filePathName, 0, true);
			zipTasks.put(filePathName, chapZipDownload);
			// Only the first queued zip runs; the others start in turn from startNextZipDownload.
			if (zipTasks.size() == 1) {
				chapZipDownload.start();
			}
		}
	}
	
	/**
	 * A bookId of 0 is ignored. Only a task still in the map is restarted; otherwise the file is
	 * deleted and nothing starts.
	 */
	public synchronized void restartZipDownload(int bookId) {
		if (bookId  == 0) {
			return ;
		}
		
		String filePathName = PATH.getChapDir() + bookId + ".z";
		// 先删除原来的
		FILE.delete(filePathName);
		//在判断中否正在下载，如果正在下载，在重新start下
		if (zipTasks.containsKey(filePathName)) {
			ChapCacheZipDownload chapZipDownload  = zipTasks.get(filePathName);
			chapZipDownload.start();
		}
	}
	
	public synchronized void cancelZipDownload(String filePathName) {
		if (TextUtils.isEmpty(filePathName)) {
			return;
		}
		
		if (zipTasks.containsKey(filePathName)) {
			ChapCacheZipDownload chapZipDownload  = zipTasks.get(filePathName);
			chapZipDownload.cancel();
			zipTasks.remove(filePathName);
		}
		startNextZipDownload();
	}
	
	public synchronized void removeZipTask(String filePathName) {
		if (TextUtils.isEmpty(filePathName)) {
			return;
		}
		
		if (zipTasks.containsKey(filePathName)) {
			zipTasks.remove(filePathName);
		}
	}
	
	/**
	 * Calls start on the head entry without checking whether it is already running.
	 */
	public synchronized void startNextZipDownload() {
		if (!zipTasks.isEmpty()) {
			Iterator<Map.Entry<String, ChapCacheZipDownload>> iterator = zipTasks.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, ChapCacheZipDownload> next = iterator.next();
				ChapCacheZipDownload zipDownload = next.getValue();
				zipDownload.start();
			}
		}
	}
}
