/*
 * Mutable description of a request. The URL is fixed at construction, the params, headers and
 * extras maps are created on first put, and timeout and retry count default to 0. Getters return
 * the live maps, or null when nothing was put.
 */
package netconfig;

import android.support.v4.util.ArrayMap;

public class HttpRequest {

    private String url;
    private ArrayMap<String, String> params;
    private ArrayMap<String, String> headers;
    private ArrayMap<String, String> extras;
    private int timeout;
    private int retryCount;


    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Putting an existing key replaces its value.
     */
    public void putParam(String key, String value) {
        if (params == null)
            params = new ArrayMap<>();
        params.put(key, value);
    }

    public void putExtra(String key, String value) {
        if (extras == null)
            extras = new ArrayMap<>();
        extras.put(key, value);
    }

    public void putHeader(String key, String value) {
        if (headers == null)
            headers = new ArrayMap<>();
        headers.put(key, value);
    }

    public ArrayMap<String, String> getParams() {
        return params;
    }

    public ArrayMap<String, String> getExtras() {
        return extras;
    }

    public ArrayMap<String, String> getHeaders() {
        return headers;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
