/*
 * Service that owns a NoticeManager and drives it from in-app broadcasts. The receiver registered
 * in onCreate adds, removes or clears entries in the shared NotificationQueue, keyed by an int
 * action code. A start broadcast schedules a handler message after a random delay, and that
 * message makes the NoticeManager execute its notice. onCreate also runs the manager's next task
 * once, and onDestroy unregisters the receiver.
 */
package com.torbedor.iReader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import java.util.Random;

/**
 * 通知栏消息服务，接收广播并发送/删除通知
 */
public class NotificationService extends Service {

    public static final String ACTION_NOTIFY_START = "action_notify_start";

    private NoticeManager notificationHelper;  //消息发送的类

    private final int messageWhat = 1;
    private NotificationReceiver receiver;             //挂起事件及事件的接受者的声明
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the service. If the helper is missing when a message arrives, the helper is
     * rebuilt first.
     */
    private Handler handler = new Handler() {          // 消息处理
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageWhat:
                    if (null == notificationHelper) {
                        initNotificationHelper();
                    }
                    notificationHelper.executeNotice();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new NotificationReceiver();
        // On API 33 and higher the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach it; earlier versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, createIntentFilter());
        }

        initNotificationHelper();
        notificationHelper.runNextTask();
    }

    private void initNotificationHelper() {
        // The crash handler and Device setup run every time the helper is built, including the
        // lazy rebuild inside the handler.
        CrashHandler crash = CrashHandler.getInstance();
        crash.init(this, true);

        Device.init();

        notificationHelper = new NoticeManager(getApplicationContext());
        // The system NotificationManager is handed to the helper before any runNextTask or
        // executeNotice call.
        notificationHelper.setNotificationManager((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    // 实例化过滤器并设置要过滤的广播
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torbedor.iReader.service.notice.add");
        intentFilter.addAction("com.torbedor.iReader.service.notice.remove");
        intentFilter.addAction("com.torbedor.iReader.service.notice.clear");
        intentFilter.addAction("INTENT_NOTICE_ITEM");
        intentFilter.addAction(ACTION_NOTIFY_START);
        return intentFilter;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
        LOG.I("LOG", "---------onDestroy----------");
    }

    // 用于接收发送通知的广播
    private class NotificationReceiver extends BroadcastReceiver {
        private Random random;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            Bundle bundle;
            int _action = -1;
            if (action.equals("com.torbedor.iReader.service.notice.add")) {
                bundle = intent.getExtras();

                // The "Action" int is the queue key. An add stores the NotificationItem from the
                // "Serializable" extra under that key, and a remove drops entries by the same key.
                _action = bundle.getInt("Action");
                NotificationItem notificationItem = (NotificationItem) bundle.getSerializable("Serializable");
                NotificationQueue.getInstance().addItem(_action, notificationItem);
            } else if (action.equals("com.torbedor.iReader.service.notice.clear")) {
                NotificationQueue.getInstance().clearAll();
            } else if (action.equals("com.torbedor.iReader.service.notice.remove")) {
                bundle = intent.getExtras();

                _action = bundle.getInt("Action");
                NotificationQueue.getInstance().removeAction(_action);
            } else if (action.equals(ACTION_NOTIFY_START)) {
                // The Random is created once per receiver and reused for later start broadcasts.
                if (random == null) {
                    random = new Random();
                }
                // 延时随机数,处理通知的时间
                int delayed = (random.nextInt(58) + 1) * 1000;
                handler.sendEmptyMessageDelayed(messageWhat, delayed);
            }
        }
    }
}
