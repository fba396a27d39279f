/*
 * Plays AAC audio from a local path or an http URL, optionally wrapping the source in an
 * AacDrmDataSource when a token is given. A caller sets a data source and calls start(), which
 * runs prepare() on an AacPrepareThread and then play() on an AacPlayThread. Callbacks from those
 * threads record progress and post runnables to a main-looper Handler; the runnables move
 * mPlayState and mPrepareState and call the listeners. A NotifyRunnable reports position, buffered
 * length and download speed once a second, reading fields shared under mLock. WAIT_NET_DATA errors
 * are retried up to ten times: playback stops, the download restarts, and new data re-enters
 * playback through MSG_ERR. Guide mode plays the URL through a MediaPlayer instead of the play
 * thread.
 */
package com.torbedor.aac.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.filelog.FileLogger;

import com.torbedor.aac.datasource.AacDrmDataSource;
import com.torbedor.aac.datasource.AacFileDataSource;
import com.torbedor.aac.datasource.AacNetDataSource;
import com.torbedor.aac.datasource.IAacDecodeDataSource;
import com.torbedor.aac.net.AacCache;
import com.torbedor.aac.net.AacDownloader;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Two state machines run side by side: mPlayState (PLAY_STATE_*) tracks what the caller asked for,
 * and mPrepareState (PREPARE_STATE_*) tracks whether the decoder and data source exist. Every
 * public method that changes state calls checkMainThread, and worker-thread callbacks reach state
 * only through runnables posted to mHandler.
 */
public class AacPlayer implements AacPlayThread.IPlayListener, AacPrepareThread.IPrepareListener {

    /**
     * @hide
     */
    public static final int PLAY_STATE_IDLE = 0;
    /**
     * @hide
     */
    public static final int PLAY_STATE_INITIALIZED = 1;
    /**
     * @hide
     */
    public static final int PLAY_STATE_STARTED = 2;
    /**
     * @hide
     */
    public static final int PLAY_STATE_PAUSED = 3;
    /**
     * @hide
     */
    public static final int PLAY_STATE_STOPED = 4;
    /**
     * @hide
     */
    public static final int PLAY_STATE_COMPLETE = 5;
    /**
     * @hide
     */
    public static final int PLAY_STATE_ERROR = 6;
    /**
     * @hide
     */
    public static final int PLAY_STATE_PAUSED_2 = 7;

    /**
     * PREPARING is set in prepare(), PREPARED in PrepareCompleteRunnable, and IDLE again after
     * cancelPrepare, a prepare error or stopInner.
     */
    public static final int PREPARE_STATE_IDLE = 0;
    public static final int PREPARE_STATE_PREPARING = 1;
    public static final int PREPARE_STATE_PREPARED = 2;

    /**
     * Chosen in setDataSourceInner from the URI scheme; prepare() builds an AacFileDataSource for
     * FILE and an AacNetDataSource for NET.
     */
    public static final int DATASOURCE_TYPE_FILE = 0;
    public static final int DATASOURCE_TYPE_NET = 1;

    /**
     * @hide
     */
    public interface OnPreparedListener {
        void onPrepared(AacPlayer player);
    }

    /**
     * @hide
     */
    public interface OnProgressListener {

        /**
         * 播放进度改变
         */
        void onPlayPositionChange(AacPlayer player, int position);
    }

    /**
     * @hide
     */
    public interface OnCompletionListener {

        /**
         * 播放完成
         */
        void onCompletion(AacPlayer player);
    }

    /**
     * @hide
     */
    public interface OnErrorListener {

        /**
         * 播放出错
         */
        void onError(AacPlayer player, AacError error);
    }


    /**
     * @hide
     */
    public interface NetworkListener {

        /***
         * 开始等待下载数据
         */
        public void onPlayerStartWaitDownloadData(AacPlayer player);

        /**
         * 数据缓存进度
         */
        public void onPlayerDownloadingData(AacPlayer player, int bufferedLength, int contentLength);

        /**
         * 停止等待下载数据
         */
        public void onPlayerStopWaitDownloadData(AacPlayer player);

        /**
         * 数据传输速度
         */
        public void onPlayerDownloadSpeedChange(AacPlayer player, int speed_k);
    }


    /**
     * Posted by StateChangeListener.onReadAtPause so the "start waiting" callback runs on the main
     * thread; the weak reference lets a collected player turn a late post into a no-op.
     */
    public static class NetWorkRunnable implements Runnable {
        private WeakReference<AacPlayer> mPlayer;

        public NetWorkRunnable(AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            final AacPlayer player = mPlayer.get();
            if (player.mNetWorkListener != null) {
                player.mNetWorkListener.onPlayerStartWaitDownloadData(player);
            }
        }
    }

    /**
     * Runs on the main thread after a prepare error that handlePlayeError did not retry. It puts
     * prepare back to IDLE and play back to INITIALIZED, so the next start() calls prepare() again
     * with a fresh decoder and data source.
     */
    public static class PrepareErrorRunnable implements Runnable {

        private WeakReference<AacPlayer> mPlayer;
        private WeakReference<AacError> mError;

        public PrepareErrorRunnable(AacPlayer player, AacError error) {
            mPlayer = new WeakReference<AacPlayer>(player);
            mError = new WeakReference<AacError>(error);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            if (mError == null || mError.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            // The runnable removes itself from the pending list, so a later
            // clearPrepareRunnableList does not try to cancel something that has already run.
            player.mPrepareRunnableList.remove(this);
            player.mPrepareState = PREPARE_STATE_IDLE;
            player.mPlayState = PLAY_STATE_INITIALIZED;
            player.mPrepareThread = null;
            player.mDecoder = null;
            if (player.mDataSource != null) {
                player.mDataSource.release();
            }
            player.mDataSource = null;
            if (player.mOnErrorListener != null) {
                player.mOnErrorListener.onError(player, mError.get());
            }
        }
    }

    /**
     * Runs on the main thread after a play error that was not retried. The prepare state stays
     * PREPARED, so start() from PLAY_STATE_ERROR calls play(), which builds a new AacPlayThread at
     * mPercentPosition.
     */
    public static class PlayErrorRunnable implements Runnable {

        private WeakReference<AacPlayer> mPlayer;
        private WeakReference<AacError> mError;

        public PlayErrorRunnable(AacPlayer player, AacError error) {
            mPlayer = new WeakReference<AacPlayer>(player);
            mError = new WeakReference<AacError>(error);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            if (mError == null || mError.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            player.mPlayRunnableList.remove(this);
            // Nulling the thread makes the next play() create a new one instead of resuming the
            // failed one.
            player.mPlayThread = null;
            player.mPlayState = PLAY_STATE_ERROR;
            if (player.mOnErrorListener != null) {
                player.mOnErrorListener.onError(player, mError.get());
            }
        }
    }

    /**
     * Runs on the main thread when playback reaches the end. With looping on, it restarts from the
     * beginning; otherwise it sets COMPLETE, pins the position to the duration and reports
     * progress followed by completion.
     */
    public static class PlayCompleteRunnable implements Runnable {

        private WeakReference<AacPlayer> mPlayer;

        public PlayCompleteRunnable(AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            player.mPlayRunnableList.remove(PlayCompleteRunnable.this);
            player.mPlayThread = null;

            if (player.mLooping) {
                // mPlayThread was just set to null, so seekTo(0) only records mPercentPosition =
                // 0, and play() then builds a new thread seeked to 0 * mDuration = 0.
                player.seekTo(0.f);
                player.play();
            } else {
                player.mPlayState = PLAY_STATE_COMPLETE;
                player.mPlayPosition = player.mDuration;
                if (player.mOnProgressListener != null) {
                    player.mOnProgressListener.onPlayPositionChange(player, player.mPlayPosition);
                }
                if (player.mOnCompletionListener != null) {
                    player.mOnCompletionListener.onCompletion(player);
                }
            }
        }
    }

    /**
     * Runs on the main thread after the current AacPrepareThread finishes; it reads the duration,
     * sizes the buffer and either reports prepared or starts playback.
     */
    public static class PrepareCompleteRunnable implements Runnable {

        private WeakReference<AacPlayer> mPlayer;

        public PrepareCompleteRunnable(AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            player.mPrepareRunnableList.remove(this);
            // cancelPrepare and stopInner remove this runnable before they leave PREPARING, so
            // reaching here in another state means it was posted or run outside that path.
            if (player.mPrepareState != PREPARE_STATE_PREPARING) {
                throw new IllegalStateException(String
                        .format(
                                "IllegalStateException on onPrepareComplete.prepareState=%d,playState=%d",
                                player.mPrepareState, player.mPlayState));
            }
            player.mPrepareState = PREPARE_STATE_PREPARED;
            player.mPrepareThread = null;
            // The decoder duration is divided by 1000 into the same unit as mPlayPosition, which
            // onPlayFrame derives from frameStamp / 1000.
            player.mDuration = (int) (player.mDecoder.getDuration() / 1000);
            // The integer division runs before the multiply: 10000 gives 10 * 5120 = 51200 bytes,
            // 1500 gives 1 * 5120 = 5120, and anything under 1000 gives a capacity of 0.
            if (player.mBufferedDuration != 0) {
                int malv = 5 * 1024;
                player.mDataSource.setBufferedCapicity(player.mBufferedDuration / 1000 * malv);
            }
            // mPlayMode 2 is PLAY_GUIDE, in which the MediaPlayer plays the audio, so the prepared
            // callback is skipped.
            if (player.mOnPreparedListener != null && player.mPlayMode != 2) {
                player.mOnPreparedListener.onPrepared(player);
            }
            // start() sets STARTED right after calling prepare(), so playback begins on its own
            // once preparing ends. A pause during preparing cancels the prepare and drops this
            // runnable.
            if (player.mPlayState == PLAY_STATE_STARTED) {
                player.play();
            }
        }
    }

    /**
     * A once-a-second reporter on the main thread, created by startTimer at prepare and cancelled
     * by stopTimer in stopInner.
     */
    private static class NotifyRunnable implements Runnable {

        private WeakReference<AacPlayer> mPlayer;
        private boolean mCanceled;

        public NotifyRunnable(AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }

        public void cancel() {
            mCanceled = true;
        }

        @Override
        public void run() {
            if (mCanceled) {
                return;
            }
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            // The next run is posted before any work, so the loop continues until cancel() makes a
            // later run return early.
            player.mHandler.postDelayed(this, 1000);
            synchronized (player.mLock) {
                // Position is reported only while STARTED and only when a frame arrived since the
                // last report, because onPlayFrame sets the flag and this code clears it.
                if (player.mPlayState == PLAY_STATE_STARTED && player.mPlayPositionNeedNofiy) {
                    player.mPlayPositionNeedNofiy = false;
                    if (player.mOnProgressListener != null) {
                        player.mOnProgressListener.onPlayPositionChange(player, player.mPlayPosition);
                    }
                }
                if (player.mBufferedLengthNeedNotify) {
                    player.mBufferedLengthNeedNotify = false;
                    if (player.mNetWorkListener != null) {
                        player.mNetWorkListener.onPlayerDownloadingData(player, player.mBufferedLength, player.mContentLength);
                    }
                }
                if (player.mNetWorkListener != null) {
                    player.mNetWorkListener.onPlayerDownloadSpeedChange(player, player.mBufferedSpeed);
                }
                // mBufferedSpeed adds up the bytes from onDownloadData between ticks, so each
                // report covers about one second: three callbacks of 4096 bytes give 12288.
                player.mBufferedSpeed = 0;
            }
        }
    }

    /**
     * Fades the volume down before pausing or stopping. stopOrPause creates it with millisInFuture
     * = mPauseDelay and a 50 ms tick.
     */
    private static class VolumnTimer extends CountDownTimer{
        private WeakReference<AacPlayer> mPlayer;
        private boolean mIsPause;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         * @param player            播放器
         * @param isPause           结束时暂停(true)或停止(false)
         */
        public VolumnTimer(long millisInFuture, long countDownInterval, AacPlayer player, boolean isPause) {
            super(millisInFuture, countDownInterval);
            mPlayer = new WeakReference<AacPlayer>(player);
            mIsPause = isPause;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (mPlayer == null || mPlayer.get() == null || mPlayer.get().mPauseDelay == 0) {
                return;
            }
            final AacPlayer player = mPlayer.get();
            // The volume falls linearly with the time left: with mPauseDelay 500 and 250 ms
            // remaining it is 250 / 500 = 0.5. The earlier check on mPauseDelay == 0 keeps this
            // division from running with a zero divisor.
            float volume = millisUntilFinished * 1.0f / player.mPauseDelay;
            if (player.mAudioTrack != null) {
                player.mAudioTrack.setVolume(volume);
            }
        }

        @Override
        public void onFinish() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            final AacPlayer player = mPlayer.get();
            // The field is cleared before pause() or stop() run. Both call cancelVolumnTimer,
            // which would otherwise call onFinish on this timer again.
            player.mVolumnTimer = null;
            if (mIsPause) {
                player.pause();
            } else {
                player.stop();
            }
        }
    }


    /**
     * The WAIT_NET_DATA error that is waiting for a retry. The retry runnable stores it together
     * with the play percent; onDownloadData consumes it once and sends MSG_ERR when new data
     * arrives.
     */
    private volatile AacError mAacError;

    /**
     * Handles retry messages on the main looper. MSG_ERR and MSG_PREPARE take the same path,
     * resuming at the percent carried in the message. Once reset() has cleared the reference,
     * messages are swallowed by returning true.
     */
    private static class HandleCallback implements Handler.Callback {

        private WeakReference<AacPlayer> mRef;
        public HandleCallback(AacPlayer player) {
            mRef = new WeakReference<AacPlayer>(player);
        }

        public void reset() {
            mRef = null;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A stopped player also ignores these messages through the mIsStoped check below, so a
            // retry that is already queued cannot restart playback after stop().
            if (mRef == null || mRef.get() == null) {
                return true;
            }
            switch (msg.what) {
                case MSG_ERR:
                case MSG_PREPARE: {
                    FileLogger.logError("Chw", "handleMessage MSG_ERR");
                    if (mRef.get().mIsStoped) {
                        break;
                    }
                    // The order matters. stopInner has already nulled the play thread, so seekTo
                    // only stores the percent. setDataSourceInner accepts the STOPED state and
                    // returns to INITIALIZED. start() then prepares again, and play() seeks the
                    // new thread to the stored percent.
                    mRef.get().seekTo(msg.getData().getFloat("percent"));
                    mRef.get().setDataSourceInner(mRef.get().mURL, mRef.get().mToken);
                    mRef.get().start();
                    break;
                }
            }
            return false;
        }
    }

    private HandleCallback mHandleCallback;

    /**
     * Written by onPlayFrame on every frame and cleared when the position is reported or on seek,
     * so a position from before a seek is not reported afterwards.
     */
    private volatile boolean mPlayPositionNeedNofiy;
    private boolean mBufferedLengthNeedNotify;

    /**
     * True from the first onReadAtPause until the next prepare or play event, so each wait sends
     * exactly one start and one stop notification.
     */
    private boolean mWaitDownload;

    /**
     * Fraction of mDuration from 0 to 1. It is the position a newly built play thread seeks to,
     * and it is the value a retry saves and restores.
     */
    private volatile float mPercentPosition;
    private volatile int mPlayPosition;
    private volatile int mDuration;
    private int mBufferedLength;
    private int mContentLength;
    private int mBufferedSpeed;
    private boolean mLooping;
    private int mBufferedDuration;

    /**
     * Counts WAIT_NET_DATA retries for the current source. It is reset only in setDataSource, and
     * handlePlayeError allows retries while it is below 10.
     */
    private volatile int mRetryCount;

    private int mPlayState;
    private int mPrepareState;

    /**
     * For file sources this holds the URI path without the scheme; for network sources it holds
     * the whole URI string.
     */
    private String mURL;
    private byte[] mToken;
    private int mDataSourceType;
    /**
     * Set by stop() and cleared by setDataSourceInner. Retries, MSG_ERR handling and
     * onDownloadData all check it so that nothing restarts after an explicit stop.
     */
    private volatile boolean mIsStoped;

    private NotifyRunnable mTimerTask;

    private AacPlayThread mPlayThread;
    private AacPrepareThread mPrepareThread;
    private AacDecoder mDecoder;
    /**
     * mSource is the raw file or network source. mDataSource is what the decoder reads, which is
     * the same object or an AacDrmDataSource wrapping it when a token is set.
     */
    private IAacDecodeDataSource mSource;
    private IAacDecodeDataSource mDataSource;
    private AacNetDataSource mNetDataSource;
    private volatile AacDownloader mDownloader;

    private final Object mLock;
    /**
     * Created in setDataSource, not in the constructor, so setDataSource must run before prepare,
     * start or any path that posts to the handler.
     */
    private Handler mHandler;

    private OnPreparedListener mOnPreparedListener;
    private OnProgressListener mOnProgressListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private NetworkListener mNetWorkListener;
    private OnloadingListener mOnloadingListener;

    private AudioTrack mAudioTrack;

    /**
     * Must be constructed on the main thread. Only the audio output and the lock are created here;
     * the handler comes with setDataSource.
     */
    public AacPlayer() {

        checkMainThread();

        mAudioTrack = new AudioTrack();

        mPlayState = PLAY_STATE_IDLE;
        mPrepareState = PREPARE_STATE_IDLE;

        mLock = new Object();
    }

    /**
     * @hide
     */
    public void setContext(Context context){
         mAudioTrack.setContext(context);
    }

    /**
     * @hide
     */
    public static final int MSG_PREPARE = 1;

    /**
     * @hide
     */
    public static final int MSG_ERR = 2;

    /**
     * @hide
     */
    public static final int PLAY_IDLE = 0;

    /**
     * In this mode onPlayFrame reports completion early, once the remaining time falls within
     * mPauseDelay.
     */
    public static final int PLAY_TRY_READ = 1;

    /**
     * 为导读功能
     */
    public static final int PLAY_GUIDE = 2;
    /**
     * @hide
     */
    private int mPlayMode = PLAY_IDLE;

    /**
     * 暂停时淡入淡出时长
     */
    private int mPauseDelay = 500;

    /**
     * Static, so the flag is shared by every AacPlayer instance. playGuideWithMediaPlayer starts
     * no second guide while any player has one running.
     */
    private static boolean isPlaingGuide;

    /***
     * 为导读模式时，stop 不停止导读的 MediaPlayer
     */
    private int mNextPlayMode = PLAY_IDLE;

    /**
     * The running fade, if any. cancelVolumnTimer runs its finish action, and the timer clears
     * this field in onFinish.
     */
    private CountDownTimer mVolumnTimer;

    /**
     * 设置是否显示音量淡入淡出渐变
     * @param pauseDelay 音频暂停的延迟时间
     */
    public void setPauseDelay(int pauseDelay) {
        // A value of 0 turns off the fade in stopOrPause. In try-read mode the same value sets how
        // close to the end completion is reported.
        this.mPauseDelay = pauseDelay;
    }


    /**
     * 通过 setLooping 设置播放循环
     * @return 是否循环播放
     */
    public boolean isLooping() {
        return mLooping;
    }

    /**
     * 设置连续播放标识
     * @param mLooping  true 循环播放  false 正常播放方式
     */
    public void setLooping(boolean mLooping) {
        checkMainThread();
        this.mLooping = mLooping;
    }

    /**
     * @hide
     */
    public void setNextPlayMode(int playMode) {
        // Read only by stop(). When it equals PLAY_GUIDE, stop() leaves the guide MediaPlayer
        // running.
        mNextPlayMode = playMode;
    }


    /**@hide
     * 导读用
     */
    public void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    /**@hide
     * 通过 setPlayMode 设置播放模式
     * @return 播放方式
     */
    public int getPlayMode() {
        return mPlayMode;
    }

    /**
     * 直接暂停
     */
    public void pauseDelay() {
        // Calls pause() directly, without the VolumnTimer fade that stopOrPause applies.
        pause();
    }

    /**
     * 直接停止
     */
    public void stopDelay() {
        stop();
    }

    /**
     * 暂停或停止，如果设置了暂停的淡入淡出效果，音量渐弱后再执行
     * @param isPause true 暂停 false 停止
     */
    private void stopOrPause(boolean isPause) {
        cancelVolumnTimer();
        // No fade happens when it is turned off or when less than mPauseDelay remains. With
        // mDuration 10000, mPlayPosition 9800 and a delay of 500, 200 < 500, so the action is
        // immediate.
        if (mPauseDelay == 0 || mDuration - mPlayPosition < mPauseDelay) {
            if (isPause) {
                pause();
            } else {
                stop();
            }
            return;
        }
        // A fade only makes sense while audio is playing; in any other state the action runs
        // immediately.
        if (mAudioTrack != null && mPlayState == PLAY_STATE_STARTED) {
            mVolumnTimer = new VolumnTimer(mPauseDelay, 50, this, isPause);
            mVolumnTimer.start();
        } else {
            if (isPause) {
                pause();
            } else {
                stop();
            }
        }
    }

    /**
     * Same as passing a null token, so no DRM wrapper is built in prepare().
     */
    public void setDataSource(String uri) {
        setDataSource(uri, null);
    }

    /**
     * 音频数据源url，本地文件:"path" sdcard 网络：url
     * @param uri      可以为本地文件或网络文件
     * @param token    为null或加密文件token
     */
    public void setDataSource(String uri, byte[] token) {
        FileLogger.logError("Chw", "setDataSource");
        // A new handler and callback are made for every source, which reconnects retry handling
        // after stop() has cleared the old callback. They are created before setDataSourceInner,
        // which uses mHandler.
        mHandleCallback = new HandleCallback(this);
        mHandler = new Handler(Looper.getMainLooper(), mHandleCallback);
        mRetryCount = 0;
        setDataSourceInner(uri, token);
        // For http and https URLs, matched regardless of case, the download starts at offset 0
        // right away, before prepare(). Other network schemes get no downloader.
        if (uri.toLowerCase().startsWith("http")) {
            mDownloader = new AacDownloader(uri, token);
            mDownloader.startDownload(0);
        }
    }



    /**
     * @hide
     */
    public void setDataSourceInner(String uri, byte[] token) {
        // Also used by HandleCallback during a retry. It resets the seek and stopped flags and
        // drops any queued MSG_PREPARE, but not MSG_ERR.
        FileLogger.logError("Chw", "setDataSourceInner");
        seek = false;
        mIsStoped = false;
        mHandler.removeMessages(MSG_PREPARE);
        checkMainThread();
        // Empty URIs are ignored, and so is any call outside IDLE, INITIALIZED or STOPED. A
        // playing or paused player must be stopped first.
        if (TextUtils.isEmpty(uri)
                || (!(mPlayState == PLAY_STATE_IDLE
                || mPlayState == PLAY_STATE_INITIALIZED || mPlayState == PLAY_STATE_STOPED))) {
            return;
        }
        final Uri srcUri = Uri.parse(uri);
        final String scheme = srcUri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            mDataSourceType = DATASOURCE_TYPE_FILE;
            mURL = srcUri.getPath();
        } else {
            mDataSourceType = DATASOURCE_TYPE_NET;
            mURL = uri;
        }

        mToken = token;
        mPlayState = PLAY_STATE_INITIALIZED;
    }

    /**
     * @hide
     */
    public int getDataSourceType() {
        return mDataSourceType;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        checkMainThread();
        mOnPreparedListener = listener;
    }

    public void setOnLoadingListener(OnloadingListener listener) {
        checkMainThread();
        mOnloadingListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        checkMainThread();
        mOnProgressListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        checkMainThread();
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        checkMainThread();
        mOnErrorListener = listener;
    }

    public void setNetWorkListener(NetworkListener listener) {
        checkMainThread();
        mNetWorkListener = listener;
    }

    public void setBufferDuration(int duration) {
        checkMainThread();
        mBufferedDuration = duration;
    }

    /**
     * An unknown length of 0 is returned as 1, so a ratio of buffered length to content length
     * never divides by zero.
     */
    public int getContentLength() {
        synchronized (mLock) {
            return mContentLength == 0 ? 1 : mContentLength;
        }
    }

    public int getBufferedLength() {
        synchronized (mLock) {
            return mBufferedLength;
        }
    }

    public int getBufferedSpeed() {
        synchronized (mLock) {
            return mBufferedSpeed;
        }
    }

    /**
     * @hide
     */
    public int getPrepareSate() {
        return mPrepareState;
    }

    /**
     * prepare音频播放
     */
    public void prepare() {
        // Builds the data-source chain and starts the prepare thread; the result arrives later
        // through onPrepareComplete or onPrepareError.
        FileLogger.logError("Chw", "prepare " + mPrepareState);
        mHandler.removeMessages(MSG_PREPARE);
        checkMainThread();

        // A second call while preparing or prepared does nothing; stopInner or cancelPrepare must
        // return the state to IDLE first.
        if (mPrepareState != PREPARE_STATE_IDLE) {
            return;
        }
        try {
            if (mDataSourceType == DATASOURCE_TYPE_FILE) {
                mSource = new AacFileDataSource(mURL);
                mDataSource = mSource;
            } else {
                // The network source shares the downloader set up in setDataSource. The listener
                // registered here feeds buffering, speed and retry signals back to this player.
                mDataSource = mNetDataSource = new AacNetDataSource(mURL, mDownloader);
                if (mDownloader != null) {
                    mDownloader.setOnStateChangeListener(new StateChangeListener(this));
                }
                mSource = mNetDataSource;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mPrepareState = PREPARE_STATE_IDLE;
            mPlayState = PLAY_STATE_INITIALIZED;

            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, new AacError(EnumError.FILE_NOT_FOUND));
            }
            return;
        }
        // A token wraps whichever source was built, so the decoder reads decrypted data from
        // mDataSource while mSource stays the raw source.
        if (mToken != null) {
            mDataSource = new AacDrmDataSource(mSource, mToken);
        }

        mDecoder = new AacDecoder();
        mPrepareThread = new AacPrepareThread(mDecoder, mDataSource, mURL);
        mPrepareThread.setPrepareLisetener(this);
        mPrepareThread.start();
        // PREPARING is set after the thread starts. That is still early enough, because completion
        // is posted to the main thread and PrepareCompleteRunnable runs only after this method
        // returns.
        mPrepareState = PREPARE_STATE_PREPARING;
        startTimer();

    }

    /**
     * Starts guide playback as soon as the MediaPlayer finishes its asynchronous prepare.
     */
    private static class MediaPrepareListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }
    }

    /**
     * Ends guide playback. The MediaPlayer is released, and if the guide flag is still set, the
     * play-complete path runs and the completion listener is called once and cleared.
     */
    private static class MediaCompletionListener implements MediaPlayer.OnCompletionListener{

        private WeakReference<AacPlayer> mPlayer;
        public MediaCompletionListener(AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != null) {
                mp.release();
            }
            if (isPlaingGuide) {
                if (mPlayer != null && mPlayer.get() != null) {
                    // onPlayComplete(null) queues one PlayCompleteRunnable and the next lines
                    // queue another. The listener is called directly and then set to null, so
                    // those runnables find no completion listener.
                    mPlayer.get().onPlayComplete(null);
                    Runnable runnable = new PlayCompleteRunnable(mPlayer.get());
                    mPlayer.get().mPlayRunnableList.add(runnable);
                    mPlayer.get().mHandler.post(runnable);
                    if (mPlayer.get().mOnCompletionListener != null){
                        mPlayer.get().mOnCompletionListener.onCompletion(mPlayer.get());
                        mPlayer.get().mOnCompletionListener = null;
                    }
                }
            }
            // Clearing the shared flag makes whichever of this listener and MediaCompletRunnable
            // runs second do nothing.
            isPlaingGuide = false;
        }
    }

    /**
     * A fallback end for guide playback, posted 5100 ms after the guide starts, or at once if it
     * failed to start. It runs the same steps as MediaCompletionListener when the guide flag is
     * still set.
     */
    private static class MediaCompletRunnable implements Runnable{
        private WeakReference<AacPlayer> mPlayer;
        public MediaCompletRunnable(final AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }
        @Override
        public void run() {
            if (isPlaingGuide) {
                if (mPlayer != null && mPlayer.get() != null) {
                    mPlayer.get().onPlayComplete(null);
                    Runnable runnable = new PlayCompleteRunnable(mPlayer.get());
                    mPlayer.get().mPlayRunnableList.add(runnable);
                    mPlayer.get().mHandler.post(runnable);
                    if (mPlayer.get().mOnCompletionListener != null){
                        mPlayer.get().mOnCompletionListener.onCompletion(mPlayer.get());
                        mPlayer.get().mOnCompletionListener = null;
                    }
                }
            }
            isPlaingGuide = false;
        }
    }

    /**
     * Receives events from AacNetDataSource: read stalls, downloaded chunks and download failure.
     * It updates the shared buffering fields and triggers retries.
     */
    private static class StateChangeListener implements AacNetDataSource.OnStateChangeListener {

        private WeakReference<AacPlayer> mPlayer;
        public StateChangeListener(final AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }

        @Override
        public void onReadAtPause(AacNetDataSource dataSource) {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            // Only the first stall of a wait is reported; notifyPlayerStopWaitDownloadData clears
            // the flag when data flows again.
            if (!player.mWaitDownload) {
                player.mWaitDownload = true;
                if (player.mNetWorkListener != null) {
                    player.mHandler.post(new NetWorkRunnable(player));
                }
            }
        }

        @Override
        public void onDownloadData(AacNetDataSource dataSource, int offset, int receiveBytes, int bufferedLength,
                                   int contentLength) {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            // Speed adds up between NotifyRunnable ticks, while the buffered and content lengths
            // are overwritten with the latest values.
            player.mBufferedSpeed += receiveBytes;
            player.mBufferedLength = bufferedLength;
            player.mBufferedLengthNeedNotify = true;
            player.mContentLength = contentLength;

            // A pending retry turns the first new data into one MSG_ERR carrying the saved
            // percent. Clearing mAacError keeps later chunks from sending more.
            if (player.mAacError != null && !player.mIsStoped) {
                Bundle bundle = new Bundle();
                bundle.putFloat("percent", player.mAacError.mPercent);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.what = MSG_ERR;
                player.mHandler.sendMessage(msg);
                player.mAacError = null;
            }
        }

        @Override
        public void onFail(AacError error) {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }

            final AacPlayer player = mPlayer.get();
            // A failing download stops the player unless it is currently playing; a playing player
            // keeps going on the data it already has.
            if (player.mPlayState != PLAY_STATE_STARTED) {
                player.stop();
            }
        }
    }

    /**
     * Stops an unfinished prepare: the thread is cancelled, the source released and queued prepare
     * runnables removed. With mPrepareThread null, onPrepareComplete from the cancelled thread
     * posts nothing.
     */
    private void cancelPrepare() {
        if (mPrepareThread != null) {
            mPrepareThread.cancel();
            mPrepareThread = null;
        }
        mDecoder = null;
        if (mDataSource != null) {
            mDataSource.release();
            mDataSource = null;
        }
        // Removes a PrepareCompleteRunnable or PrepareErrorRunnable that was posted but has not
        // run, so it cannot act on the new IDLE state.
        clearPrepareRunnableList();
        mPrepareState = PREPARE_STATE_IDLE;
    }

    /**
     * The counterpart of onReadAtPause. It sends the "stop waiting" callback only when a wait was
     * reported, and posts it so the listener runs on the main thread.
     */
    private void notifyPlayerStopWaitDownloadData() {
        if (mWaitDownload) {
            mWaitDownload = false;
            if (mNetWorkListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mNetWorkListener != null) {
                            mNetWorkListener.onPlayerStopWaitDownloadData(AacPlayer.this);
                        }
                    }
                });
            }
        }
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * @hide
     */
    public int getPlayState() {
        return mPlayState;
    }

    /**
     * Runnables posted to mHandler are recorded here so that pause, stop and cancelPrepare can
     * remove them before they run; each runnable removes itself when it runs.
     */
    private ArrayList<Runnable> mPrepareRunnableList = new ArrayList<Runnable>();
    private ArrayList<Runnable> mPlayRunnableList = new ArrayList<Runnable>();

    private MediaPlayer mediaPlayer;

    private void clearPrepareRunnableList() {
        // Locked because onPrepareComplete adds to this list under the same lock.
        synchronized (mPrepareRunnableList) {
            for (Runnable r : mPrepareRunnableList) {
                mHandler.removeCallbacks(r);
            }
            mPrepareRunnableList.clear();
        }
    }

    private void clearPlayRunnableList() {
        for (Runnable r : mPlayRunnableList) {
            mHandler.removeCallbacks(r);
        }
        mPlayRunnableList.clear();
    }

    /**
     * 设置音频数据源后，调用start开始播放
     */
    public void start() {
        // Runs the guide check before the main-thread check; in guide mode the MediaPlayer starts
        // here even if the state check below does nothing.
        FileLogger.logError("Chw", "start");
        playGuideWithMediaPlayer();
        checkMainThread();
        cancelVolumnTimer();
        if ((mPlayState == PLAY_STATE_INITIALIZED) || (mPlayState == PLAY_STATE_PAUSED) || (mPlayState == PLAY_STATE_PAUSED_2)
                || (mPlayState == PLAY_STATE_COMPLETE) || (mPlayState == PLAY_STATE_ERROR)) {
            // Restarting after completion rewinds to 0; seekTo also moves COMPLETE to INITIALIZED.
            // The prepared decoder is reused, so prepare must still be PREPARED.
            if (mPlayState == PLAY_STATE_COMPLETE) {
                seekTo(0);
                if (mPrepareState != PREPARE_STATE_PREPARED) {
                    throw new IllegalStateException("error:restart in error prepare state:" + mPrepareState);
                }
            }
            if (mPrepareState == PREPARE_STATE_IDLE) {
                prepare();
                // If prepare() failed, for example on FILE_NOT_FOUND, the state stays INITIALIZED
                // and this returns without marking STARTED.
                if (mPrepareState != PREPARE_STATE_PREPARING) {
                    return;
                }
            } else if (mPrepareState == PREPARE_STATE_PREPARED) {
                play();
            } else {
                // should not come here
                throw new IllegalStateException("error:invalid prepare state:" + mPrepareState);
            }
            // When prepare is still running, STARTED tells PrepareCompleteRunnable to call play()
            // once it finishes.
            mPlayState = PLAY_STATE_STARTED;
        }
    }


    private void playGuideWithMediaPlayer() {
        // Only in guide mode, and only while no guide is playing in any player. The MediaPlayer
        // reads mURL directly.
        if (mPlayMode == PLAY_GUIDE && !isPlaingGuide) {
            mediaPlayer = new MediaPlayer();
            try {
                isPlaingGuide = true;
                mediaPlayer.setDataSource(mURL);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPrepareListener());
                MediaCompletionListener listener = new MediaCompletionListener(this);
                mediaPlayer.setOnCompletionListener(listener);
                MediaCompletRunnable runnable = new MediaCompletRunnable(this);
                // This fallback ends guide playback after 5100 ms even if the MediaPlayer never
                // reports completion.
                mHandler.postDelayed(runnable, 5100);
            } catch (Exception e) {
                e.printStackTrace();
                // The flag was set to true before setDataSource, so the immediate
                // MediaCompletRunnable can still clear it and report completion.
                mediaPlayer.release();
                mediaPlayer = null;
                mHandler.post(new MediaCompletRunnable(this));
            }
        }
    }

    /**
     * Creates a play thread when there is none, or resumes the paused one. Guide mode never builds
     * a thread.
     */
    private void play() {
        FileLogger.logWarn("Chw", "play " + mPercentPosition + " " + mDuration);
        cancelVolumnTimer();
        if (mPlayThread == null) {
            if (mPlayMode != PLAY_GUIDE) {
                mPlayThread = new AacPlayThread(mDecoder, mDataSource, mAudioTrack);
                mPlayThread.setPlayListener(this);
                // A new thread starts at the stored fraction: 0.25 with mDuration 200000 seeks to
                // 50000.
                mPlayThread.seekTo((int) (mPercentPosition * mDuration));
            }
        }

        // Restores full volume, which a VolumnTimer fade may have lowered.
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(1.f);
        }

        // A paused thread is resumed here; a new thread also needs this call to begin.
        if (mPlayMode != PLAY_GUIDE && mPlayThread != null){
            mPlayThread.resume();
        }
    }

    /**
     * 1、未播放时，不做任何操作；<br>
     * 2、正在prepare时，取消prepare；<br>
     * 3、正在播放时，暂停播放线程、清除待执行的runnable并通知播放进度；<br>
     * 最后将播放状态改为暂停
     */
    @SuppressLint("DefaultLocale")
    public void pause() {
        // Does nothing unless STARTED or PAUSED_2. Any fade is ended first, so a fade cut short
        // still runs its own pause or stop.
        cancelVolumnTimer();
        checkMainThread();

        if ((mPlayState != PLAY_STATE_STARTED) && (mPlayState != PLAY_STATE_PAUSED_2)) {
            return;
        }

        // Pausing during prepare throws the prepare away; the next start() prepares again and
        // seeks to mPercentPosition.
        if (mPrepareState == PREPARE_STATE_PREPARING) {
            cancelPrepare();
        } else if (mPrepareState == PREPARE_STATE_PREPARED) {
            if (mPlayThread != null) {
                mPlayThread.pause();
            }
            // A completion or error already posted but not yet run is dropped, so it will not
            // override the paused state.
            clearPlayRunnableList();
            if (mPlayPositionNeedNofiy) {
                mPlayPositionNeedNofiy = false;
                if (mOnProgressListener != null) {
                    mOnProgressListener.onPlayPositionChange(this, mPlayPosition);
                }
            }
        } else {
            throw new IllegalStateException(String.format("error:invalid prepare state:%d", mPrepareState));
        }
        notifyPlayerStopWaitDownloadData();
        mPlayState = PLAY_STATE_PAUSED;
    }

    /**
     * 停止播放，并释放下载器、音频输出和导读的MediaPlayer
     */
    @SuppressLint("DefaultLocale")
    public void stop() {
        // After this, start() does nothing until a new data source is set, because stopInner
        // leaves STOPED and only setDataSourceInner moves it back to INITIALIZED.
        FileLogger.logError("Chw", "stop " + mPrepareState);
        stopInner();
        if (mDownloader != null) {
            mDownloader.release();
        }
        mPercentPosition = 0;
        mIsStoped = true;

        // Disconnects the handler callback, so a queued MSG_ERR or MSG_PREPARE does nothing.
        if (mHandleCallback != null) {
            mHandleCallback.reset();
        }

        if (mAudioTrack != null) {
            mAudioTrack.release();
        }

        // The guide MediaPlayer is stopped only while it is playing and only when the next mode is
        // not guide. Exceptions from it are ignored.
        if (mediaPlayer != null && mNextPlayMode != PLAY_GUIDE) {
            try {
                if (mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * 1、未播放时，不做任何操作；<br>
     * 2、正在prepare时，取消prepare；<br>
     * 3、已prepare时，停止播放线程、清除待执行的runnable并释放数据源；<br>
     * 最后重置时长、播放位置、缓存大小/速率和通知标识，并将播放状态改为停止
     */
    private void stopInner() {
        // Releases playback but not the downloader. The retry path relies on that: the download
        // keeps running and onDownloadData can trigger the restart.
        FileLogger.logError("Chw", "stopInner  mPlayState " + mPlayState + " mPrepareState " + mPrepareState);
        cancelVolumnTimer();
        checkMainThread();
        // Only STARTED, PAUSED, COMPLETE and ERROR are stopped. INITIALIZED, PAUSED_2 and an
        // already STOPED player return here with nothing reset.
        if ((mPlayState != PLAY_STATE_STARTED) && (mPlayState != PLAY_STATE_PAUSED)
                && (mPlayState != PLAY_STATE_COMPLETE) && (mPlayState != PLAY_STATE_ERROR)) {
            return;
        }
        if (mPrepareState == PREPARE_STATE_IDLE) {
            if (mPlayState == PLAY_STATE_STARTED) {

            } else if (mPlayState == PLAY_STATE_COMPLETE) {
                // just change mPlayState
            }
        } else if (mPrepareState == PREPARE_STATE_PREPARING) {
            cancelPrepare();
        } else if (mPrepareState == PREPARE_STATE_PREPARED) {
            if (mPlayThread != null) {
                mPlayThread.stop();
                mPlayThread = null;
                clearPlayRunnableList();
            }
            mDecoder = null;
            mDataSource.release();
            mDataSource = null;
            mPrepareState = PREPARE_STATE_IDLE;
        }

        // The notify loop ends, waiting listeners are told the wait ended, and the counters are
        // zeroed. A final speed of 0 is reported so any speed display is reset.
        stopTimer();
        notifyPlayerStopWaitDownloadData();
        mDuration = 0;
        mPlayPosition = 0;
        mBufferedLength = 0;
        mContentLength = 0;
        mBufferedSpeed = 0;
        // This report is made directly, because stopInner runs on the main thread.
        if (mNetWorkListener != null) {
            mNetWorkListener.onPlayerDownloadSpeedChange(this, mBufferedSpeed);
        }
        mPlayPositionNeedNofiy = false;
        mBufferedLengthNeedNotify = false;
        mPlayState = PLAY_STATE_STOPED;
    }


    /**
     * Static, so it is shared by all instances. It is set by seekTo and cleared by
     * setDataSourceInner.
     */
    public static boolean seek;

    /**
     * Takes a fraction of the duration from 0 to 1.
     */
    public void seekTo(float percentPosition) {
        FileLogger.logError("Chw", "seekTo " + percentPosition );
        seek = true;
        checkMainThread();
        // A live seek happens only when a play thread exists; otherwise the fraction is stored for
        // the next play().
        if (mPrepareState == PREPARE_STATE_PREPARED && mPlayThread != null) {
            mPlayThread.seekTo((int) (percentPosition * mDuration));
            mPlayPositionNeedNofiy = false;
        }
        mPercentPosition = percentPosition;
        // Leaving COMPLETE lets start() play again from the new position instead of rewinding to
        // 0.
        if (mPlayState == PLAY_STATE_COMPLETE) {
            mPlayState = PLAY_STATE_INITIALIZED;
        }
    }

    /**
     * Changes the playback speed while the second parameter stays at 1.
     */
    public void setSpeed(float speed) {
        mAudioTrack.setPlaybackParameters(new PlaybackParameters(speed, 1.f));
    }

    /**
     * 从当前位置按偏移量跳转
     * @param position 单位是秒
     */
    public void seekBy(int position) {
        checkMainThread();
        // The target is clamped to the range 0..mDuration. At 0.5 of 100 the current position is
        // 50; +70 gives 100, and -80 gives 0.
        int toPostion = Math.max(Math.min((int) (mPercentPosition * mDuration + position), mDuration), 0);
        if (mPrepareState == PREPARE_STATE_PREPARED && mPlayThread != null) {
            mPlayThread.seekTo(toPostion);
            mPlayPositionNeedNofiy = false;
        }
        // The fraction is stored back from the clamped target, so later plays and seeks start from
        // it.
        mPercentPosition = (toPostion * 1.0f / mDuration);
        if (mPlayState == PLAY_STATE_COMPLETE) {
            mPlayState = PLAY_STATE_INITIALIZED;
        }
        if (mOnProgressListener != null) {
            mOnProgressListener.onPlayPositionChange(this, toPostion);
        }
    }

    public float getPercentPosition() {
        synchronized (mLock) {
            return mPercentPosition;
        }
    }

    public int getPlayPosition() {
        synchronized (mLock) {
            return mPlayPosition;
        }
    }

    /**
     * Every public method that changes state calls this; a call from any other thread throws
     * instead of changing state.
     */
    private void checkMainThread() {
        Thread currentThread = Thread.currentThread();
        Thread mainThread = Looper.getMainLooper().getThread();
        if (currentThread != mainThread) {
            throw new IllegalMonitorStateException("must invoke AccPlayer methods in main thread");
        }
    }

    /**
     * Callback from the prepare thread. The result is handed to PrepareCompleteRunnable on the
     * main thread.
     */
    @Override
    public void onPrepareComplete(AacPrepareThread preparer) {
        FileLogger.logError("Chw", "onPrepareComplete");
        synchronized (mPrepareRunnableList) {
            // A preparer that was cancelled or replaced no longer matches mPrepareThread, so its
            // result is dropped.
            if (preparer == mPrepareThread) {
                Runnable runnable = new PrepareCompleteRunnable(this);
                mPrepareRunnableList.add(runnable);
                mHandler.post(runnable);
            }
        }
        notifyPlayerStopWaitDownloadData();
    }

    /**
     * Callback from the prepare thread. A network wait becomes a retry; any other error resets
     * prepare state on the main thread and is reported.
     */
    @Override
    public void onPrepareError(AacPrepareThread preparer, AacError error) {
        FileLogger.logError("Chw", "onPrepareError " + (error == null ? "" : error.mErrorType));
        if (!handlePlayeError(error)) {
            Runnable runnable = new PrepareErrorRunnable(this, error);
            mPrepareRunnableList.add(runnable);
            mHandler.post(runnable);
            notifyPlayerStopWaitDownloadData();
        }
    }

    /**
     * Returns true when it schedules a retry. Retries need a WAIT_NET_DATA error, fewer than 10
     * earlier retries, a downloader and a player that is not stopped.
     */
    private boolean handlePlayeError(final AacError error) {
        boolean result = false;
        if (error == null) {
            result = false;
        }else if (error.mErrorType == EnumError.WAIT_NET_DATA
                && mRetryCount < 10 && mDownloader != null && !mIsStoped) {
            // With the count starting at 0, ten retries are allowed; the eleventh wait goes to the
            // error path.
            mRetryCount++;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. It stops playback, announces loading and saves the
                    // error with the current percent, then restarts the download at the error's
                    // offset. onDownloadData then sends MSG_ERR.
                    AacPlayer.this.stopInner();
                    if (mOnloadingListener != null){
                        mOnloadingListener.onloading();
                    }
                    // Saved under mLock together with the percent that HandleCallback will seek
                    // back to.
                    synchronized (mLock){
                        mAacError = error;
                        mAacError.mPercent = mPercentPosition;
                    }
                    if (mDownloader != null) {
                        mDownloader.startDownload(error.mOffset);
                    }
                }
            });
            result = true;
        } else {
            // Once retries are used up, any error that is not retried removes the cached data for
            // this URL and token.
            if (mRetryCount >= 10) {
                AacCache.instance().remove(mURL, mToken);
            }
        }
        return result;
    }

    /**
     * Called for each decoded frame by the play thread. It updates the position fields shared with
     * the notify loop.
     */
    @Override
    public void onPlayFrame(AacPlayThread thread, long frameStamp) {
        // frameStamp is divided by 1000 into the duration's unit: frameStamp 30000 with mDuration
        // 120 gives a position of 30 and a fraction of 0.25.
        mPercentPosition = (frameStamp * 1f / 1000) / (float) mDuration;
        mPlayPosition = (int) (frameStamp / 1000);
        mPlayPositionNeedNofiy = true;
        // In try-read mode, completion is reported on the main thread once the remaining time
        // falls within mPauseDelay (both in ms). The listener is then cleared so it fires only once per player, and later
        // completions have no one to notify.
        if (mPlayMode == PLAY_TRY_READ) {
            if (mDuration - mPlayPosition <= mPauseDelay) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(AacPlayer.this);
                            mOnCompletionListener = null;
                        }
                    }
                });
            }
        }
        // A frame means data is flowing again, so any reported wait ends here.
        notifyPlayerStopWaitDownloadData();
    }

    /**
     * Callback from the play thread. A network wait becomes a retry; any other error puts the
     * player into PLAY_STATE_ERROR through PlayErrorRunnable.
     */
    @Override
    public void onPlayError(AacPlayThread thread, AacError error) {
        FileLogger.logError("Chw", "onPlayError");
        if (!handlePlayeError(error)) {
            Runnable runnable = new PlayErrorRunnable(this, error);
            mPlayRunnableList.add(runnable);
            mHandler.post(runnable);
            notifyPlayerStopWaitDownloadData();
        }
    }

    /**
     * Called by the play thread at the end of the stream, and with null from the guide completion
     * path. The PlayCompleteRunnable is recorded so that pause or stop can remove it.
     */
    @Override
    public void onPlayComplete(AacPlayThread thread) {
        FileLogger.logError("Chw", "onPlayComplete ");
        Runnable runnable = new PlayCompleteRunnable(this);
        mPlayRunnableList.add(runnable);
        mHandler.post(runnable);
        notifyPlayerStopWaitDownloadData();
    }

    /**
     * Keeps a single notify loop per player; a second call while one exists does nothing.
     */
    private void startTimer() {
        if (mTimerTask == null) {
            mTimerTask = new NotifyRunnable(this);
            mHandler.post(mTimerTask);
        }
    }

    /**
     * cancel() only flags the runnable, so its next run returns early; a new loop from startTimer
     * is unaffected.
     */
    private void stopTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * A cancelled fade still finishes its action right away: onFinish pauses or stops before the
     * caller continues. start() then continues from PLAY_STATE_PAUSED.
     */
    private void cancelVolumnTimer() {
        if (mVolumnTimer != null) {
            mVolumnTimer.cancel();
            // onFinish clears mVolumnTimer before calling pause or stop, so their own call back
            // into this method finds no timer.
            mVolumnTimer.onFinish();
            mVolumnTimer = null;
        }
    }

    /**
     * Called on the main thread each time a network-wait retry stops playback and begins
     * reloading.
     */
    public interface OnloadingListener{
        void onloading();
    }
}
