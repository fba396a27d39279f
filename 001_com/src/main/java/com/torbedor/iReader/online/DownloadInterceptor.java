/*
 * Process-wide switch that queues download commands while enabled and replays them through the
 * default download handler when turned off. The flag and the queue share the object lock.
 */
package com.torbedor.iReader.online;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.apkdownload.JsBridgeActions;

/**
 * Holds back book downloads while a page collects several books (JS command downloadIntercept
 * with Data.enable): the commands are kept and all downloaded once the page turns it off.
 */
public class DownloadInterceptor {

    private static final DownloadInterceptor INSTANCE = new DownloadInterceptor();

    private boolean enabled;
    private final List<JSONObject> pending = new ArrayList<JSONObject>();

    public static DownloadInterceptor getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void handle(JSONObject command) {
        pending.add(command);
    }

    public void setEnabled(boolean enable) {
        // The queue is copied and cleared under the lock, and the downloads run outside it.
        // handle() calls from other threads are not held up by the downloads, and no command is
        // replayed twice.
        List<JSONObject> release = new ArrayList<JSONObject>();
        synchronized (this) {
            enabled = enable;
            if (!enable) {
                release.addAll(pending);
                pending.clear();
            }
        }
        for (JSONObject command : release) {
            JsBridgeActions.defaultDownloadHandler.download(command);
        }
    }
}
