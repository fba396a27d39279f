/*
 * An eager singleton that stores a cut-notify value in shared preferences under a fixed public
 * key. It only writes the value; nothing here reads it.
 */
package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 书架剪切板通知配置：保存后台下发的 bookshelfCutNotify 值
 */
public final class ClipboardUtil {
    public static final String KEY_CUT_NOTIFY = "bookshelfCutNotify";

    private static final ClipboardUtil INSTANCE = new ClipboardUtil();

    public static ClipboardUtil getInstance() {
        return INSTANCE;
    }

    public void setCutNotifyTask(long cutNotify) {
        SPHelper.getInstance().setLong(KEY_CUT_NOTIFY, cutNotify);
    }
}
