/*
 * Extends HttpsChannelClient so a POST can first deliver a disk-cached answer and then cache the
 * fresh one. The caller's HttpCallback is wrapped by ListenerForwarder, which passes every event
 * on and, when caching is on, writes a String payload of event 5 into the cache. requestWithCache
 * emits event 12 with the cached text before posting, so a listener may get the cached answer and
 * then the network one. useCache and cache are per-instance fields that each call overwrites, so
 * one instance serves one cached request at a time.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

// Deprecated channel with optional disk caching of responses.
@Deprecated
public final class HttpChannel2 extends HttpsChannelClient {
    private boolean useCache = false;
    private ListenerForwarder listenerForwarder = new ListenerForwarder();
    private ResponseCache cache;

    /**
     * listenerForwarder wraps the caller's callback and is installed with setListener, so events
     * routed through it reach the caller first and the cache after.
     */
    public HttpChannel2(HttpCallback listener) {
        super(listener);
        listenerForwarder.setListener(listener);
        this.setListener(listenerForwarder);
    }

    @Override
    protected HttpLogger createLogger() {
        return new HttpLogger() {
            @Override
            public void info(String tag, String msg) {
                LOG.I(tag, msg);
            }

            @Override
            public void error(String tag, String msg) {
                LOG.E(tag, msg);
            }
        };
    }

    @Override
    protected NetworkState createNetworkState() {
        return new NetworkState() {
            @Override
            public int getNetworkType() {
                return Device.getNetType();
            }
        };
    }

    /**
     * With useCache false this is a plain post. With it true, the cache key joins the filtered
     * url, hashCacheName and the params, and a non-empty cached answer is delivered as event 12
     * synchronously before post is called.
     */
    public void requestWithCache(String url, HashMap<String, String> params, boolean useCache, int hashCacheName) {
        this.useCache = useCache;
        String paramKey = "";
        // Check if cache exists.
        if (this.useCache) {
            paramKey = buildParamsKey(params);
            cache = new FileResponseCache(buildCacheKey(url) + hashCacheName + paramKey);
            if (cache.exists()) {
                String cacheData = cache.read();
                if (!TextUtils.isEmpty(cacheData)) {
                    listenerForwarder.onHttpEvent(12, cacheData);
                }
            }
        }
        super.post(url, params);
    }

    private String buildParamsKey(Map<String, String> params) {
        // Example: params {a=1, b=2} give "a1b2" in the map's iteration order; null or empty
        // params give "".
        String paramKey = "";
        if (params != null && params.size() > 0) {
            StringBuilder temp = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                temp.append(entry.getKey()).append(entry.getValue());
            }
            paramKey = temp.toString();
        }
        return paramKey;
    }

    // Cache key from the url without per-user query parameters, plus the account params.
    private String buildCacheKey(String url) {
        StringBuilder sb = new StringBuilder();
        try {
            int index = url.indexOf("?");
            int len = url.length();
            String urlBase = index >= 0 ? url.substring(0, index) : url;
            sb.append(urlBase);
            sb.append("?");
            if (index > 0) {
                String query = url.substring(index + 1, len);
                String pairs[] = query.split("&");
                int size = pairs.length;
                String pair;
                for (int i = 0; i < size; i++) {
                    pair = pairs[i];
                    if (!pair.startsWith("usr") && !pair.startsWith("rgt") && !pair.startsWith("zysid")
                            && !pair.startsWith("zyeid") && !pair.startsWith("p1=") && !pair.startsWith("p3=")
                            && !pair.startsWith("p21=")) {
                        sb.append(pair);
                        sb.append("&");
                    }
                }
            }
            sb.append(Account.getInstance().getAccountParams());
        } catch (Exception e) {
            // On any exception the key falls back to the raw url, without account params.
            sb.setLength(0);
            sb.append(url);
        }
        return sb.toString();
    }

    @Override
    protected String rewriteUrl(String originUrl) {
        return UrlSchemeConverter.convertToHttps(originUrl);
    }

    class ListenerForwarder implements HttpCallback {
        HttpCallback listener;

        public void setListener(HttpCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpEvent(int type, Object socketTask) {
            if (listener != null) {
                listener.onHttpEvent(type, socketTask);
                // Only a String payload of event 5 is written; event 0 calls flush, which
                // FileResponseCache leaves empty.
                if (useCache && type == 5 && cache != null && socketTask instanceof String) {
                    cache.write((String) socketTask);
                } else if (useCache && type == 0 && cache != null) {
                    cache.flush();
                }
            }
        }
    }
}
