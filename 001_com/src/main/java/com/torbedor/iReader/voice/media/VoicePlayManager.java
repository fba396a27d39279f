/*
 * Runs chapter-by-chapter audio playback as a single manager object that must be created on the
 * main thread. play() matches the requested ChapterBean against the playlist and restores its
 * saved position. It then seeks in the current stream, plays a local or cached token-protected
 * source, or asks DrasaLiaHelper for a fee/token before playing online. AudioPlayer events arrive
 * through playerListener and go out to a weight-ordered set of PlaybackCallback listeners, while
 * playState, currentChapter, bookId, chapterId, tokenType, vipCode and quality are shared state
 * that many methods rewrite. DRM failures reported by the player pass through handleDrmError,
 * which may resync time, refetch a token over HTTP or post a 412 message to DrmErrorHandler for a
 * dialog.
 */
package com.torbedor.iReader.voice.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmCallback;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.DrasaLiaBean;
import com.torbedor.iReader.voice.entity.OldPlayTask;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;
import app.drasalia.AssetInfo;
import app.drasalia.DrasaLiaCallback;
import app.drasalia.DrasaLiaHelper;
import app.drasalia.FeeParamBuilder;
import app.mine.MineUrls;
import app.trends.VoiceConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicePlayManager implements PlayerControl {

    /**
     * Created eagerly when the class loads. The constructor throws unless it runs on the main
     * thread, so the first use of this class must happen there.
     */
    private static VoicePlayManager INSTANCE = new VoicePlayManager();
    /**
     * Built in the constructor with playerListener, so every event from this player comes back
     * into the manager's callbacks below.
     */
    public AudioPlayer player;
    /**
     * Chapter most methods act on. It is set in play(), and the playerListener handlers read it
     * without a null check, so they rely on play() having run before the player reports anything.
     */
    public ChapterBean currentChapter;
    /**
     * Created lazily in play() or replaced wholesale by setPlaylist. Its order decides what
     * getNextChapter returns and which mNextId findChapterInPlaylist assigns.
     */
    public List<ChapterBean> playlist;
    /**
     * Stops play() from stacking a second network prompt. It is set right after the dialog is
     * shown and cleared when any of its buttons is handled.
     */
    public boolean noWifiDialogShown;
    public String albumName;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INVALID = -1;
    /**
     * Turned off for the rest of the process when the user picks button 11 in either network
     * prompt. After that, play() and checkWifiAndLoad load without asking.
     */
    private boolean wifiPromptEnabled = true;
    private Handler handler;
    /**
     * Iteration order follows WeightComparator. Because this is a TreeSet, add and remove also
     * decide equality through that comparator rather than through equals.
     */
    private TreeSet<PlaybackCallback> callbacks = new TreeSet<>(new WeightComparator());
    /**
     * Last state pushed to listeners. resetState and notifyMediaError write 0, notifyPaused writes
     * 4, notifyLoadingFee writes 5, and notifyStateChanged writes the player's value.
     */
    private int playState;
    /**
     * Copies of the current chapter's ids, set in play(). handleDrmError builds its request key
     * from them, and async responses compare against them to drop results for a chapter that is no
     * longer current.
     */
    private int bookId, chapterId;
    /**
     * Type of the last task passed to play(). It selects the path provider and file manager for
     * token and asset storage, and only type 26 gets quality fallback in getQualityForError.
     */
    private int chapterType;
    /**
     * Set by playNext and playPrevious and cleared by play(). onSuccess reads it so a fee response
     * that arrives after a stop resets the chapter instead of starting audio.
     */
    private boolean paused;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private String drmRequestKey;
    /**
     * Set while DrmErrorHandler shows its single-button form for status 3. It then makes button 11
     * log a click and reset instead of refetching.
     */
    private boolean drmForbidden;
    /**
     * Holds the key bookId_chapterId_play once a token response arrived for that chapter. A later
     * DRM error with the same key takes the report branch in handleDrmError instead of requesting
     * again; play() clears it.
     */
    private String pendingToken;
    /**
     * Last known audio quality, taken from a cached asset or a fee response. It is sent in the
     * token query and used as the fallback value in getQualityForError.
     */
    private int quality;
    /**
     * Cleared on every play(). getQualityForError adds to it for errors without detail and returns
     * -1 once it holds more than two entries.
     */
    private Set<Integer> qualityHistory;

    /**
     * Overwritten by cached assets and fee responses, sent as the type parameter of the token
     * request, and put back to "3" there when blank.
     */
    private String tokenType = "3";

    /**
     * Appended to the token request only when non-empty; assets and fee responses replace it.
     */
    private String vipCode = "";

    /**
     * Upper bound on playedKeys; recordPlayedChapter drops the oldest entry once the list grows
     * past it.
     */
    private final int maxHistorySize = 2000;

    /**
     * Oldest-first keys of chapters whose fee status came back other than 3. A key is either
     * user_book_chapter or book_chapter, and play() skips the online fetch for any chapter listed
     * here.
     */
    private CopyOnWriteArrayList<String> playedKeys = new CopyOnWriteArrayList<>();

    /**
     * While true, notifyStateChanged sends nothing to listeners. play() sets it when switching
     * chapters and clears it once it reaches a load path.
     */
    private boolean isNewChapter;

    /**
     * Turns AudioPlayer events into manager state and listener calls. Several handler names differ
     * from what they forward, so read each body.
     */
    private PlayerCallback playerListener = new PlayerCallback() {
        @Override
        public void onError(Exception ex) {
            // Goes through notifyMediaError so that a DRM error can be handled, for example by
            // refetching a token, before any listener sees it.
            notifyMediaError(currentChapter.mBookId, currentChapter.mChapterId, ex);
        }

        @Override
        public void onStateChanged(int bufferingProgress) {
            // The int argument is stored as buffering progress on the current chapter and
            // forwarded as such.
            currentChapter.mBufferingProgress = bufferingProgress;
            for (PlaybackCallback listener : callbacks) {
                listener.onBufferingProgressChanged(currentChapter, bufferingProgress);
            }
        }

        @Override
        public void onSeek(int playState) {
            notifyStateChanged(playState);
        }

        @Override
        public void onBufferingUpdate(int duration) {
            // In mode 0 the player's duration becomes the chapter duration. In mode 1 the
            // chapter's stored mDuration replaces the reported value, and other modes forward the
            // reported value unchanged.
            VoiceConstants.getFunctionCount("onParepared");
            if (player.getPlayMode() == 0) {
                currentChapter.mDuration = duration;
            } else {
                if (player.getPlayMode() == 1) {
                    duration = currentChapter.mDuration;
                }
            }
            for (PlaybackCallback listener : callbacks) {
                listener.onMediaParepared(currentChapter, duration);
            }
        }

        @Override
        public void onProgress(int playPercent, int position, int duration) {
            // In mode 1 the percent is recomputed against the chapter's own duration with integer
            // math, e.g. position 30 and mDuration 600 give 30*100/600 = 5. The zero check avoids
            // dividing by zero.
            if (player.getPlayMode() == 1) {
                if (currentChapter != null && currentChapter.mDuration != 0) {
                    playPercent = position * 100 / currentChapter.mDuration;
                    duration = currentChapter.mDuration;
                }
            }
            currentChapter.mPosition = position;
            currentChapter.mDuration = duration;
            // Float division, so a zero duration gives NaN or Infinity here rather than an
            // exception.
            currentChapter.percent = currentChapter.mPosition * 1.0f / currentChapter.mDuration;
            for (PlaybackCallback listener : callbacks) {
                listener.onPlayPositionChanged(currentChapter, playPercent);
            }
        }

        // Runs the end-of-chapter path: it tells every listener onCompletion, broadcasts state 0,
        // then branches on play mode.
        @Override
        public void onStart() {
            // Read before anything below moves the position. With int fields, the difference is
            // below 1 only when mPosition has reached mDuration, e.g. 600 and 600 give 0.
            boolean isFinish = currentChapter != null && currentChapter.mDuration - currentChapter.mPosition < 1;
            for (PlaybackCallback listener : callbacks) {
                listener.onCompletion(currentChapter);
            }
            // Calls notifyStateChanged(0), which in mode 2 stores 4 instead.
            onSeek(0);
            // Mode 1: plays the bundled guide asset and moves percent to the end of the preview,
            // e.g. preAudioDuration 60 over mDuration 600 gives 0.1. It then requests the chapter
            // online with action 8, reports 10 percent and marks state 4.
            if (player.getPlayMode() == 1) {
                player.playLocal("asset://voice_guide", false);
                if (currentChapter != null) {
                    currentChapter.percent = currentChapter.preAudioDuration * 1.0f / currentChapter.mDuration;
                    fetchAndPlayOnline(currentChapter, currentChapter.percent, 8);
                    onProgress((int) (currentChapter.percent * 100), currentChapter.preAudioDuration, currentChapter.mDuration);
                    notifyPaused(currentChapter.mBookId, currentChapter.mChapterId);
                }
            } else if (player.getPlayMode() == 0) {
                // Mode 0: moves on only when the chapter really finished and a later playlist
                // entry exists. updateProgress builds a bean with percent -1, so play() restores
                // that chapter's saved position.
                ChapterBean tasker = getNextChapter(currentChapter.mChapterId);
                if (tasker != null && isFinish) {
                    updateProgress(tasker.mBookId, tasker.mChapterId, tasker.mType);
                    ProgressSaver.saveProgress(tasker);
                } else {
                    // No next chapter or not finished, so the voice service leaves the foreground.
                    stopVoiceForeground();
                }
            } else {
                stopVoiceForeground();
            }
        }
    };
    /**
     * Tied to SleepTimer in the constructor. When the timer ends during playback, playNext pauses
     * the player and a toast is shown.
     */
    private SleepTimer.TimerCallback clockListener = new SleepTimer.TimerCallback() {
        @Override
        public void clockTimer(long howManyMilliSeconds) {

        }

        @Override
        public void clockTimerFinish() {
            if (player.isPlaying()) {
                playNext();
                APP.showToast("定时结束，关闭语音朗读");
            }
        }
    };

    /**
     * Both methods return false. After an account switch, work is posted to the main handler so
     * the player is stopped and every cached token and URL in the playlist is cleared, making the
     * next play fetch them again for the new user.
     */
    private final IAccountChangeCallback accountListener = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String srcUser, String dstUser) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String srcUser, String dstUser) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playPrevious();
                    if (playlist != null) {
                        for (ChapterBean tasker : playlist) {
                            tasker.mToken = null;
                            tasker.mMediaUrl = null;
                        }
                    }
                }
            });
            return false;
        }
    };
    private float speed = 1;

    /**
     * The main-thread check guards the Handler and listener setup. The handler's callback is
     * DrmErrorHandler, so the 412 messages sent from handleDrmError reach it.
     */
    private VoicePlayManager() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke methods in main thread");
        }
        handler = new Handler(Looper.getMainLooper(), new DrmErrorHandler());
        player = new AudioPlayer(playerListener);
        // Two built-in listeners are added before any external one, with whatever weight they
        // carry by default.
        callbacks.add(new ProgressSaver());
        callbacks.add(new NotificationPlaybackCallback());
        SleepTimer.getInstance().addCallback(clockListener);
        Account.getInstance().registerAccountChangeCallback(accountListener);
    }

    public static VoicePlayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Weight 1 is treated as not yet assigned and replaced with WeightComparator.nextWeight(), so
     * the listener gets its own place in the sorted set.
     */
    public synchronized void addCallback(MediaListenerAdapter l) {
        if (l.getWeight() == 1) {
            l.setWeight(WeightComparator.nextWeight());
        }
        callbacks.add(l);
    }

    public synchronized void removeCallback(MediaListenerAdapter l) {
        callbacks.remove(l);
    }

    @Override
    public ChapterBean getCurrentChapter() {
        return currentChapter;
    }

    /**
     * Finds the saved position for a book. The live current chapter wins, then a stored progress
     * string or an OldPlayTask file, and last the JSON index file through ProgressSaver's path.
     */
    public ChapterBean getLastChapter(int bookId) {
        ChapterBean result = null;
        if (this.currentChapter != null && this.currentChapter.mBookId == bookId) {
            return this.currentChapter;
        }
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book != null) {
            try {
                // Type 26 keeps progress as chapter_position_duration in mReadPosition, e.g.
                // "12_3400_60000" gives chapter 12, position 3400, duration 60000.
                if (book.mType == 26) {
                    if (!StringUtil.isBlank(book.mReadPosition) && book.mReadPosition.contains("_")) {
                        String[] bookProgress = book.mReadPosition.split("_");
                        result = new ChapterBean();
                        result.mBookId = book.mBookID;
                        result.mBookName = book.mName;
                        result.mChapterId = Integer.parseInt(bookProgress[0]);
                        result.mPosition = Integer.parseInt(bookProgress[1]);
                        result.mDuration = Integer.parseInt(bookProgress[2]);
                        result.mType = book.mType;
                        // Swapping underscores for '#' makes contains("_") false on later calls,
                        // so this parse runs once for a stored value.
                        book.mReadPosition = book.mReadPosition.replace("_", "#");
                        DBAdapter.getInstance().updateBook(book);
                    }
                } else {
                    // Other types read an OldPlayTask JSON file from the play-tasker info path of
                    // their path provider.
                    String voiceContent = FILE.read(VoiceDownloadManager.getInstance().getPathProvider(book.mType).getPlayTaskerInfoPath(bookId));
                    OldPlayTask bean = JSON.parseObject(voiceContent, OldPlayTask.class);
                    if (bean != null) {
                        result = new ChapterBean();
                        result.mBookId = bean.bookId;
                        result.mChapterId = bean.chapterId;
                        result.mDuration = bean.duration;
                        result.mPosition = bean.position;
                        result.mBookName = bean.bookName;
                        result.mChapterName = bean.chapterName;
                        result.mType = book.mType;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The info file is deleted whether parsing succeeded, failed or threw, in both
                // branches.
                FILE.delete(VoiceDownloadManager.getInstance().getPathProvider(book.mType).getPlayTaskerInfoPath(bookId));
            }
        }
        try {
            if (result == null) {
                // Fallback: the per-book index file is parsed straight into a ChapterBean.
                String voiceContent2 = FILE.read(VoiceDownloadManager.getInstance().getPathProvider(book.mType).getPlayTaskerIndexPath(bookId + ""));
                result = JSON.parseObject(voiceContent2, ChapterBean.class);
            } else {
                // A result built from the older sources is written through
                // ProgressSaver.saveProgress.
                ProgressSaver.saveProgress(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getPlayerState() {
        return playState;
    }

    /**
     * Gives the real state only for the book now loaded; any other book reads as STATE_IDLE.
     */
    public int getPlayStateForBook(int bookId) {
        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return playState;
        }
        return STATE_IDLE;
    }

    /**
     * Same as getPlayStateForBook but also requires the chapter to match.
     */
    public int getPlayStateForChapter(int bookId, int chapterId) {
        if (currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId) {
            return playState;
        }
        return STATE_IDLE;
    }

    public boolean isPlayingChapter(int bookId, int chapterId) {
        // True only for the loaded chapter while the player state is 3.
        return currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId && getPlayerState() == 3;
    }

    /**
     * 清理播放列表
     */
    public void clearPlaylistForBook(int type, int albumId) {
        // Clears only when the current chapter belongs to this album and type, so clearing another
        // album's list does nothing.
        if (currentChapter != null && currentChapter.mBookId == albumId && currentChapter.mType == type) {
            playlist.clear();
        }
    }

    public int getPlayerStatus() {
        // Returns the player's data source type, not playState.
        return player.getDataSourceType();
    }

    @Override
    public void updateProgress(int bookId, int chapterId, int bookType) {
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = bookId;
        chapter.mChapterId = chapterId;
        chapter.mType = bookType;
        chapter.percent = -1;
        play(chapter);
    }

    /**
     * 播放新章节
     */
    public void play(ChapterBean task) {
        Activity currActivity = APP.getCurrActivity();
        // getClass() comparison matches these two exact classes only, not subclasses.
        if (currActivity != null && (currActivity.getClass() == LoginActivity.class || currActivity.getClass() == ActivityFee.class)) {
            return;//登录页或支付页时不播放
        }

        // The foreground service starts before the early return below, so a call that turns out to
        // be a no-op still starts it.
        startVoiceForeground(APP.getAppContext());
        if (playlist == null) {
            playlist = new ArrayList<>();
        }
        if (qualityHistory == null) {
            qualityHistory = new HashSet<>();
        }
        // Resets the quality fallback count for the new request.
        qualityHistory.clear();
        chapterType = task.mType;
        // Percent -1 resolves a position. A repeat request for the chapter already in state 3 does
        // nothing; otherwise the fraction comes from saved history, e.g. seekBy 0, position 3000,
        // duration 60000 gives 0.05.
        if (task.percent == -1) {
            if (isCurrentChapter(task.mBookId, task.mChapterId) && player.getState() == 3) {
                return;
            }
            task.percent = 0;
            ChapterBean history = getLastChapter(task.mBookId);
            if (history != null && history.mChapterId == task.mChapterId) {
                task.percent = (task.seekBy + history.mPosition) * 100f / history.mDuration * 0.01f;
            }

            // A fraction at or past the end restarts from 0 when no offset was asked for, and is
            // held at 1 when seekBy pushed it there.
            if (task.percent >= 1) {
                task.percent = task.seekBy == 0 ? 0 : 1;
            }
        }
        // Computed while currentChapter still points at the old chapter.
        isNewChapter = !isCurrentChapter(task.mBookId, task.mChapterId);
        boolean willPause;
        // Switching chapters while the player is in state 4, 3 or 1 stops it outright. Otherwise
        // the later load path pauses first, except in play mode 2.
        if ((player.getState() == 4 || player.getState() == 3 || player.getState() == 1) && isNewChapter) {
            player.stop();
            willPause = false;
        } else {
            willPause = player.getPlayMode() != 2;
        }

        // Reusing the playlist entry keeps its token, URL and duration; only percent, checkNet and
        // playFree come from the request. A chapter not yet listed is appended.
        ChapterBean playTask = findChapterInPlaylist(task.mBookId, task.mChapterId);
        if (playTask == null) {
            playTask = task;
            playlist.add(playTask);
        } else {
            playTask.percent = task.percent;
            playTask.checkNet = task.checkNet;
            playTask.playFree = task.playFree;
        }

        // The local file path is recomputed on every play from type, book and chapter.
        playTask.mFilePath = VoiceDownloadManager.getInstance().getPathProvider(playTask.mType).getAbkPath(playTask.mBookId + "", playTask.mChapterId);
        if (!TextUtils.isEmpty(task.mBookName)) {
            albumName = task.mBookName;
        }
        paused = false;
        bookId = playTask.mBookId;
        chapterId = playTask.mChapterId;
        currentChapter = playTask;
        // Position follows the chosen fraction, e.g. duration 60000 and percent 0.05 give 3000. A
        // fresh bean with duration 0 gets 0.
        currentChapter.mPosition = (int) (currentChapter.mDuration * playTask.percent);
        onTaskerLoaded(currentChapter);
        // Cleared so the first DRM error on this chapter refetches a token instead of taking the
        // report branch.
        pendingToken = null;

        int playState = player.getState();
        float seek = playTask.percent;
        if (player.getPlayMode() == 1 && playTask.preAudioDuration != 0) {//在试听模式下,并且试听时长不为0
            // Example: percent 0.05, mDuration 600 and preAudioDuration 60 give 0.05*600/60 = 0.5
            // of the preview.
            seek = (playTask.percent * playTask.mDuration) / playTask.preAudioDuration;
        }
        // Same chapter, seek within range and player in state 3 or 4: only the existing stream is
        // moved.
        if (isCurrentChapter(playTask.mBookId, playTask.mChapterId) && seek <= 1 && (playState == 3 || playState == 4)) {
            player.seekTo(seek);
        } else if (!FILE.isExist(playTask.mFilePath) && isChapterNotRecorded(playTask.mBookId, playTask.mChapterId)) {
            // Since && binds tighter than ||, this reads as no network OR (preview already past
            // its length AND mode not 2). A missing network stops the player in every mode.
            if (Device.getNetType() == -1 || (currentChapter.isPreview && currentChapter.preAudioDuration > 0
                    && currentChapter.percent * currentChapter.mDuration >= currentChapter.preAudioDuration) && player.getPlayMode() != 2) {
                this.player.stop();
            }
            this.player.releaseListeners();
            isNewChapter = false;
            // Any network type other than -1 and 3 shows the prompt while prompts are enabled;
            // otherwise the chapter is fetched right away with action 7.
            if (wifiPromptEnabled && Device.getNetType() != -1 && Device.getNetType() != 3) {
                if (!noWifiDialogShown) {
                    APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tip), new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int iD, Object object) {
                            noWifiDialogShown = false;
                            // Button 1 and any unlisted button reset the chapter to idle; button
                            // 11 turns prompts off and fetches with action 7.
                            if (iD == 1) {
                                resetState(currentChapter.mBookId, currentChapter.mChapterId);
                            } else if (iD == 11) {
                                wifiPromptEnabled = false;
                                fetchAndPlayOnline(currentChapter, currentChapter.percent, 7);
                            } else {
                                resetState(currentChapter.mBookId, currentChapter.mChapterId);
                            }
                        }
                    }, null);
                    // Set after showDialog returns; the button handler above clears it again.
                    noWifiDialogShown = true;
                }
            } else {
                fetchAndPlayOnline(playTask, playTask.percent, 7);
            }
        } else {
            // Pauses the current stream before it is reloaded at the new position.
            if (willPause) {
                this.player.pause();
            }

            this.isNewChapter = false;
            // Action 2 for free play and 1 otherwise; it only matters if loadAndPlay falls through
            // to the fee request.
            int action = playTask.playFree ? 2 : 1;
            if (playTask.checkNet) {
                checkWifiAndLoad(currentChapter, playTask.percent, action);
            } else {
                loadAndPlay(currentChapter, playTask.percent, action);
            }
        }
    }

    private boolean isCurrentChapter(int bookId, int chapterId) {
        return currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId;
    }

    /**
     * 检测网络再加载音频
     */
    private void checkWifiAndLoad(final ChapterBean tasker, final float seek, final int action) {
        // Ids are copied into locals so the dialog callback works on this chapter even if the
        // manager moves on.
        final int bookId = tasker.mBookId;
        final int chapterId = tasker.mChapterId;
        boolean isExist = FILE.isExist(VoiceDownloadManager.getInstance().getPathProvider(tasker.mType).getAbkPath(bookId + "", chapterId));
        // Prompts only when the chapter is not downloaded. Unlike play(), this does not check
        // noWifiDialogShown.
        if (!isExist && wifiPromptEnabled && Device.getNetType() != -1 && Device.getNetType() != 3) {//非WiFi网络时提示
            APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tip), new IDefaultFooterListener() {

                @Override
                public void onEvent(int iD, Object object) {
                    // Same buttons as in play(): 11 disables prompts and continues loading,
                    // anything else resets to idle.
                    if (iD == 1) {
                        resetState(tasker.mBookId, tasker.mChapterId);
                    } else if (iD == 11) {
                        wifiPromptEnabled = false;
                        loadAndPlay(tasker, seek, action);
                    } else {
                        resetState(tasker.mBookId, tasker.mChapterId);
                    }
                }
            }, null);
        } else {
            loadAndPlay(tasker, seek, action);
        }
    }

    /**
     * 检查在线or本地
     */
    private void loadAndPlay(ChapterBean tasker, float seek, int action) {
        // A stored asset fills the chapter's token and URL only where they are empty, but always
        // replaces the shared tokenType, vipCode and quality.
        AlbumAssetBean asset = VoiceDownloadManager.getInstance().getFileManager(tasker.mType).getAsset(tasker.mBookId, tasker.mChapterId);
        // State 5 is broadcast before any branch below runs.
        notifyLoadingFee(tasker);

        if (asset != null) {
            tokenType = asset.mTokenType;
            vipCode = asset.mVipCode;
            quality = asset.mQuality;
            if (StringUtil.isEmpty(tasker.mToken)) {
                tasker.mToken = asset.mToken;
            }
            if (StringUtil.isBlank(tasker.mMediaUrl)) {
                tasker.mMediaUrl = asset.mUrl;
            }
        }
        // With a token, a downloaded file is preferred over the remote URL; a missing token, or a
        // token with neither source, falls through to a fee/token request.
        if (!StringUtil.isEmpty(tasker.mToken)) {
            if (FILE.isExist(tasker.mFilePath)) {
                player.playWithToken(tasker.mFilePath, tasker.mToken, seek);
                return;
            }
            if (!StringUtil.isBlank(tasker.mMediaUrl)) {
                player.playWithToken(tasker.mMediaUrl, tasker.mToken, seek);
                return;
            }
        }
        fetchAndPlayOnline(tasker, seek, action);
    }

    /**
     * 取出章节并设置nextId
     */
    private ChapterBean findChapterInPlaylist(int bookId, int chapterId) {
        // Also links the entry to its successor through mNextId, which fetchAndPlayOnline passes
        // to the fee request.
        if (this.playlist == null) {
            return null;
        }
        ChapterBean task = currentChapter;
        // The current chapter returns without a scan, so its mNextId is left as it was.
        if (task != null && bookId == task.mBookId && chapterId == task.mChapterId) {
            return task;
        } else {
            for (int i = 0; i < this.playlist.size(); i++) {
                task = playlist.get(i);
                if (bookId == task.mBookId && chapterId == task.mChapterId) {
                    // The last entry has no successor and keeps any earlier mNextId.
                    if (i + 1 < playlist.size()) {
                        ChapterBean next = playlist.get(i + 1);
                        task.mNextId = next.mChapterId;
                    }
                    return task;
                }
            }
            return null;
        }
    }

    @Override
    public void playNext() {
        // Pauses the player without moving to another chapter; with no chapter loaded it
        // broadcasts idle instead.
        paused = true;
        if (currentChapter == null) {
            resetState(bookId, chapterId);
        } else {
            player.pause();
        }
    }

    @Override
    public void playPrevious() {
        // Stops the player when a chapter is loaded and its book state is not 0; otherwise it
        // broadcasts idle. The foreground service is released in both cases.
        paused = true;
        if (currentChapter != null && getPlayStateForBook(bookId) != 0) {
            player.stop();
        } else {
            resetState(bookId, chapterId);
        }
        stopVoiceForeground();
    }

    /**
     * Every listener gets cancel for the ids, but the state change is sent only when a current
     * chapter exists.
     */
    private synchronized void resetState(int bookId, int chapterId) {
        playState = STATE_IDLE;
        for (PlaybackCallback listener : callbacks) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, albumName, playState);
            }
        }
    }

    /**
     * Same order as resetState but records and broadcasts state 4.
     */
    private synchronized void notifyPaused(int bookId, int chapterId) {
        playState = 4;
        for (PlaybackCallback listener : callbacks) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, albumName, playState);
            }
        }
    }

    private synchronized void onTaskerLoaded(ChapterBean tasker) {
        // Tells DrasaLiaHelper which chapter is playing before listeners learn that it loaded.
        DrasaLiaHelper.getInstance().setPlayingKey(tasker.mBookId, tasker.mChapterId);
        if (currentChapter != null && currentChapter.equals(tasker)) {
            tasker.mPosition = currentChapter.mPosition;
            tasker.mDuration = currentChapter.mDuration;
        }
        for (PlaybackCallback l : callbacks) {
            l.loadPlayTaskerFinish(tasker, albumName);
        }
    }

    public synchronized void notifyLoadingFee(ChapterBean tasker) {
        VoiceConstants.getFunctionCount("onLoadFeeTasker");
        // State 5 is stored and sent with each listener's loadFeeTasker call. It is also reached
        // through runOnUiThread from fetchAndPlayOnline.
        playState = 5;
        for (PlaybackCallback l : callbacks) {
            l.loadFeeTasker(tasker);
            if (player != null) {
                l.onPlayerStateChanged(currentChapter, albumName, playState);
            }
        }
    }

    /**
     * Only forwards the loaded chapter; playState is not changed here.
     */
    public synchronized void notifyFeeLoaded(ChapterBean chapter) {
        VoiceConstants.getFunctionCount("onLoadFeeTaskerFinish");
        for (PlaybackCallback l : callbacks) {
            l.loadFeeTaskerFinish(chapter);
        }
    }

    /**
     * 通知播放错误
     */
    private synchronized void notifyMediaError(int bookId, int chapterId, Exception ex) {
        // State is reset before the DRM check. When handleDrmError returns true, listeners are not
        // told and the foreground service keeps running while recovery goes on.
        playState = 0;
        if (ex instanceof DrmException && ((DrmException) ex).getError() != null) {
            ZLError zlError = ((DrmException) ex).getError().mZLError;
            if (handleDrmError(zlError)) {
                return;
            }
        }
        for (PlaybackCallback l : callbacks) {
            l.onMediaError(bookId, chapterId, ex);
        }
        stopVoiceForeground();
    }

    /**
     * 处理音频Drm错误
     */
    public boolean handleDrmError(ZLError zlError) {
        boolean handled = false;
        // Same format pendingToken is given, so the check below tells whether a token already came
        // back for this chapter.
        String key = bookId + "_" + chapterId + "_play";
        boolean match = false;
        if (pendingToken != null && pendingToken.equals(key)) {
            match = true;
        }

        if (match) {
            ArrayMap<String, String> event = new ArrayMap<>();
            event.put("book_id", String.valueOf(bookId));
            event.put("chapter_id", String.valueOf(chapterId));
            event.put("res_type", "bookClub");
            if (zlError != null) {
                event.put("scene_reason_code", String.valueOf(zlError.code));
                event.put("error_msg", zlError.toString());
            }
            event.put("scene_reason", String.valueOf(3));
            ReportSender.report(ReportField.OPEN_BOOK, event);

            // Deleting the stored token file means the next load cannot reuse it.
            FILE.delete((VoiceDownloadManager.getInstance().getPathProvider(chapterType).getTokenPath(bookId + "", chapterId)));
        } else if (zlError != null && zlError.code == 406) {
            // For code 406 a server timestamp is fetched; in this branch the manager's own
            // playState is not touched.
            DRMHelper drm = new DRMHelper();
            drm.setListener(new DrmCallback() {
                @Override
                public void onTimeStamp(String infostr) {
                    // The timestamp goes to both native modules before playback resumes;
                    // resumeCurrentPlay is posted so it runs on the main looper.
                    core.setMemTime(infostr);
                    aac.setMemTime(infostr);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resumeCurrentPlay();
                        }
                    });
                }

                @Override
                public void onResult(String err) {
                    // On this result only the device clock, in whole seconds, is passed to aac.
                    aac.setPhoneCurtTime(System.currentTimeMillis() / 1000);
                }
            });
            drm.fetchTimeStamp();
        } else {
            // Quality is worked out first, and a negative value ends here without a request.
            int quality = getQualityForError(zlError);
            if (quality < 0) {
                return handled;
            }
            String requestUrl;
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int event, Object msg) {
                    switch (event) {
                        case 0:
                            // Event 0 only shows a toast; the chapter is not reset here.
                            APP.showToast(R.string.drm_alubum_requst_token_fail);
                            break;
                        case 5:
                            // Set before parsing, so even a failed or empty token marks this
                            // chapter and the next DRM error for it takes the report branch.
                            pendingToken = key;
                            String contentStr = (String) msg;
                            JSONObject json;
                            String token = "";
                            String type = "";
                            int code = 0;
                            int validStatus = 0;
                            String msgStr = "";
                            try {
                                json = new JSONObject(contentStr);
                                code = json.optInt("code");
                                msgStr = json.optString("msg");
                                // optJSONObject returns null when "body" is missing. An empty
                                // object stands in then, so the token stays empty.
                                JSONObject body = json.optJSONObject("body");
                                if (body == null) {
                                    body = new JSONObject();
                                }
                                validStatus = body.optInt("vipStatus");
                                vipCode = body.optString("vipCode");
                                token = body.optString("token");
                                type = body.optString("type");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A nonzero code or an empty token counts as failure; code 50000 is
                            // marked as not logged in so DrmErrorHandler offers a login button.
                            if (code != 0 || TextUtils.isEmpty(token)) {
                                DrmResultInfo resultInfo = new DrmResultInfo(code, msgStr, bookId, chapterId, validStatus);
                                Message message = Message.obtain();
                                message.what = 412;
                                message.arg1 = resultInfo.bookId;
                                message.arg2 = resultInfo.chapterId;
                                Bundle bd = new Bundle();
                                bd.putString("KEY_TOKEN_INVALID_MSG", resultInfo.msg);
                                bd.putBoolean("KEY_TOKEN_UN_LOGIN", code == 50000);
                                bd.putInt("KEY_DRM_STATUS", resultInfo.mStatus);
                                message.setData(bd);
                                // The message with code 412 goes to DrmErrorHandler, which shows
                                // the dialog, only while DrasaLiaHelper reports this album as
                                // resuming. Otherwise the chapter is simply reset to idle.
                                if (DrasaLiaHelper.getInstance().isResumingAlbum(bookId)) {
                                    handler.sendMessage(message);
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            VoicePlayManager.this.resetState(bookId, chapterId);
                                        }
                                    });
                                }
                            } else {
                                // Copies made final for the posted Runnable.
                                final String finalType = type;
                                final String finalToken = token;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Applied only if the manager is still on the chapter the
                                        // request was for; otherwise the response is dropped.
                                        if (key.equals(VoicePlayManager.this.bookId + "_" + VoicePlayManager.this.chapterId + "_play")) {
                                            AlbumAssetBean asset = new AlbumAssetBean();
                                            asset.mAlbumId = VoicePlayManager.this.bookId;
                                            asset.mAudioId = VoicePlayManager.this.chapterId;
                                            asset.mToken = finalToken;
                                            asset.mTokenType = finalType;
                                            asset.mQuality = quality;
                                            asset.mVipCode = vipCode;

                                            // Storing the asset lets a later loadAndPlay reuse
                                            // this token without another request.
                                            VoiceDownloadManager.getInstance().getFileManager(chapterType).addAsset(asset);
                                            tokenType = finalType;
                                            currentChapter.mToken = finalToken;
                                            resumeCurrentPlay();
                                        }
                                    }
                                });

                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // An asset or response may have blanked tokenType, so "3" is restored before building
            // the URL.
            if (StringUtil.isBlank(tokenType)) {
                tokenType = "3";
            }
            StringBuilder sb = new StringBuilder();
            // Query parameters are appended to the signed base URL, and the fee query from
            // FeeParamBuilder goes as the POST body, encoded with the platform default charset.
            requestUrl = URL.appendURLParam(URL.URL_VOICE_BATCH_FEE);
            sb.append(requestUrl);
            sb.append("&reqType=").append(currentChapter.mType);
            sb.append("&id=").append(bookId);
            sb.append("&programId=").append(chapterId);
            sb.append("&fromType=").append("single");
            sb.append("&onlyToken=").append(1);
            sb.append("&type=").append(tokenType);
            if (!StringUtil.isEmpty(vipCode)) {
                sb.append("&vipCode=").append(vipCode);
            }
            sb.append("&plug=").append(PluginManager.getBookStoreVersion());
            String query = FeeParamBuilder.buildQuery(currentChapter.mType, bookId, chapterId, quality);
            byte[] body = query.getBytes();
            httpChannel.postBytes(sb.toString(), body);
        }
        // Only the repeat case counts as not handled, letting notifyMediaError go on to listeners.
        handled = !match;
        return handled;
    }

    private void resumeCurrentPlay() {
        // Position over duration as a fraction, e.g. 3000 of 60000 gives 0.05. Without a token, or
        // with neither file nor URL, nothing plays.
        float seek = currentChapter.mPosition * 100f / currentChapter.mDuration * 0.01f;
        if (!StringUtil.isEmpty(currentChapter.mToken)) {
            if (FILE.isExist(currentChapter.mFilePath)) {
                player.playWithToken(currentChapter.mFilePath, currentChapter.mToken, seek);
            } else if (!StringUtil.isBlank(currentChapter.mMediaUrl)) {
                player.playWithToken(currentChapter.mMediaUrl, currentChapter.mToken, seek);
            }
        }
    }

    private synchronized void notifyStateChanged(int playState) {
        // In mode 2 the stored state is forced to 4, but listeners receive the argument value,
        // since the parameter shadows the field.
        if (player.getPlayMode() == 2) {
            this.playState = 4;
        } else {
            this.playState = playState;
        }
        // Broadcasts are held back while a chapter switch is still in progress in play().
        if (!isNewChapter) {
            for (PlaybackCallback listener : callbacks) {
                listener.onPlayerStateChanged(currentChapter, albumName, playState);
            }
        }
    }

    /**
     * Returns the entry after the first one with this chapter id, matching on chapter id alone;
     * null when there is no match, no list, or it is last.
     */
    public ChapterBean getNextChapter(int chapterId) {
        if (playlist != null) {
            boolean found = false;
            for (ChapterBean chapter : playlist) {
                if (found) {
                    return chapter;
                }
                if (chapter.mChapterId == chapterId) {
                    found = true;
                }
            }
        }
        return null;
    }

    public void setPlaylist(List playlist, String albumName) {
        // The caller's list is kept as given, so later play() calls append to it.
        this.playlist = playlist;
        this.albumName = albumName;
    }

    //播放线上音频
    private void fetchAndPlayOnline(final ChapterBean tasker, final float seek, final int action) {
        // The state 5 broadcast goes through runOnUiThread so listeners are called on the UI
        // thread.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyLoadingFee(tasker);
            }
        });
        DrasaLiaCallback callback = new DrasaLiaCallback() {

            @Override
            public void onActionCancel(AssetInfo o) {
                onCancel(o);
            }

            @Override
            public void onActionFailed(AssetInfo o) {
                onFailed(o);
            }

            @Override
            public void onActionSuccess(AssetInfo o) {
                onSuccess(o);
            }

            // Returns true for any bean once the manager has moved off this task's chapter; for
            // the current one it decides on preview and free play.
            @Override
            public boolean shouldHandleBean(DrasaLiaBean cfb) {
                boolean handled = false;
                if (bookId == tasker.mBookId && chapterId == tasker.mChapterId) {//用户正在观看的那一课
                    // A status other than 3 is recorded in playedKeys, so later plays of the
                    // chapter take the load path instead of fetching online.
                    if (cfb.mStatus != 3) {
                        recordPlayedChapter(tasker.mBookId, tasker.mChapterId, cfb.mStatus);
                    }
                    // Only action 7 with status 3 goes into preview handling; "Y" marks the
                    // chapter as preview.
                    if (action == 7 && cfb.mStatus == 3) {
                        tasker.isPreview = "Y".equals(cfb.isPreview);
                        if (tasker.isPreview && !StringUtil.isEmpty(cfb.preAudioUrl)) {
                            tasker.preAudioUrl = cfb.preAudioUrl;
                            tasker.preAudioDuration = cfb.preAudioDuration;
                            tasker.mDuration = cfb.audioDuration;
                            // Resume point as a fraction of the preview, e.g. percent 0.1,
                            // duration 600, preview 60 gives 1.0. Values from 0.99999 up play the
                            // guide asset and reset; lower values play the preview URL.
                            float playSeek = (tasker.percent * tasker.mDuration) / tasker.preAudioDuration;
                            if (playSeek >= 0.99999f) {
                                player.playLocal("asset://voice_guide", true);
                                if (tasker != null) {
                                    resetState(tasker.mBookId, tasker.mChapterId);
                                }
                            } else {
                                player.play(tasker.preAudioUrl, playSeek);
                                handled = true;
                            }
                        } else if (tasker.playFree) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetState(tasker.mBookId, tasker.mChapterId);
                                }
                            });
                            handled = true;
                        }
                    }
                } else {
                    handled = true;
                }
                return handled;
            }

            public void onSuccess(AssetInfo bean) {
                // Shared tokenType and vipCode are taken from any successful bean, even one for a
                // different chapter.
                if (bean != null) {
                    tokenType = bean.type;
                    vipCode = bean.vipCode;
                }
                // Token, URL and quality go to the task only when the bean matches its book and
                // chapter.
                if (tasker.mBookId == bean.bookId && tasker.mChapterId == bean.getChapterId()) {
                    tasker.mToken = bean.token;
                    tasker.mMediaUrl = bean.mediaUrl;
                    tasker.isBuy = 1;
                    tasker.mQuality = bean.quality;
                    quality = bean.quality;
                    // A stop that came while the request was running wins: the chapter is reset
                    // instead of played.
                    if (paused) {
                        resetState(bean.bookId, bean.getChapterId());
                    } else {
                        notifyFeeLoaded(tasker);
                        // In mode 1 with status 3 the full stream continues only if the player is
                        // still in state 3; otherwise it is stopped.
                        if (player.getPlayMode() == 1 && bean.status == 3) {//在线预览播放
                            if (player.getState() == 3) {
                                player.playWithToken(tasker.mMediaUrl, tasker.mToken, seek);
                            } else {
                                player.stop();//如果播放试听停止 则不播放在线预览
                            }
                        } else if (FILE.isExist(tasker.mFilePath)) {
                            // A downloaded file gets its token saved as an asset, without quality
                            // or vipCode, before it is played locally.
                            AlbumAssetBean asset = new AlbumAssetBean();
                            asset.mAlbumId = bookId;
                            asset.mAudioId = chapterId;
                            asset.mToken = tasker.mToken;
                            asset.mTokenType = tokenType;
                            VoiceDownloadManager.getInstance().getFileManager(chapterType).addAsset(asset);
                            player.playWithToken(tasker.mFilePath, tasker.mToken, seek);
                        } else {
                            // No local file: the remote URL is streamed and the bean's pause delay
                            // is applied.
                            player.playInternal(tasker.mMediaUrl, tasker.mToken, seek, 0, false);
                            player.setPauseDelay(bean.pauseDelay);
                        }
                    }
                }
            }

            public void onCancel(AssetInfo bean) {
                // A cancel resets the chapter only when it matches and the player is not in state
                // 3.
                if (tasker.mBookId == bean.bookId && tasker.mChapterId == bean.getChapterId() && player.getState() != 3) {
                    resetState(bean.bookId, bean.getChapterId());
                }
            }

            public void onFailed(AssetInfo bean) {
                // This matches on both the book and the chapter, so only an error for this
                // chapter ends up here.
                if (bean.bookId == tasker.mBookId && bean.getChapterId() == tasker.mChapterId) {
                    notifyMediaError(tasker.mBookId, tasker.mChapterId, bean.error);
                }
            }
        };
        DrasaLiaHelper.getInstance().requestChapterFee(tasker.mType, tasker.mBookId, tasker.mChapterId, "play", action, tasker.mNextId, callback);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        player.setSpeed(speed);
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * 当前无章节时直接播放，否则按偏移跳转
     */
    public void seekChapter(ChapterBean chapter) {
        if (currentChapter == null) {
            play(chapter);
        } else {
            player.seekBy(chapter.seekBy);
        }
    }

    /**
     * 记录播放过的章节，状态为1时带上用户名记录。
     */
    private void recordPlayedChapter(int bookId, int chapterId, int status) {
        // Status 1 keys include the current user name, so these entries stop matching after an
        // account switch.
        if (status == 1) {
            playedKeys.add(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId);
        } else {
            playedKeys.add(bookId + "_" + chapterId);
        }
        // Drops the oldest key, keeping at most maxHistorySize entries.
        if (playedKeys.size() > maxHistorySize) {
            playedKeys.remove(0);
        }
    }

    private boolean isChapterNotRecorded(int bookId, int chapterId) {
        // Checks both key forms, using the user name at the moment of the call.
        return !playedKeys.contains(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId) && !playedKeys.contains(bookId + "_" + chapterId);
    }


    public void reloadChapterIfPlaying(int bookId) {
        // For the current book in any mode except 0, the fee request is repeated with action 9;
        // player state is not checked.
        if (currentChapter != null && bookId == currentChapter.mBookId && player.getPlayMode() != 0) {
            fetchAndPlayOnline(currentChapter, currentChapter.percent, 9);
        }
    }

    public void setAudioDelay(int delay) {
        // Passes the delay straight to the player; the same setter is used after an online stream
        // starts.
        player.setPauseDelay(delay);
    }

    /**
     * Handles only message 412 from a failed token request. It returns true once a dialog is shown
     * or no activity is present, and false for other messages or after a direct refetch.
     */
    private class DrmErrorHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 412) {
                // Computed when the message arrives and used later by button 11; a zero duration
                // gives NaN, not an exception.
                final float seek = currentChapter.mPosition * 100f / currentChapter.mDuration * 0.01f;
                // Books set to auto-order skip the dialog and request the chapter again with
                // action 1.
                if (!FeeManager.isAutoOrderBook(bookId)) {
                    Resources res = APP.getAppContext().getResources();
                    String msgStr = res.getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    boolean unLogin = false;
                    int status = 0;
                    if (msg.getData() != null) {
                        // Server text, login flag and status from the Bundle replace the defaults.
                        msgStr = msg.getData().getString("KEY_TOKEN_INVALID_MSG");
                        unLogin = msg.getData().getBoolean("KEY_TOKEN_UN_LOGIN");
                        status = msg.getData().getInt("KEY_DRM_STATUS");
                    }

                    // The cast needs the current activity to be an ActivityBase. With none, the
                    // message is consumed and the chapter stays in its current state.
                    final ActivityBase activityBase = (ActivityBase) APP.getCurrActivity();
                    if (activityBase == null) {
                        return true;
                    }

                    String cancelStr = res.getString(R.string.btn_cancel);
                    String neutralStr = "";
                    String okStr;
                    if (unLogin) {
                        okStr = res.getString(R.string.btn_login);
                    } else {
                        okStr = res.getString(R.string.drm_error_dialog_positive);
                    }
                    drmForbidden = false;
                    // Status 1 adds a neutral button and 2 uses none. Status 3 shows one button,
                    // sets drmForbidden and logs an expose event.
                    if (1 == status) {
                        neutralStr = res.getString(R.string.drm_error_dialog_neutral);
                    } else if (2 == status) {
                        neutralStr = "";
                    } else if (3 == status) {
                        cancelStr = "";
                        neutralStr = "";
                        okStr = res.getString(R.string.drm_error_dialog_single_btn);
                        drmForbidden = true;
                        // Type 27 is tagged knowledge_pay and every other type treader in the
                        // event map.
                        String biz_type = chapterType == 27 ? "knowledge_pay" : "treader";
                        Map<String, String> pointMap = new ArrayMap<String, String>();
                        pointMap.put("page_type", "detail");
                        pointMap.put("biz_type", biz_type);
                        pointMap.put("page_key", bookId + "");
                        pointMap.put("page_name", albumName);
                        pointMap.put("cli_res_type", "expose");
                        pointMap.put("cli_res_id", tokenType);
                        pointMap.put("cli_res_name", "drm弹窗");
                        BEvent.showEvent(pointMap, true, null);
                    }

                    activityBase.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int iD, Object object) {
                            Boolean buyChapter = iD == 11;
                            // Button 13 opens the VIP web page and leaves playback state alone.
                            if (iD == 13) {
                                String vipUrl = URL.appendURLParamNoSign(MineUrls.URL_VIP);
                                vipUrl = Util.pinUrlParam(vipUrl, "pk=CLI_my_vip&pca=reading");
                                WebNavigator.openWebPageImmediate(activityBase, vipUrl, false, false);
                            } else if (buyChapter && !drmForbidden) {
                                // delete drm file
                                FILE.delete((VoiceDownloadManager.getInstance().getPathProvider(chapterType).getTokenPath(bookId + "", chapterId)));
                                // Button 11 when not forbidden deletes the stored token file and
                                // requests the chapter again with action 1.
                                fetchAndPlayOnline(currentChapter, seek, 1);
                            } else {
                                // Every other choice, including button 11 in the forbidden case,
                                // resets to idle; the forbidden case also logs a click.
                                if (buyChapter && drmForbidden) {
                                    String biz_type = chapterType == 27 ? "knowledge_pay" : "treader";
                                    Map<String, String> pointMap = new ArrayMap<String, String>();
                                    pointMap.put("page_type", "detail");
                                    pointMap.put("biz_type", biz_type);
                                    pointMap.put("page_key", bookId + "");
                                    pointMap.put("page_name", albumName);
                                    pointMap.put("cli_res_type", "know");
                                    pointMap.put("cli_res_id", tokenType);
                                    pointMap.put("cli_res_name", "drm弹窗");
                                    BEvent.clickEvent(pointMap, true, null);
                                }
                                resetState(bookId, chapterId);
                            }
                        }
                    });

                    activityBase.getAlertDialogController().showDialog(APP.getCurrActivity(), msgStr,
                            res.getString(R.string.tts_dlg_restmind_title), cancelStr, neutralStr, okStr,
                            true, false);
                    return true;
                } else {
                    fetchAndPlayOnline(currentChapter, seek, 1);
                }
            }
            return false;
        }
    }

    /**
     * 根据错误获取音质
     */
    private int getQualityForError(ZLError zlError) {
        // Only type 26 gets a value other than 0; all other types always get 0.
        int tempQuality = 0;
        if (26 == chapterType) {
            if (zlError == null) {
                // With no error detail the request alternates: quality 0 gives 1, anything else
                // gives 0, and each value goes into qualityHistory. A history of more than two
                // entries gives -1.
                if (qualityHistory.size() > 2) {
                    tempQuality = -1;
                } else {
                    if (quality == 0) {
                        tempQuality = 1;
                    }
                    qualityHistory.add(tempQuality);
                }
            } else {
                if (!FILE.isExist(currentChapter.mFilePath)) {
                    // With no downloaded file, the last known quality is reused.
                    tempQuality = quality;
                } else {
                    // Native aac writes JSON describing the downloaded file into a 10240-byte
                    // buffer, and its "quality" field is used. Any failure, including a negative
                    // length, falls back to the stored quality.
                    byte[] buf = new byte[10240];
                    try {
                        int len = aac.getAacInfo(currentChapter.mFilePath, buf, buf.length);
                        byte[] str = new byte[len];
                        System.arraycopy(buf, 0, str, 0, str.length);
                        JSONObject json = new JSONObject(new String(str));
                        tempQuality = json.optInt("quality");
                    } catch (Exception e) {
                        e.printStackTrace();
                        tempQuality = quality;
                    }
                }
            }
        }
        return tempQuality;
    }

    /**
     * Both directions send a startService intent to VoiceService and differ only in the action
     * string; the Context argument is not used.
     */
    public synchronized void startVoiceForeground(Context apgContext) {

        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.startforground");
        APP.getAppContext().startService(intent);
    }

    public synchronized void stopVoiceForeground() {

        // The stop request uses startService too, carrying the stop action.
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.stopforground");
        APP.getAppContext().startService(intent);
    }
}
