/*
 * Shows text-to-speech playback as a foreground notification, driven by three intent actions sent
 * to onStartCommand. The show action builds the notification and stores contentIntent, remoteViews
 * and notificationManager. It picks a custom layout when actions are supported or the API is below
 * N, and the system MediaStyle otherwise. It then posts at once and starts an asynchronous cover
 * load. Update calls only work after a show, since they need that stored state; the clear action
 * removes the notification and stops the service.
 */
package com.torbedor.iReader.read.Tts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.thirdplatform.push.PushNotificationChannels;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

public class TTSService extends Service{

    /**
     * Intent actions accepted by onStartCommand; any other action, or a null intent, is ignored.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.tts.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.tts.updatenotification";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.tts.clearnotification";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_COVER_PATH = "coverpath";
    public static final String EXTRA_COVER_URL = "coverurl";
    public static final String EXTRA_STATUS = "status";

    /**
     * Values for EXTRA_STATUS; a missing extra reads as 0, which matches neither.
     */
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;

    /**
     * Fixed id passed to startForeground, so every post replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 7001001;

    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    private RemoteViews remoteViews;

    /**
     * Cleared by the clear action; updateNotification calls startForeground only while this is
     * true, so a cover load finishing after a clear does not bring the notification back.
     */
    private boolean isForeground = true;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SHOW_NOTIFICATION.equals(action)) {
                isForeground = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                String coverPath = intent.getStringExtra(EXTRA_COVER_PATH);
                String coverUrl = intent.getStringExtra(EXTRA_COVER_URL);
                // With status 0 the custom layout keeps its current play button icon, while the
                // MediaStyle path shows Play.
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                showNotification(msg, title, coverPath, coverUrl, status);

            }else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {
                String title = intent.getStringExtra(EXTRA_TITLE);
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                updateNotification(msg, title, status);
            }else if (ACTION_CLEAR_NOTIFICATION.equals(action)) {
                stopNotificationService();
                isForeground = false;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification when the service is destroyed.
        stopForeground(true);
    }

    private void showNotification(final String msg, final String title, String filePath, final String coverUrl, final int status) {
        // 封面图片尺寸
        final int ACTION_BAR_HEIGHT = Util.dipToPixelRounded(this, 48);
        final int ACTION_BAR_WIDTH = Util.dipToPixelRounded(this, 48);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, Activity_BookBrowser_TXT.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping the notification opens the TXT reader activity in a new or reset task.
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Custom layout with play and exit buttons when actions are supported or the API is below
        // 24; otherwise the branch below builds a system media notification.
        if (AudioNotificationServiceBase.isActionsSupported() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
            // The broadcast actions are the package name followed by a fixed suffix; the play and
            // exit intents differ in action, so they stay separate PendingIntents despite sharing
            // request code 0.
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, playPendingIntent);
            PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.exit"), PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, exitPendingIntent);
            NotificationCompat.Builder tmpNotificationBuilder = new NotificationCompat.Builder(this);
            tmpNotificationBuilder.setSmallIcon(Util.getNotificationIconId()).setContentTitle(title).setContentText(msg).setContent(remoteViews)
                                  .setOngoing(true).setAutoCancel(false).setContentIntent(contentIntent).setChannelId(PushNotificationChannels.ensureChannel(2));
            notification = tmpNotificationBuilder.build();
            AudioNotificationServiceBase.applyThemeToViews(remoteViews);
        }else { //7.0以上，使用系统媒体样式
            Notification.Builder builder = new Notification.Builder(this);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                   .setSmallIcon((Util.getNotificationIconId()))
                   .setContentTitle(title)
                   .setContentText(msg)
                   .setAutoCancel(false)
                   .setOngoing(true).setContentIntent(contentIntent)
                   .addAction(R.drawable.pause, "Pause", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT))
                   .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0))
                   .setColor(Color.parseColor("#FFFFFF"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(PushNotificationChannels.ensureChannel(2));
            }
            notification = builder.build();
            // Recreated here so the cover callback's null check passes on this path too.
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 加载图片
        VolleyLoader.getInstance().get(coverUrl, filePath, new ImageListener() {

            @Override
            public void onErrorResponse(ErrorVolley error) {

            }

            @Override
            public void onResponse(ImageContainer response, boolean isCache) {
                // 加载完成
                if (!BitmapUtil.isInvalid(response.mBitmap) && remoteViews != null) {
                    remoteViews.setImageViewBitmap(R.id.img_notification_cover, response.mBitmap);
                    updateNotification(msg, title, status);
                }
            }

        }, ACTION_BAR_HEIGHT, ACTION_BAR_WIDTH);
        // Posts right away so the notification does not wait for the cover to load.
        updateNotification(msg, title, status);
    }

    /**
     * Edits remoteViews on the custom path, or rebuilds the whole notification on the MediaStyle
     * path, then reposts it through startForeground under the same id.
     */
    public void updateNotification(String msg, String title, int status) {
        // Both fields are set only by showNotification, so an update before any show does nothing.
        if (notificationManager != null && contentIntent != null) {
            if (AudioNotificationServiceBase.isActionsSupported() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                remoteViews.setTextViewText(R.id.tex_notification_titile, title);
                remoteViews.setTextViewText(R.id.tex_notification_msg, msg);
                // STATUS_PLAYING shows the pause icon and STATUS_PAUSED the play icon; any other
                // value leaves the button as it was.
                if (status == STATUS_PLAYING) {
                    // 播放
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, AudioNotificationServiceBase.getTintedIcon(R.drawable.img_tts_notification_pause));
                } else if (status == STATUS_PAUSED) {
                    // 暂停
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, AudioNotificationServiceBase.getTintedIcon(R.drawable.img_tts_notification_play));
                }
            }else {
                Notification.Builder builder = new Notification.Builder(this);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                       .setSmallIcon((Util.getNotificationIconId()))
                       .setContentTitle(title)
                       .setContentText(msg)
                       .setAutoCancel(false)
                       .setOngoing(true).setContentIntent(contentIntent)
                       .addAction(status == STATUS_PLAYING ? R.drawable.pause : R.drawable.play, status == STATUS_PLAYING ? "Pause" : "Play",
                                  PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT))
                       .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0))
                       .setColor(Color.parseColor("#FFFFFF"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(PushNotificationChannels.ensureChannel(2));
                }
                notification = builder.build();
            }
            // startForeground runs under the service's lock, and its exceptions are printed rather
            // than thrown, so a failed post does not stop the caller.
            synchronized (this) {
                try {
                    if(isForeground) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } catch (Exception e)  {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopNotificationService() {
        try {
            // Removes the notification and leaves foreground state; any exception is ignored so
            // that stopSelf still runs.
            stopForeground(true);
        } catch (Exception e) {

        }
        stopSelf();
    }
}
