/*
 * Maps a notification type to a channel id and, on Android 8.0 (API 26) and later, registers the
 * matching channel with the system notification manager the first time that type is requested.
 * Each type keeps its channel in a static field, so later calls for the same type only return the
 * id. Below API 26 no channel is built, but the id is still returned.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

/**
 * description: 通知渠道管理
 */
public class PushNotificationChannels {
    /**
     * Type codes accepted by ensureChannel; each maps to the channel id with the same digit.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_PROGRESS = 3;

    private static final String activityChannelId = "1";
    private static final String audioChannelId = "2";
    private static final String progressChannelId = "3";
    private static final String activityChannelName = "活动通知";
    private static final String audioChannelName = "音频通知";
    private static final String progressChannelName = "进度通知";

    /**
     * Cached channels, one per type; each stays null until the first call for that type on API 26
     * or later.
     */
    private static volatile NotificationChannel activityChannel = null;
    private static volatile NotificationChannel audioChannel = null;
    private static volatile NotificationChannel progressChannel = null;

    /**
     * 确保渠道存在,未知类型按活动通知处理
     *
     * @param channelType 渠道类型
     * @return 渠道 id
     */
    public static String ensureChannel(int channelType) {
        // Example: ensureChannel(TYPE_AUDIO) creates the low-importance audio channel once and
        // returns "2"; a second call skips creation and returns "2" again.
        switch (channelType) {
            case TYPE_ACTIVITY:
                createActivityChannel();
                return activityChannelId;
            case TYPE_AUDIO:
                createAudioChannel();
                return audioChannelId;
            case TYPE_PROGRESS:
                createProgressChannel();
                return progressChannelId;
        }
        // Any other code, such as 0 or 5, falls through to the activity channel and returns "1".
        createActivityChannel();
        return activityChannelId;
    }

    /**
     * 创建活动通知渠道
     */
    @SuppressLint("WrongConstant")
    private static void createActivityChannel() {

        // NotificationChannel exists only from API 26, so the version check must pass before the
        // class is touched; the null check keeps the channel from being built again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (activityChannel == null)) {
            activityChannel = new NotificationChannel(activityChannelId, activityChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(activityChannel);
            }
        }
    }

    /**
     * Same pattern as the activity channel, but at low importance, so audio notifications make no
     * sound.
     */
    @SuppressLint("WrongConstant")
    private static void createAudioChannel() {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (audioChannel == null)) {
            audioChannel = new NotificationChannel(audioChannelId, audioChannelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(audioChannel);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private static void createProgressChannel() {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (progressChannel == null)) {
            // Progress notifications also use low importance, so repeated progress updates stay
            // silent.
            progressChannel = new NotificationChannel(progressChannelId, progressChannelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(progressChannel);
            }
        }
    }
}
