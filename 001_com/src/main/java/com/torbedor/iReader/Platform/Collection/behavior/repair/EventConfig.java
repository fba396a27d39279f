/*
 * Holds the settings one event pipeline needs: log path, scene, data type, topic, delay, cache
 * limits, an upload listener and an opaque parameter object. Instances are filled only through
 * Builder.build(), which copies each builder field, and expose getters only, with no setters.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.Serializable;

/**
 * 行为汇报需要的配置信息
 */
public class EventConfig implements Serializable {
    /**
     * Scene and data-type constants share one integer space; TextEvent switches on the DATA_
     * values.
     */
    public static final int SCENE_BOOKSTORE_SHOW = 0x0002;

    /** 数据采集：应用采集数据 */
    public static final int SCENE_COLLECT_APP = 3;
    public static final int DATA_COLLECT_APP = 0x0003;

    /** 实时汇报 */
    public static final int SCENE_REALTIME_REPAIR = 0x0005;
    public static final int DATA_REALTIME_REPAIR = 0x0005;

    /** 用户中心行为处理 */
    public static final int SCENE_UC_EVENT = 0x0004;

    /** 数据：数据类型 */
    public static final int DATA_TYPE_BOOKSTORE = 0x0002;
    public static final String SHOW_BOOK_STORE = "SHOW_BOOK_STORE";


    private String mLogAdapter;// 存储的格式化类,不同内容特定的格式化
    private String mLogPath;
    private int mScene;
    private long mDelayTime;
    private int mDataType;
    /**
     * Count of cached events; UcEventManager sets it to 0.
     */
    private int mCacheSize;// 缓存的数目
    private long mMinFileSize;// 日志文件的最小大小
    private String mTopic;
    /**
     * Receives upload outcomes. UcEventManager's listener deletes its log directory when an upload
     * succeeds.
     */
    private UploadListener mUploadListener;
    /**
     * Opaque payload with no type checking; whoever reads it decides what it is.
     */
    private Object mParamData;
    /**
     * The builder defaults this to true, while a config not made by build() would hold false.
     */
    private boolean mRunOnAppStart;

    public String getLogAdapter() {
        return mLogAdapter;
    }

    public String getLogPath() {
        return mLogPath;
    }

    public int getScene() {
        return mScene;
    }

    public long getDelayTime() {
        return mDelayTime;
    }

    public int getDataType() {
        return mDataType;
    }

    public int getCacheSize() {
        return mCacheSize;
    }

    public long getMinFileSize() {
        return mMinFileSize;
    }

    public String getTopic() {
        return mTopic;
    }

    public Object getParamData() {
        return mParamData;
    }

    public UploadListener getUploadListener() {
        return mUploadListener;
    }

    /**
     * 是否在app开启时执行
     */
    public boolean runOnAppStart(){
        return mRunOnAppStart;
    }

    /**
     * Fluent builder in which every setter returns this so calls chain; any field left unset keeps
     * its Java default, except runOnAppStart, which starts as true.
     */
    static public class Builder implements Serializable {
        private String mLogAdapter;// 存储的格式化类,不同内容特定的格式化
        private String mLogPath;
        private int mScene;
        private long mDelayTime;
        private int mDataType;
        private int mCacheSize;// 缓存的数目
        private long mMinFileSize;// 日志文件的最小大小
        private String mTopic;

        private UploadListener mUploadListener;

        private Object mParamData;
        private boolean mRunOnAppStart = true;

        public Builder() {}

        public Builder setLogAdapter(String adapter) {
            this.mLogAdapter = adapter;
            return this;
        }

        public Builder setLogPath(String path) {
            this.mLogPath = path;
            return this;
        }

        public Builder setScene(int scene) {
            this.mScene = scene;
            return this;
        }

        public Builder setDelayTime(long time) {
            this.mDelayTime = time;
            return this;
        }

        public Builder setDataType(int dataType) {
            this.mDataType = dataType;
            return this;
        }

        public Builder setCacheSize(int cacheSize) {
            this.mCacheSize = cacheSize;
            return this;
        }

        /**
         * Takes an int although the stored size is long, so minimum file sizes above
         * Integer.MAX_VALUE cannot be set.
         */
        public Builder setMinFileSize(int mMinFileSize) {
            this.mMinFileSize = mMinFileSize;
            return this;
        }

        public Builder setTopic(String topic) {
            this.mTopic = topic;
            return this;
        }

        public Builder setUploadListener(UploadListener listener) {
            this.mUploadListener = listener;
            return this;
        }

        public Builder setParamData(Object param) {
            this.mParamData = param;
            return this;
        }

        public Builder runOnAppStart(boolean runOnAppStart){
            this.mRunOnAppStart = runOnAppStart;
            return this;
        }

        /**
         * Copies each field into a new config, so later setter calls on this builder leave a
         * config already built unchanged; the listener and param object references are still
         * shared.
         */
        public EventConfig build() {
            EventConfig config = new EventConfig();
            config.mLogAdapter = this.mLogAdapter;
            config.mLogPath = this.mLogPath;
            config.mScene = this.mScene;
            config.mDelayTime = this.mDelayTime;
            config.mDataType = this.mDataType;
            config.mCacheSize = this.mCacheSize;
            config.mMinFileSize = this.mMinFileSize;
            config.mTopic = this.mTopic;
            config.mUploadListener = this.mUploadListener;
            config.mParamData = this.mParamData;
            config.mRunOnAppStart = this.mRunOnAppStart;
            return config;
        }
    }
}
