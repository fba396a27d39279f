/*
 * Process-wide bridge between the push core and the embedding app. Host queries (PushHost) are
 * forwarded to an app-supplied host and fall back to fixed defaults when none is set. Message
 * events (MessageListener) are forwarded to an app-supplied listener. It also keeps a list of
 * state observers that the controller and thread manager notify with status codes. The reader and
 * writer threads register this singleton as their listener, so every push event passes through it.
 */
package com.torbedor.nocket.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import push.message.MessageInfo;
import push.message.MessageListener;
import push.message.PushHost;
import push.message.StateListener;

public class NocketConfig implements PushHost, MessageListener {
    @SuppressLint("StaticFieldLeak")
    private static NocketConfig instance = new NocketConfig();

    private Context context;

    /**
     * When non-null, this overrides the host's debug flag in isDebug().
     */
    public Boolean debugOverride;

    /**
     * When non-empty, getProductId returns it instead of asking the host.
     */
    public String userName;
    private PushHost fetchListener;
    private MessageListener nocketListener;

    /**
     * All access holds this list's lock. notifyStatus iterates it while holding the lock, so an
     * observer must not add or remove observers from inside onStateChanged.
     */
    private List<StateListener> statusOberservers = new ArrayList<StateListener>();

    private NocketConfig() {
    }

    public static NocketConfig getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setFetchDataListener(PushHost fetchDataListener) {
        fetchListener = fetchDataListener;
    }

    public void setNocketListener(MessageListener nocketListener) {
        this.nocketListener = nocketListener;
    }

    public void notifyStatus(int status) {
        synchronized (statusOberservers) {
            for (StateListener ob : statusOberservers) {
                ob.onStateChanged(status);
            }
        }
    }

    public void addStatusObserver(StateListener ob) {
        synchronized (statusOberservers) {
            // Null and duplicate observers are ignored, so each observer is called at most once
            // per status.
            if (ob != null && !statusOberservers.contains(ob)) {
                statusOberservers.add(ob);
            }
        }
    }

    public void removeStatusObserver(StateListener ob) {
        synchronized (statusOberservers) {
            statusOberservers.remove(ob);
        }
    }

    @Override
    public void init() {
        if (fetchListener != null) {
            fetchListener.init();
        }
    }

    @Override
    public String getProductId() {
        // userName takes priority. Otherwise the host is initialised first, then asked, and "" is
        // returned when there is no host.
        if (!TextUtils.isEmpty(userName)) {
            return userName;
        } else {
            if (fetchListener != null) {
                init();
                return fetchListener.getProductId();
            }
            return "";
        }
    }

    @Override
    public int getPort() {
        return fetchListener != null ?
                fetchListener.getPort() :
                -1;
    }

    @Override
    public Context getContext() {
        // The host's context wins over the one given to setContext. The stored one is used only
        // while no host is set.
        return fetchListener != null ?
                fetchListener.getContext() :
                context;
    }

    @Override
    public String getServerAddress() {
        return fetchListener != null ?
                fetchListener.getServerAddress() :
                "";
    }

    @Override
    public String getDeviceId() {
        return fetchListener != null ? fetchListener.getDeviceId() :
                "";
    }


    @Override
    public void reportEvent(String aid, String cid, int pf, String userName) {
        if (fetchListener != null) {
            fetchListener.reportEvent(aid, cid, pf, userName);
        }
    }

    @Override
    public String getChannelId() {
        return fetchListener != null ?
                fetchListener.getChannelId() :
                "";
    }

    @Override
    public boolean isDebug() {
        // The precedence is debugOverride, then the host's flag, then false.
        return debugOverride != null ?
                debugOverride :
                fetchListener != null ? fetchListener.isDebug() : false;
    }

    @Override
    public void registerThread(Thread thread) {
        if (fetchListener != null) {
            fetchListener.registerThread(thread);
        }
    }

    @Override
    public void setUserId(String userId) {
        if (fetchListener != null) {
            fetchListener.setUserId(userId);
        }
    }

    @Override
    public String getVersionName() {
        return fetchListener != null ?
                fetchListener.getVersionName() :
                "";
    }

    @Override
    public void onConnected() {
        if (nocketListener != null) {
            nocketListener.onConnected();
        }
    }

    @Override
    public void onMessages(List<MessageInfo> messages) {
        if (nocketListener != null) {
            nocketListener.onMessages(messages);
        }
    }

    @Override
    public void onMessage(MessageInfo message) {
        if (nocketListener != null) {
            nocketListener.onMessage(message);
        }
    }

    @Override
    public void onDisconnected() {
        if (nocketListener != null) {
            nocketListener.onDisconnected();
        }
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
        if (nocketListener != null) {
            nocketListener.onTagsUpdated(tags);
        }
    }

    @Override
    public void onLogout() {
        if (nocketListener != null) {
            nocketListener.onLogout();
        }
    }
}
