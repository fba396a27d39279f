/*
 * Holds one lazily created, process-wide registry of download tasks keyed by task id, so any
 * caller can look up a task's listener by its id. The LinkedHashMap keeps the tasks in the order
 * they were added.
 */
package app.download4;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadManager {
    private static DownloadManager instance;

    private Map<String, DownloadTask> tasks;

    private DownloadManager() {
        initTasks();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private void initTasks( ) {
        if (tasks == null ) {
            tasks = new LinkedHashMap<>();
        }
    }

    public DownloadTask getTask(String id) {
        return tasks.get(id);
    }
    /**
     * A task whose id is already present replaces the earlier entry; a null task fails on getId().
     */
    public synchronized void addTask(DownloadTask task) {
        tasks.put(task.getId(), task);
    }

    public synchronized void removeTask(String id) {
        tasks.remove(id);
    }

    public synchronized void clearTask(String s) {
    }
}
