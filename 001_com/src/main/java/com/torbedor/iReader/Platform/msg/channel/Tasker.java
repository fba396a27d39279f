/*
 * Holds one message task's schedule and content, and runs it through AlarmChannel. run() calls
 * dispatchTask while holding the lock that the caller has set. A local-route task writes its state
 * back to TaskFileStore and notifies AlarmChannel when its interval has passed. A remote-route
 * task first downloads its data from the URL in data, then switches itself to local.
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class Tasker implements Runnable {

    private static final int TYPE_REMOTE = 1;//远程数据
    private static final int TYPE_LOCAL = 0;//本地数据
    protected int taskId;//工作ID
    /**
     * In seconds; it is multiplied by 1000 before being compared with millisecond times.
     */
    protected long interval;//任务执行间隔时间
    protected boolean enabled;//任务是否执行
    protected String version;//工作信息的版本号
    /**
     * Epoch milliseconds; reportResult resets it to the current time on every dispatch.
     */
    protected long lastStartTime;//最后一次执行时间
    protected String data;//工作信息
    /**
     * Values other than 0 and 1 make dispatchTask do nothing.
     */
    protected int route;//数据获取方式：1:内容通过远程接口获取，0:数据存储在本地

    public Tasker(int task) {
        this.taskId = task;
    }

    public void configure(long preStartTime, long interval, boolean isEnable, String taskVersion, String taskInfor, int dataRoute) {
        this.lastStartTime = preStartTime;
        this.interval = interval;
        this.enabled = isEnable;
        this.version = taskVersion;
        this.data = taskInfor;
        this.route = dataRoute;
    }

    public int getTaskId() {
        return taskId;
    }

    /**
     * Serialises dispatches that share a lock; without one, run() does nothing.
     */
    private ReentrantLock lock;

    public ReentrantLock getLock() {
        return lock;
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

    @Override
    public void run() {
        if (lock != null) {
            lock.lock();
            dispatchTask();
            lock.unlock();
        }
    }

    /**
     * Writes the same keys that InitMessageTasker reads back from the cache: task, interval,
     * version, preTime, flag and data. Returns "" if serialisation fails.
     */
    protected String buildPayload() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("task", taskId);
            obj.put("interval", interval);
            obj.put("version", version);
            obj.put("preTime", lastStartTime);
            obj.put("flag", enabled ? "Y" : "N");
            obj.put("data", data);
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    protected void reportResult() {
        lastStartTime = System.currentTimeMillis();
        String result = buildPayload();
        TaskFileStore.getInstance().writeTaskContent(String.valueOf(taskId), result);
    }

    /**
     * For example, with interval 30, a last start 40 s ago and the task enabled, 40000 > 30000
     * holds, so the task is due.
     */
    protected boolean isDue() {
        return (System.currentTimeMillis() - lastStartTime) > (interval * 1000) && enabled;
    }

    public void dispatchTask() {
        // isDue must be checked before reportResult, because reportResult sets lastStartTime to
        // now and would make the task look not due.
        boolean execute = isDue();
        switch (route) {
            case TYPE_REMOTE:
                fetchFromUrl();
                break;
            case TYPE_LOCAL:
                reportResult();
                if (execute) {
                    AlarmChannel.getInstance().notifyTaskWithInterval(taskId, (int) interval, version,
                            TaskFileStore.getInstance().getTaskPath(String.valueOf(taskId)), data);
                }
                break;
        }
    }

    private void fetchFromUrl() {
        //数据获取请求方式是通过网络请求获取
        if (!StringUtil.isEmpty(data)) {
            String url = data;
            HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase client, int eventType, Object param) {
                    switch (eventType) {
                        case 5:
                            if (null == param)
                                return;
                            // The downloaded text replaces the URL and the route becomes local, so
                            // the cached copy and later dispatches use the content directly.
                            data = (String) param;
                            route = TYPE_LOCAL;
                            boolean execute = isDue();
                            reportResult();

                            if (execute) {
                                AlarmChannel.getInstance().notifyTaskWithInterval(taskId, (int) interval, version,
                                        TaskFileStore.getInstance().getTaskPath(String.valueOf(taskId)), data);
                            }
                            break;
                    }
                }

            });
            channel.get2(url);
        }
    }

}
