/*
 * Runs on its own looper thread and drives the push connection with two messages. MSG_CONNECT
 * calls NocketClient.connect. On success it resets the backoff, tells the listeners and
 * NocketConfig, starts the read thread and schedules the first heartbeat. On failure it
 * disconnects, reports the connection inactive and schedules another try with a doubled delay.
 * MSG_HEARTBEAT writes one heartbeat packet and schedules the next; a failed write goes to
 * SocketThreadManager. scheduleConnect clears both pending messages first, so a reconnect also
 * cancels the heartbeat chain.
 */
package com.torbedor.nocket.core;

import android.os.Message;

import push.message.MessageListener;
import push.message.SafeMessageListener;
import push.message.StateListener;
import push.protocol.RequestPackets;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Write side of the push socket: connects (and reconnects) the client, starts the read thread once
 * connected, and keeps the connection alive with heartbeats at the period the server sent.
 */
public class NocketConnectHandler extends LooperThread {
    private static final String TAG = NocketConnectHandler.class.getSimpleName();

    private static final int MSG_CONNECT = 1;
    private static final int MSG_HEARTBEAT = 2;

    /**
     * Upper bound of the retry delay: five minutes.
     */
    private static final long MAX_RETRY_DELAY = 5 * 60 * 1000L;

    /**
     * This thread's wrapped listeners, told about each successful connect.
     */
    private List<MessageListener> listeners = new ArrayList<>();
    // The client outlives its write threads: each listener is handed to it once.
    private static final List<MessageListener> clientListeners = new ArrayList<>();
    private NocketClient client = NocketClient.getInstance();
    /**
     * Retry delay in ms. It starts at 2 s, doubles after each failed connect (2, 4, 8 ... 256 s,
     * then capped at 300 s), and goes back to 2 s after a success.
     */
    private long retryDelay = 2 * 1000L;

    public NocketConnectHandler(String name) {
        super(name);
    }

    public void addListener(MessageListener listener) {
        // clientListeners is keyed by the raw listener. A listener added through a second handler
        // instance is therefore wrapped again here, but the client receives it only once.
        SafeMessageListener safeListener = new SafeMessageListener(listener);
        listeners.add(safeListener);
        if (!clientListeners.contains(listener)) {
            clientListeners.add(listener);
            client.addListener(safeListener);
        }
    }

    @Override
    protected void onStarted() {
        scheduleConnect(0);
    }

    public void scheduleConnect(long delay) {
        // Does nothing while handler is null.
        if (handler != null) {
            // Drops pending heartbeats and connects, so an old heartbeat does not run beside a new
            // connect and repeated calls leave one connect queued.
            handler.removeMessages(MSG_HEARTBEAT);
            handler.removeMessages(MSG_CONNECT);
            handler.sendEmptyMessageDelayed(MSG_CONNECT, delay);
        }
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what == MSG_CONNECT) {
            connect();
        } else if (msg.what == MSG_HEARTBEAT) {
            heartbeat();
        }
    }

    private void connect() {
        try {
            client.connect(handler);
            retryDelay = 2 * 1000L;
            Logger.log(TAG + " connected");
            for (MessageListener listener : listeners) {
                listener.onConnected();
            }
            NocketConfig.getInstance().notifyStatus(StateListener.STATE_ACTIVE);
            SocketThreadManager.getInstance().startReadThread();
            // Heartbeats are scheduled only after a successful connect.
            scheduleHeartbeat();
        } catch (Throwable t) {
            Logger.log(TAG + " connect failed, retry in " + retryDelay, t);
            client.disconnect();
            NocketConfig.getInstance().notifyStatus(StateListener.STATE_INACTIVE);
            // The current delay is used now; only the next failure waits twice as long.
            scheduleConnect(retryDelay);
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
        }
    }

    private void heartbeat() {
        try {
            client.writePacket(new RequestPackets.HeartbeatRequest());
            scheduleHeartbeat();
        } catch (Throwable t) {
            Logger.log(TAG + " heartbeat failed", t);
            // No heartbeat is rescheduled here, so heartbeats stop until a new connect starts them
            // again.
            SocketThreadManager.getInstance().onSendDataPkgError();
        }
    }

    private void scheduleHeartbeat() {
        // Period in seconds from PrefsManager, 180 by default; values below 10 are raised to 10.
        // So 180 gives 180000 ms and 3 gives 10000 ms.
        long period = PrefsManager.getInstance().getCachedLong(PrefsManager.HEART_BEAT_PERIOD_KEY, 180L);
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, Math.max(period, 10L) * 1000L);
    }
}
