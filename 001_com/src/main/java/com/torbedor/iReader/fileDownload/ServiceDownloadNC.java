/*
 * Background Android service that keeps one ongoing notification summarising active downloads. It
 * listens for two broadcast actions carrying a filePath extra: the add action looks the path up in
 * FileDownloadManager and keeps or drops the entry by its status, and the cancel action drops it.
 * DownloadNotifier holds the status-1 entries and redraws the notification at most once per 500
 * ms, cancelling it when no entries remain. The receiver is registered in onCreate and
 * unregistered in onDestroy, which also clears the notification.
 */
package com.torbedor.iReader.fileDownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.PushNotificationChannels;
import com.torbedor.iReader.tools.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceDownloadNC extends Service{

    public static final String ACTION_ADD_DOWNLOAD = "com.torbedor.iReader.download.add";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.torbedor.iReader.download.cancel";

    private NotificationManager notificationManager;
    private DownloadNotifier notifier;
    private static final String NOTIFICATION_TAG = "downloadNFC";
    private DownloadReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that hands back this service instance for in-process
        // callers.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifier = new DownloadNotifier();
        registerDownloadReceiver();
        // Removes any notification already posted under this tag and id before tracking starts.
        cancelNotification();//初始化
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering fails if registerDownloadReceiver could not register; the exception is
            // only printed.
            unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        cancelNotification();
    }

    private void registerDownloadReceiver() {
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ADD_DOWNLOAD);
        filter.addAction(ACTION_CANCEL_DOWNLOAD);
        try {
            registerReceiver(receiver, filter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class LocalBinder extends Binder
    {

        public ServiceDownloadNC getService()
        {
            return ServiceDownloadNC.this;
        }
    }

    private class DownloadNotifier{
        /**
         * Used together with NOTIFICATION_TAG, so notify and cancel must both pass the same tag
         * and id.
         */
        private static final int NOTIFICATION_ID = 7500003;
        /**
         * Keyed by filePathName; putEntry keeps only status-1 entries here.
         */
        private LinkedHashMap<String, FileDownloadInfor> pendingDownloads;
        /**
         * Starts at 0, so the first refresh passes the 500 ms check.
         */
        private long lastUpdateTime;

        private Notification notification;
        private PendingIntent contentIntent;

        private DownloadNotifier()
        {
            pendingDownloads = new LinkedHashMap<String, FileDownloadInfor>();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri uriMark = Uri.parse("local://download/notification");
            intent.setData(uriMark);
            notification = new Notification();
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.contentIntent = contentIntent;
            notification.icon = R.drawable.ic_dlg;
        }

        /**
         * Refreshes even when the path was not tracked; with no entries left the notification is
         * cancelled immediately, without the 500 ms throttle.
         */
        private void removeEntry(String filePath)
        {
            if (pendingDownloads.containsKey(filePath))
            {
                pendingDownloads.remove(filePath);
            }
            refreshNotification();
        }

        private void putEntry(FileDownloadInfor downloadInfo)
        {
            if (downloadInfo == null
                    || downloadInfo.mFileInforExt == null
                    || downloadInfo.mFileInforExt == null) {
                return;
            }
            int downloadStatus = downloadInfo.mDownload_INFO.downloadStatus;
            String filePathName = downloadInfo.mDownload_INFO.filePathName;
            // Removing first and re-adding only at status 1 drops entries that left status 1 and
            // moves an updated entry to the end of the order.
            pendingDownloads.remove(filePathName);
            if (downloadStatus == 1)
            {
                pendingDownloads.put(filePathName, downloadInfo);
            }
            refreshNotification();

        }

        private void refreshNotification() {
            if (pendingDownloads == null
                    || pendingDownloads.isEmpty()) {
                cancelNotification();
                return;
            }
            long now = SystemClock.elapsedRealtime();

            // Updates closer than 500 ms to the last drawn one are dropped: calls at 0, 200 and
            // 600 ms draw at 0 and 600, and the latest progress is not shown until another call
            // arrives.
            if (now - lastUpdateTime >= 500) {
                String contentTitle = "";
                String contentNonIdnt = "点击进入查看下载详情";
                // Two or more entries show a count; a single entry shows its name and percentage.
                if (pendingDownloads.size() > 1) {
                    contentTitle = "共有 " + pendingDownloads.size() + " 个任务正在下载";
                } else if (pendingDownloads.size() == 1){
                    Iterator it = pendingDownloads.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String,FileDownloadInfor> entry = (Map.Entry)it.next();
                        FileDownloadInfor value = entry.getValue();
                        if (value.mDownload_INFO.downloadStatus == 4) {
                            contentTitle = "下载完成";
                            notification.flags &= ~Notification.FLAG_NO_CLEAR;
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        } else {
                            contentTitle = value.mShowName+" 正在下载";
                            contentNonIdnt = APP.getString(R.string.download_progress)+value.mDownload_INFO.mPercentage+"%";
                        }
                        break;
                    }
                }
                lastUpdateTime = now;
                // The builder replaces the notification object, with auto-cancel off and a channel
                // from PushNotificationChannels.
                notification = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_dlg)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(false)
                        .setContentTitle(contentTitle)
                        .setContentText(contentNonIdnt)
                        .setWhen(System.currentTimeMillis())
                        .setChannelId(PushNotificationChannels.ensureChannel(3))
                        .build();
                notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);

            }
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // getProperty returns null for an unknown or empty path, and updateNotification
            // ignores null, so such broadcasts change nothing.
            if (action.equals(ACTION_ADD_DOWNLOAD)) {
                String filepath = intent.getStringExtra("filePath");
                FileDownloadInfor property =  FileDownloadManager.getInstance().getProperty(filepath);
                updateNotification(property);
            }else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                String filepath = intent.getStringExtra("filePath");
                removeNotification(filepath);
            }
        }
    }

    private void cancelNotification() {
        // Any Throwable from the cancel call is printed and swallowed.
        try {
            notificationManager.cancel(NOTIFICATION_TAG, DownloadNotifier.NOTIFICATION_ID);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void updateNotification(FileDownloadInfor downloadInfo) {
        if (downloadInfo != null) {
            notifier.putEntry(downloadInfo);
        }
    }
    private void removeNotification(String filePath) {
        // An empty path is ignored, leaving the notification unchanged.
        if (!StringUtil.isEmpty(filePath)) {
            notifier.removeEntry(filePath);
        }
    }
}
