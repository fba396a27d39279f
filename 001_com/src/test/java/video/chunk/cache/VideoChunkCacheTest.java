/*
 * Checks end to end that LocalServer, running a VideoChunkCache, fetches a remote video from
 * LocalHost and hands it to a client unchanged. The client asks /app with the remote address in
 * the path query, reads to the end of the stream and compares the result with the source bytes.
 */
package video.chunk.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import app.util.CacheDirs;

import com.torbedor.net.NetworkState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class VideoChunkCacheTest {

    /** The video ad is played through the local proxy, which fetches and caches it in chunks. */
    @Test
    public void localProxyServesTheRemoteVideo() throws Exception {
        // (byte)(i*31) repeats only every 256 bytes, so data stitched at an offset that is not a
        // multiple of 256 fails the comparison; i=9 gives 279, stored as 23.
        final byte[] video = new byte[300 * 1024];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i * 31);
        }
        final LocalHost host = LocalHost.start();
        // Range headers are ignored: every GET gets all 307200 bytes with status 200, while HEAD
        // adds the length as a Content-Length header and sends no body.
        host.server.createContext("/ad/clip.mp4", ex -> {
            host.record(ex);
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().add("Content-Length", String.valueOf(video.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, video.length);
                ex.getResponseBody().write(video);
            }
            ex.close();
        });
        CacheDirs.init(RuntimeEnvironment.getApplication());
        try {
            LocalServer.getInstance().start(new VideoChunkCache(new NetworkState() {
                @Override
                public int getNetworkType() {
                    return 3;
                }
            }), 0);
            String remote = host.base() + "/ad/clip.mp4";
            // Uri.encode escapes the remote URL's ':' and '/' so it stays one query value.
            URL local = new URL(LocalServer.getInstance().getUrl() + "/app?path=" + Uri.encode(remote));
            HttpURLConnection conn = (HttpURLConnection) local.openConnection();
            conn.setReadTimeout(20000);
            assertEquals(200, conn.getResponseCode());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                got.write(buf, 0, n);
            }
            assertArrayEquals(video, got.toByteArray());
        } finally {
            // LocalServer is a shared instance, so it is stopped even when an assertion fails.
            LocalServer.getInstance().stop();
            host.stop();
        }
    }
}
