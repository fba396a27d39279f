/*
 * A PlaybackCallback with empty bodies, so a listener can override only the events it needs.
 * Listeners are ordered by weight through WeightComparator.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

public abstract class MediaListenerAdapter implements PlaybackCallback {

    /**
     * Defaults to 1. ProgressSaver reports 0, so when a list is sorted with WeightComparator,
     * which orders ascending, ProgressSaver comes before adapters that keep the default. Callers
     * may set a unique weight from WeightComparator.nextWeight().
     */
    private int weight = 1;

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public void onMediaError(int bookId, int chapterId, Exception ex) {
    }

    @Override
    public void onMediaParepared(ChapterBean tasker, int duration) {
    }

    @Override
    public void cancel(int bookId, int chapterId) {
    }

    @Override
    public void loadPlayTasker(int bookId, int chapterId) {
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean tasker, String albumImg) {
    }

    @Override
    public void loadFeeTasker(ChapterBean tasker) {
    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean tasker) {
    }

    @Override
    public void onBufferingProgressChanged(ChapterBean tasker, int percent) {
    }

    @Override
    public void onPlayerStateChanged(ChapterBean tasker, String bookName, int newState) {
    }

    @Override
    public void onPlayPositionChanged(ChapterBean tasker, int percent) {
    }

    @Override
    public void onCompletion(ChapterBean tasker) {
    }

}
