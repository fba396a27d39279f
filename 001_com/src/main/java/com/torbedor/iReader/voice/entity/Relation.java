/*
 * Describes a binding between an audio album and a book. The binding type is one of the three
 * RELATION_ constants, and the record has a timestamp in milliseconds.
 */
package com.torbedor.iReader.voice.entity;

public class Relation {


    /**
     * 无绑定关系
     **/
    public static final int RELATION_NONE = 0;
    /**
     * 按章节绑定 pdf 书
     **/
    public static final int RELATION_BY_CHAPTEER = 1;
    /**
     * 按专辑绑定其他书籍类型如: 网络书、本地网络书
     **/
    public static final int RELATION_BY_BOOK = 2;
    /**
     * id
     **/
    public long id;
    /**
     * 绑定音频 id
     **/
    public int bookId;
    /**
     * 绑定类型
     **/
    public int relationType;
    /**
     * type 为本地书时书标识
     **/
    public int relationFineBookId;
    /**
     * 绑定书籍 id
     **/
    public int relationBookId;
    /**
     * 绑定目录 id
     **/
    public String relationListener;
    /**
     * 绑定书类型
     **/
    public int relationBookType;
    /**
     * 绑定时间
     **/
    public long time;

    /**
     * 绑定关系是否超时（超过2小时）
     */
    public boolean isExpired() {
        // Two hours is 7,200,000 ms. A binding whose time is 7,200,001 ms in the past is expired.
        return System.currentTimeMillis() - time > 1000 * 60 * 60 * 2;
    }

    /**
     * 绑定关系是否合法
     */
    public boolean isValid() {
        // Either the book id or the local-book id must be positive.
        return relationBookId > 0 || relationFineBookId > 0;
    }

    /**
     * 绑定关系是否按章节
     */
    public boolean isRelationByChapter() {
        // Compares relationBookType with the chapter constant.
        return relationBookType == RELATION_BY_CHAPTEER;
    }

}
