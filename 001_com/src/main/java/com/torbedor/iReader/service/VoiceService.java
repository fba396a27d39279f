/*
 * Configures AudioNotificationServiceBase for voice playback: notification id 2, actions for the
 * notification and for starting and stopping the foreground state, the media play and exit
 * actions, and ClubPlayerActivity as the activity class. onStartCommand first sends
 * playback-control intents to the VoicePlayManager singleton, reading each command's arguments
 * from intent extras. It then always passes the same intent to the base class, so the base still
 * sees every action, including the notification ones.
 */
package com.torbedor.iReader.service;

import android.content.Intent;

import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import java.util.ArrayList;

@VersionCode(750)
public class VoiceService extends AudioNotificationServiceBase {
    
    public static final int notificationType = 2;
    
    public static final String showNotificationAction   = "com.torbedor.ireader.voice.shownotification";
    public static final String updateNotificationAction = "com.torbedor.ireader.voice.updatenotification";
    public static final String clearNotificationAction  = "com.torbedor.ireader.voice.clearnotification";
    /**
     * Returned by getActionStopForeground, just as startForegroundAction is returned by
     * getActionRefresh.
     */
    public static final String stopForegroundAction  = "com.torbedor.ireader.voice.stopforground";
    public static final String startForegroundAction  = "com.torbedor.ireader.voice.startforground";
    /**
     * This action and the five after it are the ones onStartCommand sends to VoicePlayManager.
     */
    public static final String playAction  = "com.torbedor.ireader.voice.play";
    public static final String pauseAction  = "com.torbedor.ireader.voice.pause";
    public static final String stopAction  = "com.torbedor.ireader.voice.stop";
    public static final String speedAction  = "com.torbedor.ireader.voice.speed";
    public static final String seekByAction  = "com.torbedor.ireader.voice.seekby";
    public static final String setPlaylistAction  = "com.torbedor.ireader.voice.setplaylist";

    @Override
    public int getCurrentId() {
        return notificationType;
    }

    /**
     * The intent must carry an action, because a switch on a null String throws
     * NullPointerException. Unmatched actions do nothing here, and every intent, handled or not,
     * then goes to super.onStartCommand, whose return value is returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            switch (intent.getAction()) {
                case playAction:
                    playChapter(intent);
                    break;
                case pauseAction:
                    pausePlayback(intent);
                    break;
                case stopAction:
                    stopPlayback(intent);
                    break;
                case setPlaylistAction:
                    setPlaylist(intent);
                    break;
                case speedAction:
                    setSpeed(intent);
                    break;
                case seekByAction:
                    seekBy(intent);
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public String getActionStart() {
        return showNotificationAction;
    }

    @Override
    public String getActionStopForeground() {
        return stopForegroundAction;
    }

    @Override
    public String getActionRefresh() {
        return startForegroundAction;
    }

    @Override
    public String getActionUpdateStatus() {
        return updateNotificationAction;
    }

    @Override
    public String getActionStop() {
        return clearNotificationAction;
    }

    @Override
    public Class getActivityClass() {
        return ClubPlayerActivity.class;
    }

    @Override
    public String getActionPauseToggle() {
        return "com.torbedor.iReader.voice.media.play";
    }

    @Override
    public String getActionClose() {
        return "com.torbedor.iReader.voice.media.exit";
    }

    /**
     * Sets noWifiDialogShown before calling play so that play sees the flag. The "showDialog"
     * extra defaults to true when absent.
     */
    private void playChapter(Intent intent) {
        ChapterBean task = (ChapterBean) intent.getSerializableExtra("task");
        boolean showDialog = intent.getBooleanExtra("showDialog", true);
        VoicePlayManager.getInstance().noWifiDialogShown = showDialog;
        VoicePlayManager.getInstance().play(task);
    }

    private void pausePlayback(Intent intent) {
        VoicePlayManager.getInstance().playNext();
    }
    
    private void stopPlayback(Intent intent) {
        VoicePlayManager.getInstance().playPrevious();
    }
    
    /**
     * Passes the serialized "list" extra and the "name" extra on to setPlaylist as they are.
     */
    private void setPlaylist(Intent intent) {
        ArrayList<ChapterBean> playlist = (ArrayList<ChapterBean>) intent.getSerializableExtra("list");
        String bookName = intent.getStringExtra("name");
        VoicePlayManager.getInstance().setPlaylist(playlist, bookName);
    }
    
    /**
     * Uses a speed of 1 when the intent has no "speed" extra.
     */
    private void setSpeed(Intent intent) {
        float speed  = intent.getFloatExtra("speed", 1f);
        VoicePlayManager.getInstance().setSpeed(speed);
    }
    
    /**
     * Reads the target chapter from the same "task" extra that playChapter uses.
     */
    private void seekBy(Intent intent) {
        ChapterBean task = (ChapterBean) intent.getSerializableExtra("task");
        VoicePlayManager.getInstance().seekChapter(task);
    }
}
