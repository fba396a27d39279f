/*
 * Fetches a Glide URL synchronously with OkHttp and hands Glide the response body as a stream
 * checked against the declared length. loadData delegates to fetchStream, which keeps the body and
 * stream in fields so cleanup can close them afterwards; one instance therefore serves one load at
 * a time. getId exposes the URL's cache key.
 */
package com.torbedor.iReader.cache;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpFetcher implements DataFetcher {
    private final OkHttpClient client;
    private final GlideUrl url;
    private InputStream stream;
    private ResponseBody responseBody;

    public OkHttpFetcher(OkHttpClient client, GlideUrl url) {
        this.client = client;
        this.url = url;
    }

    public InputStream fetchStream(Priority priority) throws Exception {
        Request.Builder requestBuilder = new Request.Builder().url(url.toStringUrl());

        // Copies each GlideUrl header onto the request; addHeader keeps repeated names instead of
        // replacing them.
        for (Map.Entry<String, String> headerEntry : url.getHeaders().entrySet()) {
            String key = headerEntry.getKey();
            requestBuilder.addHeader(key, headerEntry.getValue());
        }
        Request request = requestBuilder.build();
        // execute blocks the calling thread until the response arrives.
        Response response = client.newCall(request).execute();

        // The body is saved before the status check, so cleanup can close it even when a failed
        // status throws.
        responseBody = response.body();

        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }

        long contentLength = responseBody.contentLength();
        // Wrapping with the declared length lets a body cut short be detected while it is read.
        stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
        return stream;
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public String getId() {
        return url.getCacheKey();
    }

    @Override
    public void cancel() {
    }

    @Override
    public Object loadData(Priority priority) throws Exception{
        return this.fetchStream(priority);
    }
}
