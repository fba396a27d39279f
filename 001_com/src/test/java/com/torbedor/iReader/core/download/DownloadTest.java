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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.download3.BookDownloadManager;

/**
 * A file download over HTTP from a server on this machine: progress, then the finished file; a new
 * book download goes to the front of the book download queue.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Set by each test; stop() shuts it down after every test.
     */
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        // 300 KiB is 307,200 bytes. The cast keeps the low 8 bits of i, so the bytes cycle through
        // 256 values (0, 1, …, 127, -128, …, -1). A shifted or truncated copy therefore fails the
        // final array comparison.
        final byte[] content = new byte[300 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort(). No executor is set, so the single request runs on the server's
        // own thread.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.epub", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A fixed length of content.length is sent in the headers, and fileTotalSize is
                // later expected to equal it.
                exchange.sendResponseHeaders(200, content.length);
                OutputStream out = exchange.getResponseBody();
                out.write(content);
                out.close();
            }
        });
        server.start();
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.epub");
        final AtomicInteger progressCalls = new AtomicInteger();
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals, while the element itself can still be set from the listener.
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
        // Polls up to 100 times at 100 ms, about 10 seconds, and stops as soon as onFinish2 has
        // set the flag.
        for (int i = 0; i < 100 && !finished[0]; i++) {
            Thread.sleep(100);
        }

        assertTrue(finished[0]);
        // This is the status value the download is expected to hold after finishing. The
        // percentage must reach exactly 100 within 0.001.
        assertEquals(4, download.mDownloadInfo.downloadStatus);
        assertTrue(progressCalls.get() > 0);
        assertEquals(content.length, download.mDownloadInfo.fileTotalSize);
        assertEquals(100.0, download.mDownloadInfo.mPercentage, 0.001);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // The temporary file named in the download info must be gone once the download has
        // finished.
        assertTrue(!new File(download.mDownloadInfo.mTmpFilePath).exists());
    }

    @Test
    public void newBookDownloadGoesToTheFrontOfTheQueue() throws Exception {
        // The server holds each request, so both downloads stay running.
        CountDownLatch answer = holdingServer();
        // Both downloads go to the same holding server. The paths 1 and 2 differ so that each task
        // has its own target file.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
        BookDownloadManager queue = BookDownloadManager.getInstance();
        String older = queue.addDownload("1", base + "1", "token", new File(dir, "1.zip").getPath(), 0, 0);
        String newer = queue.addDownload("2", base + "2", "token", new File(dir, "2.zip").getPath(), 0, 0);
        try {
            // addDownload returns the string the task keeps as filePathName, so this checks that
            // the second-added download is the first running task.
            assertEquals(newer, queue.getFirstRunningTask().mDownloadInfo.filePathName);
        } finally {
            // Both tasks are cancelled before the latch is released, and all of it runs in
            // finally. This keeps the singleton queue from carrying these tasks into other tests
            // and frees the handler threads blocked in await.
            queue.cancelTask(older);
            queue.cancelTask(newer);
            answer.countDown();
        }
    }

    /**
     * A book download paused while its archive is being extracted: the extraction stops and is not
     * reported done, so the book is not marked downloaded with part of its files.
     */
    @Test
    public void pausedExtractionIsNotReportedDone() throws Exception {
        CountDownLatch answer = holdingServer();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note3");
        File archive = new File(dir, "3.hwn");
        BookDownloadManager queue = BookDownloadManager.getInstance();
        String path = queue.addDownload("3", "http://127.0.0.1:" + server.getAddress().getPort() + "/3", "token",
                archive.getPath(), 0, 0);
        try {
            // Writes a real zip over the download's target path, holding one 20 KiB entry of
            // zeros. This gives unzip an archive to work on while the download itself is held at
            // the server.
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(archive));
            zip.putNextEntry(new java.util.zip.ZipEntry("page1.txt"));
            zip.write(new byte[20 * 1024]);
            zip.close();
            queue.pauseTask(path);
            Download task = queue.getTask(path);
            // getMethod finds only public methods, so unzip(File) must be public on the task's
            // class. invoke boxes the boolean result, which is compared against false.
            java.lang.reflect.Method unzip = task.getClass().getMethod("unzip", File.class);
            unzip.setAccessible(true);
            assertEquals(false, unzip.invoke(task, archive));
        } finally {
            // Cancelling in finally clears the paused task from the shared queue before the latch
            // lets the held request end.
            queue.cancelTask(path);
            answer.countDown();
        }
    }

    /** Starts a server that holds each request until the latch it gives is counted down. */
    private CountDownLatch holdingServer() throws Exception {
        final CountDownLatch answer = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The default executor runs handlers one at a time on the server thread, so a second
        // request would wait behind the first held one. A cached pool gives each held request its
        // own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                // Blocks until the test counts down. An interrupt restores the flag and falls
                // through to close, so the handler does not wait past the latch.
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Closing without sending headers ends the exchange with no response.
            exchange.close();
        });
        server.start();
        return answer;
    }
}
