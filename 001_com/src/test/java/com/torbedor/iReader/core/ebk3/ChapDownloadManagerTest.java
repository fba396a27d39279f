package com.torbedor.iReader.core.ebk3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

/**
 * An online book's chapter that the reader needs now: the chapter's fee page is asked first, and a
 * chapter to be paid for waits on its order page (billing answers unpaid), downloading nothing;
 * once the server answers the order as charged, the chapter downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapDownloadManagerTest {
    private LocalHost host;
    private String chapPath;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        host = LocalHost.start()
                .answer("/api/chap_fee", 200, "text/html", "<html>order chapter 5</html>".getBytes(StandardCharsets.UTF_8));
        chapPath = ChapDownloadManager.getInstance().requestChap(8001, 4, ChapDownloadManager.TYPE_FOREGROUND);
        for (int i = 0; i < 200 && FeeManager.getInstance().getCurrentTask().getResponseData() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        FeeManager.getInstance().cancelCurrent();
        ChapDownloadManager.getInstance().cancelTask(PATH.getChapPathName(8001, 4));
        host.stop();
    }

    @Test
    public void unpaidChapterWaitsOnItsOrderPage() throws Exception {
        assertEquals(PATH.getChapPathName(8001, 4), chapPath);
        assertEquals("<html>order chapter 5</html>", FeeManager.getInstance().getCurrentTask().getResponseData());
        assertTrue(host.hits.get(0).uri.contains("bid=8001&cp=5"));
        assertEquals(1, host.hits.size());
        assertFalse(FILE.isExist(chapPath));
    }

    @Test
    public void chargedOrderDownloadsTheChapter() throws Exception {
        byte[] chapter = "chapter 5 text".getBytes(StandardCharsets.UTF_8);
        host.answer("/files/chap", 200, "application/octet-stream", chapter);
        JSONObject download = new JSONObject().put("Type", 1).put("DownloadUrl", host.base() + "/files/chap?bid=8001&cp=5")
                .put("Ebk3DownloadUrl", "").put("FileName", "8001.ebk3").put("FileId", 8001).put("FeeUnit", 1);
        new JavascriptAction().do_command(new JSONObject().put("Action", "order").put("Data", new JSONObject()
                .put("DownloadInfo", download).put("Charging", new JSONObject().put("FeeType", "-1"))).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FILE.isExist(chapPath));

        // the payment page closes
        FeeManager.getInstance().resumePending();
        for (int i = 0; i < 200 && !FILE.isExist(chapPath); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(chapter, Files.readAllBytes(new File(chapPath).toPath()));
    }
}
