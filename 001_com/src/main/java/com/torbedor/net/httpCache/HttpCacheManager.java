/*
 * Runs a cached GET through HttpChannel and hands each result to a UIHttpCacheEventListener. get
 * builds the channel flags from useCache and saveCache. The channel then calls the cache validator
 * with stored text, which is passed on as From.CACHE, and the event listener with the network
 * result, passed on as From.NET. Every delivery is posted to a main-looper Handler, so the
 * listener runs on the UI thread whichever thread the channel calls from.
 */
package com.torbedor.net.httpCache;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.net.CacheValidator;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

/**
 * GET requests whose text answers are kept in the response cache: the cached answer (if wanted)
 * is handed over first, then the answer of the network.
 */
public class HttpCacheManager {

    private static final HttpCacheManager INSTANCE = new HttpCacheManager();

    /**
     * Bound to the main looper; every listener call goes through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static HttpCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param useCache  hand over the cached answer before the network one
     * @param saveCache keep the network answer for later calls
     */
    public void get(final String url, final String cacheDir, boolean useCache, boolean saveCache,
                    final HttpCacheResponseType type, final UIHttpCacheEventListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int event, Object data) {
                // Event 5 is delivered with the caller's type and event 0 as Error; all other
                // event codes are ignored.
                if (event == 5) {
                    deliver(listener, cacheDir, url, type, data, UIHttpCacheEventListener.From.NET);
                } else if (event == 0) {
                    deliver(listener, cacheDir, url, HttpCacheResponseType.Error, data, UIHttpCacheEventListener.From.NET);
                }
            }
        });
        channel.setCacheValidator(new CacheValidator() {
            @Override
            public boolean isCacheAvailable(String data) {
                // true is returned for every cached text, so no cached answer is refused here.
                deliver(listener, cacheDir, url, type, data, UIHttpCacheEventListener.From.CACHE);
                return true;
            }
        });
        // The network flag is always set; the two booleans only add cache reading and writing.
        int flags = HttpChannel.FLAG_NET_REQUEST;
        if (useCache) {
            flags |= HttpChannel.FLAG_CACHE_READ;
        }
        if (saveCache) {
            flags |= HttpChannel.FLAG_CACHE_WRITE;
        }
        channel.requestWithCache(url, flags, 0);
    }

    /**
     * The cache directory reaches the listener as its filePath argument. A null listener turns
     * every delivery into a no-op.
     */
    private void deliver(final UIHttpCacheEventListener listener, final String filePath, final String url,
                         final HttpCacheResponseType type, final Object data, final UIHttpCacheEventListener.From from) {
        if (listener == null) {
            return;
        }
        // Posts run in the order they are made, so a cache delivery posted before the network one
        // reaches the listener first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUIHttpEvent(filePath, url, type, data, from);
            }
        });
    }
}
