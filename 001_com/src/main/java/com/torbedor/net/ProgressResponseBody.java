/*
 * Wraps an OkHttp ResponseBody so that every read of its source reports progress to an
 * HttpEventListener as event 4. Content type and length come straight from the delegate, and the
 * wrapped, buffered source is built on first use and reused after that.
 */
package com.torbedor.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

// An inner class for http response body. (Hooking its input stream for calculating progress)
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody delegate;
    private final HttpEventListener eventListener;
    private BufferedSource bufferedSource;
    private HttpClientBase client;

    public ProgressResponseBody(ResponseBody responseBody, HttpEventListener eventListener, HttpClientBase client) {
        this.delegate = responseBody;
        this.eventListener = eventListener;
        this.client = client;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // Built once, so repeated source() calls share one buffer and one progress stream.
            bufferedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                if (eventListener != null) {
                    // end is the size of this read only, not a running total; it is -1 at end of
                    // stream, and start is -1 when the length is unknown, both cast to int.
                    // Example: a 10000-byte body read as 8192 then 1808 bytes gives (10000, 8192),
                    // (10000, 1808), then (10000, -1).
                    RangeInfo dataOnRecv = new RangeInfo();
                    dataOnRecv.start = (int)delegate.contentLength();
                    dataOnRecv.end = (int)bytesRead;
                    // We treat contentLength as start and bytesRead as end.
                    eventListener.onHttpEvent(client, 4, dataOnRecv);
                }
                return bytesRead;
            }
        };
    }
}
