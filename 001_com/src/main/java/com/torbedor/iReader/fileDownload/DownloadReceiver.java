/*
 * Singleton broadcast receiver that relays download-state broadcasts to two listeners. One is a
 * JsonCallback that receives a small JSON status per book. The other is a weakly held
 * CustomWebView, which gets either the raw extras or, for the Install action, a package status
 * notice. Callers obtain it through getInstance, register it with a Context, and set the callback
 * and web view. onReceive hands the broadcast to the callback first, then to the web view, and
 * "Change" progress to the callback is throttled to one event per 500 ms.
 */
package com.torbedor.iReader.fileDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.StringUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.apkdownload.JsBridgeActions;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Created lazily by getInstance; register and unregister pass this static field to the
     * Context, not the receiver they are called on.
     */
    private static DownloadReceiver instance = null;
    private JsonCallback callback;
    /**
     * Held weakly so this process-wide receiver does not keep a discarded web view alive; once the
     * view is collected, web dispatch stops without notice.
     */
    private WeakReference<CustomWebView> webViewRef = null;

    private DownloadReceiver() {
    }

    public static final DownloadReceiver getInstance() {
        if (instance == null) {
            synchronized (DownloadReceiver.class) {
                if (instance == null) {
                    instance = new DownloadReceiver();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized together with getCallback so that onReceive reads the latest callback set from
     * another thread.
     */
    public synchronized void setCallback(JsonCallback callback) {
        this.callback = callback;
    }

    private synchronized JsonCallback getCallback() {
        return this.callback;
    }

    public void setWebView(CustomWebView webView) {
        webViewRef = new WeakReference<CustomWebView>(webView);
    }

    /**
     * Subscribes to eight download actions. Any exception from registerReceiver is printed and
     * swallowed, so the caller gets no sign that registration failed.
     */
    public final void register(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torbedor.iReader.download.Wait");
            intentFilter.addAction("com.torbedor.iReader.download.Start");
            intentFilter.addAction("com.torbedor.iReader.download.Pause");
            intentFilter.addAction("com.torbedor.iReader.download.Error");
            intentFilter.addAction("com.torbedor.iReader.download.Finish");
            intentFilter.addAction("com.torbedor.iReader.download.Cancel");
            intentFilter.addAction("com.torbedor.iReader.download.Change");
            intentFilter.addAction("com.torbedor.iReader.download.Install");
            context.registerReceiver(instance, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and that exception is caught and
     * printed here.
     */
    public final void unregister(Context context) {
        if (instance != null) {
            try {
                context.unregisterReceiver(instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (StringUtil.isEmpty(action)) return;

        Bundle bundle = intent.getExtras();
        final JsonCallback callback = getCallback();
        // Callback dispatch needs both a callback and extras; the web-view dispatch below runs
        // whether or not this happens.
        if (callback != null && bundle != null) {
            dispatchStatus(action, bundle);
        }

        // Install goes to the web view only when packageName is non-empty. An Install broadcast
        // with a non-zero bookid also reaches the callback above, as JSON holding only bookId and
        // no status, because dispatchStatus has no branch for it.
        if (action.equals("com.torbedor.iReader.download.Install")) { // Install apk.
            if (webViewRef != null && webViewRef.get() != null) {
                String packageName = intent.getStringExtra("packageName");
                if (!StringUtil.isEmpty(packageName)) {
                    JsBridgeActions.downloadHandler.notifyApkStatus(webViewRef.get(), packageName);
                }
            }
        } else {
            if (bundle != null && webViewRef != null && webViewRef.get() != null) {
                JsBridgeActions.dispatchDownloadCallback(webViewRef.get(), action, bundle);
            }
        }
    }

    /**
     * Uptime in ms of the last forwarded Change event. It is shared by all books, so progress of
     * one book can suppress another book's progress within the window.
     */
    protected long lastDispatchTime;

    /**
     * Extras without a non-zero "bookid" are dropped; onReceive passes no null bundle here.
     */
    private synchronized void dispatchStatus(String action, Bundle bundle) {
        // A missing bookid reads as 0, and the event is then dropped.
        int bookId = bundle.getInt("bookid", 0);
        if (bookId == 0 || StringUtil.isEmpty(action)) return;

        final JSONObject json = new JSONObject();
        try {
            json.put("bookId", bookId);
            if (action.equals("com.torbedor.iReader.download.Cancel")) {
                json.put("status", "download_cancel");
            } else if (action.equals("com.torbedor.iReader.download.Wait")) {
                json.put("status", "download_wait");
            } else if (action.equals("com.torbedor.iReader.download.Start")) {
                json.put("status", "download_start");
            } else if (action.equals("com.torbedor.iReader.download.Pause")) {
                json.put("status", "download_pause");
            } else if (action.equals("com.torbedor.iReader.download.Error")) {
                json.put("status", "download_error");
            } else if (action.equals("com.torbedor.iReader.download.Finish")) {
                json.put("status", "download_finish");
            } else if (action.equals("com.torbedor.iReader.download.Change")) {
                // A missing "percent" is sent as 0.
                float progress = bundle.getFloat("percent", 0F);
                json.put("status", "download_change");
                json.put("data", progress);

                // Limit send event.
                long now = SystemClock.uptimeMillis();
                // Example: with lastDispatchTime at 1000, a Change at 1400 is dropped (1400 <=
                // 1500), while one at 1501 is sent and becomes the new mark. Other statuses skip
                // this check and leave the mark alone.
                if (now <= (lastDispatchTime + 500)) return;
                lastDispatchTime = now;
            }

            JsonCallback callback = getCallback();
            if (callback != null) {
                // A JSONException from put lands in the catch below, and that event is silently
                // lost.
                callback.onResult(json);
            }
        } catch (Exception e) {
            // Ignore.
        }
    }
}
