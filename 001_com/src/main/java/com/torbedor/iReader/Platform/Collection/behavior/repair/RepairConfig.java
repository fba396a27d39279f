/*
 * Shared constants and mutable static settings for event reporting: preference keys, default
 * limits, file suffixes, and the current upload interval, retention days, upload size, message
 * count and allowed network type, each initialised from its default.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/**
 * 通用的配置信息
 */
public class RepairConfig {

    public static final String SESSIONS_KEY = "sessions";
    public static final String HEADER_KEY = "header";
    public static final String EVENT_INFO_KEY = "eventInfo";
    public static final String PAGE_INFO_KEY = "pageInfo";
    public static final String CLIENT_DATA_KEY = "clientData";
    public static final String SESSION_ID_KEY = "session_id";

    //用来标识客户端数据是否已经提交过
    public static final String CLIENT_DATA_SIGN_KEY = "clientdatasign";
    public static final String IMEI_KEY = "imei_key";
    public static final String IMEI_COUNT_KEY = "imei_count_key";

    //单次数据提交的阈值
    public static final String SINGLE_UPLOAD_SIZE_KEY = "singleuploadsize";
    /**
     * 1024 * 300 = 307200 bytes per single upload.
     */
    public static final long DEFAULT_SINGLE_UPLOAD_SIZE = 1024 * 300;

    //上传时间间隔key
    public static final String UPLOAD_TIMER_MILLIS_KEY = "uploadtimermillis";

    public static final String RESERVE_DAYS_LEGACY_KEY = "reservedays";
    public static final int DEFAULT_RESERVE_DAYS = 30;

    public static final String ALLOW_NETWORK_TYPE_KEY = "allownetworktype";

    public static final String UPLOAD_INTERVAL_TIME_KEY = "uploadintervaltime";

    /**
     * Sentinel string used as the initial allowNetworkType.
     */
    public static final String NO_VALUE = "-1";

    public static final String MESSAGE_SIZE_KEY = "messageSize";
    public static final int DEFAULT_MESSAGE_SIZE = 100; //消息队列缓存最大消息量(条数)

    public static final String RESERVE_DAYS_KEY = "reserveDays";

    public static final String NETWORK_TYPE_KEY = "networkType";


    public static final String UPLOAD_TIME_KEY = "uploadTime";
    /**
     * 1000 * 60 * 15 = 900000 ms.
     */
    public static final long DEFAULT_UPLOAD_INTERVAL_MILLIS = 1000 * 60 * 15;
    public static final String UPLOAD_LOG_INTERVAL_KEY = "uploadLogInterval";
    public static final int CONFIG_VERSION = 20160624;


    public static final String UPLOAD_URL_KEY = "uploadUrl";
    public static final String ARCHIVE_SUFFIX = ".iz";
    /**
     * UcEventManager appends this suffix to "mob_analysis" to name its cache file.
     */
    public static final String CACHE_FILE_SUFFIX = ".sjbd";

    public static final int DEFAULT_FLAG = 1;

    /**
     * Not final: it is false by default, so cache files are read through DecryptInputStream;
     * switching it on makes readers treat cache files as plain text.
     */
    public static boolean PLAIN_CACHE_ENABLED = false;

    /**
     * 上传间隔 15分钟*60秒*1000
     */
    public static long uploadIntervalMillis = DEFAULT_UPLOAD_INTERVAL_MILLIS;
    /**
     * 保留天数
     */
    public static int reserveDays = DEFAULT_RESERVE_DAYS;

    /**
     * 单次data提交阈值（单位字节）
     */
    public static long singleUploadSize = DEFAULT_SINGLE_UPLOAD_SIZE;

    /**
     * 保留data条数
     */
    public static int messageSize = DEFAULT_MESSAGE_SIZE;

    /**
     * 允许提交的网络模式
     */
    public static String allowNetworkType = NO_VALUE;
}
