/*
 * Holds one pending text message in static fields. send(address, ...) stores it after cancelling
 * any earlier one. send() later takes it, registers a receiver for the app's own sent-status
 * broadcast, arms the timeout and hands the text to SmsManager. cancel() runs before each new
 * request and when a result or send failure arrives; it unregisters the receiver, removes the
 * timeout and clears all fields, so only the latest request can report.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

/**
 * Sends one text message at a time and reports whether the system sent it. A request made with
 * send(...) is queued and sent from the current screen's handler (message 6); the timeout runnable
 * runs when no result came within a minute.
 */
public class SmsSender {

    public interface SmsSendCallback {
        /**
         * result 1: sent; 0: not sent.
         */
        void onResult(int result, Object param);
    }

    private static final String ACTION_SMS_SENT = "com.torbedor.iReader.SMS_SENT";
    private static final long TIMEOUT = 60 * 1000L;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static String sAddress;
    private static String sContent;
    private static SmsSendCallback sCallback;
    private static Object sParam;
    private static Runnable sTimeout;
    private static BroadcastReceiver sReceiver;

    public static synchronized void send(String address, String content, SmsSendCallback callback, Object param, Runnable timeout) {
        cancel();
        sAddress = address;
        sContent = content;
        sCallback = callback;
        sParam = param;
        sTimeout = timeout;
        APP.sendEmptyMessage(6);
    }

    /**
     * Sends the queued request.
     */
    public static synchronized void send() {
        // A request that was already sent or cancelled has no address, so a repeated message does
        // not send twice.
        if (sAddress == null) {
            return;
        }
        Context context = APP.getAppContext();
        // Copied into finals because cancel(), which runs before the result is reported, clears
        // the static fields.
        final SmsSendCallback callback = sCallback;
        final Object param = sParam;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // RESULT_OK becomes 1, and any error code the system sets becomes 0.
                boolean sent = getResultCode() == Activity.RESULT_OK;
                cancel();
                if (callback != null) {
                    callback.onResult(sent ? 1 : 0, param);
                }
            }
        };
        context.registerReceiver(sReceiver, new IntentFilter(ACTION_SMS_SENT));
        if (sTimeout != null) {
            // Fires 60 000 ms later unless cancel removes it first, for example when the sent
            // broadcast arrives.
            sHandler.postDelayed(sTimeout, TIMEOUT);
        }
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        try {
            SmsManager.getDefault().sendTextMessage(sAddress, null, sContent, sentIntent, null);
        } catch (Exception e) {
            cancel();
            if (callback != null) {
                callback.onResult(0, param);
            }
        } finally {
            // Only the address and text are cleared here; the callback, param, timeout and
            // receiver stay until a result arrives or cancel() runs.
            sAddress = null;
            sContent = null;
        }
    }

    public static void sendSmsWithCallback(String address, String content, SmsSendCallback callback, Object param, Runnable timeout) {
        send(address, content, callback, param, timeout);
    }

    public static void sendSms(String address, String content) {
        send(address, content, null, null, null);
    }

    /**
     * Drops the queued request and stops waiting for the result of the one sent.
     */
    public static synchronized void cancel() {
        if (sTimeout != null) {
            sHandler.removeCallbacks(sTimeout);
        }
        if (sReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered, and that is
                // ignored because the only goal is to stop listening.
                APP.getAppContext().unregisterReceiver(sReceiver);
            } catch (Exception e) {
            }
            sReceiver = null;
        }
        sAddress = null;
        sContent = null;
        sCallback = null;
        sParam = null;
        sTimeout = null;
    }

    public static void cancelSend() {
        cancel();
    }
}
