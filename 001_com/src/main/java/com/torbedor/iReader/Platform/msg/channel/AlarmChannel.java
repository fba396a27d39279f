/*
 * Singleton that owns a ChannelSession and a BroadcastReceiverRate and drives a heartbeat.
 * enableAlarmChannel registers the receiver for ACTION_ALARM and schedules the first alarm. Each
 * alarm the receiver gets calls rescheduleHeartbeat, which offers a heartbeat tasker to the lock
 * pool and, on API 19 and up, arms the next alarm. init or initWithOldUser must run first, because
 * the other methods read session. Task changes flow back through the notify methods to the
 * session's ChannelListener.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.locks.ReentrantLock;

public class AlarmChannel {
    private ChannelSession session;
    private BroadcastReceiverRate alarmReceiver;
    private boolean taskInit = false;

    private AlarmChannel() {}

    public boolean getTaskInit() {
        return taskInit;
    }

    public void setTaskInit(boolean mTaskInit) {
        this.taskInit = mTaskInit;
    }

    private static AlarmChannel instance;

    public static AlarmChannel getInstance() {
        if (instance == null) {
            synchronized (AlarmChannel.class) {
                instance = new AlarmChannel();
            }
        }
        return instance;
    }

    public synchronized ChannelSession getSession() {
        return session;
    }

    /**
     * Same as init, except that the caller's flag is passed to the session; init always passes
     * "N". Each call replaces both the session and the receiver.
     */
    public synchronized void initWithOldUser(Context context, ChannelListener listener,String oldUserFlag) {
        session = new ChannelSession(context, listener,oldUserFlag);
        alarmReceiver = new BroadcastReceiverRate();
    }

    public synchronized void init(Context context, ChannelListener listener) {
        session = new ChannelSession(context, listener,"N");
        alarmReceiver = new BroadcastReceiverRate();
    }

    public synchronized void enableAlarmChannel() {
        LOG.I("LOG", "----enableAlarmChannel-----");
        try {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ChannelSession.ACTION_ALARM);
            // Without an initialized session nothing is registered or scheduled. Exceptions are
            // logged rather than thrown.
            if (session != null && session.appContext != null) {
                session.appContext.registerReceiver(alarmReceiver, iFilter);
                session.scheduleAlarm(ChannelSession.ALARM_DELAY_MILLIS);
            }
        } catch (Throwable e) {
            LOG.I("LOG", "----enableAlarmChannel-----Exception");
            LOG.e(e);
        }
    }

    public synchronized void stopAlarmChannel() {
        try {
            LOG.I("LOG", "----stopAlarmChannel-----");
            // Locks and pooled work are cleared before the receiver is unregistered. If any step
            // throws, for example on a null session, the later steps are skipped and only a log
            // line is written.
            session.taskLocks.clearLocks();
            session.appContext.unregisterReceiver(alarmReceiver);
            session.cancelAlarm();
        } catch (Exception e) {
            LOG.I("LOG", "----stopAlarmChannel-----Exception");

        }
    }

    public synchronized void rescheduleHeartbeat() {
        runHeartbeatTask();
        // setExact fires once, so on API 19+ the next alarm is armed here after each heartbeat.
        // Below API 19, scheduleAlarm used setRepeating, which repeats on its own.
        if (Build.VERSION.SDK_INT >= 19) {//gt-19
            session.scheduleAlarm(ChannelSession.HEARTBEAT_INTERVAL_MILLIS);
        }
    }

    /**
     * The lock for the task id is created before the check, so runIfUnlocked always finds one. The
     * tasker is dropped, not queued, while that lock is held by any thread.
     */
    public synchronized void runTask(Tasker tasker) {
        lockTask(tasker);
        session.taskLocks.runIfUnlocked(tasker);
    }

    /**
     * Both notify methods reset the old-user flag to "N" before forwarding, so later heartbeats
     * built from session.oldUserFlag carry "N".
     */
    final void notifyTaskWithInterval(int taskId, int newInterval, String newVersion, String dataPath,String msg) {
    	session.clearOldUserFlag();
        if (session.listener != null)
            session.listener.onTaskIntervalChanged(taskId, newInterval, newVersion, dataPath,msg);
    }

    final void notifyTaskUpdated(int taskId, String newVersion, String dataPath,
                                 String oldMsg,String newMsg) {
    	session.clearOldUserFlag();
        if (session.listener != null)
            session.listener.onTaskVersionChanged(taskId, newVersion, dataPath, oldMsg,newMsg);
    }

    private void runHeartbeatTask() {
        // Every heartbeat uses HEARTBEAT_TASK_ID 999, so all heartbeats share one lock.
        Tasker tasker = new InitMessageTasker(ChannelSession.HEARTBEAT_TASK_ID,session.oldUserFlag);
        runTask(tasker);
    }

    private void lockTask(Tasker t) {
        if (t != null) {
            ReentrantLock l = session.taskLocks.getLock(t.getTaskId());
            t.setLock(l);
        }
    }
}
