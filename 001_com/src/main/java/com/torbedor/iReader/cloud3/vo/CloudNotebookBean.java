/*
 * Holds one notebook entry of the cloud shelf: the book's id, name and update time. It overrides
 * the base class's name accessors with its own field. Its getTime returns updateTime, so anything
 * that reads getTime through the base type gets that value.
 */
package com.torbedor.iReader.cloud3.vo;

/**
 * 云书架上的笔记本（由接口返回的 json 解析）
 */
public class CloudNotebookBean extends AlreBexBase {
    private String bookId;
    private String bookName;
    private long updateTime;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public String getBookName() {
        return bookName;
    }

    @Override
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public long getTime() {
        return updateTime;
    }
}
