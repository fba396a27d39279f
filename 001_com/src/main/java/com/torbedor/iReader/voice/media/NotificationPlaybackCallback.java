/*
 * Turns playback events into notification calls, each posted to the UI thread with runOnUiThread.
 * A finished load shows a fresh notification with state 0, a fee chapter sends state 5, and
 * cancel, error and completion send 0. A state change updates the existing notification when it
 * belongs to the same book and type; otherwise it shows a new one only for states 1 or 3, so a
 * paused event from another book leaves the current notification alone. Other events fall back to
 * MediaListenerAdapter.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

public class NotificationPlaybackCallback extends MediaListenerAdapter
{
    @Override
    public void loadPlayTaskerFinish(final ChapterBean tasker, final String bookName)
    {
        postNotification(tasker, bookName, 0);
    }

    @Override
    public void loadFeeTasker(ChapterBean tasker)
    {
        postUpdate(FeeState.STATE_FEE_TASKER);
    }

    @Override
    public void cancel(int what, int extra)
    {
        postUpdate(0);
    }

    @Override
    public void onMediaError(int what, int extra, Exception e)
    {
        postUpdate(0);
    }

    @Override
    public void onCompletion(ChapterBean tasker)
    {
        postUpdate(0);
    }

    @Override
    public void onPlayerStateChanged(final ChapterBean tasker, final String bookName, final int state)
    {
        updateNotificationState(tasker, bookName, state);
    }

    private void postNotification(final ChapterBean tasker, final String bookName, final int state)
    {
        IreaderApplication.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int bid = tasker.mBookId;
                String coverUrl = BookshelfSyncManager.getCoverUrl(tasker.mType, tasker.mBookId);
                // The task's own book name wins here and bookName is the fallback;
                // updateNotificationState below prefers bookName instead.
                String name = StringUtil.isEmpty(tasker.mBookName) ? bookName : tasker.mBookName;
                String message = tasker.mChapterName;
                NotificationController.getInstance().showNotification(bid, coverUrl, name, message, state, tasker.mType);
            }
        });
    }

    private void updateNotificationState(final ChapterBean tasker, final String bookName, final int state)
    {
        IreaderApplication.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                NotificationController instance = NotificationController.getInstance();
                if (instance != null && tasker != null)
                {
                    if (instance.isCurrentBook(tasker.mBookId, tasker.mType))
                    {
                        instance.updateNotification(state);
                    }
                    else
                    {
                        // Only buffering (1) or playing (3) replaces the notification for another
                        // book.
                        if (state == 1 || state == 3)
                        {
                            int bid = tasker.mBookId;
                            String coverUrl = BookshelfSyncManager.getCoverUrl(tasker.mType, tasker.mBookId);
                            String name = StringUtil.isEmpty(bookName) ? tasker.mBookName : bookName;
                            String message = tasker.mChapterName;
                            instance.showNotification(bid, coverUrl, name, message, state, tasker.mType);
                        }
                    }
                }
            }
        });
    }

    /**
     * Goes through updateNotification, so it is dropped after release has dismissed the
     * notification.
     */
    private void postUpdate(final int state)
    {
        IreaderApplication.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                NotificationController.getInstance().updateNotification(state);
            }
        });
    }


}
