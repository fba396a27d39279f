/*
 * Collects user-center events, caches them in a hidden directory under the app cache, and uploads
 * them through BEvent. The constructor picks the directory, then init() builds an EventConfig for
 * scene SCENE_UC_EVENT, creates an EventQueue from it and registers the pair with BEvent. Every
 * later method uses that shared config. Events reach BEvent either as a posted PostEventTask
 * (reportEvent) or by going straight into the queue (submitEvent). uploadCache reads the cache
 * file, joins its lines into a JSON array and posts it, and a successful upload deletes the whole
 * directory.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.text.TextUtils;

import logupload.TopicNames;
import com.torbedor.iReader.Platform.Collection.behavior.repair.DecryptInputStream;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.PostEventTask;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UcEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * 用户中心事件汇报
 */
public class UcEventManager {

    /**
     * Queue registered with BEvent in init; submitEvent adds events to it directly, bypassing
     * PostEventTask.
     */
    private EventQueue eventQueue;
    private EventConfig config;
    private String logDir;

    public UcEventManager() {

        try {
            // The external cache directory is tried first; the internal cache directory is used
            // only if that call throws or returns null.
            File externalCacheDir = BEvent.getAppContext().getExternalCacheDir();
            if (externalCacheDir == null) {
                throw new IllegalStateException("external cache dir unavailable");
            }
            // Both branches use the same hidden directory name, so only the parent cache directory
            // differs between them.
            logDir = externalCacheDir + File.separator + ".mob_analysis_uc_event";
        } catch (Throwable ex) {
            LOG.e("getExternalCacheDir fail", ex);
            try {
                logDir = BEvent.getAppContext().getCacheDir() + File.separator + ".mob_analysis_uc_event";
            } catch (Exception e) {
                LOG.e("getCacheDir fail", ex);
                return;
            }
        }

        // The directory exists before init builds the config whose log path points at it.
        FILE.createDir(logDir);
        init();
    }

    private void init() {
        // Cache size and delay are both 0; data type, log adapter and minimum file size keep their
        // builder defaults (0, null, 0), and runOnAppStart stays true.
        config = new EventConfig.Builder().setLogPath(
                logDir).setCacheSize(
                0).setDelayTime(0).setScene(
                EventConfig.SCENE_UC_EVENT).setTopic(
                TopicNames.READING_PARTY_PLAY_TOPIC).setUploadListener(new UploadListener() {
            @Override
            public boolean handleUploadFailure() {
                return false;
            }

            @Override
            public boolean onUploadSuccess() {
                // Deleting the directory also removes the cache file that readCacheFile reads, so
                // a later uploadCache finds nothing and posts nothing until new events are cached.
                FILE.deleteDirectory(new File(logDir));
                return true;
            }
        })
                .build();
        eventQueue = new EventQueue(config);
        FILE.createDir(logDir);
        BEvent.addEventQueue(config, eventQueue);
    }

    public EventConfig getConfig() {
        return config;
    }

    /**
     * Wraps the map in a UcEvent under the fixed topic and hands it to BEvent as a PostEventTask
     * with this manager's config.
     */
    public void reportEvent(Map<String, String> map) {
        UcEvent event = new UcEvent(TopicNames.READING_PARTY_PLAY_TOPIC, map);
        /**调用BEvent进行消息推送处理**/
        BEvent.post(new PostEventTask(event, config));
    }

    /**
     * 将缓存的事件全部读取出来,组装成json数组,上报服务器
     */
    public void uploadCache() {
        // Builds a JSON array from the cached lines; for example, lines {"a":1} and {"b":2} become
        // [{"a":1},{"b":2}].
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        String json = readCacheFile();
        stringBuilder.append(json);
        stringBuilder.append("]");

        // A missing or empty cache file yields "" and thus "[]", which is never posted.
        if (!("[]".equals(stringBuilder.toString()))) {
            BEvent.post(new PostEventTask(stringBuilder.toString(), config));
        }
    }

    public void startUploadTimer() {
        BEvent.trigUploadTimer(0, 1, config);
    }

    /**
     * 读取缓存的事件集合
     *
     * @return 以","连接的所有缓存事件
     */
    private String readCacheFile() {
        // Resolves to <logDir>/mob_analysis.sjbd, because the config's log path is logDir.
        String cahceFilePath = config.getLogPath() + File.separator + "mob_analysis" + RepairConfig.CACHE_FILE_SUFFIX;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        DecryptInputStream dcs = null;

        StringBuilder sb = new StringBuilder();
        String json = "";
        File clientFile = new File(cahceFilePath);
        //如果事件缓存文件不存在,立即返回空字符串
        if (!clientFile.exists()) {
            return json;
        }
        //读取客户端缓存事件
        try {
            fis = new FileInputStream(clientFile);
            // PLAIN_CACHE_ENABLED is false by default, so the file is read through
            // DecryptInputStream unless that static flag has been switched on.
            if (RepairConfig.PLAIN_CACHE_ENABLED) {
                isr = new InputStreamReader(fis);
            } else {
                dcs = new DecryptInputStream(fis);
                isr = new InputStreamReader(dcs);
            }

            br = new BufferedReader(isr);
            String str = br.readLine();
            while (str != null) {
                sb.append(str);
                // A comma follows every line, including the last; the trim after the try block
                // removes the final one.
                sb.append(",");
                str = br.readLine();
            }
            // json is set only after the whole file has been read, so an IOException partway
            // through leaves it "" and every line read so far is dropped.
            json = sb.toString();
        } catch (FileNotFoundException e) {

            LOG.E("UserCenter", "readCacheFile::: 找不到指定文件");
        } catch (IOException e) {

            LOG.E("UserCenter", "readCacheFile::: 读取文件失败");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (dcs != null) {
                    dcs.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                LOG.E("UserCenter", "readCacheFile::: 关闭IO流时IOException");
            }
        }
        //处理json数据,删除最后一个","
        if (!TextUtils.isEmpty(json)) {
            // This is reached only when at least one line was read, so a comma is always present;
            // a single line x becomes "x," and then "x".
            int index = json.lastIndexOf(",");
            json = json.substring(0, index);
        }
        return json;
    }

    public void submitEvent(UcEvent event) {
        eventQueue.add(event);
    }
}
