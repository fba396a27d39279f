package com.torbedor.iReader.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A file download over HTTP from a server on this machine: progress, then the finished file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        final byte[] content = new byte[300 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.epub", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, content.length);
                OutputStream out = exchange.getResponseBody();
                out.write(content);
                out.close();
            }
        });
        server.start();
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.epub");
        final AtomicInteger progressCalls = new AtomicInteger();
        final boolean[] finished = new boolean[1];

        Download download = new Download();
        download.init("http://127.0.0.1:" + server.getAddress().getPort() + "/book.epub", target.getPath(), 0, true);
        download.addDownloadListener(new Download.DownloadListener() {
            public void onFinish2() { finished[0] = true; }
            public void onPause() {}
            public void onCancel() {}
            public void onProgress(DOWNLOAD_INFO info) { progressCalls.incrementAndGet(); }
            public void onFail(String message) {}
        });
        download.start();
        for (int i = 0; i < 100 && !finished[0]; i++) {
            Thread.sleep(100);
        }

        assertTrue(finished[0]);
        assertEquals(4, download.mDownloadInfo.downloadStatus);
        assertTrue(progressCalls.get() > 0);
        assertEquals(content.length, download.mDownloadInfo.fileTotalSize);
        assertEquals(100.0, download.mDownloadInfo.mPercentage, 0.001);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertTrue(!new File(download.mDownloadInfo.mTmpFilePath).exists());
    }
}
