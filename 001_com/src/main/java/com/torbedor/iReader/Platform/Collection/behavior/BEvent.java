/*
 * Collects app behavior events into in-memory queues and hands them to uploaders on a single
 * background HandlerThread, with a realtime path and a repair path beside the batched one. init
 * must run first. It builds the background thread and its handler, the default EventQueue, the
 * cache directories and the RepairConfig values read from preferences, and only then sets enabled,
 * which most event entry points check before doing anything. Most events become JsonEvent or
 * TextEvent objects inside Runnables posted to that thread. Timer messages whose what code is 1 or
 * a scene number trigger EventUploader runs for the default queue or for that scene's EventConfig.
 * Per-scene configs live in a shared static map that exit serializes to disk and loadConfigs reads
 * back on the next start.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.repair.ClientDataUploadTask;
import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceInfoHelper;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventUploader;
import com.torbedor.iReader.Platform.Collection.behavior.repair.JsonEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RealTimeEventUploader;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.SessionEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.TextEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UcEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import logupload.TopicNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 业务埋点
 */
public final class BEvent {
    /**
     * Background thread named MobAnalysis, run at background priority; its looper drives
     * uploadHandler, and quitHandlerThread stops it during exit.
     */
    private static HandlerThread handlerThread;
    /**
     * Message what codes are either 1, for the default queue, or a scene number taken from
     * EventConfig.getScene(); that same number is the key into configs, so a scene's timer message
     * finds its config by msg.what.
     */
    private static Handler uploadHandler;    // 上报处理线程
    /**
     * Handler on the main looper, used by exit so the close event is ordered ahead of the thread
     * shutdown.
     */
    private static Handler mainHandler;
    /**
     * File holding the serialized configs map, written by exit and read by loadConfigs; it stays
     * null if the external cache lookup throws during init.
     */
    private static String configPath;
    /**
     * Application context captured by init; getAppContext falls back to APP.getAppContext() while
     * it is still null.
     */
    private static Context appContext;
    /**
     * Directory for cached event logs: .mob_analysis under the external cache dir, or under the
     * internal cache dir when the external lookup throws.
     */
    public static String sLogPath;
    /**
     * Written under the init lock but read without it by event methods on any thread, hence
     * volatile; nothing resets it, so once it is true, later init calls do nothing.
     */
    private static volatile boolean enabled;
    /**
     * Per-scene upload configs keyed by EventConfig.getScene(). Several methods create the map
     * lazily, loadConfigs replaces it wholesale, and cases 2, 3 and 5 of the upload handler look
     * up their config here.
     */
    private static ConcurrentHashMap<Integer, EventConfig> configs;
    /**
     * Per-scene queues created on demand by event(topic, data, config) and addEventQueue, keyed
     * the same way as configs.
     */
    private static ConcurrentHashMap<Integer, EventQueue> eventQueues;
    /**
     * Default queue for events that have no EventConfig; it is created in init, so any path that
     * touches it directly needs init to have run.
     */
    private static EventQueue eventQueue;
    /**
     * Created in init before enabled is set; eventUc and postUcEvent forward to it, and what code
     * 4 asks it to upload its cache.
     */
    private static UcEventManager uploadScheduler;
    /**
     * Receives events whose realtime send failed, through addRealtimeFailedEvent; it stays null
     * until init.
     */
    private static RealTimeRepairManager realtimeRepairManager;
    /**
     * A segmentation entry with this key and the value "true" queues the event at once on the
     * calling thread, instead of posting it through the upload thread.
     */
    public static final String CRASH_MARK = "crash_mark";

    private BEvent() {
        // Throwing here means even reflective instantiation fails; the class is used only through
        // its static members.
        throw new AssertionError();
    }

    /**
     * 初始化行为数据采集(application或入口activity中调用)
     */
    public static synchronized void init(Context context) {
        // Synchronized so two concurrent calls cannot both pass the enabled check and create two
        // handler threads. A null context, or an earlier init that already set enabled, makes the
        // call a no-op.
        LOG.d("realtime2 bevent init context：" + context + " init: " + enabled);
        if (context != null && !enabled) {
            {
                // Process filter: init goes on only in the process named after the package or in
                // the one with the :nocket suffix. If the process list cannot be read, the
                // exception is logged and init continues as if the filter had passed.
                try {
                    ActivityManager am = (ActivityManager) IreaderApplication.getInstance()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
                    String pkgName = IreaderApplication.getInstance().getPackageName();
                    int pid = android.os.Process.myPid();
                    // If no entry matches this pid, the loop ends without returning and init goes
                    // on. An early return here leaves enabled false, so a later call repeats the
                    // check.
                    for (ActivityManager.RunningAppProcessInfo ra : run) {
                        if (ra.pid == pid) {
                            if (!ra.processName.equals(pkgName) && !ra.processName.equals(pkgName + ":nocket")) {
                                LOG.d("not UI or nocket process...");
                                return;
                            }
                        }
                    }
                } catch (Throwable e) {
                    LOG.e(" get process info::", e);
                }
            }
            LOG.d("init...");
            // Stored as the application context, so this static field does not hold an Activity
            // that was passed in.
            appContext = context.getApplicationContext();
            handlerThread =
                    new HandlerThread("MobAnalysis", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // When plain caching is off, the thread is registered with wrapIgnoreThread before it
            // starts, so setDebugEnabled has to be called before init to change this step.
            if (!RepairConfig.PLAIN_CACHE_ENABLED) {
                CrashHandler.getInstance().wrapIgnoreThread(handlerThread);
            }
            // The thread must be started before getLooper() below, because getLooper() returns
            // null for a thread that has not been started.
            handlerThread.start();
            // Notice：注册上报处理线程
            uploadHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each what code runs on the background thread. Example: init sends what 1
                    // with arg1 1 and no delay. Case 1 posts an EventUploader for the default
                    // queue and, because arg1 is 1, re-arms itself after uploadIntervalMillis;
                    // with the stored default of 900000 ms, uploads repeat every 15 minutes.
                    switch (msg.what) {
                        case 1:
                            LOG.d("upload timer...");
                            // The upload is posted only when
                            // DeviceInfoHelper.isDeviceTypeEnabled() is true, but the timer is
                            // re-armed either way, so the cycle keeps running and can start
                            // uploading later.
                            if (DeviceInfoHelper.isDeviceTypeEnabled()) {
                                post(new EventUploader());
                            }
                            if (msg.arg1 == 1) {
                                // A stored interval of 0 would make the message re-post itself
                                // with no delay and run back to back, so it is set back to 900000
                                // ms before re-arming.
                                if (RepairConfig.uploadIntervalMillis == 0) {
                                    RepairConfig.uploadIntervalMillis = 900000L;
                                }
                                trigUploadTimer(RepairConfig.uploadIntervalMillis, 1);
                            }
                            break;

                        // Scene 2 sends the broadcast and uploads with the scene's config if one
                        // is stored. It re-arms with the config's delay time, or with 300000 ms (5
                        // minutes) when no config is found.
                        case 2:
                            ActionManager.sendBroadcast(new Intent("SHOW_BOOK_STORE"));
                            EventConfig config = null;
                            if (configs != null) {
                                config = configs.get(msg.what);
                            }
                            if (DeviceInfoHelper.isDeviceTypeEnabled()) {
                                post(new EventUploader(config));
                            }

                            if (msg.arg1 == 1) {
                                trigUploadTimer(config != null ? config.getDelayTime() : 300000L, 1, config);
                            }
                            break;
                        // Scene 3 uploads once with its config and never re-arms, whatever arg1
                        // is.
                        case 3:
                            EventConfig collectAppConfig = null;
                            if (configs != null) {
                                collectAppConfig = configs.get(msg.what);
                            }
                            if (DeviceInfoHelper.isDeviceTypeEnabled()) {
                                post(new EventUploader(collectAppConfig));
                            }
                            break;
                        // What code 4 asks the UC scheduler to upload its cache; it does nothing
                        // while the scheduler is null.
                        case 4:
                            if (DeviceInfoHelper.isDeviceTypeEnabled()) {
                                if (uploadScheduler != null) {
                                    uploadScheduler.uploadCache();
                                }
                            }
                            break;
                        // Scene 5 uploads once with the realtime config. exit removes this scene
                        // from configs before saving, so a saved file does not carry it.
                        case 5:
                            EventConfig realtimeConfig = null;
                            if (configs != null) {
                                realtimeConfig = configs.get(msg.what);
                            }
                            LOG.d("realtime2 bevent SCENE_REALTIME_REPAIR realtimeConfig: " + realtimeConfig);
                            if (DeviceInfoHelper.isDeviceTypeEnabled()) {
                                post(new EventUploader(realtimeConfig));
                            }
                            break;
                    }
                }
            };
            mainHandler = new Handler(Looper.getMainLooper());
            // Created before any post below, because the posted Runnables add to it.
            eventQueue = new EventQueue();
            // If the external cache dir throws, sLogPath falls back to the internal cache dir and
            // configPath is left unset. If that also fails, init returns before enabled is set,
            // leaving the thread running but every event method inactive.
            try {
                sLogPath = getAppContext().getExternalCacheDir() + File.separator + ".mob_analysis";
                configPath = APP.getAppContext().getExternalCacheDir().getAbsolutePath() + "/configs";
            } catch (Throwable e) {
                LOG.e("getExternalCacheDir fail", e);
                try {
                    sLogPath = getAppContext().getCacheDir() + File.separator + ".mob_analysis";// 内部存储路径
                } catch (Exception e2) {
                    LOG.e("getCacheDir fail", e);
                    return;
                }
            }
            FILE.createDir(sLogPath);

            // Notice：读取动态配置，带默认值
            RepairConfig.allowNetworkType =
                    SPHelperTemp.getInstance().getString("allownetworktype", "-1");
            // Each value falls back to a default when the preference is absent: "-1" for the
            // network type, 307200 bytes (300 KB) per upload, 100, 30 days and 900000 ms.
            // updateConfig writes these same keys, so its values take effect here on the next
            // process start.
            RepairConfig.singleUploadSize =
                    SPHelperTemp.getInstance().getLong("singleuploadsize", 300 * 1024);
            // The key is uploadintervaltime but the value goes into messageSize; updateConfig
            // stores its uploadSpaceTime argument under this key.
            RepairConfig.messageSize =
                    SPHelperTemp.getInstance().getInt("uploadintervaltime", 100);
            RepairConfig.reserveDays =
                    SPHelperTemp.getInstance().getInt("reservedays", 30);
            RepairConfig.uploadIntervalMillis =
                    SPHelperTemp.getInstance().getLong("uploadtimermillis", 900000L);

            // Set once the scheduler that eventUc calls exists and before the timers and session
            // event are posted, so public event calls arriving from other threads are accepted
            // from here on.
            uploadScheduler = new UcEventManager();
            enabled = true;
            // The UC scheduler's own timer starts right after enabled is set.
            uploadScheduler.startUploadTimer();

            // Notice：真实时补漏网络策略
            LOG.d("realtime2 bevent init");
            // Created after enabled is set; addRealtimeFailedEvent drops events until this
            // assignment.
            realtimeRepairManager = new RealTimeRepairManager();
            realtimeRepairManager.startUploadTimer();

            // Notice：上报SessionEvent
            postSessionEvent();
            // Sent after the session event is posted, so on the single background thread the
            // session event is queued before the first upload runs.
            trigUploadTimer(0, 1);

            // loadconfig
            uploadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Loading runs on the background thread after the session event and the first
                    // upload message, which keeps the file read off the calling thread.
                    loadConfigs();

                }
            });
        }
    }

    private static void loadConfigs() {
        // Reads the map that exit wrote. The stream resolves only classes accepted by
        // isConfigClass and refuses proxy classes. Any rejection or read error is printed and
        // leaves configs as it was.
        try {
            if (FILE.isExist(configPath)) {
                ObjectInputStream ois =
                        new ObjectInputStream(new FileInputStream(configPath)) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc)
                                    throws IOException, ClassNotFoundException {
                                if (!isConfigClass(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "unexpected class");
                                }
                                return super.resolveClass(desc);
                            }

                            @Override
                            protected Class<?> resolveProxyClass(String[] interfaces)
                                    throws IOException, ClassNotFoundException {
                                throw new InvalidClassException("unexpected proxy class");
                            }
                        };
                // The loaded map replaces whatever map was there, including configs added through
                // addConfigs or event(topic, data, config) before this Runnable ran.
                configs = (ConcurrentHashMap<Integer, EventConfig>) ois.readObject();
                ois.close();
                if (configs != null) {
                    // Only configs marked runOnAppStart get their log directory created and an
                    // immediate upload message for their scene; the rest stay in the map and are
                    // used when their scene's messages arrive. Putting into a ConcurrentHashMap
                    // while iterating its values does not throw.
                    for (EventConfig config : configs.values()) {
                        if (config != null && config.runOnAppStart()) {
                            FILE.createDir(config.getLogPath());
                            if (configs == null) {
                                configs = new ConcurrentHashMap<Integer, EventConfig>();
                            }
                            configs.put(config.getScene(), config);
                            trigUploadTimer(0, 1, config);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a JVM class name as ObjectStreamClass gives it. Leading [ marks are stripped, and a
     * one-character remainder of an array name is a primitive array such as [I. Object arrays like
     * [Ljava.lang.String; reduce to java.lang.String. The result passes if it starts with
     * java.lang., java.util. or this class's package followed by a dot, which also admits
     * subpackages such as repair.
     */
    private static boolean isConfigClass(String name) {
        String type = name;
        while (type.startsWith("[")) {
            type = type.substring(1);
        }
        // The name.startsWith check keeps a plain one-letter class name from being taken for a
        // primitive array.
        if (type.length() == 1 && name.startsWith("[")) {
            return true;
        }
        if (type.startsWith("L") && type.endsWith(";")) {
            type = type.substring(1, type.length() - 1);
        }
        String ownPackage = BEvent.class.getName().substring(0, BEvent.class.getName().lastIndexOf('.') + 1);
        return type.startsWith("java.lang.") || type.startsWith("java.util.") || type.startsWith(ownPackage);
    }

    public static void setDebugEnabled(boolean isEnableDebug) {
        // Changes only the static RepairConfig flag; init reads it once, before starting the
        // thread.
        RepairConfig.PLAIN_CACHE_ENABLED = isEnableDebug;
    }

    /**
     * 不带参数事件
     *
     * @param eventId
     */
    public static void event(String eventId) {
        event(eventId, null, false);
    }

    /**
     * 不带参数实时k事件
     *
     * @param eventId
     */
    public static void event(String eventId, boolean realTime) {
        event(eventId, null, realTime);
    }

    /**
     * eventId for public use 需要注册业务，用于公共库 参数为json字符串如 {"a":"123","b":"ewer"}
     */
    public static void event(String eventId, String value) {
        // The value must parse as a JSON object to be recorded as an eventInfo record. Anything
        // else, including null or a JSON array string, is wrapped as key=value and sent through
        // the ArrayMap overload. Example: "abc" fails to parse and becomes {key=abc}.
        try {
            // The parsed object is re-serialized before recording, and this path is never
            // realtime.
            BEvent.event("event", eventId, new JSONObject(value).toString(), false);
        } catch (Throwable e) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("key", value);
            event(eventId, map);
        }
    }

    public static void event(String eventId, int value) {
        // The int is stored as its decimal string under "key"; for example, 42 becomes {key=42}.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("key", String.valueOf(value));
        event(eventId, map);
    }

    /**
     * 有segmentation参数事件
     *
     * @param eventId
     * @param segmentation
     */
    public static void event(String eventId, HashMap<String, String> segmentation) {
        event(eventId, segmentation, false);
    }

    /**
     * 用于存储无topic的业务日志
     * 有segmentation参数事件
     *
     * @param eventId
     * @param segmentation
     */
    public static void event(String eventId, Map<String, String> segmentation, boolean realTime) {
        // Events are dropped silently before init, or when init stopped at the process filter. An
        // empty eventId or any empty key is reported through CrashHandler.throwCustomCrash, and
        // nothing is recorded.
        if (enabled) {
            // Notice：空值判断
            if (TextUtils.isEmpty(eventId)) {
                CrashHandler
                        .throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
                return;
            } else if (segmentation != null) {
                for (String key : segmentation.keySet()) {
                    if (TextUtils.isEmpty(key)) {
                        CrashHandler.throwCustomCrash(
                                new IllegalArgumentException("event params key not be null"));
                        return;
                    }
                }
            }
            // Notice：实时上报
            if (realTime) {
                // Realtime events skip the queue and the crash-mark check; the uploader itself
                // runs on the background thread.
                RealTimeEventUploader realTimeUploader =
                        new RealTimeEventUploader(eventId, segmentation);
                LOG.d("post realTime event... ");
                post(realTimeUploader);
                return;
            }

            // Example: {crash_mark=true, a=1} queues eventInfo with only a=1, immediately on this
            // thread, and removes the entry from the caller's map. {crash_mark=false} keeps its
            // entry and goes through postEvent.
            if (segmentation != null && segmentation.containsKey(CRASH_MARK) && segmentation.get(CRASH_MARK).equals("true")) {//标记崩溃日志
                segmentation.remove(CRASH_MARK);
                JsonEvent event = new JsonEvent("eventInfo", eventId, segmentation);
                eventQueue.add(event);
            } else {
                postEvent("eventInfo", eventId, segmentation);
            }
        }
    }

    @Deprecated
    public static void eventObject(String eventId, ArrayMap<String, Object> segmentation) {
        // Always realtime. Entries with an empty key or a null value are skipped, a "topic" entry
        // becomes the uploader's topic, and only String, JSONArray and JSONObject values are kept.
        // Example: {topic=t, a=x, n=5} gives topic t and params
        // {"event_id":id,"params":{"a":"x"}}, with n dropped.
        if (enabled) {
            // Notice：空值判断
            if (TextUtils.isEmpty(eventId)) {
                CrashHandler
                        .throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
                return;
            } else if (segmentation != null) {
                for (String key : segmentation.keySet()) {
                    if (TextUtils.isEmpty(key)) {
                        CrashHandler.throwCustomCrash(
                                new IllegalArgumentException("event params key not be null"));
                        return;
                    }
                }
            }
            String topic = null;
            JSONObject params = null;
            try {
                JSONObject jsonMap = new JSONObject();
                if (segmentation != null && !segmentation.isEmpty()) {
                    Set<Map.Entry<String, Object>> set = segmentation.entrySet();
                    for (Map.Entry<String, Object> entry : set) {

                        if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                            if (TextUtils.equals("topic", entry.getKey())) {
                                topic = (String) entry.getValue();
                                continue;
                            }
                            if ((entry.getValue() instanceof String) || (entry.getValue() instanceof JSONArray) || (entry.getValue() instanceof JSONObject)) {
                                jsonMap.put(entry.getKey(), entry.getValue());
                            }

                        }

                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
                jsonObject.put("params", jsonMap);
                params = jsonObject;
            } catch (JSONException e) {
                // On a JSON error params stays null, and the uploader is still posted with it.
                LOG.e("buildDataParams fail::", e);
            }
            RealTimeEventUploader realTimeUploader =
                    new RealTimeEventUploader(topic, eventId, params);
            LOG.d("post realTime event... ");
            post(realTimeUploader);
        }
    }


    @VersionCode(720)
    public static void eventObjectNew(String eventId, HashMap<String, Object> segmentation) {
        // Same filtering as eventObject, but the flat map of kept entries is passed as params
        // without the event_id wrapper, and the uploader is built with the extra true argument.
        if (enabled) {
            // Notice：空值判断
            if (TextUtils.isEmpty(eventId)) {
                CrashHandler
                        .throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
                return;
            } else if (segmentation != null) {
                for (String key : segmentation.keySet()) {
                    if (TextUtils.isEmpty(key)) {
                        CrashHandler.throwCustomCrash(
                                new IllegalArgumentException("event params key not be null"));
                        return;
                    }
                }
            }
            String topic = null;
            JSONObject params = null;
            try {
                JSONObject jsonMap = new JSONObject();
                if (segmentation != null && !segmentation.isEmpty()) {
                    Set<Map.Entry<String, Object>> set = segmentation.entrySet();
                    for (Map.Entry<String, Object> entry : set) {

                        if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                            if (TextUtils.equals("topic", entry.getKey())) {
                                topic = (String) entry.getValue();
                                continue;
                            }
                            if ((entry.getValue() instanceof String) || (entry.getValue() instanceof JSONArray) || (entry.getValue() instanceof JSONObject)) {
                                jsonMap.put(entry.getKey(), entry.getValue());
                            }

                        }

                    }
                }
                params = jsonMap;

            } catch (JSONException e) {
                LOG.e("buildDataParams fail::", e);
            }
            RealTimeEventUploader realTimeUploader =
                    new RealTimeEventUploader(topic, eventId, params, true);
            LOG.d("post realTime event... ");
            post(realTimeUploader);
        }
    }


    public static void event(String eventId, ArrayMap<String, String> segmentation) {
        event(eventId, segmentation, false);
    }

    public static void event(String eventId, ArrayMap<String, String> segmentation, boolean realTime) {
        // Routes through the general overload with no topic, the old format and no config.
        event(null, false, eventId, segmentation, realTime, null);
    }

    public static void clickEvent(Map<String, String> segmentation, boolean realTime, EventConfig config) {
        // Click events always use the new format under the click topic, so no eventId is needed.
        event(TopicNames.USER_CLICK_TOPIC, true, null, segmentation, realTime, config);
    }

    public static void showEvent(Map<String, String> segmentation, boolean realTime, EventConfig config) {
        // Realtime show events go to a separate realtime topic; the others go to the normal shown
        // topic.
        if (realTime) {
            event(TopicNames.USER_SHOWN_RT_TOPIC, true, null, segmentation, realTime, config);
        } else {
            event(TopicNames.USER_SHOWN_TOPIC, true, null, segmentation, realTime, config);
        }
    }

    /**
     * @param topic            topic参数供新格式数据使用
     * @param isNew            是否使用新格式数据
     * @param eventId          infoType
     * @param segmentation
     * @param realTime
     * @param config
     */
    public static void event(final String topic, boolean isNew, String eventId, Map<String, String> segmentation,
                             boolean realTime, final EventConfig config) {
        // An empty eventId is rejected only for the old format, because new-format events are
        // identified by topic instead. config is used only on the realtime path.
        if (enabled) {
            // Notice：空值判断
            if (TextUtils.isEmpty(eventId) && !isNew) {
                CrashHandler
                        .throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
                return;
            } else if (segmentation != null) {
                for (String key : segmentation.keySet()) {
                    if (TextUtils.isEmpty(key)) {
                        CrashHandler.throwCustomCrash(
                                new IllegalArgumentException("event params key not be null"));
                        return;
                    }
                }
            }

            // Notice：实时上报
            if (realTime) {
                RealTimeEventUploader realTimeUploader;
                // The old format sends eventId with the map; the new format sends topic with the
                // map and the flag true.
                if (!isNew) {
                    realTimeUploader =
                            new RealTimeEventUploader(eventId, segmentation);
                } else {
                    realTimeUploader =
                            new RealTimeEventUploader(topic, segmentation, true);
                }
                realTimeUploader.setEventConfig(config);
                LOG.d("post realTime event... ");
                post(realTimeUploader);
                return;
            }

            // Crash-marked events use the JsonEvent shape with eventId even when isNew is set.
            if (segmentation != null && segmentation.containsKey(CRASH_MARK) && segmentation.get(CRASH_MARK).equals("true")) {//标记崩溃日志
                segmentation.remove(CRASH_MARK);
                JsonEvent event = new JsonEvent("eventInfo", eventId, segmentation);
                eventQueue.add(event);
            } else {
                if (isNew) {
                    // New-format events become a TextEvent with data type 2 and an empty first
                    // argument, built and queued on the background thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            eventQueue.add(new TextEvent("", 2, topic, segmentation));
                        }
                    });
                } else {
                    postEvent("eventInfo", eventId, segmentation);
                }
            }
        }
    }

    public static void event(final String topic, final String data, final EventConfig config) {
        // Does not check enabled; before init, post drops the Runnable. With no config, the text
        // goes to the default queue as data type 2. With a config, its log directory is created, a
        // queue for its scene is made and registered on first use, and the config is stored under
        // its scene.
        post(new Runnable() {
            @Override
            public void run() {
                int dataType = config == null ? 2 : config.getDataType();
                TextEvent event = new TextEvent("", dataType, topic, data);
                if (config != null) {
                    // Notice：创建文件夹
                    if (!TextUtils.isEmpty(config.getLogPath())) {
                        FILE.createDir(config.getLogPath());
                    }

                    if (configs == null) {
                        configs = new ConcurrentHashMap<Integer, EventConfig>();
                    }
                    if (eventQueues == null) {
                        eventQueues = new ConcurrentHashMap<Integer, EventQueue>();
                    }

                    EventQueue queue = eventQueues.get(config.getScene());
                    if (queue == null) {
                        queue = new EventQueue(config);
                        addEventQueue(config, queue);
                    }

                    configs.put(config.getScene(), config);
                    queue.add(event);
                    // hasMessages matches on what, which trigUploadTimer sets to the scene. A
                    // pending immediate or re-armed message therefore suppresses a new one, so a
                    // burst of events starts one timer.
                    if (!uploadHandler.hasMessages(config.getScene())) {
                        trigUploadTimer(0, 1, config);
                    }
                } else {
                    eventQueue.add(event);
                }
            }
        });
    }

    public static void eventUc(Map<String, String> data) {
        // Forwarded on the calling thread rather than posted to the background thread.
        if (enabled) {
            uploadScheduler.reportEvent(data);
        }
    }

    public static void addEventQueue(EventConfig config, EventQueue queue) {
        // The map is created lazily; a queue already registered for the same scene is replaced.
        if (eventQueues == null) {
            eventQueues = new ConcurrentHashMap<Integer, EventQueue>();
        }
        eventQueues.put(config.getScene(), queue);
    }

    public static void addConfigs(EventConfig config) {
        // A null config is ignored, though the map is still created.
        if (configs == null) {
            configs = new ConcurrentHashMap<Integer, EventConfig>();
        }
        if (config != null) {
            configs.put(config.getScene(), config);
        }
    }

    /**
     * 有param 页面事件
     *
     * @param eventId
     * @param param
     * @param eventType ,例如：page,event
     */
    public static void event(String eventType, String eventId, String param, boolean realTime) {
        // An empty eventId or a null param is reported through CrashHandler and nothing is
        // recorded. Realtime ignores eventType. Otherwise only "event" (recorded as eventInfo) and
        // "page" (recorded as pageInfo) are kept, and any other type is dropped.
        if (enabled) {
            if (TextUtils.isEmpty(eventId)) {
                CrashHandler
                        .throwCustomCrash(new IllegalArgumentException("eventId Could not be null"));
            } else if (param == null) {
                CrashHandler.throwCustomCrash(new IllegalArgumentException("param Could not be null"));
            } else if (realTime) {
                RealTimeEventUploader realTimeUploader =
                        new RealTimeEventUploader(eventId, param);
                LOG.d("post realTime event... ");
                post(realTimeUploader);
            } else {
                if (TextUtils.equals("event", eventType)) {
                    postEventRecord("eventInfo", eventId, param);
                } else if (TextUtils.equals("page", eventType)) {
                    postEventRecord("pageInfo", eventId, param);
                }
            }
        }
    }

    public static void postEvent(final String type, final String name, final Map<String, String> segmentation) {
        // No enabled check here: before init the post is dropped. The JsonEvent is built when the
        // Runnable runs, so changes the caller makes to the map before then appear in the event.
        post(new Runnable() {
            @Override
            public void run() {
                JsonEvent event = new JsonEvent(type, name, segmentation);
                eventQueue.add(event);
            }
        });
    }

    public static void postUcEvent(final UcEvent event) {
        // submitEvent runs on the background thread; before init the post is dropped and
        // uploadScheduler is not touched.
        post(new Runnable() {
            @Override
            public void run() {
                uploadScheduler.submitEvent(event);
            }
        });
    }

    protected static void postEventRecord(final String type, final String name,
                                          final String params) {
        // Same as postEvent, but takes an already serialized parameter string.
        post(new Runnable() {
            @Override
            public void run() {
                JsonEvent event = new JsonEvent(type, name, params);
                eventQueue.add(event);
            }
        });
    }

    /**
     * 在上报线程中将SessionEvent加入事件队列
     */
    private static void postSessionEvent() {
        // Called from init before the first upload message is sent, so the session event comes
        // first in the default queue.
        post(new Runnable() {
            @Override
            public void run() {
                LOG.d("postSessionEvent...");
                SessionEvent event = new SessionEvent();
                eventQueue.add(event);
            }
        });
    }

    /**
     * 客户端数据签名有变化，或IMEI上报未成功且重试次数未超限时 回传客户端基础数据
     */
    public static void postClientData() {
        // Re-sends when the stored signature differs from the current one, or while the IMEI flag
        // is false and the stored retry count is at most 3. Example: same signature, imei_key
        // false and count 3 posts the task; count 4 does not. This method only reads these values.
        String clientDataSign_record =
                SPHelperTemp.getInstance().getString("clientdatasign", "");
        String clientDataSign_now =
                DeviceInfoHelper.getClientDataSign(appContext);
        boolean imei_result =
                SPHelperTemp.getInstance().getBoolean("imei_key", false);// 写入的值
        int imei_retry_count =
                SPHelperTemp.getInstance().getInt("imei_count_key", 0);// 写入的值
        if (!TextUtils.equals(clientDataSign_record, clientDataSign_now)
                || (!imei_result && imei_retry_count <= 3)) {
            LOG.d("postClientData...");
            ClientDataUploadTask dataUploadTask = new ClientDataUploadTask();
            post(dataUploadTask);
        }
    }

    /**
     * @param delaytime 延迟发送上报消息的毫秒数
     */
    public static void trigUploadTimer(long delaytime, int arg) {
        trigUploadTimer(delaytime, arg, null);
    }

    public static void trigUploadTimer(long delaytime, int arg, EventConfig config) {
        // Before init there is no handler, and the call does nothing. what is the config's scene,
        // or 1 when config is null. For what codes 1 and 2, arg1 of 1 makes the handler re-arm
        // after running, and any other value makes it one-shot.
        if (uploadHandler != null) {
            // Each call queues a new pooled message, so two calls with arg1 1 for what 1 or 2
            // leave two re-arming chains running.
            Message message = Message.obtain();
            message.arg1 = arg;
            if (config != null) {
                message.what = config.getScene();
            } else {
                message.what = 1;
            }
            uploadHandler.sendMessageDelayed(message, delaytime);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ---------------Normal---------------------
    ///////////////////////////////////////////////////////////////////////////
    public static void onActivityCreate(final Activity activity) {
        // Each lifecycle hook records a pageInfo event named after the runtime class, with
        // lifeCycle set to the hook name. A null argument is only logged, and before init nothing
        // happens.
        if (activity == null) {
            LOG.d("activity Could not be null ");
        } else if (enabled) {
            Map<String, String> pageMap = new ArrayMap<String, String>();
            pageMap.put("lifeCycle", "onActivityCreate");
            postEvent("pageInfo", activity.getClass().getName(), pageMap);
        }
    }

    public static void onActivityResume(Activity activity) {
        if (activity == null) {
            LOG.d("activity Could not be null ");
        } else if (enabled) {
            Map<String, String> pageMap = new ArrayMap<String, String>();
            pageMap.put("lifeCycle", "onActivityResume");
            postEvent("pageInfo", activity.getClass().getName(), pageMap);
        }
    }

    public static void onActivityPause(Activity activity) {
        if (activity == null) {
            LOG.d("activity Could not be null ");
        } else if (enabled) {
            Map<String, String> pageMap = new ArrayMap<String, String>();
            pageMap.put("lifeCycle", "onActivityPause");
            postEvent("pageInfo", activity.getClass().getName(), pageMap);
        }
    }

    public static void onFragmentCreate(Fragment fragment) {
        if (fragment == null) {
            LOG.d("fragment Could not be null ");
        } else if (enabled) {
            // Any Throwable thrown while building or posting is swallowed, so it does not
            // propagate into the fragment callback.
            try {
                Map<String, String> pageMap = new ArrayMap<String, String>();
                pageMap.put("lifeCycle", "onFragmentCreate");
                postEvent("pageInfo", fragment.getClass().getName(), pageMap);
            } catch (Throwable e) {
            }
        }
    }

    public static void onFragmentResume(Fragment fragment) {
        if (fragment == null) {
            LOG.d("fragment Could not be null ");
        } else if (enabled) {
            try {
                Map<String, String> pageMap = new ArrayMap<String, String>();
                pageMap.put("lifeCycle", "onFragmentResume");
                postEvent("pageInfo", fragment.getClass().getName(),
                        pageMap);
            } catch (Exception e) {
            }
        }
    }

    public static void onFragmentPause(Fragment fragment) {
        if (fragment == null) {
            LOG.d("fragment Could not be null ");
        } else if (enabled) {
            try {
                Map<String, String> pageMap = new ArrayMap<String, String>();
                pageMap.put("lifeCycle", "onFragmentPause");
                postEvent("pageInfo", fragment.getClass().getName(),
                        pageMap);
            } catch (Throwable e) {
            }
        }
    }

    public static void onPageStart(View view) {
        // View hooks use the view's class name as the page name, so every instance of one view
        // class is reported under the same name.
        if (view == null) {
            LOG.d("view Could not be null ");
        } else if (enabled) {
            Map<String, String> pageMap = new ArrayMap<String, String>();
            pageMap.put("lifeCycle", "onPageStart");
            postEvent("pageInfo", view.getClass().getName(), pageMap);
        }
    }

    public static void onPageEnd(View view) {
        if (view == null) {
            LOG.d("view Could not be null ");
        } else if (enabled) {
            Map<String, String> pageMap = new ArrayMap<String, String>();
            pageMap.put("lifeCycle", "onPageEnd");
            postEvent("pageInfo", view.getClass().getName(), pageMap);
        }
    }

    public static Context getAppContext() {
        // Lets code that runs before init, or in a process where init returned early, still get a
        // context.
        if (appContext == null) {
            appContext = APP.getAppContext();
        }
        return appContext;
    }

    public static void post(Runnable runnable) {
        // Runnables are dropped silently before init. After quitHandlerThread the handler still
        // exists, but posts to a looper that has quit are not run.
        if (uploadHandler != null) {
            uploadHandler.post(runnable);
        }
    }

    protected static void postDelayed(Runnable runnable, long delay) {
        if (uploadHandler != null) {
            uploadHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Only preferences are written; the RepairConfig fields in memory keep their values until init
     * reads these keys again.
     */
    public static void updateConfig(long sigleUploadSize, int reserveDays, int uploadSpaceTime,
                                    String allowNetworkType, long uploadTimerMillis) {
        // 更新本地配置
        SPHelperTemp.getInstance().setLong("singleuploadsize", sigleUploadSize);
        SPHelperTemp.getInstance().setLong("uploadtimermillis", uploadTimerMillis);
        SPHelperTemp.getInstance().setInt("uploadintervaltime", uploadSpaceTime);
        SPHelperTemp.getInstance().setString("allownetworktype", allowNetworkType);
        SPHelperTemp.getInstance().setInt("reservedays", reserveDays);
    }

    /**
     * Notice： type 为1时直接记录退出事件，否则在主线程队列最前执行
     *
     * @param type
     */
    public static void exit(final int type) {
        // Persists configs, records an app_close event and shuts the background thread down,
        // scheduled in that order.
        LOG.d("exit...");
        if (configs != null) {
            try {
                // Scene 5 is removed from the live map before saving, so it is also gone for the
                // rest of this process.
                configs.remove(5);//清除真实时配置
                // The write happens on the calling thread; an error is printed and exit carries
                // on.
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(configPath));
                oos.writeObject(configs);
                oos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Type 1 is recorded on the calling thread right away. Any other type is queued at the
        // front of the main looper, which puts it ahead of the quit Runnable that
        // quitHandlerThread posts to the end of the same queue.
        if (type == 1) {
            postAppCloseEvent(type);
        } else {
            if (mainHandler != null) {
                mainHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        postAppCloseEvent(type);
                    }
                });
            }
        }
        quitHandlerThread();
    }

    private static void postAppCloseEvent(int type) {
        // The type is stored as a string, so type 2 becomes {type=2}; this needs eventQueue from
        // init.
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("type", "" + type);
        JsonEvent event = new JsonEvent("eventInfo", "app_close", map);
        eventQueue.addEvent(event, true);
    }

    public static void onApplicationBackgroud() {
        // Queued on the calling thread with an empty map; like postAppCloseEvent, it needs init to
        // have created eventQueue.
        Map<String, String> map = new ArrayMap<String, String>();
        JsonEvent event = new JsonEvent("eventInfo", "app_backgroud", map);
        eventQueue.addEvent(event, true);
    }
  
    private static void quitHandlerThread() {
        LOG.d("Call destroy()");
        // The quit is posted to the main thread, after whatever is already queued there.
        // quitSafely, available from API 18, lets messages already due run and drops delayed ones
        // such as pending upload timers; on older versions quit stops the looper at once.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handlerThread != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            try {
                                handlerThread.quitSafely();
                            } catch (Throwable e) {
                                LOG.e("quitSafely：", e);
                            }
                        } else {
                            handlerThread.quit();
                        }
                    }
                }
            });
        }
    }

    public static void addRealtimeFailedEvent(String topic, Map<String, String> segmentation) {
        // Hands the event to the repair manager; before init it is only logged and dropped.
        LOG.d("realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
        if (realtimeRepairManager != null) {
            realtimeRepairManager.postEvent(topic, segmentation);
        }
    }

    public static void addRealtimeFailedEvent(String topic,String data) {
        // String-data form of the same forwarding, with the same drop-before-init rule.
        LOG.d("realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
        if (realtimeRepairManager != null) {
            realtimeRepairManager.postEvent(topic, data);
        }
    }
}
