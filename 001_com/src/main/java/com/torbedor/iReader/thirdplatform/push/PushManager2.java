/*
 * Keeps the message-centre counts and times in SPHelperTemp under keys built from a prefix plus
 * the module type, so "notice", "message" and "community" each have their own values. start
 * registers a PushBroadcastReceiver once and then asks the server for counts. Every source of
 * change (a server reply in pullMsgNum, a push in handlePushData, refreshUnread) writes the stored
 * values first and then posts MSG_REFRESH_RED_POINT through APP.sendMessage. hasNewPush combines
 * the push count kept by UnreadMessageCounter with the per-type counts. One shared instance is
 * used, and the stored values outlive it.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.push.MessageFetcher;

import java.util.List;

import org.json.JSONObject;

/**
 * State of the message centre: the unread counts and newest message times per module type (as
 * the server reports them), the time each type was last read, the community tip times, and the
 * count announced by pushes. Changes are announced with message 910031 (red points).
 */
public class PushManager2 {

    public static final int MSG_REFRESH_RED_POINT = 910031;

    /**
     * The types that hasNewPush and setUnreadCount(int) walk. pullMsgNum still stores an item of
     * any other type, but these two methods never look at it.
     */
    private static final String[] TYPES = new String[]{"notice", "message", "community"};

    private static final String KEY_UNREAD = "msg_center_unread_";
    private static final String KEY_MSG_TIME = "msg_center_msg_time_";
    private static final String KEY_READ_TIME = "msg_center_read_time_";
    private static final String KEY_SHOW_TIME = "msg_center_tip_show_";
    private static final String KEY_SHOWN_MSG_TIME = "msg_center_tip_msg_";
    private static final String KEY_INTERVAL = "msg_center_interval";
    private static final String KEY_INIT_TIME = "msg_center_init_time";

    private static final PushManager2 INSTANCE = new PushManager2();

    /**
     * Set by start and never cleared, so the receiver is registered at most once per process.
     */
    private boolean started;

    public static PushManager2 getInstance() {
        return INSTANCE;
    }

    private SPHelperTemp sp() {
        return SPHelperTemp.getInstance();
    }

    /**
     * Listens for the count broadcasts of PushBroadcastReceiver and asks the server for the counts.
     */
    public synchronized void start() {
        // Being synchronized, together with this flag, keeps two concurrent calls from registering
        // two receivers. The count request at the end still runs on every call.
        if (!started) {
            started = true;
            // The action is the package name with "pull_msgcenter_num" appended directly, with no
            // separator.
            IntentFilter filter = new IntentFilter(APP.getPackageName() + "pull_msgcenter_num");
            // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from other
            // apps away from the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                APP.getAppContext().registerReceiver(new PushBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                APP.getAppContext().registerReceiver(new PushBroadcastReceiver(), filter);
            }
        }
        checkUnreadMessage();
    }

    public void checkUnreadMessage() {
        pullMsgNum(URL.URL_GET_MSG_NUM_NEW);
    }

    public void pullMsgNum(String url) {
        // Each item overwrites the stored count and newest time of its type. Types missing from
        // the reply keep their old values.
        new MessageFetcher().fetch(url, new MessageFetcher.MessageCallback() {
            @Override
            public void onSuccess(List<MessageFetcher.MessageItem> list) {
                for (MessageFetcher.MessageItem item : list) {
                    sp().setInt(KEY_UNREAD + item.type, item.num);
                    sp().setLong(KEY_MSG_TIME + item.type, item.time);
                }
                // The red points refresh once, after the whole list is stored, not once per item.
                refreshMsgNum();
            }

            @Override
            public void onError(Exception e) {
                // On failure the stored values stay as they were and no refresh is sent.
                LOG.e(e);
            }
        });
    }

    /**
     * A push announced message-centre data: the count it carries is added to the pushed count.
     */
    public void handlePushData(String data) {
        // Null or empty data returns without sending any refresh.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            // Data that isn't JSON ends in the catch, yet the refresh below still runs. A missing
            // or non-positive "num" leaves the count alone. For example, a stored count of 2 and
            // {"num":3} give 5.
            int num = new JSONObject(data).optInt("num");
            if (num > 0) {
                UnreadMessageCounter.getInstance().setCount(UnreadMessageCounter.getInstance().getCount() + num);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        refreshMsgNum();
    }

    public void refreshMsgNum() {
        APP.sendMessage(MSG_REFRESH_RED_POINT, null);
    }

    public void refreshUnread(int count, String type) {
        setUnreadCount(count, type);
        refreshMsgNum();
    }

    public boolean hasNewPush() {
        // The push count is checked first. After that, the first type with a stored count above 0
        // is enough.
        if (UnreadMessageCounter.getInstance().getCount() > 0) {
            return true;
        }
        for (String type : TYPES) {
            if (getUnreadCount(type) > 0) {
                return true;
            }
        }
        return false;
    }

    public int getUnreadCount(String type) {
        return sp().getInt(KEY_UNREAD + type, 0);
    }

    public void setUnreadCount(int count, String type) {
        sp().setInt(KEY_UNREAD + type, count);
    }

    /**
     * Sets every type and the pushed count (0 when the message centre is opened).
     */
    public void setUnreadCount(int count) {
        // The per-type counts store the value as given, while UnreadMessageCounter stores a
        // negative value as 0.
        for (String type : TYPES) {
            setUnreadCount(count, type);
        }
        UnreadMessageCounter.getInstance().setCount(count);
    }

    public long getMsgTimestamp(String type) {
        return sp().getLong(KEY_MSG_TIME + type, 0);
    }

    /** Publish time of the newest message of the type the user opened. */
    public long getTimestamp(String type) {
        return sp().getLong(KEY_READ_TIME + type, 0);
    }

    public void setTimestamp(long timestamp, String type) {
        sp().setLong(KEY_READ_TIME + type, timestamp);
    }

    /**
     * The tip values read 0 until first set.
     */
    public long getLastShowTime(String type) {
        return sp().getLong(KEY_SHOW_TIME + type, 0);
    }

    public void setLastShowTime(long time, String type) {
        sp().setLong(KEY_SHOW_TIME + type, time);
    }

    public long getLastMsgTimestamp(String type) {
        return sp().getLong(KEY_SHOWN_MSG_TIME + type, 0);
    }

    public void setLastMsgTimestamp(long timestamp, String type) {
        sp().setLong(KEY_SHOWN_MSG_TIME + type, timestamp);
    }

    /** The interval the server gives for the message counts, in ms; tips are shown at most once in it. */
    public void setMessageInterval(long interval) {
        sp().setLong(KEY_INTERVAL, interval);
    }

    /**
     * Reads the key that setMessageInterval writes; it is 0 until the server has sent an interval.
     */
    public long getTipInterval() {
        return sp().getLong(KEY_INTERVAL, 0);
    }

    /**
     * Kept as the caller's text under its own key, outside the per-type keys.
     */
    public void setMessageInitTime(String time) {
        sp().setString(KEY_INIT_TIME, time);
    }
}
