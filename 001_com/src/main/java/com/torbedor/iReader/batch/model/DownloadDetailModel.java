/*
 * Abstract model for the detail page of one downloaded album. It loads the chapter list by book id
 * and type, deletes one or several chapters, and releases its resources, reporting back through
 * IDownloadDetailListener.
 */
package com.torbedor.iReader.batch.model;

import java.util.List;

// 专辑下载详情页P层，M层

public abstract class DownloadDetailModel<T> {

    public abstract void loadChapterListById(String bookId, int bookType);

    public abstract void deleteChapterList(List<T> chapters);

    public abstract void deleteChapter(T chapter);

    public abstract void recycle();

    public interface IDownloadDetailListener<T> {
        void onLoadChapterList(List<T> chapterBeen, int count, String storage);

        void onLoadChapterListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();

        void refreshView();
    }
}
