/*
 * Base for file tasks that run on their own thread and report to an Android Handler. The
 * constructor wraps this Runnable in a thread, start sets the sort order and starts that thread,
 * and cancel sets a flag that subclasses poll in their loops. Subclasses fill fileItems and count
 * successes in importCount.
 */
package app.shelf.task;

import android.os.Handler;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class FileLoadTask implements Runnable {
    public int importCount = 0;
    protected Thread thread;
    protected Handler handler;
    protected int sortType;
    protected Comparator sortComparator;
    public ArrayList<FileItem> fileItems = null;
    protected boolean stopped = false;

    public FileLoadTask(Handler handleInput) {
        stopped = false;
        handler = handleInput;
        thread = new Thread(this);
        importCount = 0;
    }

    public void cancel() {
        stopped = true;
    }

    public void start(int mSortType) {
        stopped = false;
        sortType = mSortType;
        setSortType(sortType);
        // The thread is created once in the constructor, so a second start on the same instance
        // throws IllegalThreadStateException.
        if (thread != null) {
            thread.start();
        }
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
        // Values other than 1, 2 and 3 keep the previous comparator, which stays null until one of
        // these values is set.
        switch (this.sortType) {
            case 1:
                sortComparator = new FileItem.TimeComparator();
                break;
            case 2:
                sortComparator = new FileItem.PinYinComparator();
                break;
            case 3:
                sortComparator = new FileItem.SizeComparator();
                break;
        }
    }

}
