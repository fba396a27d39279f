/*
 * Starts and stops push delivery for the app. In normal mode start() hands the work to
 * NocketService through an Intent command. In debug mode it starts the socket threads and
 * keep-alive in the current process. The controller also reports the device id as a cid event to
 * the host once an app id, product id and cid are all known.
 */
package com.torbedor.nocket.core;

import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.nocket.keepalive.KeepAliveManager;
import com.torbedor.nocket.service.NocketService;

import push.message.StateListener;
import util.Logger;
import util.NotificationHelper;

public class NocketPushController {

    private static NocketPushController instance = new NocketPushController();

    private NocketPushController() {
    }

    public static NocketPushController getInstance() {
        return instance;
    }

    /**
     * Debug mode skips the service: it publishes status 1, initialises network tracking, starts
     * the socket threads and then keep-alive.
     */
    public void start() {
        if (!NocketConfig.getInstance().isDebug()) {
            startNocketService();
        } else {
            NotificationHelper.updateStatus(NocketConfig.getInstance().getContext(), 1);
            NocketConfig.getInstance().notifyStatus(1);
            NetworkHelper.getInstance().init();
            SocketThreadManager.getInstance().startThreads();

            KeepAliveManager.getInstance().startKeepAlive();
        }
    }

    public void startNocketService() {
        try {
            // Status 2 is published before the service start is requested. Any failure to start
            // the service is only logged.
            NocketConfig.getInstance().notifyStatus(2);
            Intent intent = new Intent(NocketConfig.getInstance().getContext(),
                    NocketService.class);
            intent.putExtra("do_command", 3);
            NocketConfig.getInstance().getContext().startService(intent);
        } catch (Throwable t) {
            Logger.log(t);
        }
    }

    /**
     * Threads are stopped first, so the reader is already asked to quit when the channel is
     * closed. Status is reported as inactive to observers and to the notification.
     */
    public void stop() {
        SocketThreadManager.getInstance().stopThreads(true);
        NocketClient.getInstance().disconnect();
        KeepAliveManager.getInstance().stopKeepAlive();
        NocketConfig.getInstance().notifyStatus(StateListener.STATE_INACTIVE);
        NotificationHelper.updateStatus(NocketConfig.getInstance().getContext(), StateListener.STATE_INACTIVE);
    }

    public void restartPush() {
        Intent intent = new Intent(NocketConfig.getInstance().getContext(),
                NocketService.class);
        intent.putExtra("do_command", 2);
        NocketConfig.getInstance().getContext().startService(intent);
        Logger.debug("NocketPushAgent [[restartPush]]" +
                " myPid:" + android.os.Process.myPid() +
                " getName:" + Thread.currentThread().getName()
                + " id:" + Thread.currentThread().getId());
    }

    public void setCid(String cid) {
        String aid = getAppId();
        String userName = NocketConfig.getInstance().getProductId();
        Logger.debug("NocketPushAgent [[setCid]] aid:" + aid + " userName:" +
                userName + " cid:" + cid);

        // The event (type 8) is sent only when all three values are non-empty. For example, an
        // empty cid from a device id of 0 sends nothing.
        if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(aid) &&
                !TextUtils.isEmpty(userName)) {
            NocketConfig.getInstance().
                    reportEvent(aid, cid, 8, userName);
        }
    }

    public String getAppId() {
        // The same value NocketClient sends as its product id.
        return "example-push";
    }
}
