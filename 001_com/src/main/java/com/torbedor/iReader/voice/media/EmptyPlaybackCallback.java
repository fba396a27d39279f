/*
 * Does nothing on every playback event: each method ignores its arguments, getWeight always
 * returns Integer.MAX_VALUE and setWeight throws the given value away, so the weight stays fixed.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

public class EmptyPlaybackCallback implements PlaybackCallback
{


    @Override
    public int getWeight()
    {
        // Fixed value, since setWeight below stores nothing.
        return Integer.MAX_VALUE;
    }

    @Override
    public void setWeight(int w)
    {

    }

    @Override
    public void onMediaError(int what, int extra, Exception e)
    {

    }

    @Override
    public void loadPlayTasker(int bookId, int chapterId)
    {

    }

    @Override
    public void cancel(int what, int extra)
    {

    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean tasker, String bookName)
    {

    }

    @Override
    public void loadFeeTasker(ChapterBean tasker)
    {

    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean tasker)
    {

    }

    @Override
    public void onBufferingProgressChanged(ChapterBean tasker, int percent)
    {

    }

    @Override
    public void onMediaParepared(ChapterBean take, int duration)
    {

    }

    @Override
    public void onPlayerStateChanged(ChapterBean tasker, String bookName, int state)
    {

    }

    @Override
    public void onPlayPositionChanged(ChapterBean taker, int position)
    {

    }

    @Override
    public void onCompletion(ChapterBean tasker)
    {

    }
}
