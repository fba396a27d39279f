/*
 * Mutable per-request record of flags, timing, sizes, addresses and error data, read and written
 * directly through public fields. Flag bits combine in flags; reset readies the record for another
 * attempt, keeping only FLAG_CACHED and turning retry back on while leaving retryCount and all
 * statistics as they were.
 */
package com.torbedor.net;

import interceptor.InterceptCallback;

// Per-request record of state and statistics. Callers can attach their own data through "tag".
public final class HttpChannelTag {
    public static final String DEFAULT_VALUE = "UNKNOWN";
    public static final int FLAG_CACHED = 1 << 0;
    public static final int FLAG_ASYNC = 1 << 1;
    public static final int FLAG_RETRYABLE = 1 << 3;
    public static final int FLAG_IGNORE_ERROR = 1 << 4;
    public int flags;                        // Flags
    public long channelId;
    public int responseCode;
    public long startTime;
    public long totalTime;
    public long connectTime;
    public long dnsTime;
    public long tlsTime;
    public long bodyTime;
    public long callTime;
    public long requestTime;
    public boolean reused = true;
    public long writeTime;
    public long readTime;
    public long reqSize;
    public long respSize;
    public long contentLength;
    public int errorCode;
    public String path;
    public String ip;
    public String dnsIp;
    public String protocol;
    public String scheme;
    public String originUrl;
    public String errorDetail;
    public String errorName;
    public String extra = "";
    public boolean useCache;
    public String errorMessage;
    public String requestMethod;
    public String requestBody;
    public String host;
    public String cookie;
    public String redirectUrl;
    public InterceptCallback interceptorListener;
    public String networkType = DEFAULT_VALUE;
    public boolean canRetry = true;
    public int retryCount = 3;
    public Object tag;

    public void reset() {
        canRetry = true;
        // Example: flags 27 (cached, async, retryable and ignore-error bits) become 1.
        flags &= FLAG_CACHED;
    }
}
