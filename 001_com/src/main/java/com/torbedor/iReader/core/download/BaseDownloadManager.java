/*
 * Keeps download tasks in an insertion-ordered map keyed by file path and drives them by that
 * path. Start, pause, wait, cancel and URL updates first look the task up and do nothing if it is
 * absent. initialize must run before addTask can succeed; other methods treat a missing map as
 * empty. At most getMaxRunning tasks, 1 here, may run: changeTaskStatus makes a resumed task wait
 * when that limit is reached, and startNextPending starts the first pending task in order when a
 * slot is free. Map access is synchronized, but status checks and task calls run outside the lock.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Tasks are keyed by filePathName and kept in queue order. Status codes follow DownloadEventCodes:
 * 1 running, 2 paused, 3 pending.
 */
public class BaseDownloadManager {
	/**
	 * Map order is queue order; putting an existing key replaces the task but keeps its place.
	 */
	private LinkedHashMap<String, Download> tasks;
	private boolean pausingAll;

	public void initialize() {
		// A second call keeps the existing map and its tasks.
		if (tasks == null) {
			tasks = new LinkedHashMap<String, Download>();
			pausingAll = false;
		}
	}

	public synchronized boolean addTask(Download task) {
		if (task == null || (null == task.mDownloadInfo) || (null == task.mDownloadInfo.filePathName) || tasks == null) {
			return false;
		}
		// Adding a task does not start it.
		tasks.put(task.mDownloadInfo.filePathName, task);

		return true;
	}

	public void updateUrl(String filePathName, String url) {
		Download task = getTask(filePathName);
		if (task != null) {
			task.setURL(url);
		}
	}

	public void startTask(String filePathName) {
		Download task = getTask(filePathName);
		if (task != null) {
			task.start();
		}
	}

	public synchronized Download getTask(String filePathName) {
		return tasks != null ? tasks.get(filePathName) : null;
	}

	public void updateUrlAndStart(String filePathName, String url) {
		Download task = getTask(filePathName);
		if (task != null) {
			if (url != null) {
				task.setURL(url);
			}
			task.start();
		}
	}

	public void pauseTask(String filePathName) {
		Download task = getTask(filePathName);
		if (task != null) {
			task.pause();
		}
	}

	public void waitTask(String filePathName) {
		Download task = getTask(filePathName);
		if (task != null) {
			task.waiting();
		}
	}

	public void cancelTask(String filePathName) {
		Download task = null;
		synchronized (this) {
			// 放在集合操作的同步代码块里
			FeeManager.getInstance().removeTask(filePathName);

			if (tasks != null) {
				task = tasks.get(filePathName);
				tasks.remove(filePathName);
			}
		}

		// The task is cancelled after the lock is released; only the removal from the map and from
		// FeeManager happens under it.
		if (task != null) {
			task.cancel();
		}
	}

	public synchronized void cancelAll() {
		if (tasks != null) {
			for (String key : keys()) {
				Download task = tasks.get(key);
				if (task != null) {
					task.cancel();
				}
			}
			tasks.clear();
		}
	}

	public synchronized void removeTask(String filePathName) {
		if (tasks != null) {
			tasks.remove(filePathName);
		}
	}

	/**
	 * A finished download leaves the queue.
	 */
	public synchronized void onDownloadFinish(String filePathName) {
		removeTask(filePathName);
	}

	/**
	 * A failed download leaves the queue.
	 */
	public synchronized void onDownloadFail(String filePathName) {
		removeTask(filePathName);
	}

	/**
	 * Puts the task first in the queue, so it is the first one that startNextPending and
	 * getFirstRunningTask find.
	 */
	public synchronized void moveToFront(String filePathName) {
		Download task = getTask(filePathName);
		if (task != null) {
			// Copies the map, clears it, and puts the task in first; the copy still holds the
			// task, but putAll leaves it first because the key already exists.
			LinkedHashMap<String, Download> rest = new LinkedHashMap<String, Download>(tasks);
			tasks.clear();
			tasks.put(filePathName, task);
			tasks.putAll(rest);
		}
	}

	/**
	 * Returns a copy of the keys, so callers can loop while other calls change the map; callers
	 * must check that tasks is non-null first.
	 */
	private synchronized List<String> keys() {
		return new ArrayList<String>(tasks.keySet());
	}

	/**
	 * The kind of download the manager keeps; 0 when it keeps no particular kind.
	 */
	public int getDownloadType() {
		return 0;
	}

	public synchronized void clearTasks() {
		if (tasks != null) {
			tasks.clear();
		}
	}

	public void pauseAll() {
		pausingAll = true;
		if (tasks != null) {
			// The loop runs over a copy of the queue, so tasks added during the loop are not seen.
			for (String key : keys()) {
				Download task = getTask(key);
				// Tasks already paused (2) or finished (4) are left alone; running and pending
				// ones are paused.
				if (task != null && task.mDownloadInfo != null
						&& task.mDownloadInfo.downloadStatus != 2
						&& task.mDownloadInfo.downloadStatus != 4) {
					task.pause();
				}
			}
		}
		pausingAll = false;
	}

	public DOWNLOAD_INFO getDownloadInfo(String filePathName) {
		Download task = getTask(filePathName);
		return task != null ? task.mDownloadInfo : null;
	}

	public void saveTask(String filePathName) {
		Download task = getTask(filePathName);
		if (task != null) {
			task.save();
		}
	}

	public void updateUrlAndSave(String filePathName, String url) {
		Download task = getTask(filePathName);
		if (task != null) {
			// Unlike updateUrlAndStart, this also ignores an empty URL; the task is saved either
			// way.
			if (url != null && !url.equals("")) {
				task.setURL(url);
			}
			task.save();
		}
	}

	public synchronized boolean containsTask(String filePathName) {
		return tasks != null && tasks.get(filePathName) != null;
	}

	public boolean isRunning(String filePathName) {
		Download task = getTask(filePathName);
		return (task != null) && (task.mDownloadInfo.downloadStatus == 1);
	}

	public boolean isPaused(String filePathName) {
		Download task = getTask(filePathName);
		return task != null && task.mDownloadInfo.downloadStatus == 2;
	}

	public boolean isPending(String filePathName) {
		Download task = getTask(filePathName);
		return (task != null) && (task.mDownloadInfo.downloadStatus == 3);
	}

	public boolean isFinished(String filePathName) {
		Download task = getTask(filePathName);
		// Status 4 counts as finished, although DownloadEventCodes declares no constant for it.
		return (task != null) && (task.mDownloadInfo.downloadStatus == 4);
	}

	public synchronized int getTaskCount() {
		return tasks == null ? 0 : tasks.size();
	}

	public int getRunningCount() {
		int runningCount = 0;
		if (tasks != null) {
			for (String key : keys()) {
				Download task = getTask(key);
				if (task != null && task.mDownloadInfo != null) {
					if (task.mDownloadInfo.downloadStatus == 1) {
						runningCount++;
					}
				}
			}
		}
		return runningCount;
	}

	/**
	 * Example: with statuses 3, 1, 1 in queue order, the second task is returned.
	 */
	public Download getFirstRunningTask() {
		if (tasks != null) {
			for (String key : keys()) {
				Download task = getTask(key);
				if (task != null && task.mDownloadInfo != null) {
					if (task.mDownloadInfo.downloadStatus == 1) {
						return task;
					}
				}
			}
		}
		return null;
	}

	public int getMaxRunning() {
		return 1;
	}

	/**
	 * <p>
	 * 改变当前任务的状态（暂停或继续）
	 * </p>
	 */
	public void changeTaskStatus(String filePathName) {
		Download task = getTask(filePathName);
		if (task != null) {
			// A running (1) or pending (3) task is paused; a paused (2) task starts if fewer than
			// getMaxRunning tasks run, otherwise it waits; other statuses are left unchanged.
			switch (task.mDownloadInfo.downloadStatus) {
			case 1:
			case 3:
				task.pause();
				break;
			case 2:
				// With getMaxRunning at 1 and one task running, resuming a paused task makes it
				// wait instead of start.
				if (getRunningCount() >= getMaxRunning()) {
					task.waiting();
				} else {
					task.start();
				}
				break;

			}
			LOG.I("ireader2", "changeTaskStatus end");
		}
	}

	public void startNextPending() {
		// 正在全部暂停时不启动
		if (pausingAll) {
			return;
		}
		if (getRunningCount() >= getMaxRunning()) {
			return;
		}
		if (tasks != null) {
			// Starts only the first pending task in queue order.
			for (String key : keys()) {
				Download task = getTask(key);
				if (task != null && task.mDownloadInfo != null) {
					if (task.mDownloadInfo.downloadStatus == 3) {
						task.start();
						break;
					}
				}
			}
		}
	}

	/**
	 * Counts running or pending tasks whose resourceId param is an Integer equal to resourceId;
	 * params of other types never match.
	 */
	public synchronized int countByResourceId(int resourceId) {
		int count = 0;
		if (tasks == null) {
			return count;
		}
		Set<String> keySet = tasks.keySet();
		Iterator<String> mIterator = keySet.iterator();
		while (mIterator.hasNext()) {
			String key = mIterator.next();
			Download value = tasks.get(key);
			if (value != null) {
				Object o = value.getParamByKey("resourceId");
				if (o != null && (o instanceof Integer)) {
					if (value != null && value.mDownloadInfo != null &&
							(value.mDownloadInfo.downloadStatus == 1
							|| value.mDownloadInfo.downloadStatus == 3)
					) {
						// Unboxes the Integer and compares by value, so equal ids match even when
						// the boxed objects differ.
						if (((Integer) o) == resourceId) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}
}
