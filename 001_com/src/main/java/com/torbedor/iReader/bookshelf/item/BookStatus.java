/*
 * A mutable status record for one shelf book, keyed by id. The no-argument constructor leaves id
 * at 0.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * 书架上一本书的状态：下载状态与进度、更新与阅读标记
 */
public class BookStatus {
    public int id;
    /** 下载状态，同 DOWNLOAD_INFO.downloadStatus */
    public int downloadStatus;
    /** 下载进度，0-1 */
    public float progress;
    public int updateStatus;
    public int readStatus;
    public int bookSource;

    public BookStatus() {
    }

    public BookStatus(int id) {
        this.id = id;
    }
}
