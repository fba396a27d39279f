package com.torbedor.net;

import interceptor.InterceptorListener;

// Per-request record of state and statistics. Callers can attach their own data through "tag".
public final class HttpChannelTag {
    public static final String DEFAULT_VALUE = "UNKNOWN";
    public static final int FLAG_CACHED = 1 << 0;
    public static final int FLAG_ASYNC = 1 << 1;
    public static final int FLAG_RETRYABLE = 1 << 3;
    public static final int FLAG_IGNORE_ERROR = 1 << 4;
    public int state;                        // Flags
    public long startTime;
    public long totalTime;
    public long connectTime;
    public long writeTime;
    public long readTime;
    public long sentBytes;
    public long receivedBytes;
    public long contentLength;
    public int errorCode;
    public String path;
    public String ip;
    public String errorMessage;
    public String requestMethod;
    public String requestBody;
    public String host;
    public String cookie;
    public String redirectUrl;
    public InterceptorListener callback;
    public String networkType = DEFAULT_VALUE;
    public boolean canRetry = true;
    public int maxRetries = 3;
    public Object tag;

    public void reset() {
        canRetry = true;
        state &= FLAG_CACHED;
    }
}
