/*
 * Holds one book's update record: id, number of updates, type (EBK3 or MAGIC), and integer extras
 * in a string-keyed map created on first put.
 */
package com.torbedor.iReader.read.chap;

import android.support.v4.util.ArrayMap;

/**
 * 书籍更新信息数据对象
 */
public class BookUpdateItem {

    public static final String MAGIC_ID = "magicId";

    public int bookId;//书的编号
    public int updateCount;//更新的数量
    public UpdateType updateType;// 更新类型
    private ArrayMap<String, Integer> extras;

    public void putExtra(String key, Integer value) {
        if (extras == null) {
            extras = new ArrayMap<>();
        }
        extras.put(key, value);
    }

    /**
     * Returns -1 when there are no extras or the key is absent, so a stored -1 cannot be told
     * apart from a missing value.
     */
    public int getExtra(String key) {
        if (extras == null || extras.isEmpty()) {
            return -1;
        }
        Integer value = extras.get(key);
        return value != null ? value : -1;
    }

    /**
     * 更新数据类型
     */
    public enum UpdateType {
        EBK3,
        MAGIC
    }
}
