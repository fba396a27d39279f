package com.torbedor.iReader.voice.media;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.AacPlayer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.exception.MediaException;

import java.util.ArrayList;

/**
 * 音频播放两种方案：1.本地路径播放；2.远程URL播放。这两种方案统一使用 playInternal()
 */
public class AudioPlayer implements IFocusPlayer
{


    private static final String TAG = "TingMediaPlayer";

    /**
     * Receives every playback event; setState checks it for null, but the listeners call it
     * without a check.
     */
    private PlayerCallback callback;
    /**
     * The current player; playInternal replaces it on each request, and every control method acts
     * only on this instance.
     */
    private AacPlayer player;
    /**
     * Written by setState, and directly by the error and completion listeners, which skip the
     * onSeek report.
     */
    private int state = 0;
    /**
     * Main-looper handler, so the guide-player list is touched on the same thread as
     * playInternal's posted work.
     */
    private Handler handler;
    /**
     * Fraction from 0 to 1 taken from the last progress event; not updated while playMode is 2.
     */
    private float progress;
    private AudioFocusManager focusManager;

    /**
     * Mode of the latest request: 0 for playUrl and playWithToken, 1 for play, 2 for playLocal.
     * The progress listener reads it.
     */
    private int playMode;
    /**
     * Applied to every new player except mode 2 players, which are always created at 1.0.
     */
    private float speed = 1.0f;

    private String localPath;// 本地文件播放地址
    private String remoteUrl;// 网络播放地址
    /**
     * 0 makes playInternal stop the current player outright; any other value parks it in
     * guidePlayers instead. It is also passed to each new player.
     */
    private int pauseDelay = 0;

    /**
     * Older players kept alive so a guide clip can finish; emptied by stopGuidePlayers.
     */
    private ArrayList<AacPlayer> guidePlayers = new ArrayList<>();
    private PowerManager.WakeLock wakeLock;

    private boolean fresh = true;

    /**
     * 音频播放准备监听器
     */
    private AacPlayer.OnPreparedListener preparedListener = new AacPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(AacPlayer mp)
        {
            // Once the new audio is prepared, every parked player is stopped (delay true), so a
            // guide clip overlaps the main audio only up to this point.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    stopGuidePlayers(true);
                }
            });
            callback.onBufferingUpdate(mp.getDuration());
            // For a mode 2 player setState turns this into 0.
            setState(3);
        }

    };


    private AacPlayer.OnErrorListener errorListener = new AacPlayer.OnErrorListener()
    {
        @Override
        public void onError(AacPlayer mp, AacError error)
        {
            // Set directly, so the state change itself is not reported through onSeek; only
            // onError below is.
            state = 0;
            Exception exception = null;
            // Cancelled reads and missing files become MediaException, connection failure and
            // interruption become NetworkErrorException, bad data, DRM problems and unknown types
            // become DrmException, and init failure becomes MediaException.
            switch (error.mErrorType)
            {
                case READ_AT_CANCEL:
                    // 分段读取被cancel
                    exception = new MediaException(APP.getString(R.string.online_net_error_tip), error);
                    break;
                case FILE_NOT_FOUND:
                    // 文件不存在
                    exception = new MediaException(APP.getString(R.string.online_net_error_tip), error);
                    break;
                case NET_CONNECT_FAIL:
                    // 网络链接失败
                    exception = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case NET_INTERRUPTION:
                    // 网络中断
                    exception = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case DATA_BAD:
                    // 音频数据有损坏
                    exception = new DrmException("音频文件已损坏", error);
                    break;
                case DRM_INVALID:
                    // drm响应有问题
                    exception = new DrmException("token内容有问题", error);
                    break;
                case PLAYER_INIT_FAIL:
                    // 初始化播放失败
                    exception = new MediaException("初始化播放器失败", error);
                    break;
                default:
                    // 其它错误
                    exception = new DrmException("未知错误", error);
                    break;
            }
            callback.onError(exception);
        }

    };

    private AacPlayer.OnCompletionListener completionListener = new AacPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(AacPlayer mp)
        {
            // Both fields are written directly, with no onSeek report.
            fresh = true;
            state = 0;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The newest parked guide player is stopped when the main audio ends, then the
                    // callback is signalled on the main thread.
                    AacPlayer player = findLastGuidePlayer();
                    if (player != null) player.stopDelay();
                    callback.onStart();
                }
            });
        }
    };


    private AacPlayer.NetworkListener networkListener = new AacPlayer.NetworkListener()
    {
        @Override
        public void onPlayerStartWaitDownloadData(AacPlayer mp)
        {
        }

        @Override
        public void onPlayerStopWaitDownloadData(AacPlayer mp)
        {

        }

        @Override
        public void onPlayerDownloadingData(AacPlayer mp, int bufferedLength, int contentLength)
        {
            // Buffered share as a percentage, for example 30 of 120 gives 25. Throws if contentLength is
            // 0, and bufferedLength * 100 overflows int beyond about 21 million.
            int bufferProgress = (bufferedLength * 100) / contentLength;
            callback.onStateChanged(bufferProgress);

        }

        @Override
        public void onPlayerDownloadSpeedChange(AacPlayer mp, int decodeSpeed)
        {

        }
    };


    private AacPlayer.OnProgressListener progressListener = new AacPlayer.OnProgressListener()
    {
        @Override
        public void onPlayPositionChange(AacPlayer mp, int currentPosition)
        {
            LOG.I(TAG, "onPlayPositionChange:+" + currentPosition);
            // 引导音不回调进度
            if (playMode == 2) return;
            int duration = mp.getDuration();
            // For example, position 30000 with duration 120000 gives 0.25, reported as 25; a zero
            // duration reports 0 instead of dividing.
            progress = (duration == 0) ? 0 : ((currentPosition * 1.0f) / duration);
            callback.onProgress((int) (progress * 100), currentPosition, duration);
        }
    };

    private AacPlayer.OnloadingListener loadingListener = new AacPlayer.OnloadingListener()
    {
        @Override
        public void onloading()
        {
        }
    };


    /**
     * playMode is still 0 here, so the first player is a mode 0 player at speed 1.0 with
     * pauseDelay 0.
     */
    public AudioPlayer(PlayerCallback callback)
    {
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
        focusManager = new AudioFocusManager(this);
        createPlayer(playMode);
    }

    /**
     * @param localPath  本地文件路径，支持 asset:// 开头的路径
     * @param isCanceled 是否立即停止当前播放器
     */
    public void playLocal(String localPath, boolean isCanceled)
    {
        if (localPath.startsWith("asset://"))
        {
            String file = localPath.substring(8);
            Util.copy(IreaderApplication.getInstance(), file, PATH.getWorkDir(), file);
            localPath = PATH.getWorkDir() + file;
        }
        playInternal(localPath, null, 0, 2, isCanceled);
    }

    /**
     * Mode 1, no token, and the previous player is always stopped.
     */
    public void play(String dataSource, float percent)
    {
        playInternal(dataSource, null, percent, 1, true);
    }

    /**
     * Reads the mode from the current player, not the playMode field.
     */
    public int getPlayMode()
    {
        return player.getPlayMode();
    }

    /**
     * Mode 0 source with a Base64 token; isCanceled decides whether a parked player stops at once.
     */
    public void playUrl(String dataSource, String token, float percent, boolean isCanceled)
    {
        playInternal(dataSource, token, percent, 0, isCanceled);
    }

    public void playWithToken(String dataSource, String token, float percent)
    {
        playInternal(dataSource, token, percent, 0, true);
    }


    /**
     * playMode is written at once on the caller's thread, while the player swap runs later on the
     * main looper. A null dataSource leaves the player untouched.
     */
    public void playInternal(final String dataSource, final String token, final float percent, final int playMode, final boolean stopLast)
    {
        AudioPlayer.this.playMode = playMode;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (dataSource != null)
                {
                    if (dataSource.contains("http://"))
                    {
                        remoteUrl = dataSource;
                        localPath = null;
                    }
                    else
                    {
                        remoteUrl = null;
                        localPath = dataSource;
                    }
                    if (pauseDelay == 0)
                    {
                        // The old player gets the next mode before it is stopped.
                        player.setNextPlayMode(playMode);
                        player.stop();
                    }
                    else
                    {
                        // 停止不是引导音（开场白）的播放器，留下引导音播放器，等待主听书播放器播放完后一起停止
                        stopGuidePlayers(false);
                        // The current player is parked so a guide clip can keep playing until the
                        // new player is prepared.
                        guidePlayers.add(player);
                        // 直接停止当前播放器
                        if (stopLast) player.stopDelay();

                        // Detached so the parked player's events no longer reach this object's
                        // callback.
                        releaseListeners();
                        createPlayer(playMode);
                    }

                    // 创建一个新的播放器播放
                    createPlayer(playMode);
                    // The token is Base64-decoded before being handed to the player with the
                    // source.
                    player.setDataSource(dataSource, BASE64.decode(token));
                    player.seekTo(percent);
                    start();
                }
            }
        });

    }

    /**
     * For a remote source, reports state 1 before seeking, then seeks, starts, requests focus and
     * reports 3 whether or not the player has finished preparing.
     */
    public void seekTo(float percent)
    {
        if (remoteUrl != null)
        {
            setState(1);
        }
        long startTime = System.currentTimeMillis();
        player.seekTo(percent);
        player.start();
        focusManager.requestFocus();
        long interval = System.currentTimeMillis() - startTime;
        reportTiming("seekTo", interval);
        setState(3);
    }


    /**
     * Reports 3 only when getPrepareSate() is 2; otherwise 1, and the prepared listener later
     * reports 3.
     */
    @Override
    public void start()
    {
        LOG.D("play_net_fast", "start");
        long startTime = System.currentTimeMillis();
        player.start();
        focusManager.requestFocus();
        long interval = System.currentTimeMillis() - startTime;
        reportTiming("start", interval);
        if (player.getPrepareSate() == 2)
        {
            setState(3);
        }
        else
        {
            setState(1);
        }
    }


    /**
     * Reports 4, then falls through to stop (state 0) when the player's play state is neither 3
     * nor 7, so for example a paused call on a player in state 5 ends with state 0.
     */
    @Override
    public void pause()
    {
        player.pauseDelay();
        setState(4);
        if (player.getPlayState() != 3
                && player.getPlayState() != 7)
        {
            stop();
        }
    }


    @Override
    public void stop()
    {
        fresh = true;
        player.stopDelay();
        setState(0);
    }

    public int getState()
    {
        return state;
    }

    public int getDataSourceType() {
        return player.getDataSourceType();
    }

    /**
     * Every state change goes through here, so a mode 2 player always reports 0.
     */
    private void setState(int state)
    {
        // 引导音播放时状态始终为空闲
        if (player.getPlayMode() == 2)
            state = 0;
        this.state = state;
        if (null != callback)
        {
            callback.onSeek(state);
        }
    }


    @Override
    public boolean isPlaying()
    {
        if (getState() == 3)
        {
            return true;
        }
        return false;
    }

    // 耗时统计，目前不做上报
    private void reportTiming(String methodName, long interval)
    {

    }

    /**
     * Stored for players created later and applied to the current one straight away.
     */
    public void setSpeed(float speed)
    {
        AacPlayer _player = player;
        this.speed = speed;
        _player.setSpeed(speed);
    }

    public void seekBy(int time)
    {
        player.seekBy(time);
    }

    public float getProgress()
    {
        return progress;
    }

    /**
     * Replaces the player field; the caller must have parked or stopped the old player first, or
     * it is no longer reachable from this object.
     */
    private void createPlayer(int mode)
    {
        player = new AacPlayer();
        player.setContext(IreaderApplication.getInstance());
        player.setOnPreparedListener(preparedListener);
        player.setNetWorkListener(networkListener);
        player.setOnCompletionListener(completionListener);
        player.setOnProgressListener(progressListener);
        player.setOnErrorListener(errorListener);
        player.setPlayMode(mode);
        player.setSpeed(mode == 2 ? 1.0f : speed);
        player.setPauseDelay(pauseDelay);
        player.setOnLoadingListener(loadingListener);
    }

    /**
     * Clears the callbacks on the current player so it goes quiet before createPlayer replaces it.
     */
    public void releaseListeners()
    {
        player.setOnPreparedListener(null);
        player.setNetWorkListener(null);
        player.setOnProgressListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
    }

    /**
     * Walks backwards so remove(i) never shifts entries not yet visited. With delay true every
     * parked player is stopped; with false only players whose mode is not 2, so [guide, main]
     * leaves [guide].
     */
    public void stopGuidePlayers(boolean delay)
    {
        for (int i = guidePlayers.size() - 1; i >= 0; i--)
        {
            AacPlayer player = guidePlayers.get(i);
            if (delay || player.getPlayMode() != 2)
            {
                player.stopDelay();
                guidePlayers.remove(i);
            }
        }
    }

    /**
     * Newest-first search; returns the most recently parked mode 2 player, or null if none.
     */
    private AacPlayer findLastGuidePlayer()
    {
        AacPlayer player;
        for (int i = guidePlayers.size() - 1; i >= 0; i--)
        {
            player = guidePlayers.get(i);
            if (player.getPlayMode() == 2)
                return player;
        }

        return null;
    }

    /**
     * Affects the current player and every player created afterwards.
     */
    public void setPauseDelay(int delay)
    {
        pauseDelay = delay;
        player.setPauseDelay(pauseDelay);
    }

    /**
     * fresh becomes false only when fromCache is true, the current mode is 2 and the play state is
     * neither 4 nor 5; every other case sets it true.
     */
    public void updateFromCache(boolean fromCache)
    {
        // 从缓存获取且正在播放引导音时不需要更新，否则默认为需要更新
        if (fromCache)
        {
            this.fresh = !(getPlayMode() == 2 && player.getPlayState() != 4 && player.getPlayState() != 5);
        }
        else
        {
            this.fresh = true;
        }
    }
}
