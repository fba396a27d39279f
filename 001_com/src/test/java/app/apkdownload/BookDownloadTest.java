package app.apkdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.JavascriptAction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.AppServer;

/**
 * A book the replacement server holds, downloaded through the store's download command.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        server.signUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void heldBookIsDownloadedOntoTheShelf() throws Exception {
        byte[] text = "Chapter 1\nIt rained.\nChapter 2\nIt snowed.\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(server.books, "Weather.txt").toPath(), text);
        String search = server.get("/zybook3/u/p/api.php?Act=searchMultiple&type=book&keyWord=weather&pageSize=10&currentPage=1");
        final int bookId = new JSONObject(search).getJSONObject("body").getJSONObject("book").getJSONArray("datas")
                .getJSONObject(0).getJSONObject("data_info").getInt("bookId");

        JSONObject command = new JSONObject(server.get("/api/bookshelf_download_book?bid=" + bookId)).getJSONObject("body")
                .getJSONObject("command");
        new JavascriptAction().do_command(command.toString());

        final File book = new File(PATH.getBookPath("Weather.txt"));
        Thread.sleep(1500); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        com.torbedor.iReader.core.ebk3.DownloadManager dm = com.torbedor.iReader.core.ebk3.DownloadManager.getInstance();
        System.out.println("DEBUGD contains=" + dm.containsTask(book.getPath()) + " running=" + dm.isRunning(book.getPath()) + " pending=" + dm.isPending(book.getPath()) + " toast=" + ((android.widget.TextView) ((android.view.ViewGroup) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getChildAt(0)).getText() + " exists=" + book.exists() + " path=" + book);
        assertTrue(AppServer.waitFor(() -> book.exists() && DBAdapter.getInstance().queryBookID(bookId) != null));
        assertArrayEquals(text, Files.readAllBytes(book.toPath()));
        assertEquals(book.getPath(), DBAdapter.getInstance().queryBookID(bookId).mFile);
    }
}
