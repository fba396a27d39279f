/*
 * Deprecated HttpClientBase subclass that forwards every client event to an HttpCallback without
 * the client argument. It adds POST entry points that mostly pass the URL through
 * DnsManager.resolveUrl before delegating to uploadFile, postForm or postFormSync.
 */
package com.torbedor.net;

import java.util.Map;

import dns.DnsManager;

/**
 * 通过 DNS 映射地址发起请求的通道
 */
@Deprecated
public abstract class HttpsChannelClient extends HttpClientBase {

    private static final String CHANNEL_NAME = "httpschannel";
    private HttpCallback listener;

    public HttpsChannelClient(HttpCallback listener){
        super();
        // Replaces the logger already assigned by HttpClientBase.initNetwork during super().
        channel = createLogger();
        setListener(listener);
    }

    protected void setListener(final HttpCallback listener) {
        this.listener = listener;
        HttpEventListener responseListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int event, Object msg) {
                // Reads the listener field at event time, so a later setListener takes effect; a
                // null HttpCallback throws on the first event.
                HttpsChannelClient.this.listener.onHttpEvent(event, msg);
            }
        };
        setEventListener(responseListener);
    }

    // //////////////////////////////// 对HTTP接口的封装///////////////////////////////////
    public void downloadFileMapped(String url, String tmpfileName, Map<String, String> postParams,
                                   boolean deleteOnError) {
        // Goes through uploadFile, so this is a multipart POST that uploads the file at
        // tmpfileName and returns the reply as a string event.
        String urlWithIP = DnsManager.getInstance().resolveUrl(url);
        uploadFile(urlWithIP, postParams, tmpfileName, deleteOnError);
    }

    /**
     * 支持下载文件失败时，清理临时文件
     */
    public void downloadFileMappedClear(String url, String tmpfileName, Map<String, String> postParams) {
        // Unlike the other methods, the URL is not passed through DnsManager. deleteOnError true
        // means the file at tmpfileName is deleted on error.
        uploadFile(url, postParams, tmpfileName, true);
    }

    public void postFormMappedSync(String url, Map<String, String> postParams) {
        String urlWithIP = DnsManager.getInstance().resolveUrl(url);
        postFormSync(urlWithIP, postParams);
    }

    public void post(String url, Map<String, String> postParams) {
        String urlWithIP = DnsManager.getInstance().resolveUrl(url);
        postForm(urlWithIP, postParams);
    }

    /**
     * 添加请求头后异步提交表单
     */
    public void postFormWithHeaders(String url, Map<String, String> headers, Map<String, String> postParams) {
        String urlWithIP = DnsManager.getInstance().resolveUrl(url);
        addHeaders(headers);
        postForm(urlWithIP, postParams);
    }
}
