package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Receives playback events for one chapter task; implementations are ranked by weight, and the
 * state codes passed in match the player's integer states.
 */
public interface PlaybackCallback {
    /**
     * Ordering weight of this callback when several are registered.
     */
    int getWeight();

    void setWeight(int w);

    void onMediaError(int what, int extra, Exception e);

    /**
     * Called before a chapter task for the given book and chapter is loaded.
     */
    void loadPlayTasker(int bookId, int chapterId);

    /**
     * 播放状态取消或其它原因设置为空闲状态
     */
    void cancel(int what, int extra);


    /**
     * 播放任务加载完毕
     *
     * @param tasker   播放任务
     * @param bookName 书名，任务中没有书名时使用
     */
    void loadPlayTaskerFinish(ChapterBean tasker, String bookName);


    /**
     * 扣费章节
     */
    void loadFeeTasker(ChapterBean tasker);

    /**
     * 扣费完成
     */
    void loadFeeTaskerFinish(ChapterBean tasker);

    /**
     * 当前播放任务的缓冲进度
     *
     * @param tasker  播放任务
     * @param percent 百分比
     */
    void onBufferingProgressChanged(ChapterBean tasker, int percent);

    /**
     * 播放器准备完毕
     */
    void onMediaParepared(ChapterBean take, int duration);

    /**
     * 当前声音播放完毕
     *
     * @param tasker 播放任务
     */
    void onCompletion(ChapterBean tasker);

    /**
     * 当前任务的播放状态
     *
     * @param tasker   播放任务
     * @param bookName 书名
     * @param state    播放状态
     */
    void onPlayerStateChanged(ChapterBean tasker, String bookName, int state);

    /**
     * 播放进度
     */
    void onPlayPositionChanged(ChapterBean taker, int position);

}
