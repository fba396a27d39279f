/*
 * Runs text-to-speech reading of the open book through a player class loaded from a plugin. It
 * feeds the player batches of positioned text from the core engine and mirrors playback back into
 * the engine's highlight marks, a notification service and a listener. loadPlugin loads the plugin
 * and initPlayer builds the player; only after the player's asynchronous init reports success does
 * playback start on the application handler, using mode, speed, voice and volume from the read
 * config, with audio focus requested and the notification shown. Before that, and again after
 * stopPlayer, player is null and most public methods do nothing. A broadcast receiver registered
 * in the constructor maps notification, media-button, unplug and network-change actions onto
 * pause, resume, sentence skipping, stop or a switch to local synthesis, and progress callbacks
 * drive an optional minute-based time limit and a two-hour idle pause.
 */
package com.torbedor.iReader.read.Tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.ITtsPlay;
import com.torbedor.iReader.Plug.Tts.ITtsPlayListener;
import com.torbedor.iReader.Plug.Tts.ITtsPlayProgressListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginCallback;
import com.torbedor.iReader.plugin.ZipPlugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.media.NotificationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Passed to requestAudioFocus as the focus listener once playback starts, so focus changes reach
 * onAudioFocusChange below and can pause, resume or stop speech.
 */
public class TtsPlayController implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Number of content pieces asked from the core per load; a backward load in loadContent asks
     * for 1 instead.
     */
    private static final int contentBatchSize = 100;
    /**
     * Idle limit used by checkPlayTimeout: 2 * 3600 * 1000 = 7,200,000 ms of uptime since
     * lastActiveTime before playback is paused with a rest reminder.
     */
    private static final int twoHoursMillis = 2 * 3600 * 1000;
    /**
     * Step of the time-limit accounting: the progress listener only adds to played and recomputes
     * remainingMinutes once at least 60,000 ms have passed since lastCheckTime.
     */
    private static final int oneMinuteMillis = 60 * 1000;

    private core core;
    private ITtsPlay player;
    /**
     * When false, a Pause status from the player does not reach the listener's onPause; the
     * network-change handler clears it around its forced pause and sets it back afterwards. Only
     * changes while a player exists.
     */
    private boolean autoPauseEnabled = true;
    /**
     * True only while one of the setters pushes a value into the player, so a Play status raised
     * during that call does not fire notifyPlayed. Each setter sets it back to false afterwards.
     */
    private boolean silentChange = false;
    private PlatForm platform;
    private TtsListener controlListener;
    private BroadcastReceiver mediaReceiver;
    private Context context;
    private BaseBook book;
    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    /**
     * True only after a transient focus loss paused playback, so a later focus gain resumes that
     * pause and not one the user made.
     */
    private boolean pausedByFocus = false;
    /**
     * Uptime of the last user activity; checkPlayTimeout compares it with twoHoursMillis.
     * Refreshed by updateActiveTime, by a successful start and by confirming the rest dialog.
     */
    private long lastActiveTime = SystemClock.uptimeMillis();

    /**
     * Capability bits reported by the player's init: 1 gates setVolume, 2 setVoice, 4 setSpeed, 8
     * setMode and 0x10 getSupplier. Stays 0 until init succeeds, so those calls are ignored before
     * then.
     */
    private int playerFlags;

    /**
     * Voice id and name arrays from the player's init, read as parallel pairs: index i of an id
     * array and of its name array are taken as one voice by the lookups in initPlayer.
     */
    private String[] voiceIdsLocal;
    private String[] voiceIdsOnline;
    private String[] voiceNamesLocal;
    private String[] voiceNamesOnline;

    /**
     * Limit set by setTimeLimit; the checks only apply while it is greater than 0, and stopPlayer
     * resets it to 0.
     */
    private int timeLimitMinutes;
    /**
     * -1 until setTimeLimit is called, 0 after a stop, otherwise timeLimitMinutes minus whole
     * counted minutes; reported to the listener's onSpeedChanged on every minute check.
     */
    private int remainingMinutes = -1;
    /**
     * Milliseconds of playback charged against the limit, grown by whole gaps of at least a
     * minute.
     */
    private long played;
    /**
     * Uptime of the last minute check; 0 means the next progress callback only restarts the clock,
     * which pause, setTimeLimit and stopPlayer rely on so paused time is not charged.
     */
    private long lastCheckTime;

    /**
     * Counts onContentChange calls; every 20th one resets the book's scroll offset.
     */
    private long contentChangeCount;

    /**
     * Does not create a player; loadPlugin must be called afterwards. With a null context, the
     * audio manager, the media button component and the broadcast receiver are all left unset.
     */
    public TtsPlayController(Context context, core core, BaseBook book) {
        this.core = core;
        this.book = book;
        this.context = context;
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mediaButtonComponent = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
            registerReceiver(context);
        }
    }

    /**
     * Returns null rather than Uninit when no player exists.
     */
    public TTSStatus getStatus() {
        return player == null ? null : player.getStatus();
    }

    /**
     * Can drop below zero when more minutes were counted than the limit allowed, because the check
     * runs after the subtraction.
     */
    public int getRemainingMinutes() {
        return remainingMinutes;
    }

    /**
     * The arrays are returned as held, so changes by a caller reach the arrays this controller
     * later reads.
     */
    public String[] getVoiceIdsLocal() {
        return this.voiceIdsLocal;
    }

    public String[] getVoiceIdsOnline() {
        return this.voiceIdsOnline;
    }

    public String[] getVoiceNamesLocal() {
        return this.voiceNamesLocal;
    }

    public String[] getVoiceNamesOnline() {
        return this.voiceNamesOnline;
    }

    /**
     * Asks the player only when capability bit 0x10 (16) is set; otherwise 0.
     */
    public int getSupplier() {
        return this.player != null && (this.playerFlags & 0x10) == 16 ? this.player.getSupplier() : 0;
    }

    public boolean isPlayerActive() {
        return this.player == null ? false : true;
    }

    public boolean isInStatus(TTSStatus status) {
        return this.player != null && status == this.player.getStatus();
    }

    /**
     * Pause counts too: true means a reading session is in progress, not that sound is being
     * produced.
     */
    public boolean isPlaying() {
        return this.player != null && (this.player.getStatus() == TTSStatus.Play || this.player.getStatus() == TTSStatus.Pause);
    }

    public void setCore(core core) {
        this.core = core;
    }

    /**
     * Ignored while no player exists, so a value set before the plugin finishes loading is
     * dropped.
     */
    public void setAutoPauseEnabled(boolean value) {
        if (this.player != null) {
            this.autoPauseEnabled = value;
        }
    }

    /**
     * Ignored while no player exists; the setters below also overwrite it with false after each
     * call.
     */
    public void setSilentChange(boolean value) {
        if (this.player != null) {
            this.silentChange = value;
        }
    }

    public void setControlListener(TtsListener listener) {
        this.controlListener = listener;
    }

    public void play() {
        if (this.player != null) {
            this.player.play();
        }
    }

    /**
     * Zeroing lastCheckTime makes the next progress callback restart the minute clock, so the time
     * spent paused is not charged to the time limit.
     */
    public void pause() {
        this.lastCheckTime = 0;
        if (this.player != null) {
            this.player.pause();
        }
    }

    public void nextSentence() {
        if (this.player != null) {
            this.player.nextSentence();
        }
    }

    public void preSentence() {
        if (this.player != null) {
            this.player.preSentence();
        }
    }

    public void resume() {
        if (this.player != null) {
            this.player.resume();
        }
    }

    /**
     * interrupt is handed straight to the player's cancel; no listener or notification update
     * happens here.
     */
    public void cancelPlay(boolean interrupt) {
        if (this.player != null) {
            this.player.cancel(interrupt);
        }
    }

    /**
     * stopCore also ends the engine's TTS state through stopTTS, and that part runs even when no
     * player exists. Stopping the player itself goes through stopPlayer with notRecord.
     */
    public void stop(BID.TTSStopBy type, boolean stopCore) {
        if (this.player != null) {
            stopPlayer(BID.TTSStopBy.notRecord);
        }

        if (this.core != null && stopCore) {
            this.core.stopTTS();
        }
    }

    /**
     * Recorded only while a player exists; this is what postpones the two-hour idle pause.
     */
    public void updateActiveTime() {
        if (this.player != null) {
            this.lastActiveTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Replaces what the player has queued with content fetched from the position in msg.str1. The
     * queue is cancelled first, pieces with null or empty text are dropped, and play restarts only
     * if at least one piece is left; if all are dropped the player stays cancelled.
     */
    public void loadContent(JNIMessageStrs msg, int direction, int y) {
        if (this.player != null && this.core != null) {
            this.player.cancel(true);
            // direction is a LoadDirction ordinal: pre fetches a single piece, any other direction
            // fetches contentBatchSize (100).
            JNIPositionContent[] contents = this.core.getTTSContent(msg.str1, direction, direction == LoadDirction.pre.ordinal() ? 1 : contentBatchSize);
            if (contents != null) {
                List<TTSContent> TTScontents = new ArrayList<TTSContent>();
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null && !TextUtils.isEmpty(contents[i].content)) {
                        // Each piece keeps its engine start and end positions in a TtsRange, which
                        // onContentChange and onNeedMoreContent later cast mPos back to.
                        TtsRange pos = new TtsRange(contents[i].posStart, contents[i].posEnd);
                        TTSContent content = new TTSContent(pos, contents[i].content);
                        TTScontents.add(content);
                    }
                }
                if (!TTScontents.isEmpty()) {
                    this.player.pushContent(TTScontents);
                    this.player.play();
                }
            }
        }
    }

    /**
     * Applies only when capability bit 8 is set. Any mode other than 0 passes true to setTTSMode;
     * elsewhere in this class 0 is used for local and 1 for online synthesis. silentChange
     * brackets the call so a Play status raised inside it is not reported as a new play.
     */
    public void setMode(int mode) {
        if (this.player != null && (this.playerFlags & 8) == 8) {
            this.silentChange = true;
            this.player.setTTSMode(mode == 0 ? false : true);
            this.silentChange = false;
        }
    }

    /**
     * Capability bit 1; silentChange brackets the call as in setMode. initPlayer always passes
     * 100.
     */
    public void setVolume(int volume) {
        if (this.player != null && (this.playerFlags & 1) == 1) {
            this.silentChange = true;
            this.player.setVolume(volume);
            this.silentChange = false;
        }
    }

    /**
     * Capability bit 4; initPlayer passes cfg.mTTSSpeed, and silentChange brackets the call as in
     * setMode.
     */
    public void setSpeed(int speed) {
        if (this.player != null && (this.playerFlags & 4) == 4) {
            this.silentChange = true;
            this.player.setSpeed(speed);
            this.silentChange = false;
        }
    }

    /**
     * Capability bit 2. Any Throwable from the player is printed and swallowed so that
     * silentChange is still cleared afterwards.
     */
    public void setVoice(String voiceId) {
        if (this.player != null && (this.playerFlags & 2) == 2) {
            this.silentChange = true;
            try {
                this.player.setVoice(voiceId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            this.silentChange = false;
        }
    }

    /**
     * Starts a fresh limit: with 30, remainingMinutes is 30 and falls by one for each whole minute
     * of play counted in the progress listener. 0 disables the limit because every check needs
     * timeLimitMinutes > 0. played and lastCheckTime restart so earlier play is not charged.
     */
    public void setTimeLimit(int minutes) {
        this.timeLimitMinutes = minutes;
        this.remainingMinutes = minutes;
        this.played = 0;
        this.lastCheckTime = 0;
    }

    /**
     * Button 11 opens the plugin download page; button 1 and any other value do nothing.
     */
    public void showForceUpdateDialog() {
        String title = getString(R.string.update_tip);
        String message = getString(R.string.tts_dlg_force_update_message);

        APP.showDialog_custom(title, message, R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                if (which == 1) {

                } else if (which == 11) {
                    openPluginDownload();
                }
            }
        }, true, null);
    }

    /**
     * Button 11 records event bkmu1301 with pos 1 and the book id, then opens the plugin download
     * page; other buttons do nothing.
     */
    public void showInstallDialog() {
        String title = getString(R.string.install_tts_plugin);
        String message = getString(R.string.tts_dlg_notinstall_message);

        APP.showDialog_custom(title, message, R.array.alert_btn_tip_install_tts, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                if (which == 1) {

                } else if (which == 11) {
                    ArrayMap<String, String> hashmap = new ArrayMap<>();
                    hashmap.put("pos", String.valueOf(1));
                    hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1301", hashmap);
                    openPluginDownload();
                }
            }
        }, true, null);
    }

    /**
     * Unlike the other two dialogs, a button other than 1 and 11 still goes on to load the
     * installed plugin; button 11 records bkmu1301 and opens the download page.
     */
    public void showUpdateDialog() {
        String title = getString(R.string.tts_dlg_restmind_title);
        String message = getString(R.string.tts_dlg_has_update_message);

        APP.showDialog_custom(title, message, R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                if (which == 1) {

                } else if (which == 11) {
                    ArrayMap<String, String> hashmap = new ArrayMap<>();
                    hashmap.put("pos", String.valueOf(1));
                    hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1301", hashmap);
                    openPluginDownload();
                } else {
                    loadPlugin();
                }
            }
        }, true, null);
    }

    /**
     * Does nothing once a player exists. The PlatForm is built once and reused across attempts,
     * while a new ZipPlugin is made per call. The callbacks decide what follows: onLoaded builds
     * the player through initPlayer, the not-installed, failed and incompatible paths lead to the
     * download page or the install dialog, and onLoadStart and onLoadEnd bracket the load with a
     * progress dialog.
     */
    public void loadPlugin() {
        if (this.player == null) {
            ZipPlugin zipPlugin = new ZipPlugin("plugin_tts");
            if (this.platform == null) {
                this.platform = new PlatForm("plugin_tts");
            }

            zipPlugin.loadPlugin(this.platform, new PluginCallback() {
                @Override
                public void onNotInstalled() {
                    // If a download task for the plugin archive already exists, the download page
                    // opens directly with event bkmu1301; otherwise the user is first asked in the
                    // install dialog.
                    String mGzipPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                    FileDownload mFileDownload = FileDownloadManager.getInstance().getTask(mGzipPath);
                    if (mFileDownload != null) {
                        HashMap<String, String> hashmap = new HashMap<String, String>();
                        hashmap.put("pos", String.valueOf(1));
                        hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
                        BEvent.event("bkmu1301", hashmap);
                        TtsPlayController.this.openPluginDownload();
                    } else {
                        TtsPlayController.this.showInstallDialog();
                    }
                }

                @Override
                public void onLoadFailed() {
                    ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
                    hashmap.put("pos", String.valueOf(1));
                    hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1301", hashmap);
                    TtsPlayController.this.openPluginDownload();
                }

                @Override
                public void onVersionIncompatible() {
                    ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
                    hashmap.put("pos", String.valueOf(1));
                    hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1301", hashmap);
                    TtsPlayController.this.openPluginDownload();
                }

                @Override
                public void onLoaded(Class<?> clz) {
                    // true only means the player object was built and init was started; whether
                    // init works is reported later to onInitComplete.
                    boolean success = initPlayer(TtsPlayController.this.platform, clz);
                    if (!success) {
                        APP.showToast(R.string.tts_tip_init_tts_fail);
                    }
                }

                @Override
                public void onLoadStart() {
                    APP.showProgressDialog(TtsPlayController.this.getString(R.string.tts_plg_init_progress));
                }

                @Override
                public void onLoadEnd() {
                    APP.hideProgressDialog();
                }
            });
        }
    }

    /**
     * Sends book name, chapter name and status ordinal to TTSService to refresh its notification;
     * Uninit is sent once the player is gone. core and book are dereferenced, so both must be set.
     * A failure to start the service is logged and ignored.
     */
    public void updateNotification() {
        String chapterName = this.core.getChapterNameCur();
        String bookName = this.book.getBookItem().mName;
        TTSStatus status = TTSStatus.Uninit;
        if (this.player != null) {
            status = this.player.getStatus();
        }

        Intent service = new Intent(this.context, TTSService.class);
        service.setAction("com.torbedor.ireader.tts.updatenotification");
        service.putExtra("title", bookName);
        service.putExtra("message", chapterName);
        service.putExtra("status", status.ordinal());

        try {
            this.context.startService(service);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * An exception from startService is not caught here, so it reaches the caller, which includes
     * stopPlayer.
     */
    public void clearNotification() {
        Intent service = new Intent(this.context, TTSService.class);
        service.setAction("com.torbedor.ireader.tts.clearnotification");
        this.context.startService(service);
    }

    /**
     * Any earlier receiver is unregistered first so one controller keeps one receiver. Every
     * action needs a player; with none, the broadcast is ignored and no event is sent. The play
     * and exit actions carry the package name as a prefix, while the media-button, unplug and
     * network actions are matched as they are.
     */
    private void registerReceiver(Context context) {
        unregisterReceiver();
        this.mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These feed the bkmu130401 event sent at the end: set is 0 for pause, 1 resume, 2
                // next, 3 previous, 4 exit; tg is 0 for the play action, 1 for a media button, 2
                // for an unplug and 3 for a network change.
                boolean isChange = false;
                int set = 0;
                int tg = 0;
                String action = intent.getAction();
                // Toggles: Play pauses, Pause resumes, and any other status leaves isChange false
                // so no event is sent.
                if (TtsPlayController.this.player != null && ((APP.getPackageName() + "com.torbedor.iReader.tts.play").equals(action) || "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
                    TTSStatus status = TtsPlayController.this.player.getStatus();
                    if (status == TTSStatus.Play) {
                        TtsPlayController.this.player.pause();
                        isChange = true;
                        set = 0;
                        if ("com.torbedor.iReader.mediabutton.playmedia".equals(action)) {
                            tg = 1;
                        } else {
                            tg = 0;
                        }
                    } else if (status == TTSStatus.Pause) {
                        TtsPlayController.this.player.resume();
                        isChange = true;
                        set = 1;
                        if ("com.torbedor.iReader.mediabutton.playmedia".equals(action)) {
                            tg = 1;
                        } else {
                            tg = 0;
                        }
                    }

                } else if (TtsPlayController.this.player != null && (APP.getPackageName() + "com.torbedor.iReader.tts.exit").equals(action)) {
                    // Stops both player and engine; tg stays 0 for this action.
                    TtsPlayController.this.stop(BID.TTSStopBy.statusbar, true);
                    isChange = true;
                    set = 4;
                } else if (TtsPlayController.this.player != null && "com.torbedor.iReader.mediabutton.unpluged".equals(action)) {
                    // An unplug only pauses while sound is playing; an already paused player is
                    // left alone and no event is sent.
                    if (TtsPlayController.this.player.getStatus() == TTSStatus.Play) {
                        TtsPlayController.this.player.pause();
                        isChange = true;
                        set = 0;
                        tg = 2;
                    }
                } else if (TtsPlayController.this.player != null && "com.torbedor.iReader.mediabutton.nextmedia".equals(action)) {
                    TtsPlayController.this.player.nextSentence();
                    isChange = true;
                    set = 2;
                    tg = 1;
                } else if (TtsPlayController.this.player != null && "com.torbedor.iReader.mediabutton.prevmedia".equals(action)) {
                    TtsPlayController.this.player.preSentence();
                    isChange = true;
                    set = 3;
                    tg = 1;
                } else if (TtsPlayController.this.player != null && "com.torbedor.iReader.net.change".equals(action)) {
                    // Only acted on in online mode (cfg.mTTSMode 1). newType -1 switches to local
                    // synthesis at once, any other type except 3 pauses and asks the user, and
                    // type 3 does nothing.
                    final ConfigMgr mgr = ConfigMgr.getInstance();
                    final Config_Read cfg = mgr.getReadConfig();
                    intent.getIntExtra("lastType", -2);
                    int newType = intent.getIntExtra("newType", -2);
                    if (cfg.mTTSMode == 1) {
                        // 当前为在线合成且网络不可用
                        if (newType == -1) {
                            LOG.E("LOG", "NETTYPE TO INVALID");

                            // Auto-pause is off around this pause, so the listener gets no
                            // onPause; it gets onProgress(0) and then onPlay through notifyPlayed
                            // instead.
                            TtsPlayController.this.setAutoPauseEnabled(false);
                            TtsPlayController.this.player.pause();
                            TtsPlayController.this.setAutoPauseEnabled(true);

                            isChange = true;
                            set = 0;
                            tg = 3;
                            if (TtsPlayController.this.controlListener != null) {
                                TtsPlayController.this.controlListener.onProgress(0);
                            }
                            //切到本地合成
                            TtsPlayController.this.setMode(0);
                            //设置本地发音人
                            TtsPlayController.this.setVoice(cfg.mTTSVoiceL);
                            TtsPlayController.this.notifyPlayed();
                            APP.showToast("自动切换到离线朗读");
                        } else if (newType != 3) {
                            LOG.E("LOG", "NETTYPE WIFI TO 2G/3G");

                            // Unlike the -1 branch, this pause reaches the listener's onPause when
                            // autoPauseEnabled is set.
                            TtsPlayController.this.player.pause();

                            isChange = true;
                            set = 0;
                            tg = 3;
                            String title = TtsPlayController.this.getString(R.string.play_tts);
                            String message = TtsPlayController.this.getString(R.string.tts_dlg_offline_message);
                            // Button 11 switches to local synthesis with the saved local voice and
                            // reports onProgress(0) then onPlay; any other button resumes the
                            // paused player.
                            APP.showDialog_custom(title, message, R.array.alert_btn_tip_offline_tts, new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int event, Object arg) {
                                    if (event == 11) {
                                        if (TtsPlayController.this.controlListener != null) {
                                            TtsPlayController.this.controlListener.onProgress(0);
                                        }
                                        //切到本地合成
                                        TtsPlayController.this.setMode(0);
                                        //设置本地发音人
                                        TtsPlayController.this.setVoice(cfg.mTTSVoiceL);
                                        TtsPlayController.this.notifyPlayed();
                                    } else {
                                        TtsPlayController.this.resume();
                                    }
                                }
                            }, false, null);
                        }
                    }
                }
                // One bkmu130401 event per handled action; actions that changed nothing send none.
                if (isChange) {
                    ArrayMap<String, String> hashmap = new ArrayMap<>();
                    hashmap.put("tg", String.valueOf(tg));
                    hashmap.put("set", String.valueOf(set));
                    BEvent.event("bkmu130401", hashmap);
                }
            }
        };
        // The filter lists the same actions the receiver checks; anything else never reaches
        // onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.net.change");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.play");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
        filter.addAction("com.torbedor.iReader.mediabutton.unpluged");
        filter.addAction("com.torbedor.iReader.mediabutton.nextmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.prevmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.playmedia");
        try {
            // A failed registration is logged, leaving mediaReceiver set but not registered.
            context.registerReceiver(this.mediaReceiver, filter);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Any exception, such as no receiver being registered or a null context, is swallowed; in that
     * case mediaReceiver keeps its value.
     */
    public void unregisterReceiver() {
        try {
            this.context.unregisterReceiver(this.mediaReceiver);
            this.mediaReceiver = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (this.isInStatus(TTSStatus.Pause) && this.pausedByFocus) {
                    // Cleared before resuming so a later gain does not resume again.
                    this.pausedByFocus = false;
                    this.player.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (this.player != null) {
                    this.stop(BID.TTSStopBy.audioFoucs, true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (this.isInStatus(TTSStatus.Play)) {
                    this.pausedByFocus = true;
                    this.player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (this.isInStatus(TTSStatus.Play)) {
                    this.pausedByFocus = true;
                    this.player.pause();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the player by reflection through the plugin class's no-argument constructor, hands it
     * the platform, installs the progress listener and starts asynchronous init. Returns false
     * when the class is null, cannot be instantiated, or the platform has no app context.
     */
    private boolean initPlayer(PlatForm platform, Class<?> clz) {
        if (clz == null) {
            return false;
        }
        try {
            // The class must implement both ITtsPlay and IPlug; a ClassCastException from either
            // cast is not caught here.
            this.player = (ITtsPlay) (clz.newInstance());
        } catch (InstantiationException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        IPlug plug = (IPlug) this.player;
        Context context = platform.getAPPContext();
        if (context == null) {
            return false;
        }
        plug.setPlatform(platform);
        // progress is read as the spoken fraction of the current piece and compared with the
        // page-tail window set in onContentChange.
        this.player.setPlayProgressListener(new ITtsPlayProgressListener() {
            @Override
            public void onSpeakProgress(TTSContent speakingContent, float progress) {
                if (speakingContent != null) {
                    TtsRange pos = (TtsRange) speakingContent.mPos;
                    if (pos != null) {
                        if (pos.hasPageTail) {
                            LOG.E("LOG", "SpeakProgress:"
                                    + progress + ","
                                    + pos.pageTailStart + ","
                                    + pos.pageTailEnd + ",hasAcrossPage"
                                    + pos.hasAcrossPage);
                            // 朗读越过页尾时，把标记移到下一页
                            if ((progress >= pos.pageTailStart && progress < pos.pageTailEnd)
                                    || progress >= pos.pageTailEnd && !pos.hasAcrossPage) {
                                LOG.E("LOG", "goto--------");
                                pos.hasAcrossPage = true;
                                TtsPlayController.this.core.clrTTSMark();
                                TtsPlayController.this.core.addTTSMark(pos.posStart, pos.posEnd, false);
                            }
                        }
                    }
                    // The first callback after a reset only stamps the clock. Once a minute or
                    // more has passed, the whole gap is added to played: with a limit of 30 and
                    // gaps of 61,000 and 62,000 ms, played is 123,000 and remainingMinutes is 30 -
                    // 2 = 28. checkPlayTimeout is posted on each minute step even without a limit,
                    // so the idle check still runs.
                    if (TtsPlayController.this.lastCheckTime <= 0) {
                        TtsPlayController.this.lastCheckTime = SystemClock.uptimeMillis();
                    } else {
                        long gap = SystemClock.uptimeMillis() - TtsPlayController.this.lastCheckTime;
                        if (gap >= oneMinuteMillis) {
                            TtsPlayController.this.lastCheckTime = SystemClock.uptimeMillis();
                            if (TtsPlayController.this.timeLimitMinutes > 0) {
                                TtsPlayController.this.played += gap;
                                TtsPlayController.this.remainingMinutes = TtsPlayController.this.timeLimitMinutes - (int) (TtsPlayController.this.played / oneMinuteMillis);
                            }

                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    checkPlayTimeout();
                                }
                            });
                        }
                    }
                }
            }
        });

        // onInitComplete stores the reported data and posts the start-up work to the application
        // handler, which checks player again because stopPlayer can clear it before the post runs.
        this.player.init(new ITtsPlayListener() {
            @Override
            public void onInitComplete(boolean success, int flag
                    , String[] voiceIdsLocal
                    , String[] voiceNamesLocal
                    , String[] voiceIdsOnline
                    , String[] voiceNamesOnline) {
                if (success) {
                    // Flags and voice arrays are stored before the post so the setters run there
                    // see the reported capabilities.
                    playerFlags = flag;
                    TtsPlayController.this.voiceIdsLocal = voiceIdsLocal;
                    TtsPlayController.this.voiceIdsOnline = voiceIdsOnline;
                    TtsPlayController.this.voiceNamesLocal = voiceNamesLocal;
                    TtsPlayController.this.voiceNamesOnline = voiceNamesOnline;

                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        public void run() {
                            if (TtsPlayController.this.player == null) {
                                APP.showToast(R.string.tts_tip_init_tts_fail);
                                APP.hideProgressDialog();
                                return;
                            }

                            int tg = 0;
                            int set = 0;
                            String val = "";

                            if (TtsPlayController.this.controlListener != null) {
                                TtsPlayController.this.controlListener.onError();
                            }

                            TaskMgr.getInstance().addFeatureTask(10);
                            final ConfigMgr mgr = ConfigMgr.getInstance();
                            final Config_Read cfg = mgr.getReadConfig();
                            int netType = Device.getNetType();
                            // When the saved local voice equals the marker "##_##_##", the first
                            // reported local voice and its name replace it, both in memory and
                            // through the config setters; an empty or null list leaves it as it
                            // is. The online voice below follows the same rule.
                            if (cfg.mTTSVoiceL != null && "##_##_##".equals(cfg.mTTSVoiceL)) {
                                if (TtsPlayController.this.getVoiceIdsLocal() != null && TtsPlayController.this.getVoiceIdsLocal().length > 0) {
                                    cfg.mTTSVoiceL = TtsPlayController.this.voiceIdsLocal[0];
                                    cfg.changeTTSVoiceLocalTo(cfg.mTTSVoiceL);
                                    cfg.mTTSNameL = TtsPlayController.this.voiceNamesLocal[0];
                                    cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
                                }
                            }
                            if (cfg.mTTSVoiceO != null && "##_##_##".equals(cfg.mTTSVoiceO)) {
                                if (TtsPlayController.this.getVoiceIdsOnline() != null && TtsPlayController.this.getVoiceIdsOnline().length > 0) {
                                    cfg.mTTSVoiceO = TtsPlayController.this.voiceIdsOnline[0];
                                    cfg.changeTTSVoiceOnlineTo(cfg.mTTSVoiceO);
                                    cfg.mTTSNameO = TtsPlayController.this.voiceNamesOnline[0];
                                    cfg.changeTTSVoiceNameOnlineTo(cfg.mTTSNameO);
                                }
                            }
                            NotificationController.getInstance().release();
                            // Online mode is set but there is no network (-1), so playback starts
                            // in local mode with the local voice. The saved mode is not changed
                            // here, only reported through onProgress(0).
                            if (cfg.mTTSMode == 1 && netType == -1) {
                                if (TtsPlayController.this.controlListener != null) {
                                    TtsPlayController.this.controlListener.onProgress(0);
                                }
                                tg = 0;
                                // The engine's TTS state starts before mode, speed, voice and
                                // volume are applied and play is called; each setter takes effect
                                // only if init reported its capability bit.
                                TtsPlayController.this.core.startTTS();
                                //切到本地合成
                                TtsPlayController.this.setMode(0);
                                TtsPlayController.this.setSpeed(cfg.mTTSSpeed);
                                //设置本地发音人
                                TtsPlayController.this.setVoice(cfg.mTTSVoiceL);
                                TtsPlayController.this.setVolume(100);
                                TtsPlayController.this.player.play();
                                ArrayMap<String, String> mapArgs = new ArrayMap<>();
                                mapArgs.put("tg", String.valueOf(tg));
                                mapArgs.put("bid", String.valueOf(book.getBookItem().mBookID));
                                mapArgs.put("set", String.valueOf(set));
                                BEvent.event("bkmu13", mapArgs);
                                TtsPlayController.this.lastActiveTime = SystemClock.uptimeMillis();
                                try {
                                    // A failure to register the media button receiver is ignored;
                                    // audio focus for the music stream is then requested with this
                                    // controller as listener.
                                    TtsPlayController.this.audioManager.registerMediaButtonEventReceiver(TtsPlayController.this.mediaButtonComponent);
                                } catch (Exception e) {
                                }
                                TtsPlayController.this.audioManager.requestAudioFocus(TtsPlayController.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                TtsPlayController.this.showNotification();
                                // With no local voice name saved, the name at the index of the
                                // matching local voice id is saved and reported as bkmu13020101;
                                // otherwise the saved name is reported as it is.
                                if (TextUtils.isEmpty(cfg.mTTSNameL)) {
                                    for (int i = 0; TtsPlayController.this.voiceIdsLocal != null && i < TtsPlayController.this.voiceIdsLocal.length; i++) {
                                        if (TtsPlayController.this.voiceIdsLocal[i].equals(cfg.mTTSVoiceL)) {
                                            cfg.mTTSNameL = TtsPlayController.this.voiceNamesLocal[i];
                                            cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
                                            ArrayMap<String, String> hashmap = new ArrayMap<>();
                                            hashmap.put("val", cfg.mTTSNameL);
                                            BEvent.event("bkmu13020101", hashmap);
                                            break;
                                        }
                                    }
                                } else {
                                    ArrayMap<String, String> hashmap = new ArrayMap<>();
                                    hashmap.put("val", cfg.mTTSNameL);
                                    BEvent.event("bkmu13020101", hashmap);
                                }
                            } else {
                                // This branch covers local mode and online mode with a network:
                                // voice and name come from the config pair for the current mode.
                                String nowVoice;
                                String nowName;
                                if (cfg.mTTSMode == 0) {
                                    nowVoice = cfg.mTTSVoiceL;
                                } else {
                                    nowVoice = cfg.mTTSVoiceO;
                                }
                                if (cfg.mTTSMode == 0) {
                                    nowName = cfg.mTTSNameL;
                                } else {
                                    nowName = cfg.mTTSNameO;
                                }
                                TtsPlayController.this.core.startTTS();
                                TtsPlayController.this.setMode(cfg.mTTSMode);
                                TtsPlayController.this.setSpeed(cfg.mTTSSpeed);
                                TtsPlayController.this.setVoice(nowVoice);
                                TtsPlayController.this.setVolume(100);
                                TtsPlayController.this.player.play();
                                tg = cfg.mTTSMode;
                                // set is 1 when netType is 3 and 2 for any other value, including
                                // local mode with no network.
                                set = netType == 3 ? 1 : 2;
                                val = cfg.mTTSSpeed + "";

                                ArrayMap<String, String> hashmap = new ArrayMap<>();
                                hashmap.put("tg", String.valueOf(tg));
                                hashmap.put("set", String.valueOf(set));
                                hashmap.put("val", val);
                                hashmap.put("pos", String.valueOf(1));
                                hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
                                BEvent.event("bkmu13", hashmap);
                                TtsPlayController.this.lastActiveTime = SystemClock.uptimeMillis();
                                try {
                                    TtsPlayController.this.audioManager.registerMediaButtonEventReceiver(TtsPlayController.this.mediaButtonComponent);
                                } catch (Exception e) {
                                }
                                TtsPlayController.this.audioManager.requestAudioFocus(TtsPlayController.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                TtsPlayController.this.showNotification();
                                if (TextUtils.isEmpty(nowName)) {
                                    // The index found here is used to read the matching name
                                    // array.
                                    String[] voiceIds = cfg.mTTSMode == 0 ? TtsPlayController.this.voiceIdsLocal : TtsPlayController.this.voiceIdsOnline;
                                    // The first matching id wins; if no id matches, nothing is
                                    // saved and no name event is sent.
                                    for (int i = 0; voiceIds != null && i < voiceIds.length; i++) {
                                        if (voiceIds[i].equals(nowVoice)) {
                                            ArrayMap<String, String> eventArgs = new ArrayMap<>();
                                            if (cfg.mTTSMode == 0) {
                                                cfg.mTTSNameL = TtsPlayController.this.voiceNamesLocal[i];
                                                cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
                                                eventArgs.put("val", cfg.mTTSNameL);
                                                BEvent.event("bkmu13020101", eventArgs);
                                            } else {
                                                cfg.mTTSNameO = TtsPlayController.this.voiceNamesOnline[i];
                                                cfg.changeTTSVoiceNameOnlineTo(cfg.mTTSNameO);
                                                eventArgs.put("val", cfg.mTTSNameO);
                                                BEvent.event("bkmu130202", eventArgs);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    ArrayMap<String, String> eventArgs = new ArrayMap<>();
                                    eventArgs.put("val", nowName);
                                    BEvent.event(cfg.mTTSMode == 0 ? "bkmu13020101" : "bkmu130202", eventArgs);

                                }
                            }
                        }
                    });
                } else {
                    // A failed init stops and drops the player without a stop event; the progress
                    // dialog is hidden below in both cases.
                    TtsPlayController.this.stopPlayer(BID.TTSStopBy.notRecord);
                    APP.showToast(R.string.tts_tip_init_tts_fail);
                }
                APP.hideProgressDialog();
            }

            @Override
            public void onStatusChange(TTSStatus status) {
                // Pause reaches onPause only while autoPauseEnabled is set, and Play reaches
                // onPlay only outside a setter call. The listener always gets the raw status, and
                // the notification is refreshed on each change.
                if (status == TTSStatus.Pause && TtsPlayController.this.autoPauseEnabled) {
                    TtsPlayController.this.notifyPaused();
                } else if (status == TTSStatus.Play && !TtsPlayController.this.silentChange) {
                    TtsPlayController.this.notifyPlayed();
                }
                if (TtsPlayController.this.controlListener != null) {
                    TtsPlayController.this.controlListener.onStatusChanged(status);
                }
                TtsPlayController.this.updateNotification();
            }

            @Override
            public void onContentChange(TTSContent newContent) {
                // Finds where the page ends inside the new piece as a fraction of its text: a page
                // tail at character 49 of a 100-character piece gives pageTailStart 50/100 = 0.5
                // and pageTailEnd 51/100 = 0.51. A negative index or empty text leaves hasPageTail
                // unset. The highlight then moves to the whole piece with true.
                if (newContent != null && TtsPlayController.this.core != null) {
                    // mPos must be a TtsRange, which holds for the content built in loadContent
                    // and onNeedMoreContent.
                    TtsRange pos = (TtsRange) newContent.mPos;
                    int pageTail = TtsPlayController.this.core.getPageTailCharIndexInPosition(pos.posStart, pos.posEnd);
                    int contentLen = newContent.mContent == null ? 0 : newContent.mContent.length();
                    if (pageTail >= 0 && contentLen > 0) {
                        pos.hasPageTail = true;
                        pos.pageTailStart = (float) (pageTail + 1) / (float) contentLen;
                        pos.pageTailEnd = (float) (pageTail + 2) / (float) contentLen;
                        LOG.E("LOG", "Content:" + newContent.mContent);
                        LOG.E("LOG", "PageTail:" + pos.pageTailStart + "," + pos.pageTailEnd);
                    }
                    TtsPlayController.this.core.clrTTSMark();
                    TtsPlayController.this.core.addTTSMark(pos.posStart, pos.posEnd, true);
                    TtsPlayController.this.contentChangeCount++;
                    // Every 20th content change resets the book's scroll offset on the application
                    // handler.
                    if (TtsPlayController.this.contentChangeCount % 20 == 0 && book != null)
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                book.setScrollOffset(0.0F, 0.0F);
                            }
                        });
                }
            }

            @Override
            public void onContentComplete(TTSContent newContent) {

            }

            @Override
            public void onNeedMoreContent(LoadDirction dirction, TTSContent newContent) {
                // The fetch runs on the application handler and does nothing once core or player
                // is gone. With no current piece it loads next_here from the engine's current
                // position; otherwise a pre load starts at the piece's start and any other
                // direction at its end. A null, empty or fully filtered result calls cancel(true)
                // on the player instead of pushing content.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (TtsPlayController.this.core != null && TtsPlayController.this.player != null) {
                            LoadDirction dir = newContent == null ? LoadDirction.next_here : dirction;
                            String position;
                            if (newContent == null) {
                                position = TtsPlayController.this.core.getPosition();
                            } else {
                                if (dir == LoadDirction.pre) {
                                    position = ((TtsRange) newContent.mPos).posStart;
                                } else {
                                    position = ((TtsRange) newContent.mPos).posEnd;
                                }
                            }
                            JNIPositionContent[] contents = TtsPlayController.this.core.getTTSContent(position, dir.ordinal(), contentBatchSize);
                            if (contents != null && contents.length > 0) {
                                List<TTSContent> TTScontents = new ArrayList<TTSContent>();
                                for (int i = 0; i < contents.length; i++) {
                                    if (contents[i] != null && !TextUtils.isEmpty(contents[i].content)) {
                                        LOG.E("MD_DEBUG", "Position:["
                                                + contents[i].posStart
                                                + ","
                                                + contents[i].posEnd + "]");
                                        TtsRange pos = new TtsRange(contents[i].posStart, contents[i].posEnd);
                                        TTSContent content = new TTSContent(pos, contents[i].content);
                                        TTScontents.add(content);
                                    }
                                }
                                if (!TTScontents.isEmpty()) {
                                    TtsPlayController.this.player.pushContent(TTScontents);
                                } else {
                                    TtsPlayController.this.player.cancel(true);
                                }
                            } else {
                                TtsPlayController.this.player.cancel(true);
                            }
                        }
                    }
                });


            }

            @Override
            public void onError(ErrorCode errorCode) {
                // Only shows a toast with the error code's name; the player is not stopped.
                APP.showToast("error:" + errorCode.name());
            }

        });
        return true;
    }

    /**
     * Stops and drops the player, resets every time-limit field to 0, then calls the listener's
     * onStop and onPlay, clears the notification and unregisters the media button receiver. Only a
     * type other than notRecord sends bkmu1306 with the type's ordinal. Does nothing without a
     * player.
     */
    private void stopPlayer(BID.TTSStopBy type) {
        if (this.player != null) {
            this.player.stop();
            // The null assignment is synchronized on this controller.
            synchronized (this) {
                this.player = null;
            }
            this.remainingMinutes = 0;
            this.timeLimitMinutes = 0;
            this.played = 0;
            this.lastCheckTime = 0;
            if (this.controlListener != null) {
                this.controlListener.onStop();
            }
            this.notifyPlayed();
            APP.showToast(R.string.tts_tip_exit);
            this.clearNotification();
            if (this.audioManager != null) {
                try {
                    this.audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonComponent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (type != BID.TTSStopBy.notRecord) {
                ArrayMap<String, String> hashmap = new ArrayMap<>();
                hashmap.put("set", String.valueOf(type.ordinal()));
                BEvent.event("bkmu1306", hashmap);
            }
        }
    }

    /**
     * Runs on the application handler after each counted minute. With a limit that is reached
     * while playing, it stops player and engine. Otherwise it reports remainingMinutes through
     * onSpeedChanged and, if playing with more than 7,200,000 ms since the last activity, pauses
     * and asks the user: button 11 resets the idle clock and resumes, button 1 keeps the pause,
     * and any other button stops.
     */
    private void checkPlayTimeout() {
        if (this.isInStatus(TTSStatus.Play) && this.timeLimitMinutes > 0 && this.remainingMinutes <= 0) {
            this.stop(BID.TTSStopBy.timeout, true);
        } else {
            if (this.controlListener != null) {
                this.controlListener.onSpeedChanged(this.remainingMinutes);
            }

            if (this.isInStatus(TTSStatus.Play) && (SystemClock.uptimeMillis() - this.lastActiveTime) > twoHoursMillis) {
                this.player.pause();
                String title = this.getString(R.string.tanks_tip);
                String message = this.getString(R.string.tts_dlg_restmind_message);
                APP.showDialog_custom(title, message, R.array.alert_btn_tip_exit_tts, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int event, Object arg) {
                        if (event == 1) {
                            return;
                        }

                        boolean confim = event == 11;
                        if (confim && TtsPlayController.this.player != null) {
                            TtsPlayController.this.lastActiveTime = SystemClock.uptimeMillis();
                            TtsPlayController.this.player.resume();
                        } else {
                            TtsPlayController.this.stop(BID.TTSStopBy.dlg, true);
                        }
                    }
                }, false, null);
            }
        }
    }

    /**
     * Like updateNotification, but starts the notification with the cover path and, for a book
     * with a non-zero id, a cover download URL built from that id plus the app's URL parameters; a
     * zero id sends an empty URL.
     */
    private void showNotification() {
        String chapterName = this.core.getChapterNameCur();
        String bookName = this.book.getBookItem().mName;
        String cover = this.book.getBookItem().mCoverPath;
        String url = "";
        TTSStatus status = TTSStatus.Uninit;
        if (this.book != null) {
            BookItem pBook = this.book.getBookItem();
            if (pBook != null && pBook.mBookID != 0) {
                url = URL.URL_COVER_DOWNLOAD + pBook.mBookID;
                url = URL.appendURLParam(url);
            }
        }
        if (this.player != null) {
            status = this.player.getStatus();
        }

        // The service receives the status ordinal, so the notification reflects the state at the
        // moment this is called.
        Intent service = new Intent(this.context, TTSService.class);
        service.setAction("com.torbedor.ireader.tts.shownotification");
        service.putExtra("title", bookName);
        service.putExtra("message", chapterName);
        service.putExtra("coverpath", cover);
        service.putExtra("coverurl", url);
        service.putExtra("status", status.ordinal());
        this.context.startService(service);
    }

    private String getString(int id) {
        return APP.getString(id);
    }

    /**
     * Reaches the listener's onPlay; also used by stopPlayer and the local-mode switches, not only
     * when sound starts.
     */
    private void notifyPlayed() {
        if (this.controlListener != null) {
            controlListener.onPlay();
        }
    }

    /**
     * Reached from onStatusChange only while autoPauseEnabled is set.
     */
    private void notifyPaused() {
        if (this.controlListener != null) {
            controlListener.onPause();
        }
    }

    /**
     * Opens the plugin screen for the current activity with the plugin archive's download path as
     * its only argument.
     */
    private void openPluginDownload() {
        String mGzipPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        String[] urls = {mGzipPath};
        Plugin.startPlugin(APP.getCurrActivity(), urls);
    }

}
