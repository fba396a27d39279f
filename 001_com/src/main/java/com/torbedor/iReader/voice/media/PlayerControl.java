/*
 * Controls the current chapter: it reports progress and player state and moves to the next or
 * previous chapter.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 播放控制器
 */
public interface PlayerControl {
    public void updateProgress(int chapterId, int duration, int position);
    public ChapterBean getCurrentChapter();
    public int getPlayerState();
    public void playNext();
    public void playPrevious();
}
