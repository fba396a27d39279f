/*
 * Background thread that keeps the cartoon cache directory down to its 2000 most recently modified
 * files. Callers enqueue CacheAction objects; any action without quit set triggers one full trim,
 * so actions only signal and carry no data. shutdown sets stopped and enqueues a quit action, and
 * run returns when it takes that action or when an interrupt arrives after stopped is set.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class DiskCacheThread extends Thread {
    /**
     * timeStamp is taken at creation; compareByTime returns 1 when the other action is newer and 0
     * otherwise.
     */
    public static class CacheAction implements Comparable {
        public boolean quit;
        public long timeStamp = System.currentTimeMillis();

        @Override
        public int compareTo(Object another) {
            return compareByTime((CacheAction) another);
        }

        public int compareByTime(CacheAction another) {
            if (another.timeStamp > timeStamp)
                return 1;

            return 0;
        }
    }

    /**
     * take blocks the thread until an action arrives.
     */
    private final PriorityBlockingQueue<CacheAction> actionQueue = new PriorityBlockingQueue<>();
    private boolean stopped;

    public DiskCacheThread() {
        super("---Cartoon DiskCache Thread---");
    }

    public void enqueue(CacheAction action) {
        actionQueue.add(action);
    }

    public void shutdown() {
        stopped = true;
        CacheAction action = new CacheAction();
        action.quit = true;
        enqueue(action);
    }

    @Override
    public void run() {
        CacheAction action;
        while (true) {
            try {
                action = actionQueue.take();
            } catch (InterruptedException e) {
                if (stopped)
                    return;

                // An interrupt before shutdown goes back to waiting.
                continue;
            }

            if (action != null) {
                if (action.quit)
                    return;

                trimCacheFiles();
            }
        }
    }

    // 删除超过一定数量的缓存文件
    private void trimCacheFiles() {
        try {
            File f = new File(PATH.getCartoonCacheDir());
            if (!f.exists() || !f.isDirectory())
                return;

            final int maxCacheFiles = 2000;
            File[] files = f.listFiles();
            if (files != null && files.length > maxCacheFiles) {
                // The list is backed by the array, so sorting it reorders files in place.
                List<File> list = Arrays.asList(files);

                // 按修改时间降序排列
                Collections.sort(list, new Comparator() {

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByLastModified((File) lhs, (File) rhs);
                    }

                    public int compareByLastModified(File lhs, File rhs) {
                        // Returns 0 for equal times, keeping the Comparator contract.
                        return Long.compare(rhs.lastModified(), lhs.lastModified());
                    }
                });

                // 删除指定数量后到末尾的文件
                int size = list.size();
                for (int i = maxCacheFiles; i < size; i++) {
                    FILE.deleteFileSafe(list.get(i));
                }
            }
        } catch (Exception e) {
        }
    }
}
