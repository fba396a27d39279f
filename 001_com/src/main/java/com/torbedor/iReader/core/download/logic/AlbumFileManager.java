package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * 专辑文件管理，增删改查 资源文件
 *
 * 不同类型的专辑文件管理方式有差异
 */
public interface AlbumFileManager {

    /**
     * 添加资源
     */
    void addAsset(AlbumAssetBean asset);

    /**
     * 获取资源文件数据
     *
     * @param albumId 专辑id
     * @param chapterId 章节id
     * @return 资源数据
     */
    AlbumAssetBean getAsset(int albumId, int chapterId);




    /**
     * 移除专辑资源
     */
    void removeBook(String bookId);

    /**
     * 移除章节资源
     */
    void deleteChapter(String bookId, int chapterId);



    /**
     * 清除全部资源文件
     */
    @Deprecated
    void clearAll();

    /**
     *
     *
     * @param albumId 专辑id
     * @param chapterId 章节id
     * @return 文件是否下载完成
     */
    boolean isChapterDownloaded(int albumId, int chapterId) throws Exception;

    /**
     *
     *
     * @param albumId 专辑id
     * @param chapterIds 章节列表
     * @return 缺失的章节列表
     */
    List<Integer> getMissingChapterIds(int albumId, List<Integer> chapterIds);

    /**
     * 设置专辑的监听器
     *
     * @param bookId 专辑id
     */
    void setListener(String bookId, BatchDownloaderManager.CompletionCallback handler);

}
