/*
 * Serializable record for one queued notification, holding a title, a message, an int action with
 * its URL, and a spare mOther field. NotificationService reads it from the "Serializable" extra of
 * an add broadcast.
 */
package com.torbedor.iReader.service;

import java.io.Serializable;

/**
 * 定义消息的数据结构
 */
public class NotificationItem implements Serializable {
    private static final long serialVersionUID = 2198060985101877636L;
    /**
     * Set only through setId; both constructors leave it at 0.
     */
    public int mID;
    public String mTitle;       // TextTitle
    public String mMsg;         // TextMessage
    public int mAction;
    public String mActionURL;
    public String mOther;       // 扩展字段

    public NotificationItem() {
    }

    public void setId(int id) {
        mID = id;
    }

    public NotificationItem(String title, String msg, int action, String actionURL) {
        mTitle = title;
        mMsg = msg;
        mAction = action;
        mActionURL = actionURL;
    }
}
