package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

/**
 * 专辑文件路径提供者
 */
public interface AlbumPathProvider {
    /**
     * @return 专辑资源文件目录
     */
    String getFilesDir();

    /**
     * 章节文件路径
     *
     * @param bookId 专辑id
     * @param chapterId 章节id
     */
    String getAbkPath(String bookId, int chapterId);

    /**
     * 章节临时文件路径
     *
     * @param bookId 专辑id
     * @param chapterId 章节id
     */
    String getAbkTempPath(String bookId, int chapterId);

    /**
     * 专辑根目录
     */
    String getBaseDir();

    /**
     * 令牌文件路径
     * @param bookId 专辑id
     * @param chapterId 章节id
     */
    String getTokenPath(String bookId, int chapterId);

    /**
     * 在线标记文件路径
     * @param bookId 专辑id
     * @param chapterId 章节id
     */
    String getOnlinePath(String bookId, int chapterId);

    /**
     * @param bookId 专辑id
     * @return 已下载的章节id列表
     */
    List<Integer> listChapterIds(String bookId);

    /**
     * @return 所有专辑信息文件路径
     */
    List<String> listBkInfoPaths();

    /**
     * @return 所有旧版专辑信息文件路径
     */
    @Deprecated
    List<String> listBookInfoPaths();

    /**
     * 节目信息文件路径
     *
     * @param bookId 专辑id
     */
    String getCpInfoPath(String bookId);

    /**
     * 专辑信息文件路径
     *
     * @param bookId 专辑id
     */
    String getBkInfoPath(String bookId);

    /**
     * 播放任务信息路径
     *
     * @param bookId 专辑id
     */
    String getPlayTaskerIndexPath(String bookId);

    /**
     * 旧版播放任务信息路径
     *
     * @param bookId 专辑id
     */
    @Deprecated
    String getPlayTaskerInfoPath(int bookId);

    /**
     * 旧版专辑信息路径
     * @param bookId 专辑id
     */
    @Deprecated
    String getBookInfoPath(int bookId);

    /**
     * 旧版章节信息路径
     * @param bookId 专辑id
     */
    @Deprecated
    String getChaptersInfoPath(int bookId);

    /**
     * 旧版下载列表
     */
    @Deprecated
    @VersionCode(710)
    String getDownListPath();
}
