/*
 * Abstract model for the completed-downloads page. It loads and deletes downloaded books, and
 * saves and restores the list through an Android Bundle. Listeners receive the book list together
 * with a storage string.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import java.util.List;

// 下载完成页M 接口

public abstract class DownloadedModel<T> {

    public abstract void loadBookList();

    public abstract void deleteBookList(List<T> books);

    public abstract void deleteBook(T book);

    public abstract List<T> restoreData(Bundle savedInstanceState);

    public abstract void onSaveInstanceState(Bundle outState);

    public interface IDownloadListener<Generic extends DownloadData> {
        void onLoadBookList(List<Generic> books, String storage);

        void onLoadBookListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();
    }
}
