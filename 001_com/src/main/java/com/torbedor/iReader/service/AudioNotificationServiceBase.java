/*
 * Base service that keeps an audio-playback notification in the foreground and updates it from
 * incoming intents. Subclasses supply a service id and the action strings; onStartCommand matches
 * each intent's action against them and routes it to show, update, refresh or stop.
 * showNotification builds the Notification, either in system MediaStyle or with a custom
 * RemoteViews layout, and then calls updateNotification, which swaps the play/pause control and
 * calls startForeground. The static currentId and currentAction are shared by every subclass, so
 * only the most recently started service posts its notification, and the service it replaced is
 * asked to clear its own.
 */
package com.torbedor.iReader.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.thirdplatform.push.PushNotificationChannels;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

@VersionCode(750)
public abstract class AudioNotificationServiceBase extends Service {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_COVER_PATH = "coverpath";
    public static final String EXTRA_COVER_URL = "coverurl";
    public static final String EXTRA_STATUS = "status";//状态

    /**
     * Every subclass posts its notification under this same id.
     */
    private static final int NOTIFICATION_ID = 7001001;

    // 这个用于保存当前service状态
    private static int currentId = -1;
    /**
     * NO_ID marks that no service has started yet. currentId begins at this value, so the very
     * first start skips the hand-over step.
     */
    private static final int NO_ID = -1;

    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews remoteViews;
    private PendingIntent contentIntent;
    private Notification.Action playAction;
    private Notification.Action pauseAction;
    private Notification.Action closeAction;
    private boolean isPlaying;
    /**
     * Holds the stop action of the service that ran the latest start. It is paired with currentId
     * and sent back to that service when another subclass takes over.
     */
    private static String currentAction;

    private PowerManager.WakeLock wakeLock; //保持CPU唤醒
    private WifiManager.WifiLock wifiLock;  //保持wifi打开
    private AlarmManager alarmManager;

    /**
     * Built on the first getTintedIcon call and not rebuilt afterwards in this code, so the
     * white-or-theme choice made then applies to all later icons.
     */
    private static ColorStateList tintColorList;
    private static boolean needWhiteText;
    private static int titleColor;
    private static int messageColor;

    /**
     * Cleared by the stop action and set again by the start action. While it is false,
     * updateNotification does nothing, so status updates that arrive after a stop cannot bring the
     * notification back.
     */
    private boolean notificationShown = true;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionStart().equals(action)) {
                notificationShown = true;
                isPlaying = false;
                // If a different service id held the notification and left a stop action, that
                // action is posted back to it through PluginRely.startService so it clears its
                // notification. The values are first copied into final locals because the statics
                // are overwritten just below, before the Runnable runs.
                if (currentId != NO_ID && !StringUtil.isEmpty(currentAction)) {
                    if (currentId != getCurrentId() && APP.getCurrHandler() != null) {
                        // currentAction 通知栏上一次点击退出以后的动作
                        final int serviceFlag = currentId;
                        final String clearNotification = currentAction;
                        APP.getCurrHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                PluginRely.startService(serviceFlag, null, null, clearNotification);
                            }
                        });
                    }
                }
                // This service now owns the notification. Its own stop action is stored so that
                // the next service to start can ask it to clear.
                currentId = getCurrentId();
                currentAction = getActionStop();
                String title = intent.getStringExtra(EXTRA_TITLE);
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                String coverPath = intent.getStringExtra(EXTRA_COVER_PATH);
                String coverUrl = intent.getStringExtra(EXTRA_COVER_URL);
                // The status defaults to 0 when the extra is absent. Only
                // PlaybackState.STATE_PLAYING counts as playing, so a missing status shows the
                // play icon.
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                showNotification(msg, title, coverPath, coverUrl, status, intent.getExtras());
            } else if (getActionUpdateStatus().equals(action)) {
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                updateNotification(status, false);
            } else if (getActionStop().equals(action)) {
                stopPlaybackService();
                notificationShown = false;
            } else if (getActionStopForeground().equals(action)) {
                stopForegroundNotification();
            } else if (getActionRefresh().equals(action)) {
                refreshNotification();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true to stopForeground also removes the notification.
        stopForeground(true);
    }

    private void showNotification(String msg, String title, String coverPath, String coverUrl, final int status, Bundle bundle) {
        // The cover is requested as a 48 dp square converted to pixels, for example 144 px at
        // density 3.0.
        int width = Util.dipToPixelRounded(this, 48);
        int height = Util.dipToPixelRounded(this, 48);
        Intent intent = new Intent();
        intent.setClass(this, getActivityClass());
        // The start intent's extras are forwarded so the opened activity receives the same title,
        // cover and status. Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent.
        intent.putExtras(bundle);
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 安卓7.0及以上使用系统媒体样式
        if (!isActionsSupported() && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Notification.Builder notificationBuilder = new Notification.Builder(this).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId()).setContentTitle(title).setContentText(msg).setAutoCancel(false).setOngoing(true).setActions(getPauseAction(), getCloseAction()).setContentIntent(contentIntent).setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1)).setColor(Color.parseColor("#FFFFFF"));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(PushNotificationChannels.ensureChannel(2));
            }
            notification = notificationBuilder.build();
        } else {
            // 创建RemoteViews用于更新
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
            // 为remoteViews的播放按钮添加事件
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getActionPauseToggle()), PendingIntent.FLAG_UPDATE_CURRENT));
            // 为remoteViews的退出按钮添加事件
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getActionClose()), PendingIntent.FLAG_UPDATE_CURRENT));
            // 上面的按钮和文字是写在自定义view里面的，但是图标和文字是动态设定的
            remoteViews.setTextViewText(R.id.tex_notification_titile, title);
            remoteViews.setTextViewText(R.id.tex_notification_msg, msg);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(Util.getNotificationIconId()).setContentTitle(title).setContentText(msg).setContent(remoteViews).setOngoing(true).setAutoCancel(false).setContentIntent(contentIntent).setChannelId(PushNotificationChannels.ensureChannel(2));
            notification = builder.build();
            // Applies text colors for the listed device models and places the tinted pause and
            // exit icons before the first updateNotification posts the notification.
            applyThemeToViews(remoteViews);
            // The cover loads asynchronously. On a valid bitmap it is set on the layout, and
            // updateNotification runs with refresh true so the notification is reposted even if
            // the play state has not changed. Errors and invalid bitmaps leave the layout's
            // default cover.
            VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (BitmapUtil.isInvalid(response.mBitmap)) {
                        return;
                    }
                    if (remoteViews != null) {
                        remoteViews.setImageViewBitmap(R.id.img_notification_cover, response.mBitmap);
                        updateNotification(status, true);
                    }
                }
            }, width, height);
        }
        //更新通知栏
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // onStartCommand reset isPlaying to false. A STATE_PLAYING status therefore differs and
        // triggers a post. With any other status both values are false and refresh is false, so
        // nothing is posted until the status changes or the cover arrives.
        updateNotification(status, false);
    }

    /**
     * Posts the notification only when the playing state flips or refresh is true. For example,
     * isPlaying false with status STATE_PLAYING makes play true: the icon becomes pause and
     * startForeground runs. A second STATE_PLAYING call then changes nothing.
     */
    private void updateNotification(int status, boolean refresh) {
        // 先停四十毫秒再走后面的逻辑
        try {
            // Every update waits 40 ms on the calling thread before anything else runs.
            Thread.sleep(40);
        } catch (Exception e) {
        }

        boolean play = false;
        // Nothing is posted before showNotification has built all three objects, or after a stop
        // has cleared notificationShown.
        if (notificationManager == null || contentIntent == null || notification == null || !notificationShown) {
            return;
        }
        if (status == PlaybackState.STATE_PLAYING) {
            play = true;
        }
        if (isPlaying != play || refresh) {
            isPlaying = play;
            // 安卓7.0及以上使用系统媒体样式
            if (!isActionsSupported() && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                if (notification.actions != null) {
                    // Index 0 is the slot filled with the pause action in showNotification.
                    notification.actions[0] = status == PlaybackState.STATE_PLAYING ? getPauseAction() : getPlayAction();
                }
            } else {
                if (status == PlaybackState.STATE_PLAYING) {
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedIcon(R.drawable.img_tts_notification_pause));
                } else {
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedIcon(R.drawable.img_tts_notification_play));
                }
            }
            // startForeground runs only if this subclass still owns the static currentId, so a
            // service that has been replaced cannot put its notification back. Exceptions are
            // printed and swallowed.
            synchronized (AudioNotificationServiceBase.this) {
                try {
                    if (getCurrentId() == currentId) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 刷新通知栏，不调整播放状态
    private void refreshNotification() {
        // Takes the wake and Wi-Fi locks, then reposts the existing notification unchanged,
        // without touching the play/pause icon.
        acquireLocks(APP.getAppContext());
        if (getCurrentId() == currentId && notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void stopForegroundNotification() {
        // The locks are released before the service leaves the foreground, and any exception from
        // stopForeground is ignored.
        releaseLocks();
        try {
            super.stopForeground(true);
        } catch (Exception e) {
        }
    }

    // 退出播放，停止服务
    private void stopPlaybackService() {
        stopForegroundNotification();
        stopSelf();
    }

    /**
     * Below API 24 this returns null. The broadcast action is the package name plus the subclass's
     * toggle string, and play and pause share that broadcast, differing only in icon and label.
     */
    private Notification.Action getPlayAction() {
        if (playAction == null && Build.VERSION.SDK_INT >= 24) {
            playAction = new Notification.Action(R.drawable.play, "Play", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getActionPauseToggle()), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return playAction;
    }

    private Notification.Action getPauseAction() {
        if (pauseAction == null && Build.VERSION.SDK_INT >= 24) {
            pauseAction = new Notification.Action(R.drawable.pause, "Pause", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getActionPauseToggle()), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return pauseAction;
    }

    private Notification.Action getCloseAction() {
        if (closeAction == null && Build.VERSION.SDK_INT >= 24) {
            // Builds the close action lazily. It broadcasts the package name plus the subclass's
            // close string.
            closeAction = new Notification.Action(R.drawable.notification_close, "Close", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getActionClose()), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return closeAction;
    }

    /**
     * 保持CPU唤醒和wifi连接
     */
    public synchronized void acquireLocks(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Each lock is created once and kept in its field; the isHeld checks make repeated calls
        // do nothing. The Wi-Fi lock is requested from the application context in high-performance
        // mode.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zyWakeLock");
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (wifiLock == null) {
            wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zyTrPlayWifiLock");
        }
        if (wifiLock != null) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    /**
     * 释放wifi锁和唤醒锁
     */
    public synchronized void releaseLocks() {
        // Each lock is released only if it is held, and its field is then cleared so the next
        // acquireLocks creates a fresh one.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Builds the tint list on the first call, then renders the drawable into a Bitmap, because the
     * RemoteViews buttons here receive bitmaps.
     */
    public static Bitmap getTintedIcon(int resId) {
        if (tintColorList == null) {
            tintColorList = createTintColorList();
        }
        Drawable d = ContextCompat.getDrawable(APP.getAppContext(), resId);
        Drawable wrappedDrawable = DrawableCompat.wrap(d).mutate();
        DrawableCompat.setTintList(wrappedDrawable, tintColorList);
        return BitmapUtil.drawableToBitmap(d);
    }

    private static ColorStateList createTintColorList() {
        ColorStateList list = null;
        // White is used for the listed device models. Otherwise the color is the textColor of the
        // NotificationInfo style on API 19 and lower, or of NotificationTitle on later versions.
        if (needWhiteText) {
            list = ColorStateList.valueOf(Color.WHITE);
        } else {
            if (Build.VERSION.SDK_INT <= 19) {
                list = getThemeTextColor(false);
            } else {
                list = getThemeTextColor(true);
            }
        }
        return list;
    }

    /**
     * 对一些机型特殊处理，遵循用户主题设置
     */
    public static void applyThemeToViews(RemoteViews views) {
        // needWhiteText is recomputed on every call. It only affects icons if this runs before the
        // first getTintedIcon call, because the tint list is cached; here it is set just before
        // this method's own getTintedIcon calls.
        needWhiteText = isSpecialModel();
        if (views != null) {
            if (needWhiteText) {
                titleColor = Color.WHITE;
                messageColor = Color.WHITE;
                views.setTextColor(R.id.tex_notification_titile, titleColor);
                views.setTextColor(R.id.tex_notification_msg, messageColor);
            }
            // 图片
            views.setImageViewBitmap(R.id.btn_notification_play, AudioNotificationServiceBase.getTintedIcon(R.drawable.img_tts_notification_pause));
            views.setImageViewBitmap(R.id.btn_notification_exit, AudioNotificationServiceBase.getTintedIcon(R.drawable.img_tts_notification_exit));
        }
    }

    private static ColorStateList getThemeTextColor(boolean isTitle) {
        // Reads only android:textColor from the chosen style and recycles the TypedArray after
        // reading it.
        final TypedArray ta = APP.getAppContext().getTheme().obtainStyledAttributes((isTitle ? R.style.NotificationTitle
                : R.style.NotificationInfo), new int[]{android.R.attr.textColor});
        ColorStateList result = ta.getColorStateList(0);
        ta.recycle();
        return result;
    }

    /**
     * 这些特殊的机型，通知栏字体用白色
     */
    private static final boolean isSpecialModel() {
        // The model is upper-cased and compared exactly with each entry. For example, "oppo a33"
        // matches, but "OPPO A33f" does not.
        String[] specialModelArray = {"OPPO A33", "MI NOTE 2"};
        boolean isSpecialModel = false;
        String model = DeviceInfor.mModelNumber;
        if (!TextUtils.isEmpty(model)) {
            model = model.toUpperCase();
            for (String m : specialModelArray) {
                if (TextUtils.equals(model, m)) {
                    isSpecialModel = true;
                    break;
                }
            }
        }
        return isSpecialModel;
    }

    /**
     * Must be distinct for each subclass, because ownership of the shared notification is decided
     * by comparing it with the static currentId.
     */
    public abstract int getCurrentId();

    public abstract String getActionStart();

    public abstract String getActionUpdateStatus();

    public abstract String getActionStop();

    public static boolean isActionsSupported() {
        // 添加一个是否使用remotview的开关，用于调试
        return true;
    }

    public abstract Class getActivityClass();

    public abstract String getActionPauseToggle();

    public abstract String getActionStopForeground();

    public abstract String getActionRefresh();

    public abstract String getActionClose();

}
