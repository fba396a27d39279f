/*
 * Asks the user in a dialog whether to upload an error report, and blocks the calling thread until
 * the dialog answers. It then hands the report to ZipReporter's upload. If the user confirms while
 * a network is present, an indeterminate progress notification is posted. The class registers
 * itself as the upload listener, so either upload outcome cancels that notification.
 */
package com.torbedor.report.report;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.thirdplatform.push.PushNotificationChannels;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import report.core.BaseReport;

/**
 * 异常弹框并且上报<br>
 * 异常弹框，确定上报后，通知栏显示进度条，上报后，输出log
 */
public class ErrorUploadReporter extends ZipReporter implements
        ZipReporter.UploadListener {

    /**
     * One id is used by notify and by both cancel calls, so they all address the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 777;
    private static final String DEFAULT_TIP = APP
            .getString(R.string.report_error_default_tip);
    /**
     * Monitor that the reporting thread waits on and that the dialog callback notifies.
     */
    private Object lock = new Object();
    /**
     * Written by the dialog callback and read by the waiting thread after the wait ends. It
     * becomes true only on confirm with a network present. ReporterFactory builds a fresh instance
     * per report, so it otherwise stays false.
     */
    private boolean uploadConfirmed;
    /**
     * Set only on the confirm path, so the listener callbacks skip cancel when no notification was
     * attempted.
     */
    private NotificationManager notificationManager;

    @Override
    public void report(final BaseReport collector) {
        // Registered before any upload, so ZipReporter's success and failure paths call back into
        // this instance.
        setListener(this);
        // The dialog is posted to APP.getCurrHandler with a 1000 ms delay, while the current
        // thread goes on to wait.
        APP.getCurrHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                APP.showDialog(APP.getString(R.string.upload_file), collector
                        .getUserMessage() + DEFAULT_TIP, R.array.upload_error_btn,
                        new IDefaultFooterListener() {

                            @SuppressLint("InlinedApi")
                            @Override
                            public void onEvent(int what, Object data) {
                                // Event code 11 counts as confirm; any other code is handled as
                                // cancel.
                                boolean ok = what == 11;
                                if (ok) {
                                    // 弹进度条
                                    if (Device.getNetType() != -1) {
                                        uploadConfirmed = true;
                                        try {
                                            notificationManager = (NotificationManager) APP
                                                    .getAppContext()
                                                    .getSystemService(
                                                            Context.NOTIFICATION_SERVICE);
                                            // setProgress(0, 0, true) shows an indeterminate bar;
                                            // there is no percentage to report.
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                                    APP.getAppContext());
                                            builder.setContentTitle(
                                                    APP.getString(R.string.report_error_upload_tip))
                                                    .setSmallIcon(
                                                            R.drawable.upload_to_cloud)
                                                    .setPriority(Notification.PRIORITY_MIN)
                                                    .setProgress(0, 0, true)
                                                    .setAutoCancel(true)
                                                    .setTicker(APP
                                                            .getString(R.string.report_error_upload_tick))
                                                    .setChannelId(
                                                            PushNotificationChannels.ensureChannel(3));
                                            notificationManager.notify(
                                                    NOTIFICATION_ID,
                                                    builder.build());
                                        } catch (Exception e) {
                                            // A failure to post the notification is only printed.
                                            // uploadConfirmed is already true, so the upload still
                                            // goes ahead.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        APP.showToast(APP
                                                .getString(R.string.report_upload_no_net));
                                    }
                                } else {
                                    // 取消上报
                                    uploadConfirmed = false;
                                }
                                // Reached on every answer (confirm, no network or cancel), so the
                                // waiting thread is released in each case.
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }, false);
            }
        }, 1000);
        // This blocks the thread that called report. If that thread were the one behind
        // APP.getCurrHandler, the posted dialog could not run while it waits.
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (uploadConfirmed) {
            // ZipReporter.upload runs here on the reporting thread, not on the dialog's thread.
            upload(collector);
        }
    }

    @Override
    public void onUploadSuccess() {
        // Both outcomes only remove the progress notification; ZipReporter shows any failure
        // toast.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onUploadFailure() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
