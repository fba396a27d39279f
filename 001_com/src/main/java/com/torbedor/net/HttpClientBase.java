/*
 * Runs one OkHttp GET, POST or HEAD request per call and reports the outcome to a single
 * HttpEventListener as integer event codes: 0 error, 5 text body, 6 byte body, 7 file finished, 8
 * file progress, 9 not modified (304), 10 response headers. Each public entry method sets
 * per-request fields such as postData, bodyParams, filePath, deleteFile and multipartUpload, then
 * calls performRequest with a request type (0 GET, 1 POST, 2 HEAD) and a finish type (0 string, 1
 * bytes, 2 file, 3 ignore). performRequest builds the headers and body and installs an interceptor
 * callback on channelTag. It then runs the call on the calling thread or enqueues it, and
 * handleResponse dispatches on finishType. The call field is shared with cancel and isCanceled,
 * which silence later callbacks. All fields persist across calls on the same instance.
 */
package com.torbedor.net;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import interceptor.InterceptCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.http.RealResponseBody;

public abstract class HttpClientBase extends NetworkRequestBase {
    private int requestType = 0; // 本次请求的类型 0:GET 1:POST 2:HEAD
    private int finishType = 0; // 本次请求的结束类型 0:字符串 1:字节 2:文件 3:忽略内容

    /**
     * Copied into channelTag.retryCount on every performRequest; setMaxRetryCount keeps it at 1 or
     * more.
     */
    private int maxRetryCount = 3;
    /**
     * Size of the read buffer in writeResponseToFile; setBufferSize ignores values of zero or
     * less.
     */
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    /**
     * Only downloadFileIfModified sets this, and nothing clears it; while true, the interceptor
     * copies the last-modified header into lastModified for DownloadEventData.
     */
    private boolean useLastModified;
    /**
     * Caller-owned value that no request path reads; only its getter and setter touch it.
     */
    private Object addedData;

    /**
     * Null before the first request and again after cancel(); isCanceled treats null as canceled.
     */
    private Call call;
    /**
     * Starts as the rewriteUrl result and is replaced by the Location header when the interceptor
     * sees a 301, 302 or 303.
     */
    private String requestUrl;    // 请求的URL
    /**
     * host and path come from the built request URL and are passed to the HttpUtils monitor
     * reports.
     */
    public String host;
    public String path;
    protected HttpEventListener responseListener; // 对外调用的监听
    /**
     * Passed as the OkHttp request tag and to HttpUtils.createClient; it carries the channel id,
     * retry count, flags, response code, content length and the interceptor callback.
     */
    public HttpChannelTag channelTag;
    private int responseCode; // Http请求结果
    private ErrorHandler errorHandler; // HTTP错误处理接口

    private String filePath; // 本地文件路径
    /**
     * Also skips the deletion performRequest does before a request, so downloadFileAppend adds to
     * an existing file instead of replacing it.
     */
    private boolean deleteFile; // 为 true 时出错不删除本地文件

    /**
     * Only uploadFileWithData sets this, and nothing clears it. When true, an existing file at
     * filePath is also deleted before the POST.
     */
    private boolean multipartUpload = false; // 为 true 时以二进制数据 POST，结果写入文件
    /**
     * Running total across read loops; it is never reset, so a second download on the same
     * instance continues counting from the first.
     */
    private int downloadedBytes = 0; // 已下载字节数
    /**
     * Taken from the response body length cast to int; OkHttp reports -1 when the length is
     * unknown.
     */
    private int contentLength; // 远端文件总字节数
    private String lastModified; // 上次文件修改时间

    /**
     * Insertion-ordered so headers go out in the order they were added. Keys are case-sensitive,
     * so buildRequestBody only finds a content type stored under exactly "Content-Type".
     */
    private Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    /**
     * Keys are lowercased by storeResponseHeaders; when a header name repeats, only its last value
     * is kept.
     */
    private Map<String, String> responseHeaders = new LinkedHashMap<String, String>();  //缓存所有http返回的header
    /**
     * postForm and uploadFile replace this reference with the caller's map, so entries added
     * earlier via addBodyParam are dropped and later ones are written into the caller's map.
     */
    private Map<String, String> bodyParams = new HashMap<String, String>(); // 请求参数
    private byte[] postData;
    /**
     * Used for postData bodies when no "Content-Type" request header has been added.
     */
    private static final MediaType FORM_CONTENT_TYPE = MediaType
            .parse("application/x-www-form-urlencoded");

    public HttpClientBase() {
        initNetwork(createNetworkState());
    }

    public HttpClientBase(NetworkState networkState) {
        initNetwork(networkState);
    }

    /**
     * Process-wide counter, read and written only under the HttpClientBase class lock; each new
     * instance takes the next id, so the first channel gets 1.
     */
    private static long appChannelCount = 0;

    /**
     * Runs from the constructors, when channelTag still has no value, so every instance gets its
     * own fresh tag and id.
     */
    private void initNetwork(NetworkState networkState) {
        channel = createLogger();
        HttpUtils.setDefaultLogger(channel);
        network = networkState;
        synchronized (HttpClientBase.class) {
            if (channelTag == null) {
                channelTag = new HttpChannelTag();
            }
            // The marker is logged only for the very first instance in the process.
            if (appChannelCount == 0) {
                HttpUtils.logMessage(1, false, "===ApplicationFirstChannel===");
            }
            ++appChannelCount;
            channelTag.channelId = appChannelCount;
        }
    }

    /**
     * The tag object goes onto channelTag, which is itself the OkHttp request tag.
     */
    public void setTag(Object obj) {
        if (channelTag == null) {
            channelTag = new HttpChannelTag();
        }
        channelTag.tag = obj;
    }

    /**
     * Putting an existing key again overwrites its earlier value.
     */
    public void addHeader(String key, String value) {
        requestHeaders.put(key, value);
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            for (Entry<String, String> entry : headers.entrySet()) {
                requestHeaders.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void addBodyParam(String key, String value) {
        bodyParams.put(key, value);
    }

    public void addBodyParams(HashMap<String, String> params) {
        if (params != null) {
            for (Entry<String, String> entry : params.entrySet()) {
                bodyParams.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The lookup name is lowercased to match how storeResponseHeaders stores keys; a null name
     * throws NullPointerException.
     */
    public String getResponseHeader(String header) {
        return responseHeaders.get(header.toLowerCase());
    }

    /**
     * Returns the live map, which later responses keep merging into.
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setEventListener(HttpEventListener listener) {
        this.responseListener = listener;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    /**
     * 判断 https 的 host 是否在白名单中，不在白名单中时使用自定义的 SSL 设置
     *
     * @param host  当前请求的 host
     * @return trust 返回 true
     */
    protected boolean isTrustedHost(String host) {
        return HttpUtils.isAllowedHost(host);
    }

    // ///////////////////////////////// 外部接口 /////////////////////////////////////////

    /**
     * 异步 get 请求, 使用内存编码设置
     */
    public void get2(String url) {
        // Every public request method ends in performRequest(isSync, url, requestType,
        // finishType); this one is (async, GET, string).
        performRequest(false, url, 0, 0);
    }

    /**
     * 异步二进制 post 数据, 使用内存编码设置
     */
    public void postBytes(String url, byte[] postData) {
        // postData is never cleared. A later postForm on the same instance still sends these
        // bytes, because buildRequestBody checks postData before bodyParams.
        this.postData = postData;
        performRequest(false, url, 1, 0);
    }

    /**
     * 异步提交表单, 使用内存编码设置
     */
    public void postForm(String url, Map<String, String> postParams) {
        bodyParams = postParams;
        performRequest(false, url, 1, 0);
    }

    /**
     * 同步 get 请求, 使用内存编码设置
     */
    public void getSync(String url) {
        // call.execute blocks, so the listener events fire on the calling thread before this
        // returns.
        performRequest(true, url, 0, 0);
    }

    /**
     * 同步二进制 post 数据, 使用内存编码设置
     */
    public void postBytesSync(String url, byte[] postData) {
        this.postData = postData;
        performRequest(true, url, 1, 0);
    }

    /**
     * 同步提交表单, 使用内存编码设置
     */
    public void postFormSync(String url, Map<String, String> postParams) {
        bodyParams = postParams;
        performRequest(true, url, 1, 0);
    }

    /**
     * 异步 get 请求，禁用内存编码设置
     */
    public void getWithoutEncoding(String url) {
        performRequest(false, url, 0, 1);
    }

    /**
     * 异步 get 请求, 禁用内存编码设置，并要求服务端不经过gzip压缩
     */
    @Deprecated
    public void getIdentity(String url) {
        // The header stays in requestHeaders, so every later request on this instance also sends
        // it.
        requestHeaders.put("Accept-Encoding", "identity");
        performRequest(false, url, 0, 1);
    }

    /**
     * 异步二进制 Post 数据，禁用内存编码设置
     */
    @Deprecated
    public void postBytesWithoutEncoding(String url, byte[] postData) {
        this.postData = postData;
        requestHeaders.put("Accept-Encoding", "identity");
        performRequest(false, url, 1, 1);
    }

    /**
     * 异步 post 数据，禁用内存编码设置
     */
    public void postBytesSyncWithoutEncoding(String url, byte[] data) {
        // Runs asynchronously (isSync false). Unlike postBytesWithoutEncoding, it adds no
        // Accept-Encoding header.
        this.postData = data;
        performRequest(false, url, 1, 1);
    }

    /**
     * 异步发起 Http Head 请求
     */
    public void head(String url) {
        // Finish type 3 matches no case in handleResponse, so a successful HEAD produces no body
        // event; the headers reach the listener only as event 10 from the interceptor.
        performRequest(false, url, 2, 3);
    }

    /**
     * 异步 get 请求，下载文件，直接覆盖本地现有文件
     */
    public void downloadFile(String url, String filePathName) {
        // With deleteFile false, performRequest deletes any existing file first; the file is then
        // opened in append mode, so that deletion is what makes this overwrite.
        filePath = filePathName;
        deleteFile = false;
        performRequest(false, url, 0, 2);
    }

    /**
     * 下载文件，通过文件的修改时间，判断是否需要重新下载，No body if 304
     */
    public void downloadFileIfModified(String url, String filePathName, String lastModified) {
        filePath = filePathName;
        deleteFile = false;
        useLastModified = true;
        // If-Modified-Since is sent only for a non-empty lastModified. A 304 reply then becomes
        // event 9 in handleResponse.
        if (lastModified != null && lastModified.length() > 0) {
            addHeader("If-Modified-Since", lastModified);
        }
        performRequest(false, url, 0, 2);
    }

    /**
     * 异步 get 请求，下载文件，追加模式
     */
    public void downloadFileAppend(String url, String filePathName) {
        filePath = filePathName;
        // With deleteFile true, existing content is kept and appended to, and nothing is deleted
        // on error.
        deleteFile = true;
        performRequest(false, url, 0, 2);
    }

    /**
     * 异步 post 数据，结果写入文件
     */
    public void uploadFileWithData(String url, byte[] data, String filePathName) {
        // The bytes are the POST body and the response is written to filePathName. Because
        // multipartUpload is set, handleResponse takes its file branch.
        this.postData = data;
        filePath = filePathName;
        deleteFile = false;
        multipartUpload = true;
        performRequest(false, url, 1, 2);
    }

    /**
     * 异步 post 表单数据并上传文件 deleteOnError:true:出错时删除文件 false:出错时不删除
     */
    public void uploadFile(String url, Map<String, String> postParams, String filePathName, boolean deleteOnError) {
        // The inversion makes deleteOnError true mean deleteFile false, so notifyError deletes the
        // file at filePathName. With postData still null, buildRequestBody takes its multipart
        // branch and uploads that file as part "pic". handleResponse then delivers the reply as a
        // string (event 5), not as a file.
        bodyParams = postParams;
        filePath = filePathName;
        deleteFile = !deleteOnError;
        performRequest(false, url, 1, 2);
    }

    /**
     * 取消网络连接 连接取消后遇到任何错误，都不再通过回调返回
     */
    public void cancel() {
        // Calling this before any request, or twice, does nothing because isCanceled is already
        // true. Setting call to null keeps isCanceled true, so later callbacks from the cancelled
        // call skip the listener.
        if (!isCanceled()) {
            call.cancel();
            call = null;
            HttpUtils.logMessage(channelTag.channelId, false, "cancel ");
        }
    }

    /**
     * 释放连接：之后不再向监听回调任何事件
     */
    public void release() {
        // Paths that check responseListener for null stop reporting; the listener stays attached
        // to nothing until setEventListener is called again.
        responseListener = null;
    }

    /**
     * 已废弃，空实现
     */
    @Deprecated
    public void setRange(long start, long end) {

    }

    /**
     * 设置连接不通时的重试次数，最少1次, 默认3次
     */
    public void setMaxRetryCount(int count) {
        maxRetryCount = Math.max(count, 1);
    }

    /**
     * 获取请求返回的长度
     */
    public int getContentLength() {
        // A missing header gives 0; a value that fails to parse is logged and also gives 0. For
        // example, "1024" returns 1024 and "abc" returns 0.
        String lenstr = responseHeaders.get("content-length");
        int len = 0;
        try {
            if (!TextUtils.isEmpty(lenstr))
                len = Integer.parseInt(lenstr);
        } catch (Exception e) {
            HttpUtils.logMessage(channelTag.channelId, true, "parse content-length err:" + e.getMessage());
        }
        return len;
    }

    /**
     * 判断是否是重定向
     */
    public boolean isRedirect() {
        // Only these three codes count; 307 and 308 are not treated as redirects here.
        return responseCode == 301 ||
                responseCode == 302 ||
                responseCode == 303;
    }

    /**
     * 已废弃，空实现
     */
    @Deprecated
    public void reset() {

    }

    /**
     * 删除文件
     */
    public void deleteLocalFile() {
        // Does nothing when no file path has been set.
        if (filePath != null && filePath.length() != 0) {
            CommonUtils.delete(filePath);
        }
    }

    /**
     * Hook that subclasses can override; the returned URL is the one requested, while the
     * unmodified url goes into channelTag.originUrl.
     */
    protected String rewriteUrl(String url) {
        return url;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    // 添加附加参数
    public Object getAddedData() {
        return addedData;
    }

    public void setAddedData(Object addedData) {
        this.addedData = addedData;
    }

    /**
     * 设置读取缓存大小
     */
    public void setBufferSize(int size) {
        if (size > 0)
            bufferSize = size;
    }


    //------------------------------------------------------------------------------------------

    /**
     * 初始化网络请求
     */
    private void performRequest(boolean isSync, String url, int requestType, int finishType) {
        // Any throw in here, including from a synchronous execute, lands in the catches below,
        // which route it through errorHandler before notifyError.
        try {
            // A network type of -1 is reported straight to the listener as event 0, without
            // notifyError, so nothing is logged and no file is deleted.
            if (network != null && network.getNetworkType() == -1) {
                responseListener.onHttpEvent(this, 0, "net invalid");
                return;
            }

            if (CommonUtils.isEmpty(url)) {
                responseListener.onHttpEvent(this, 0, "url is null");
                return;
            }
            requestUrl = rewriteUrl(url);
            this.requestType = requestType;
            this.finishType = finishType;
            // The pre-request delete applies to every non-POST and to uploadFileWithData, and only
            // for file results with deleteFile false. For example, downloadFile (GET, 2) deletes,
            // downloadFileAppend keeps the file, and uploadFile (plain POST) keeps it because it
            // is the file being uploaded.
            if (this.requestType != 1 || multipartUpload)
            {
                if (finishType == 2 && !deleteFile) {
                    // 删除本地已有文件
                    deleteLocalFile();
                }
            }


            // channelTag rides along as the request tag and is reset for this request's retry
            // count and original URL.
            Request.Builder builder = new Request.Builder().url(requestUrl).tag(channelTag);
            channelTag.retryCount = maxRetryCount;
            channelTag.originUrl = url;
            if (network != null && network.getNetworkType() == 3) {
                channelTag.flags |= 1;
            }
            // buildHeaders always returns a built Headers object, even an empty one.
            Headers headers = buildHeaders();
            if (headers != null) {
                builder.headers(headers); // 添加请求
            }
            // Any other requestType leaves the builder at OkHttp's default method, GET.
            switch (this.requestType) {
                case 1:
                    RequestBody postBody = buildRequestBody();
                    builder = builder.post(postBody);
                    break;
                case 0:
                    builder = builder.get();
                    break;
                case 2:
                    builder = builder.head();
                    break;
            }
            // Stored on channelTag before the request is built. It keeps responseCode up to date
            // for isRedirect, moves requestUrl to a redirect's Location, and forwards the merged
            // response headers as event 10.
            channelTag.interceptorListener = new InterceptCallback() {
                @Override
                public void onRequest(Request request) {
                }

                @Override
                public void onResponse(Response response) {
                    if (response != null) {
                        responseCode = response.code();
                        if (isRedirect() && response.body() != null) {
                            try {
                                // Reads the private "headers" field through getFieldValue. A body
                                // that is not a RealResponseBody throws ClassCastException, which
                                // is caught, and requestUrl stays unchanged.
                                String location = ((Headers) getFieldValue((RealResponseBody) response.body(), "headers")).get("location");
                                if (!TextUtils.isEmpty(location)) {
                                    requestUrl = location;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Headers are stored only while a listener is attached, so after release()
                        // the responseHeaders map stops updating.
                        if (responseListener != null) {
                            storeResponseHeaders(response.headers());
                            if (useLastModified) {
                                lastModified = responseHeaders.get("last-modified");
                            }
                            responseListener.onHttpEvent(HttpClientBase.this, 10, responseHeaders);
                        }

                    }
                }
            };
            Request request = builder.build();
            // host and path are read from the final built URL, after rewriteUrl, so the monitor
            // reports name the address actually requested.
            HttpUrl httpUrl = request.url();
            host = httpUrl.host();
            path = httpUrl.encodedPath();
            OkHttpClient httpClient = HttpUtils.createClient(channelTag);

            if (httpUrl.isHttps() && !isTrustedHost(httpUrl.host())) {
                HttpUtils.SslParams sslParams = HttpUtils.createSslParams(null, null, null, null);
                httpClient = httpClient.newBuilder()
                        .hostnameVerifier(HttpUtils.allowAllHostnameVerifier)
                        .sslSocketFactory(sslParams.socketFactory, sslParams.trustManager).build();
            }

            call = httpClient.newCall(request);
            // handleResponse runs on this thread for synchronous calls and on OkHttp's callback
            // thread for enqueued ones.
            if (isSync) {
                Response response = call.execute();
                handleResponse(response);

            } else {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // When errorHandler returns true, the failure is consumed: no listener
                        // event, no monitor report and no flag. The same rule applies in every
                        // catch below.
                        if ((errorHandler == null || !errorHandler.handleError(HttpClientBase.this, e)) && !isCanceled()) {
                            notifyError("call error:" + e);
                            HttpUtils.reportMonitor(999, channelTag.ip, e.toString(), host, path, e);
                            channelTag.flags |= 2;
                            HttpUtils.reportNetStatus(channelTag);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResponse(response);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            // Timeouts thrown on this thread are reported with monitor code 2; all other
            // throwables use 999.
            if ((errorHandler == null || !errorHandler.handleError(this, e)) && !isCanceled()) {
                notifyError("performRequest error:" + e);
                HttpUtils.reportMonitor(2, host, channelTag.ip, path, e.getMessage());
                channelTag.flags |= 2;
                HttpUtils.reportNetStatus(channelTag);
            }
        } catch (Throwable e) { // 捕获所有异常，回调Error
            if ((errorHandler == null || !errorHandler.handleError(this, e)) && !isCanceled()) {
                notifyError("performRequest error:" + e);
                HttpUtils.reportMonitor(999, channelTag.ip, e.toString(), host, path, e);
                channelTag.flags |= 2;
                HttpUtils.reportNetStatus(channelTag);
            }
        }
    }

    /**
     * Merges rather than replaces, so headers from an earlier response or redirect stay in the map
     * unless a later one overwrites the same lowercased name.
     */
    private void storeResponseHeaders(Headers responseHeaders) {
        for (int i = 0; i < responseHeaders.size(); i++) {
            this.responseHeaders.put(responseHeaders.name(i).toLowerCase(), responseHeaders.value(i));
        }
    }

    // 判断请求是否已取消或尚未发起
    private boolean isCanceled() {
        // Returns false only when a call exists and OkHttp says it is not canceled; a null call or
        // any exception from the check counts as canceled.
        boolean valid = true;
        try {
            if (call != null && !call.isCanceled()) {
                valid = false;
            }
        } catch (Throwable e) {
        }
        return valid;
    }

    // ///////////////////////////// 处理已成功返回的数据 ////////////////////////////////
    private void handleResponse(Response response) {
        // Whatever path runs, the finally block closes the response and reports channelTag's
        // network status.
        try {
            // notifyError checks isCanceled itself, so here it skips the log and the listener. Its
            // only effect is deleting the local file when deleteFile is false.
            if (isCanceled()) {
                notifyError("call is canceled");
                return;
            }

            // 获取请求链接成功的http响应
            responseCode = response.code();
            channelTag.responseCode = responseCode;

            // 对于请求成功的http响应，按照结束类型处理不同的业务逻辑
            if (response.isSuccessful()) {
                switch (finishType) {
                    case 0:
                        if (!isCanceled() && responseListener != null) {
                            // string() reads the whole body into memory, so
                            // channelTag.contentLength records characters, not bytes.
                            String body = response.body().string();
                            if (body != null) {
                                channelTag.contentLength = body.length();
                            }
                            responseListener.onHttpEvent(this, 5, body);
                        }
                        break;
                    case 1: // 请求成功，不使用文件存储则按照下面方式处理返回结果
                        if (!isCanceled() && responseListener != null) {
                            byte[] body = response.body().bytes();
                            if (body != null) {
                                channelTag.contentLength = body.length;
                            }
                            responseListener.onHttpEvent(this, 6, body);
                        }
                        break;
                    case 2: // 请求成功，使用文件存储则按照下面方式处理返回结果
                        // Inside case 2, finishType is always 2, so this reduces to
                        // multipartUpload or a non-POST. Only uploadFile's plain POST takes the
                        // else branch.
                        if (multipartUpload || requestType != 1
                                || finishType != 2) { // 组合数据只会有post文件上传时
                            try {
                                if (!isCanceled()) {
                                    // OkHttp reports -1 here when the server sent no length.
                                    channelTag.contentLength = response.body().contentLength();
                                    // writeResponseToFile returns false when the call is canceled
                                    // mid-read, so no completion event (7) is sent.
                                    if (writeResponseToFile(response)) {
                                        notifyEvent(7);
                                    }
                                }
                            } catch (IOException e) {
                                // Removes the partial file unless deleteFile is true; notifyError
                                // may try the same deletion again, which is harmless.
                                if (!deleteFile) {
                                    deleteLocalFile();
                                }

                                if ((errorHandler == null || !errorHandler.handleError(this, e))
                                        && !isCanceled()) {
                                    notifyError("file write error");
                                    if (!isCanceled()) {
                                        HttpUtils.reportMonitor(999, channelTag.ip, e.toString(), host, path, e);
                                    }
                                }
                            }
                        } else {
                            if (!isCanceled() && responseListener != null) {
                                responseListener.onHttpEvent(this, 5, response.body().string());
                            }
                        }
                        break;
                }
            } else {
                // 304 gives event 9. Other 3xx codes, and any 2xx–3xx not handled above, produce
                // no event from this method.
                if (responseCode == 304) { // 304响应
                    if (!isCanceled() && responseListener != null) {
                        responseListener.onHttpEvent(this, 9, null);
                    }
                }
                if (responseCode >= 400) { // 请求链接成功，但状态码为错误码，返回错误信息
                    // 699 still reaches the listener as an error but is left out of the monitor
                    // report.
                    if (responseCode != 699) {
                        HttpUtils.reportMonitor(4, responseCode, path, channelTag.ip, host);
                    }
                    notifyError("status error:" + responseCode);
                }
            }
        } catch (Exception e) { // 兼容http响应结果处理阶段的错误
            // Unlike performRequest, the failure flag is set here even when errorHandler consumes
            // the exception.
            channelTag.flags |= 2;
            if ((errorHandler == null || !errorHandler.handleError(this, e)) && !isCanceled()) {
                notifyError("handleResponse error:" + e);
                if (!isCanceled()) {
                    HttpUtils.reportMonitor(999, channelTag.ip, e.toString(), host, path, e);
                }
            }
        } finally {
            Util.closeQuietly(response);
            HttpUtils.reportNetStatus(channelTag);
        }
    }

    /**
     * 获取请求头
     */
    private Headers buildHeaders() {
        Headers.Builder b = new Headers.Builder();
        try {
            // OkHttp's Headers.Builder.add rejects null or illegal names and values. The exception
            // is reported through notifyError, and the headers added before it are still sent.
            for (Entry<String, String> entry : requestHeaders.entrySet()) {
                b.add(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            notifyError("getHeaders error:" + e);
        }
        return b.build();
    }

    /**
     * 获取请求参数
     */
    private RequestBody buildRequestBody() {
        RequestBody requestBody = null;
        // postData takes precedence; bodyParams are ignored whenever bytes are set.
        if (postData != null) {
            String contentType = requestHeaders.get("Content-Type");
            if (CommonUtils.isEmpty(contentType)) {
                requestBody = RequestBody.create(FORM_CONTENT_TYPE, postData);
            } else {
                requestBody = RequestBody.create(MediaType.parse(contentType), postData);
            }
        } else if (multipartUpload || requestType != 1 || finishType != 2) { // 普通表单
            FormBody.Builder b = new FormBody.Builder();
            try {
                for (Entry<String, String> entry : bodyParams.entrySet()) {
                    if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                        b.add(entry.getKey(), entry.getValue());
                    }
                }
                requestBody = b.build();
            } catch (Exception e) {
                notifyError("getRequestBody error:" + e);
            }
        } else {
            // uploadFile's POST: each body parameter becomes a form-data part, then the file
            // follows.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // 添加表单参数
            if (bodyParams != null && bodyParams.size() > 0) {
                for (Entry<String, String> entry : bodyParams.entrySet()) {
                    builder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\""
                                    + entry.getKey() + "\""),
                            RequestBody.create(null, entry.getValue()));
                }
            }

            // 添加上传文件
            File file = new File(filePath);
            // A missing file is silently left out, and the multipart body is sent with parameters
            // only. The file goes under field "pic" with the full path as its filename.
            if (file.exists()) {
                RequestBody fileBody = RequestBody.create(MediaType.parse(CommonUtils.getMimeType(filePath)), file);
                builder.addFormDataPart("pic", filePath, fileBody);
            }
            requestBody = builder.build();
        }

        return requestBody;
    }

    /**
     * 将返回数据写入文件
     */
    private boolean writeResponseToFile(Response response) throws IOException {
        boolean result = true;
        // The body is wrapped in ProgressResponseBody with the listener and this client before any
        // bytes are read.
        Response wrappedResponse = response.newBuilder().body(new ProgressResponseBody(response.body(), responseListener, this)).build();
        byte[] buf = new byte[bufferSize];
        InputStream stream = null;
        FileOutputStream output = null;
        try {
            stream = wrappedResponse.body().byteStream();
            contentLength = (int) wrappedResponse.body().contentLength();

            // Creates the needed directories when nothing exists at filePath yet.
            if (!CommonUtils.exists(filePath)) {
                CommonUtils.createDirs(filePath); // 创建文件夹
            }

            // Opened in append mode, so a file is overwritten only when performRequest deleted it
            // beforehand.
            output = new FileOutputStream(filePath, true);
            int readLen = 0;
            // The cancel check sits between read and write, so a chunk read after cancel is
            // discarded. For example, with the default 32768-byte buffer and a 100000-byte body,
            // progress events carry downloadedBytes values such as 32768, 65536, 98304 and 100000,
            // though reads may return smaller chunks.
            while ((readLen = stream.read(buf)) != -1) {
                if (isCanceled()) {
                    result = false;
                    break;
                }

                downloadedBytes += readLen;
                output.write(buf, 0, readLen);
                notifyEvent(8); // 更新进度
            }

            output.flush();
            return result;
        } finally {
            Util.closeQuietly(stream);
            Util.closeQuietly(output);
            Util.closeQuietly(wrappedResponse);
        }
    }

    /**
     * 通知下载事件
     */
    private void notifyEvent(int status) {
        // A fresh DownloadEventData snapshot is built for every event, so the listener may keep
        // it.
        if (responseListener != null) {
            DownloadEventData data = new DownloadEventData();
            data.filePath = filePath;
            data.totalSize = contentLength;
            data.downloadedSize = downloadedBytes;
            data.lastModified = lastModified;
            responseListener.onHttpEvent(this, status, data);
        }
    }

    /**
     * 通知错误信息
     */
    private void notifyError(String info) {
        // Logging and the listener callback are both skipped once canceled, but the local file is
        // still deleted when deleteFile is false.
        if (!isCanceled()) {
            HttpUtils.logMessage(channelTag.channelId, true, info);
        }

        if (!deleteFile) {
            deleteLocalFile();
        }

        if (!isCanceled() && responseListener != null) {
            responseListener.onHttpEvent(this, 0, info);
        }
    }

    /**
     * 32768 bytes, the read buffer size used until setBufferSize changes it.
     */
    private static final int DEFAULT_BUFFER_SIZE = 32768;
    /**
     * Searches the object's class and then each superclass for a declared field with this name and
     * reads it through reflection. It returns null for a null object, a field that is not found,
     * or a failed read. It is used above to get RealResponseBody's "headers".
     */
    public static Object getFieldValue(Object object, String fieldName) {
        Object value = null;
        if (object == null) {
            return null;
        }
        Field field = null;
        Class cls = object.getClass();
        while ((field == null) && (cls != null)) {
            try {
                field = cls.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {

            }
            if (field == null) {
                cls = cls.getSuperclass();
            }
        }
        if (field != null) {
            try {
                value = field.get(object);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
