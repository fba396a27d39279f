/*
 * Data holder of public fields with no behaviour. Numbers start at 0 and strings at null, except
 * tags, so a reader must allow for fields the reply left unset.
 */
package com.torbedor.iReader.online.ui.booklist;

/**
 * One book list as the book-list pages show it (channel, search, my lists, add-to-list dialog).
 */
public class BookListItemBean {
    public String id;
    public String name;
    public String description;
    public String cover;
    public String type;
    /**
     * Starts empty rather than null, so it stays non-null unless a null is assigned.
     */
    public String tags = "";
    public String createBy;
    public String createTime;
    public String updateTime;
    public String userName;
    public String userNick;
    public int userLevel;
    public int count;
    public int like;
    public int favNum;
    public int commentNum;
    /**
     * The book being added is already in this list.
     */
    public boolean isContain;
    /**
     * "public" or "private" (my lists).
     */
    public String isPublic;
    public String favoriteTime;
    /**
     * Channel pages: the channel (class) the list is shown under; the first list of a channel also
     * carries the channel's paging (size shown, total, more to load).
     */
    public String classId;
    public String className;
    public int size;
    public int total;
    /**
     * "yes" when the channel has more lists to load.
     */
    public String hasMore;
}
