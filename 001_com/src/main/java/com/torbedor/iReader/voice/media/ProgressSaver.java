/*
 * Keeps playback progress on disk as one JSON file per book, at the path that the download
 * manager's path provider gives for the chapter's type. Playback events decide when to save:
 * loading finishes save at once on the caller's thread, while pauses, stops and position updates
 * post the save to a dedicated HandlerThread. Switching to another chapter of a book first deletes
 * that book's file. It also turns MediaException errors into toasts.
 */
package com.torbedor.iReader.voice.media;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.exception.MediaException;

import app.drasalia.DrasaLiaHelper;

/*
 * 保存阅读进度
 *
 */
public class ProgressSaver implements PlaybackCallback {

    /**
     * Starts at 0, so the first position update always saves. Each later save waits until more
     * than 30 s have passed since the previous one.
     */
    private long lastSaveTime;
    /**
     * Started in the constructor. Every posted save runs on this one thread, in the order it was
     * posted.
     */
    private HandlerThread saveThread = new HandlerThread("进度保存线程");
    private Handler saveHandler;

    @Override
    public int getWeight() {
        // Fixed at 0 and cannot be changed, since setWeight ignores its argument. That places it
        // ahead of listeners with the default weight of 1 in an ascending WeightComparator sort.
        return 0;
    }

    @Override
    public void setWeight(int weight) {

    }

    public ProgressSaver() {
        saveThread.start();
        // The Handler is created after start(), because getLooper() needs a running thread to
        // return its looper.
        saveHandler = new Handler(saveThread.getLooper());
    }

    @Override
    public void onMediaError(int bookId, int chapterId, Exception ex) {
        String msg;
        if (ex instanceof MediaException) {
            msg = ex.getMessage();
        } else if (ex instanceof NetworkErrorException) {
            msg = APP.getString(R.string.reminder_update_fail);
        } else {
            msg = ex.getMessage();
        }

        // Only a MediaException is shown to the user, as a toast of its message. Other exceptions
        // produce no visible output here.
        if (ex instanceof MediaException) {
            APP.showToast(msg);
        }
    }

    @Override
    public void onMediaParepared(ChapterBean tasker, int duration) {

    }

    @Override
    public void cancel(int bookId, int chapterId) {

    }

    @Override
    public void loadPlayTasker(int bookId, int chapterId) {
        //切换到其他章节时删除该书上一章节的进度文件
        ChapterBean lastTasker = VoicePlayManager.getInstance().getLastChapter(bookId);
        // The file is deleted only when the book had a previous chapter and it differs from the
        // requested one. Reloading the same chapter keeps its progress.
        if (lastTasker != null && lastTasker.mChapterId != chapterId) {
            // The progress path is keyed by book id alone. One file therefore holds only the
            // latest chapter of a book, and the path provider is chosen by the old chapter's
            // mType.
            String fileName = VoiceDownloadManager.getInstance().getPathProvider(lastTasker.mType).getPlayTaskerIndexPath(String.valueOf(bookId));
            FILE.delete(fileName);
        }
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean tasker, String albumImg) {
        DrasaLiaHelper.getInstance().setPlayingKey(tasker.mBookId, tasker.mChapterId);
        // This save runs at once on the thread that delivered the callback, not on saveThread.
        saveProgress(tasker);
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
    public void onPlayerStateChanged(final ChapterBean tasker, String albumImg, int newState) {
        // Saves only on stop or pause, and only when there is a chapter. The final tasker is
        // captured by the posted Runnable, so later changes to the same object before it runs are
        // also written.
        if (tasker != null && (newState == PlayerState.STOPED || newState == PlayerState.PAUSED)) {
            saveHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveProgress(tasker);
                }
            });
        }
    }

    @Override
    public void onPlayPositionChanged(final ChapterBean tasker, int percent) {
        // Throttled to one save per 30 s. For example, updates at 0 s, 10 s and 31 s post saves
        // only at 0 s and 31 s, because lastSaveTime starts at 0.
        if (System.currentTimeMillis() - lastSaveTime > 30 * 1000) {
            saveHandler.post(new Runnable() {

                @Override
                public void run() {
                    saveProgress(tasker);
                }
            });
            lastSaveTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onCompletion(ChapterBean tasker) {

    }

    /**
     * 保存进度的静态方法
     */
    public static void saveProgress(ChapterBean tasker) {
        // A null tasker writes nothing.
        if (tasker != null) {
            if (tasker.mPosition == tasker.mDuration) {
            }
            String json = JsonUtil.toJson(tasker);
            // An empty JSON result is never written, so an existing progress file is not
            // overwritten with an empty string.
            if (!TextUtils.isEmpty(json)) {      //要判空否则语音进度改为""
                String fileName = VoiceDownloadManager.getInstance().getPathProvider(tasker.mType).getPlayTaskerIndexPath(String.valueOf(tasker.mBookId));
                FILE.writeFile(json.getBytes(), fileName);
            }
        }
    }

}
