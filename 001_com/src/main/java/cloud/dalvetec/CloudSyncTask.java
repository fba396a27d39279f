/*
 * Base class for cloud sync jobs, each running on its own thread. execute records a start time and
 * stores it as the class-wide latest start, so starting any task makes every earlier one report
 * isCancelled. run creates the HTTP channel first. It then reports result code 0 to the listener
 * instead of calling doTask when the user name is blank.
 */
package cloud.dalvetec;

import android.os.SystemClock;

import com.torbedor.iReader.account.TaskController;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

public abstract class CloudSyncTask extends Thread implements TaskController {

    protected HttpChannel channel;
    /**
     * Shared by all subclasses and compared with each task's own startTime to tell whether a newer
     * task has started.
     */
    private static long lastStartTime;
    private long startTime;
    protected ArrayList<Long> ids;
    protected ResultCallback listener;
    protected String url;
    protected String userName;
    protected String right;


    protected CloudSyncTask(ArrayList<Long> ids, String userName, String rgt, String url) {
        this.ids = ids;
        this.url = url;
        this.userName = userName;
        right = rgt;
    }

    /**
     * Moves the shared start time without starting a thread, which makes any task already running
     * read as cancelled.
     */
    protected static void markSyncTime() {
        synchronized (CloudSyncTask.class) {
            lastStartTime = SystemClock.uptimeMillis();
        }
    }

    protected abstract void doTask();

    /**
     * Both times are set under the class lock before start(). Because Thread.start allows one
     * start only, a second execute on the same task throws.
     */
    @Override
    public void execute() {
        synchronized (CloudSyncTask.class) {
            startTime = SystemClock.uptimeMillis();
            lastStartTime = startTime;
            start();
        }
    }

    @Override
    public boolean isCancelled() {
        synchronized (CloudSyncTask.class) {
            if (lastStartTime != startTime) {
                return true;
            }
            return false;
        }
    }

    /**
     * Aborts the in-flight HTTP channel and clears it. A channel that run has not yet created is
     * not affected.
     */
    public void cancel() {
        synchronized (CloudSyncTask.class) {
            if (channel != null) {
                channel.cancel();
            }
            channel = null;
        }
    }

    protected void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        channel = new HttpChannel();
        if (StringUtil.isBlank(userName)) {
            if (listener != null) {
                // no user name
                listener.onResultCode(0);
            }
        } else {
            doTask();
        }

    }
}
