/*
 * Runs ad network work outside the caller. onStartCommand picks the job from the intent action:
 * downloading a resource file, fetching the schedule, or posting a report log. Every request calls
 * beginTask before it starts and endTask when its listener reports failure or completion. A
 * handler check repeats every 30 seconds and, once that count reaches zero, stops the service and
 * exits the process. Downloads run on a single-thread executor and record their temp paths so the
 * same file is not fetched twice at once. Schedule replies are either saved directly or, when the
 * server points to another URL, fetched from there first, and each save is announced with a
 * broadcast.
 */
package com.torbedor.ad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import app.network.LoggingNetwork;

import app.util.CacheDirs;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.Logger;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.NetworkState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * AdService
 * 
 * <p>
 * Handle the time consuming works
 * </p>
 */
public class AdService extends Service {

    /**
     * Constants
     */
    private static final int DEFAULT_RETRY = 3;
    /**
     * Delay between idle checks: 30 * 1000 ms is 30 seconds.
     */
    private static final int CHECK_DELAY = 30 * 1000;
    private static final int MSG_CHECK = 10000;

    ExecutorService executor = Executors.newSingleThreadExecutor(); // thread

    /**
     * Fields
     */
    private int activeTasks; // active async tasks
    private Handler handler;
    private NetworkState networkInfo;
    /**
     * Temp paths of downloads in progress. Only the synchronized helpers below touch it, because
     * both the executor thread and the main thread use it.
     */
    private List<String> tmpFiles = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // init sub modules
        initSdk();
        initNetwork();
        // The handler must exist before scheduleCheck posts to it.
        initHandler();
        scheduleCheck();

        Logger.info("LOG", "AdService create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. Unknown or missing actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.torbedor.ad.download.resource")) {
                    downloadResource(intent);
                } else if (action.equals("com.torbedor.ad.update.adschedule")) {
                    updateSchedule(intent);
                } else if (action.equals("com.torbedor.ad.report.log")) {
                    reportLog(intent);
                }
            }
        }
        // Asks the system to recreate the service if it is killed, which is why a null intent is
        // handled above.
        return START_STICKY;
    }

    private void downloadResource(Intent intent) {
        // Type defaults to 0 when the extra is missing. Type and URL together give the cache path,
        // and the temp file sits beside it with a .tmp suffix.
        final int resType = intent.getIntExtra("type", 0);
        final String resUrl = intent.getStringExtra("url");

        if (TextUtils.isEmpty(resUrl))
            return;

        final String file = DeviceUtils.getCachePath(resUrl, resType);
        final String tmpFile = file + ".tmp";

        // already downloading or downloaded, skip
        if (containsTmpFile(tmpFile) || new File(file).exists()) {
            return;
        }

        // Because the job is queued, the same check runs again inside it. Another job for this URL
        // may have started or finished while this one waited.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // already downloading or downloaded, skip
                if (containsTmpFile(tmpFile) || new File(file).exists()) {
                    return;
                }

                LoggingNetwork channel = new LoggingNetwork(networkInfo);
                channel.setEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpClientBase httpClient, int action, Object params) {
                        switch (action) {
                            case 0: // failed
                                endTask();
                                removeTmpFile(tmpFile);
                                break;
                            case 7: // download finished

                                Logger.info("LOG", "downloaded ad file res");
                                // rename from tmp file to file
                                if (FileUtils.isExistingFile(tmpFile)) {
                                    // The final file appears only through this rename. If the temp
                                    // file is missing, nothing is cached and a later call tries
                                    // again.
                                    FileUtils.renameFile(tmpFile, file);
                                }

                                endTask();
                                removeTmpFile(tmpFile);
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Both the count and the temp path are recorded before the download starts, so the
                // idle check and the duplicate check see it at once. The failure and finish
                // branches undo both.
                beginTask();
                addTmpFile(tmpFile);
                channel.downloadFile(resUrl, tmpFile);

            }

        });
    }

    private void updateSchedule(Intent intent) {
        String adScheduleUrl = intent.getStringExtra("url");
        byte[] postData = intent.getByteArrayExtra("data");
        if (TextUtils.isEmpty(adScheduleUrl))
            return;

        // The path is resolved now, and the listener and any follow-up fetch write to this same
        // file.
        final String file = DeviceUtils.getSchedulePath(getApplicationContext());

        LoggingNetwork channel = new LoggingNetwork(networkInfo);
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int action, Object params) {
                switch (action) {
                    case 0: // failed
                        endTask();
                        break;
                    case 5: // response received

                        // received schedule
                        String content = (String) params;
                        handleSchedule(content, file);
                        endTask();
                        break;
                    default:
                        break;
                }
            }

        });
        beginTask();
        channel.postBytes(adScheduleUrl, postData);
    }

    private void reportLog(Intent intent) {

        // Defaults to 3 attempts. AdManager.reportLog sets no max_retry, so its reports always get
        // 3.
        int maxRetry = intent.getIntExtra("max_retry", DEFAULT_RETRY);
        final String reportUrl = intent.getStringExtra("url");
        final byte[] reportData = intent.getByteArrayExtra("data");
        // skip when the network type is reported as -1
        if (TextUtils.isEmpty(reportUrl) || networkInfo.getNetworkType() == -1) {
            return;
        }
        postReport(reportUrl, reportData, maxRetry);
    }

    /**
     * On failure a new attempt with one fewer retry is counted before the failed one is ended, so
     * the count never drops to zero between attempts. Starting at 3, the post is tried at most
     * three times, and at 0 nothing is sent or counted.
     */
    private void postReport(final String reportUrl, final byte[] reportData, final int leftRetry) {
        if (leftRetry > 0) {
            LoggingNetwork channel = new LoggingNetwork(networkInfo);
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase httpClient, int action, Object params) {
                    switch (action) {
                        case 0: // failed, retry
                            postReport(reportUrl, reportData, leftRetry - 1);
                            endTask();
                            break;
                        case 5: // response received
                            Logger.info("LOG", "report log success");
                            endTask();
                            break;
                        default:
                            break;
                    }
                }

            });
            beginTask();
            if (reportData != null) {
                channel.postBytes(reportUrl, reportData);
            } else {
                // When there is no body, the report URL is fetched with get2 instead of being
                // posted.
                channel.get2(reportUrl);
            }

        }
    }

    private void initSdk() {
        CacheDirs.init(this);
    }

    private void initNetwork() {
        networkInfo = new NetworkState() {

            @Override
            public int getNetworkType() {
                // The network type is read fresh on every call rather than stored.
                return DeviceUtils.getNetworkType(getApplicationContext());
            }
        };
    }

    private void initHandler() {
        // Created in onCreate on the main thread, so this handler and its checks run on the main
        // looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_CHECK:
                        // At zero or below, the service stops and the whole process ends.
                        // Otherwise the check is scheduled again.
                        int activieCount = activeTasks;
                        if (activieCount <= 0) {
                            // no active connection, close service

                            stopSelf();

                            // kill the process
                            System.exit(0);
                        } else {
                            // still dealing with other works
                            scheduleCheck();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void scheduleCheck() {
        // check later if there are active tasks, if not, exit
        handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_DELAY);
    }

    /**
     * The reply must have code 0 and a body. Route 0 saves the whole reply as the schedule. Route
     * 1 treats body.data as a URL and saves that URL's response instead. Any other code or route,
     * or any JSON error, saves nothing.
     */
    private void handleSchedule(String content, final String file) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(content);

            int code = obj.getInt("code");
            if (code == 0) {

                JSONObject body = obj.getJSONObject("body");
                if (body != null) {

                    int route = body.getInt("route");
                    Logger.info("LOG", "route:" + route);
                    if (route == 0) {

                        // The whole reply is written, envelope included, not only the body object.
                        saveSchedule(content, file);

                    } else if (route == 1) {

                        String url = body.getString("data");
                        if (!TextUtils.isEmpty(url)) {

                            LoggingNetwork channel = new LoggingNetwork(networkInfo);
                            channel.setEventListener(new HttpEventListener() {
                                @Override
                                public void onHttpEvent(HttpClientBase httpClient, int action, Object params) {
                                    switch (action) {
                                        case 0: // failed
                                            endTask();
                                            break;
                                        case 5: // response received
                                            saveSchedule((String) params, file);
                                            endTask();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            // The nested fetch is counted before the outer request calls endTask,
                            // so the count stays above zero while the second fetch runs.
                            beginTask();
                            channel.get2(url);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void saveSchedule(String newSchedule, String file) {
        try {
            Logger.debug("LOG", "newSchedule:" + newSchedule);
            FileUtils.writeBytesToFile(newSchedule.getBytes("utf-8"), file);
            // The broadcast is sent only after the write returns without throwing.
            sendBroadcast(new Intent("com.torbedor.ad.schedule.updated"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because downloads call this from the executor thread while other requests call
     * it from the main thread.
     */
    private synchronized void beginTask() {
        activeTasks++;
    }

    private synchronized void endTask() {
        activeTasks--;
    }

    private synchronized void addTmpFile(String path) {
        tmpFiles.add(path);
    }

    private synchronized void removeTmpFile(String path) {
        tmpFiles.remove(path);
    }

    private synchronized boolean containsTmpFile(String path) {
        return tmpFiles.contains(path);
    }
}
