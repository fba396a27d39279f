/*
 * Static settings and factories for log uploading. The timeout, upload URL, size limit and enable
 * flag are persisted through SPHelper, and the URL and size are also cached in static fields.
 * uploadMonitorLogs runs on a named background thread: it may first report storage information
 * from a config file, then builds an uploader carrying the user name and uploads. Any exception
 * goes to ErrorReporter with the uploader's URL. createErrUploader builds a separate uploader for
 * network errors, whose log directory is emptied after a successful upload.
 */
package monitor;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import neterror.ErrorReporter;
import logupload.TopicNames;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 监控上传。<br>
 * <p>
 * 包括空间检测和网络错误日志上传
 */
public class MonitorUploader {


    /**
     * 超时时间
     */
    public static final int TIMEOUT_DEFAULT = 0;

    /**
     * 监控文件系统
     */
    public static final int TYPE_FILE = 1;

    /**
     * 监控网络
     */
    public static final int TYPE_NETWORK = 1 << 1;

    /**
     * 监控网络错误上传
     */
    public static final int TYPE_CRASH = 3;

    public static final String EMPTY = "";

    /**
     * 默认的日志大小，100kB
     */
    public static final int DEFAULT_MAX_SIZE = 100 << 10;

    /**
     * Cache of the upload address; empty until setUploadUrl or the first getUploadUrl fills it.
     */
    public static String uploadUrl;

    /**
     * 上传日志大小上限
     */
    public static int maxSize;

    /**
     * 内部配置文件
     */
    public static final String MONITOR_CONFIG_FILE = "inner_monitor_config.txt";


    /**
     * 自定义监控配置
     */
    @SuppressLint("SdCardPath")
    public static final String CUSTOM_CONFIG_PATH = "/sdcard/monitor.conf";

    public static final String UPLOAD_THREAD_NAME = "Thread_MonitorUpload";


    public static final String KEY_TIMEOUT = "mt_channel_err_timeout";
    public static final String KEY_UPLOAD_URL = "mt_channel_err_upload_url";
    public static final String KEY_MAX_SIZE = "mt_channel_err_maxsize";
    public static final String KEY_UPLOAD_ENABLE = "mt_channel_err_upload_enable";
    public static final String DEFAULT_UPLOAD_URL = URL.URL_LOG_AGENT;

    /**
     * 设置http通道超时时间
     *
     * @param t t
     */
    public static void setTimeout(long t) {
        // Applies the value to TimeoutConfig immediately and persists it so getTimeout returns it
        // later.
        TimeoutConfig.setTimeout(t);
        SPHelper.getInstance().setLong(KEY_TIMEOUT, t);
    }

    protected static long getTimeout() {
        // Returns 0 when no timeout was ever stored.
        return SPHelper.getInstance().getLong(KEY_TIMEOUT, TIMEOUT_DEFAULT);
    }

    /**
     * 设置上传地址
     *
     * @param url url
     */
    public static void setUploadUrl(String url) {
        // A null or empty URL is ignored, so the previous address stays in effect.
        if (!TextUtils.isEmpty(url)) {
            uploadUrl = url;
            SPHelper.getInstance().setString(KEY_UPLOAD_URL, url);
        }
    }

    protected static String getUploadUrl() {
        // Reads the preference only while the cache is empty, falling back to DEFAULT_UPLOAD_URL.
        if (TextUtils.isEmpty(uploadUrl)) {
            uploadUrl = SPHelper.getInstance().getString(KEY_UPLOAD_URL, DEFAULT_UPLOAD_URL);
        }
        return uploadUrl;
    }

    /**
     * 设置通道日志最大值
     *
     * @param size size
     */
    public static void setMaxSize(int size) {
        // Zero or negative sizes are ignored.
        if (size > 0) {
            maxSize = size;
            SPHelper.getInstance().setInt(KEY_MAX_SIZE, maxSize);
        }
    }

    public static int getMaxSize() {
        // A value of zero or less means nothing is loaded yet; it then reads the preference or
        // DEFAULT_MAX_SIZE, which is 102400 bytes.
        if (maxSize <= 0) {
            maxSize = SPHelper.getInstance().getInt(KEY_MAX_SIZE, DEFAULT_MAX_SIZE);
        }
        return maxSize;
    }

    protected static boolean isUploadEnabled() {
        // Uploading is off unless setUploadEnabled(true) was stored.
        return SPHelper.getInstance().getBoolean(KEY_UPLOAD_ENABLE, false);
    }

    /**
     * 设置是否启用上传，默认值 false
     *
     * @param enable enable
     */
    public static void setUploadEnabled(boolean enable) {
        SPHelper.getInstance().setBoolean(KEY_UPLOAD_ENABLE, enable);
    }

    /**
     * 上传存储监控的日志
     *
     * @param monitorFileSystem monitorFileSystem
     */
    public static final void uploadMonitorLogs(final boolean monitorFileSystem) {
        // Work runs off the calling thread, so the method returns before anything is read or
        // uploaded.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                LogUploader u = null;
                try {
                    if (monitorFileSystem) {
                        FileScanReporter env = new FileScanReporter();
                        String userFilePath = CUSTOM_CONFIG_PATH;
                        String configStr;
                        InputStream inputStream;
                        // A config file at CUSTOM_CONFIG_PATH takes precedence over the bundled
                        // asset.
                        if (FILE.isExist(userFilePath)) {
                            inputStream = new FileInputStream(userFilePath);
                        } else {
                            AssetManager assetMgr = APP.getAppContext().getAssets();
                            inputStream = assetMgr.open(MONITOR_CONFIG_FILE);
                        }
                        configStr = Util.readString(inputStream);
                        env.reportSpaceInfo(configStr);
                    }
                    // Builds the metadata by string concatenation, e.g. user name abc gives
                    // {"user_id":"abc"}.
                    String userMetaData = "{\"user_id\":\"" + Account.getInstance().getUserName() + "\"}";
                    u = createUploader(userMetaData);
                    u.upload();
                } catch (Exception e) {
                    // If the failure happens before createUploader returns, the error is reported
                    // with an empty URL.
                    String url = EMPTY;
                    if (u != null) {
                        url = u.getUploadUrl();
                    }
                    ErrorReporter.getInstance().report(url, e, TIMEOUT_DEFAULT);
                }
            }
        });
        t.setName(UPLOAD_THREAD_NAME);
        t.start();
    }

    @SuppressWarnings("boxing")
    private static final Bundle buildConfigBundle(String metaData) {
        Bundle config = new Bundle();
        config.putString("metaData", metaData);
        config.putBoolean("compress", true);
        config.putBoolean("encrypt", true);
        config.putInt("maxFiles", 2);

        return config;
    }

    /**
     * Config for the error uploader: no metadata, maxFiles 3, and maxSize taken from getMaxSize.
     */
    private static final Bundle buildErrBundle() {
        Bundle config = new Bundle();
        config.putBoolean("compress", true);
        config.putBoolean("encrypt", true);
        config.putInt("maxFiles", 3);
        config.putInt("maxSize", getMaxSize());
        return config;
    }

    public static final LogUploader createUploader(String metaData) {
        // Always posts to URL.URL_LOG_AGENT; setUploadUrl does not affect this uploader.
        LogUploader u = new LogUploader(PATH.getMonitorLogPath(), EMPTY, URL.URL_LOG_AGENT, TopicNames.USER_FEEDBACK_TOPIC);
        u.setListener(new LogUploader.UploadListener() {

            // The queue handler is fetched once, when the listener is created, and may be null.
            LogWriterThread queueHandler = APP.getMonitorQueueHandler();

            @Override
            public void onUploadStart(LogUploader u) {
                if (queueHandler != null) {
                    // Flushes pending log writes before the upload starts; onIdle runs after it
                    // ends, whether or not it succeeded.
                    queueHandler.flush();
                }
            }

            @Override
            public void onUploadFinish(LogUploader u, boolean success) {
                if (queueHandler != null) {
                    queueHandler.onIdle();
                }
            }

        });

        Bundle config = buildConfigBundle(metaData);
        u.readConfig(config);

        return u;
    }

    public static final LogUploader createErrUploader() {
        LogUploader l = null;
        try {
            // Uses getUploadUrl, so an address set through setUploadUrl applies here.
            l = new LogUploader(PATH.getMonitorHttpChannelErrLogPath(), EMPTY, getUploadUrl(), TopicNames.NETWORKING_EXCEPTION_TOPIC);
            l.setListener(new LogUploader.UploadListener() {

                @Override
                public void onUploadStart(LogUploader u) {
                }

                @Override
                public void onUploadFinish(LogUploader u, boolean success) {
                    if (success) {
                        // 上传成功删除文件
                        FILE.deleteFilesInDirectory(PATH.getMonitorHttpChannelErrLogPath());
                    }
                }
            });

            Bundle config = buildErrBundle();
            l.readConfig(config);
        } catch (Throwable t) {

            // Any failure is printed and null is returned, so callers must check the result.
            t.printStackTrace();
        }
        return l;
    }

}
