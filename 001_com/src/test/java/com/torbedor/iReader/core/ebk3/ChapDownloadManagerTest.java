/*
 * Starts the app process and a local app server, puts a two-chapter book priced 5 into the
 * server's books folder, and finds the book's id through the server's search. The test then
 * requests chapter 1 in the foreground and waits for the fee task's answer. It checks that the
 * answer reports the book unpaid and that no chapter file exists. tearDown cancels the fee task
 * and the chapter task before the server goes away.
 */
package com.torbedor.iReader.core.ebk3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.AppServer;

/**
 * An online book's chapter that the reader needs now: the chapter's fee page is asked first; a priced
 * one waits on its order page (billing answers unpaid), downloading nothing. (A free one downloads
 * and shows in the open reader: ReadBookTest.onlineBookFreeChapter.)
 */
@RunWith(RobolectricTestRunner.class)
public class ChapDownloadManagerTest {
    private AppServer server;
    private int bookId;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        server = AppServer.start();
        Files.write(new File(server.books, "Rain.txt").toPath(),
                "Chapter 1\nIt rained.\nChapter 2\nIt poured.\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(server.books, "Rain.price").toPath(), "5".getBytes(StandardCharsets.UTF_8));
        // The greedy pattern keeps only the digits after the last bookId key, so a response such
        // as {"bookId":42,"name":"Rain"} becomes "42", which parseInt turns into the id.
        bookId = Integer.parseInt(server.get("/zybook3/u/p/api.php?keyWord=rain").replaceAll(".*\"bookId\":([0-9]+).*", "$1"));
    }

    @After
    public void tearDown() {
        FeeManager.getInstance().cancelCurrent();
        ChapDownloadManager.getInstance().cancelTask(PATH.getChapPathName(bookId, 1));
        server.stop();
    }

    @Test
    public void pricedChapterWaitsOnItsOrderPage() throws Exception {
        // The path is returned at once; whether the file ever appears depends on the fee answer.
        String chapPath = ChapDownloadManager.getInstance().requestChap(bookId, 1, ChapDownloadManager.TYPE_FOREGROUND);
        assertEquals(PATH.getChapPathName(bookId, 1), chapPath);
        AppServer.waitFor(() -> FeeManager.getInstance().getCurrentTask().getResponseData() != null);
        assertTrue(FeeManager.getInstance().getCurrentTask().getResponseData().contains("Rain: not paid"));
        assertFalse(FILE.isExist(chapPath));
    }
}
