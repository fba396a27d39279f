/*
 * Buffers behavior events in memory and appends them as text lines to a cache file named
 * mob_analysis.sjbd, under the configured log path or, when none is set, BEvent.sLogPath. addEvent
 * stamps each event with a serial number, queues it, then calls flushToFile, which writes only
 * once the queue reaches the cache size or a flush is forced. Before appending, a cache file over
 * 100 KiB is renamed to a uniquely named backup, a fresh file is started and an upload is
 * triggered through BEvent. addEvent is synchronized, but flushToFile is public and takes no lock
 * of its own.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONObject;

public class EventQueue {

    /**
     * Queue length that triggers a write when there is no config to supply its own cache size.
     */
    private static final int DEFAULT_CACHE_SIZE = 10;
    /**
     * The size check runs before the batch is appended, so a file can end a flush larger than this
     * and is only rotated on the next flush.
     */
    private static final int MAX_FILE_SIZE = 100 * 1024; // 102400
    private Queue<BaseEvent> eventQueue = new LinkedList<>();
    private EventConfig config;
    //流水号
    private int eventCount;

    public EventQueue() {
    }

    public EventQueue(EventConfig config) {
        this.config = config;
    }

    /**
     * Never forces a write, so the event stays in memory until the queue reaches the cache size.
     */
    public void add(BaseEvent event) {
        addEvent(event, false);
    }

    /**
     * A SessionEvent resets the counter to 0 and every other event increments it, so the sequence
     * session, click, click gets serial numbers 0, 1, 2.
     */
    public synchronized void addEvent(BaseEvent event, boolean forceFlush) {
        if (event instanceof SessionEvent) {
            LOG.d("new session reset");
            eventCount = 0;
        } else {
            eventCount++;
        }
        event.serialNumber = eventCount;
        eventQueue.offer(event);
        flushToFile(forceFlush);
    }

    /**
     * Any failure is caught and logged so that event tracking cannot crash the caller.
     */
    public void flushToFile(boolean forceFlush) {
        try { // 防止打点导致崩溃
            // 1、判断是否需要写入
            int cacheSize = config == null ? DEFAULT_CACHE_SIZE : config.getCacheSize();
            LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile mConfig: " + config + " cacheSize: " + cacheSize + " mEventList.size: " + eventQueue.size());
            // With the default size of 10, the first nine queued events stay in memory, and the
            // tenth triggers a write that drains all ten.
            if (forceFlush || eventQueue.size() >= cacheSize) {
                String cacheFile;
                boolean createNewFile = false;
                boolean commonEvent = false;
                // commonEvent marks the default log path, and only files on that path get a header
                // line.
                if (config == null || TextUtils.isEmpty(config.getLogPath())) {
                    cacheFile = BEvent.sLogPath + File.separator + "mob_analysis.sjbd";
                    commonEvent = true;
                } else {
                    cacheFile = config.getLogPath() + File.separator + "mob_analysis.sjbd";
                }
                File file = new File(cacheFile);
                if (file.exists()) {
                    LOG.d("cache file exist " + file.getAbsolutePath());
                } else {
                    LOG.d("cache file not exist create " + file.getAbsolutePath());
                    file.createNewFile();
                    createNewFile = true;
                }
                LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile length: " + file.length() + " FILE_MAX_SIZE: " + MAX_FILE_SIZE);

                // Rotation keeps the active file small: the full file becomes a backup for
                // EventUploader, and later lines go into a new empty file.
                if (file.length() > MAX_FILE_SIZE) {
                    // 当记录仪文件超出大小的时候，需要重命名该文件为一个备份的文件，并且启动sendLogTimer
                    LOG.d("cache file too large,backUpFile...");
                    String backUpFile;
                    if (config == null || TextUtils.isEmpty(config.getLogPath())) {
                        backUpFile = BEvent.sLogPath
                                + File.separator
                                + "mob_analysis_"
                                + UUID.randomUUID() + ".sjbd";
                    } else {
                        backUpFile = config.getLogPath()
                                + File.separator
                                + "mob_analysis_"
                                + UUID.randomUUID() + ".sjbd";
                    }
                    LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile backUpFile: " + backUpFile);
                    FILE.rename(cacheFile, backUpFile);
                    file.createNewFile();
                    createNewFile = true;
                    // Asks BEvent to start the upload timer with a zero delay, so the backup just
                    // created gets picked up.
                    BEvent.trigUploadTimer(0L, 2, config);
                }

                // create file output stream
                FileOutputStream outputStream = new FileOutputStream(cacheFile, true);
                // 把file output stream 封装成print writer stream.
                PrintWriter writer;
                // EventUploader reads cache files back through DecryptInputStream unless the same
                // RepairConfig.PLAIN_CACHE_ENABLED flag is set, so both sides must agree on this
                // flag.
                if (!RepairConfig.PLAIN_CACHE_ENABLED) {
                    EncryptOutputStream encryptStream = new EncryptOutputStream(outputStream);
                    writer = new PrintWriter(encryptStream);
                } else {
                    writer = new PrintWriter(outputStream);
                }
                // 设置头部信息
                if (createNewFile && commonEvent) {
                    // createNewFile is true only in the flush that created the file, so each
                    // default-path file starts with a single header.
                    writer.println(buildHeaderJson());
                }
                // write to cache file
                while (true) {
                    // Events are removed from the queue only here, one at a time. If an exception
                    // stops the flush before this loop, the queued events stay for the next flush.
                    BaseEvent queue_event = eventQueue.poll();
                    if (queue_event == null) {
                        break;
                    }
                    // 写抽象的到文件中。
                    writer.println(queue_event.toLine());
                    // 把数据都从实例化的PrintWriter对象中刷到文件中。
                    writer.flush();
                }
                // 关闭写入流
                writer.close();
            }
        } catch (Exception e) {
            // Swallowed on purpose: the failed flush is only logged.
            LOG.e("flushToFile::", e);
        }
    }


    /**
     * The header has serial number 0, matching the value a SessionEvent gets. Any exception while
     * filling it is ignored, so a partially filled JSON object can still be written.
     */
    private String buildHeaderJson() {
        JSONObject header = new JSONObject();
        try {
            header.put("type", "header");
            String oldSession = SPHelperTemp.getInstance().getString("session_id", "");
            header.put("session_id", oldSession);
            header.put("ts", System.currentTimeMillis());
            header.put("sn", 0);
            header.put("package_name", DeviceInfoHelper.getPackageName(BEvent.getAppContext()));
            header.put("app_version", Device.APP_UPDATE_VERSION);
            header.put("device_id", Account.getInstance().getDeviceId());
            header.put("user_id", Account.getInstance().getUserName());
            header.put("rgt", "7");
            header.put("channel_id", Device.CHANNEL_ID);
            header.put("channel_id2", "");
            header.put("channel_inner", "");
        } catch (Throwable e) {
        }
        return header.toString();
    }

}
