/*
 * Serves a fee page and a book file from a local host, queues a download of the book behind that
 * fee page, and waits until the fee manager's current task holds the page. One test checks that no
 * file request reaches the host while payment is still open. The other sends an order command
 * through JavascriptAction, checks that it leaves the download pending, and checks that
 * resumePending makes the book get requested. tearDown cancels the fee task, then the download,
 * then stops the host.
 */
package com.torbedor.iReader.core.fee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.online.JavascriptAction;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class FeeDownloaderTest {
    private LocalHost host;
    private String bookPath;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        host = LocalHost.start()
                .answer("/fee/book", 200, "text/html", "<html>pay 3</html>".getBytes(StandardCharsets.UTF_8))
                .answer("/files/book", 200, "application/octet-stream", new byte[2048]);
        bookPath = PATH.getBookDir() + "paid.ebk3";
        // Both URLs point at the local host with the same id; only the /fee/book one is expected
        // to be fetched before payment.
        DownloadManager.getInstance().addTask(7001, bookPath, 0, host.base() + "/fee/book?id=7001",
                host.base() + "/files/book?id=7001", new HashMap<String, Object>());
        // Makes at most 200 passes of 25 ms, about 5 seconds. Each pass drains the main looper,
        // because work posted to it runs only when the test idles it.
        for (int i = 0; i < 200 && FeeManager.getInstance().getCurrentTask().getResponseData() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        FeeManager.getInstance().cancelCurrent();
        DownloadManager.getInstance().cancelTask(bookPath);
        host.stop();
    }

    private boolean bookRequested() {
        for (LocalHost.Hit hit : host.hits) {
            // A prefix test, so the paid URL with its extra query parameter counts as well.
            if (hit.uri.startsWith("/files/book")) {
                return true;
            }
        }
        return false;
    }

    /** A book that must be paid for waits on its order page; nothing is downloaded before payment. */
    @Test
    public void downloadWaitsForThePayment() throws Exception {
        FeeDownloader fee = FeeManager.getInstance().getCurrentTask();
        assertEquals("<html>pay 3</html>", fee.getResponseData());
        assertEquals(bookPath, FeeManager.getInstance().getCurrentFilePath());
        // Gives a download that started wrongly time to reach the host before the hit list is
        // read.
        Thread.sleep(200);
        assertFalse(bookRequested());
        assertFalse(DownloadManager.getInstance().isRunning(bookPath));
    }

    /** Once the order is charged, the held download starts when the payment page closes. */
    @Test
    public void chargedOrderStartsTheDownload() throws Exception {
        JSONObject download = new JSONObject().put("Type", 1).put("DownloadUrl", host.base() + "/files/book?id=7001&paid=1")
                .put("Ebk3DownloadUrl", "").put("FileName", "paid.ebk3").put("FileId", 7001).put("FeeUnit", 1);
        JSONObject order = new JSONObject().put("Action", "order").put("Data", new JSONObject()
                .put("DownloadInfo", download).put("Charging", new JSONObject().put("FeeType", "-1")));
        new JavascriptAction().do_command(order.toString());
        // Runs whatever the command posted to the main thread before isPending is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FeeManager.getInstance().isPending());

        FeeManager.getInstance().resumePending();
        for (int i = 0; i < 200 && !bookRequested(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(bookRequested());
    }
}
