/*
 * Keeps one count in SPHelperTemp under a fixed key, so it outlives the process. setCount stores
 * negatives as 0, so setCount(-4) leaves 0, and getCount gives 0 before anything is stored.
 */
package com.torbedor.iReader.thirdplatform.push;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Number of message-centre messages announced by pushes and not yet seen.
 */
public class UnreadMessageCounter {

    private static final String KEY = "push_msg_center_unread";

    private static final UnreadMessageCounter INSTANCE = new UnreadMessageCounter();

    public static UnreadMessageCounter getInstance() {
        return INSTANCE;
    }

    public int getCount() {
        return SPHelperTemp.getInstance().getInt(KEY, 0);
    }

    public void setCount(int count) {
        SPHelperTemp.getInstance().setInt(KEY, Math.max(count, 0));
    }
}
