/*
 * A book with its own string id, name and author. It sorts by updateTime, and getBookName still
 * returns the base name, not bookName.
 */
package com.torbedor.iReader.cloud3.vo;

/**
 * 云书架列表接口返回的一本书（书单添加书籍时使用）
 */
public class AlreBex2 extends AlreBexBase {
    public String bookId;
    public String bookName;
    public String author;
    public int bookType;
    public long updateTime;
    public int downloadStatus;

    @Override
    public long getTime() {
        return updateTime;
    }
}
