/*
 * Implements AlbumFileManager with methods that do nothing: every query reports that nothing
 * exists, and every change is ignored.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.AlbumFileManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * 空实现，所有操作均不做任何处理
 */
 public class EmptyCartoonBatchDownloadCallback implements AlbumFileManager {

    /**
     * Reports false for any book and chapter, so callers treat every chapter as not downloaded;
     * the declared exception is never thrown.
     */
    @Override
    public boolean isChapterDownloaded(int bookId, int chapterId) throws Exception {
        return false;
    }

    /**
     * Returns null, not an empty list, so callers must handle a null result.
     */
    @Override
    public List<Integer> getMissingChapterIds(int id, List<Integer> chapterIds) {
        return null;
    }

    @Override
    public void removeBook(String id) {

    }

    @Override
    public void deleteChapter(String bookId, int chapterId) {

    }

    /**
     * No asset is ever stored, so lookups always give null.
     */
    @Override
    public AlbumAssetBean getAsset(int bookId, int chapterId) {
        return null;
    }

    @Override
    public void addAsset(AlbumAssetBean asset) {

    }

    @Override
    public void setListener(String id, BatchDownloaderManager.CompletionCallback listener) {

    }

    @Override
    public void clearAll() {

    }
}
