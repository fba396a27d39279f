/*
 * onCreate fills NocketConfig and registers the connectivity receiver, which onDestroy
 * unregisters. onStartCommand reads the command and an optional user name, stores a non-empty
 * name, then starts the push controller, restarts the socket threads, or starts threads and
 * keep-alive. Any failure is logged. START_STICKY lets the system recreate the service, which then
 * receives a null intent.
 */
package com.torbedor.nocket.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.torbedor.nocket.core.NetworkHelper;
import com.torbedor.nocket.core.NocketConfig;
import com.torbedor.nocket.core.NocketPushController;
import com.torbedor.nocket.core.SocketThreadManager;
import com.torbedor.nocket.keepalive.KeepAliveManager;

import push.messaging.NocketHostAdapter;
import push.messaging.NocketMessageListener;
import util.Logger;

/**
 * Service of the app's own push connection. It hands the app's host adapter and message listener
 * to NocketConfig, runs the commands sent in "do_command", and passes connectivity changes on to
 * NetworkHelper (which reconnects or drops the socket).
 */
public class NocketService extends AbsGrayService {

    /** start the push (extras "username", "nocket_switch") */
    public static final int COMMAND_START = 1;
    /** drop the connection and connect again */
    public static final int COMMAND_RESTART = 2;
    /** start the socket threads in this service */
    public static final int COMMAND_START_THREADS = 3;
    /** the account changed (extra "username") */
    public static final int COMMAND_CHANGE_ACCOUNT = 4;

    /**
     * Every CONNECTIVITY_ACTION broadcast goes straight to NetworkHelper.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkHelper.getInstance().onConnChange(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NocketConfig config = NocketConfig.getInstance();
        // NocketConfig is a singleton, so it stores the application context rather than this
        // service.
        config.setContext(getApplicationContext());
        config.setFetchDataListener(new NocketHostAdapter());
        config.setNocketListener(new NocketMessageListener());
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (the service was recreated) counts as COMMAND_START_THREADS. An intent
        // without "do_command" gives 0, which reaches default and only stores the user name.
        int command = intent == null ? COMMAND_START_THREADS : intent.getIntExtra("do_command", 0);
        String userName = intent == null ? null : intent.getStringExtra("username");
        Logger.debug("NocketService[[onStartCommand]] command:" + command + " username:" + userName);
        // A missing or empty name keeps the previous userName.
        if (!TextUtils.isEmpty(userName)) {
            NocketConfig.getInstance().userName = userName;
        }
        try {
            switch (command) {
                case COMMAND_START:
                    NocketPushController.getInstance().start();
                    break;
                case COMMAND_RESTART:
                case COMMAND_CHANGE_ACCOUNT:
                    // An account change is handled like a restart; the new name was already stored
                    // above.
                    SocketThreadManager.getInstance().stopThreads(false);
                    SocketThreadManager.getInstance().startThreads();
                    break;
                case COMMAND_START_THREADS:
                    NetworkHelper.getInstance().init();
                    SocketThreadManager.getInstance().startThreads();
                    // Scheduled after the threads start; each run of that job sends this same
                    // command again.
                    KeepAliveManager.getInstance().startKeepAlive();
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            Logger.log("NocketService", t);
        }
        return START_STICKY;
    }
}
