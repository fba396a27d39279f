/*
 * Runs one app-wide repeating timer on the system AlarmManager and passes each firing to the
 * registered listeners. getInstance creates the single looper, and init gets the AlarmManager,
 * builds the broadcast PendingIntent and registers the private receiver for ALARM_ACTION. Nothing
 * fires until scheduleAlarm is called. On KitKat and later each alarm fires once and the receiver
 * sets the next one. On older releases one repeating alarm is set. The listener list is shared:
 * add, remove and clear take lock.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * 循环定时器类,实现由系统提供的定时添加事件监听的功能
 *
 */
public class AlarmLooper {
    //加上标识符,避免广播广播事件
    public static final String ALARM_ACTION = "com.torbedor.iReader.AlarmLooper";
    /**
     * Monitor held by addListener, removeListener and clearListeners while they change listeners.
     */
    private Object lock = new Object();
    private List<OnAlarmLoopListener> listeners = new ArrayList<OnAlarmLoopListener>();
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    /**
     * Default 15 * 60 * 1000 = 900,000 ms. It is the delay of each exact alarm, or the period of
     * the repeating alarm.
     */
    private long interval = 15 * 60 * 1000;


    private AlarmLooper() {

    }

    /**
     * volatile so a thread passing the unlocked check at 45 sees a fully built looper.
     */
    private static volatile AlarmLooper instance;

    /**
     * 获取实例
     *
     * @return
     */
    public static AlarmLooper getInstance() {
        if (instance == null) {
            synchronized (AlarmLooper.class) {
                if (instance == null) {
                    // init runs before the looper is stored in instance, so no thread can get a
                    // looper whose alarmManager or pendingIntent is still unset.
                    AlarmLooper looper = new AlarmLooper();
                    looper.init();
                    instance = looper;
                }
            }
        }
        return instance;
    }

    /**
     * Reports whether the singleton exists without creating it; getInstance would also register
     * the receiver.
     */
    public synchronized static boolean isCreated() {
        return instance != null;
    }

    private void init() {
        alarmManager = (AlarmManager) APP.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so the
        // cancel in cancelAlarm matches the alarm set by scheduleAlarm.
        pendingIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        registerAlarmReceiver();
    }

    private void registerAlarmReceiver() {
        //加Try,防止出现重复性注册引起的崩溃
        try {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ALARM_ACTION);
            APP.getAppContext().registerReceiver(receiver, iFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this the receiver field is null.
     */
    public synchronized void unregisterAlarmReceiver() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        receiver = null;
    }

    public synchronized void cancelAlarm() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Registers the receiver again and arms the alarm.
     */
    public synchronized void restart() {
        registerAlarmReceiver();
        scheduleAlarm();
    }

    /**
     * 供使用者自己定制间隔的应用
     *
     * @param interval 间隔，以毫秒为单位
     * @return
     */
    public AlarmLooper setInterval(long interval) {
        // Returns the singleton for chaining. The new value applies only from the next
        // scheduleAlarm call.
        this.interval = interval;
        return instance;
    }

    /**
     * 通过系统默认的机制来添加定时任务
     */
    public void scheduleAlarm() {
        // From KitKat, setRepeating is inexact, so an exact one-shot alarm is used and re-armed
        // from the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // ELAPSED_REALTIME does not wake the device. With elapsed time 1,000,000 ms and
                // the default interval, the alarm fires at 1,900,000 ms.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + interval, pendingIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // First firing one second from now, then every interval ms.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + 1000, interval, pendingIntent);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.I("LOG", "----onReceive-----");
            // Only one-shot alarms need re-arming; the older repeating alarm keeps going by
            // itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                scheduleAlarm();
            }
            notifyListeners();
        }
    };

    /**
     * 定时触发的回调接口
     */
    public static interface OnAlarmLoopListener {
        public void onAlarm();
    }

    /**
     * 向本对象添加回调
     *
     * @param listener
     */
    public void addListener(OnAlarmLoopListener listener) {
        // A null listener throws NullPointerException; a listener already in the list is not added
        // again.
        if (listener == null) {
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");
        }
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 从列表中移除指定的回调
     *
     * @param listener
     */
    public void removeListener(OnAlarmLoopListener listener) {
        if (listener == null) {
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");
        }
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * 通知各个回调,进行某些操作
     */
    public void notifyListeners() {
        if (listeners.size() == 0) return;
        OnAlarmLoopListener one = null;
        for (OnAlarmLoopListener temp : listeners) {
            one = temp;
            if (one != null) {
                one.onAlarm();
            }
        }
    }

    /**
     * 清除所有回调
     */
    public void clearListeners() {
        synchronized (lock) {
            if (listeners != null) {
                listeners.clear();
            }
        }
    }
}
