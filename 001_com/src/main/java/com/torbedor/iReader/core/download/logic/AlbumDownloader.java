package com.torbedor.iReader.core.download.logic;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import app.callback.ActionCallback;
import app.drasalia.AssetInfo;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 专辑下载任务
 */
public abstract class AlbumDownloader {
    /**
     * downloadType is one of the category codes 26, 27 or 28, as chosen by DownloadTaskFactory.
     */
    protected int downloadType;
    protected int albumId;

    protected Handler handler;

    public AlbumDownloader(int downloadType, int albumId) {
        this.downloadType = downloadType;
        this.albumId = albumId;
        // The handler is bound to the main looper, so subclasses can post listener callbacks to
        // the UI thread from worker threads.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Default hook does nothing; subclasses override it when they need start work.
     */
    public void onStart() {

    }

    /**
     * Default hook does nothing; subclasses override it when they need stop work.
     */
    public void onStop() {

    }

    /**
     * @return 文件管理器，增、删、改、查
     */
    @NonNull
    public abstract AlbumFileManager getFileManager();

    /**
     * @return 物理路径管理器
     */
    @NonNull
    public abstract AlbumPathProvider getPathProvider();

    /**
     * 加载章节
     *
     * @param albumId           专辑id
     * @param chapterId         章节id
     * @param playerJson        播放信息
     * @param chapterLoadListener 加载结果监听
     */
    public abstract void loadChapter(int albumId, int chapterId, String playerJson, PluginRely.OnChapterLoadListener chapterLoadListener);

    /**
     * 加载章目
     *
     * @param bookId              专辑Id
     * @param chapterLoadListener 加载结果监听
     */
    public abstract void loadChapterList(int bookId, PluginRely.OnChapterLoadListener chapterLoadListener);

    /**
     * 加载书籍详情
     *
     * @param bookId                  专辑Id
     * @param loadBookInfoListener 加载结果监听
     */
    public abstract void loadBookInfo(int bookId, PluginRely.OnLoadBookInfoListener loadBookInfoListener);

    /**
     * 添加一个下载任务
     *
     * @param bookId
     * @param bookName
     * @param chapterId
     * @param chapterName
     */
    public abstract void addTask(int bookId, String bookName, int chapterId, String chapterName);
    /**
     * 加载章节id列表
     *
     * @param callback 章节id列表回调
     */
    public abstract void loadChapterIds(ActionCallback<List<Integer>> callback);

    /**
     * 加载专辑详情
     *
     * @param isBatchDownload    是否是批量下载模式
     * @param assetId            资源Id
     * @param albumKind          专辑类型
     * @param businessType       业务类型
     * @param loadAlbumInfoListener 加载结果监听
     */
    public abstract void loadAlbumDetail(boolean isBatchDownload, int assetId, String albumKind, int businessType, ActionCallback<AssetInfo> loadAlbumInfoListener);

    /**
     * 加载章节详情
     *
     * @param isBatchDownload         是否是批量下载模式
     * @param chapterIds              批量章目Ids
     * @param albumKind               专辑类型
     * @param businessType            业务类型
     * @param loadChaptersInfoListener 加载结果监听
     */
    public abstract void loadChaptersDetail(boolean isBatchDownload, ArrayList<Integer> chapterIds, String albumKind, int businessType, ActionCallback<AssetInfo> loadChaptersInfoListener) ;

    /**
     * 是否已经下载
     *
     * @param bookId    专辑id
     * @param chapterId 章节id
     */
    public abstract boolean isDownloaded(int bookId, int chapterId);

}
