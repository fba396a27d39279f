/*
 * Drives HttpChannel against a local server started for each test. Each test registers a listener
 * that queues events 5 and 0 as "event:data" strings on a blocking queue, then issues a request
 * and polls the queue with a timeout, so a lost answer fails the test instead of hanging it. The
 * hits the server recorded then show which requests really reached the network. Every server is
 * stopped in finally.
 */
package com.torbedor.net;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {

    /** A GET through HttpChannel (OkHttp with the app's interceptors and DNS) follows a redirect. */
    @Test
    public void getFollowsRedirectAndDeliversTheBody() throws Exception {
        // The server answers /t/old with a redirect to /t/new, and /t/new with the body "moved",
        // so a single get2 leads to two hits.
        LocalHost host = LocalHost.start()
                .redirect("/t/old", "/t/new")
                .answer("/t/new", 200, "text/plain", "moved".getBytes(StandardCharsets.UTF_8));
        try {
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int event, Object data) {
                    // Only events 5 and 0 are queued. The assertions expect event 5 with the body
                    // as its data, so an event 0 shows up as a mismatched string rather than a
                    // timeout.
                    if (event == 5 || event == 0) {
                        events.add(event + ":" + data);
                    }
                }
            });
            channel.get2(host.base() + "/t/old?a=1");

            assertEquals("5:moved", events.poll(10, TimeUnit.SECONDS));
            // Two hits show the client followed the redirect itself: the first hit is for /t/old,
            // the second for /t/new.
            assertEquals(2, host.hits.size());
            assertEquals("/t/new", host.hits.get(1).uri);
        } finally {
            host.stop();
        }
    }

    /** In cache-else-network mode with no cache validator, a second request is answered from the cache the first wrote. */
    @Test
    public void cacheElseNetAnswersFromTheCache() throws Exception {
        LocalHost host = LocalHost.start()
                .answer("/t/cached", 200, "text/plain", "kept".getBytes(StandardCharsets.UTF_8));
        try {
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            HttpEventListener listener = new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int event, Object data) {
                    if (event == 5 || event == 0) {
                        events.add(event + ":" + data);
                    }
                }
            };
            // Both channels get the same request type, so the second one looks up what the first
            // one stored for this URL.
            int mode = HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType();
            HttpChannel first = new HttpChannel();
            first.setEventListener(listener);
            first.requestWithCache(host.base() + "/t/cached?a=1", mode, 1);
            assertEquals("5:kept", events.poll(10, TimeUnit.SECONDS));
            // isCanceled() gives the time of the channel's cache entry: 0 until the answer is written.
            for (int i = 0; i < 100 && first.isCanceled() == 0; i++) {
                Thread.sleep(20);
            }

            // A fresh channel shows the answer comes from the cache the first channel wrote, not
            // from state held inside the first channel.
            HttpChannel second = new HttpChannel();
            second.setEventListener(listener);
            second.requestWithCache(host.base() + "/t/cached?a=1", mode, 1);
            assertEquals("5:kept", events.poll(5, TimeUnit.SECONDS));
            // The server has one hit in all, so the second answer never reached it.
            assertEquals(1, host.hits.size());
        } finally {
            host.stop();
        }
    }

    /** A host the local DNS cannot resolve is asked from the HTTPDNS of the server setting. */
    @Test
    public void unresolvedHostIsResolvedThroughHttpDns() throws Exception {
        LocalHost host = LocalHost.start()
                .answer("/d", 200, "text/plain", "127.0.0.1".getBytes(StandardCharsets.UTF_8))
                .answer("/t/dns", 200, "text/plain", "found".getBytes(StandardCharsets.UTF_8));
        try {
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int event, Object data) {
                    if (event == 5 || event == 0) {
                        events.add(event + ":" + data);
                    }
                }
            });
            int port = java.net.URI.create(host.base()).getPort();
            // Names under .invalid never resolve through ordinary DNS, which forces the lookup
            // onto the HTTPDNS path.
            channel.get2("http://books.invalid:" + port + "/t/dns");

            assertEquals("5:found", events.poll(20, TimeUnit.SECONDS));
            assertEquals("/d?dn=books.invalid", host.hits.get(0).uri);
        } finally {
            host.stop();
        }
    }
}
