/*
 * Runs app download flows against the local AppServer inside Robolectric with native graphics.
 * Each test signs up on a fresh server, places book files in its books folder, drives the app code
 * and waits for the results. One test goes from store search to download command to shelf record
 * and cover image. The other starts the first-launch book picker and checks which folder's books
 * arrive.
 */
package app.apkdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.booklist.PagedResult;
import app.booklist.SearchHistoryManager;
import app.model.BookDetail;
import app.model.BookSummary;
import app.util.CacheDirs;

import android.graphics.Bitmap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.JavascriptAction;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.vellelor.iReader.start.AppStart;
import org.robolectric.annotation.GraphicsMode;

import testserver.AppServer;

/**
 * A book the replacement server holds, downloaded through the store's download command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookDownloadTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // Signing up comes before any request the tests make to the server.
        server.signUp();
        // a device with its storage mounted and space free
        AppStart.phoneStorage();
        CacheDirs.isExternalStorageAvailable(false);
    }

    @After
    public void tearDown() {
        // Stopping the server keeps one test's books and state from reaching the next.
        server.stop();
    }

    /** A book found by the store's search is downloaded onto the shelf by the store's download command, with the cover beside it. */
    @Test
    public void heldBookIsDownloadedOntoTheShelf() throws Exception {
        // The exact bytes are kept so the downloaded file can be compared with them byte for byte.
        byte[] text = "Chapter 1\nIt rained.\nChapter 2\nIt snowed.\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(server.books, "Weather.txt").toPath(), text);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40 by 30 PNG is stored beside the book under the same base name; its width identifies
        // it when the cover is loaded back.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(server.books, "Weather.png").toPath(), png.toByteArray());
        final AtomicReference<BookSummary[]> found = new AtomicReference<>();
        SearchHistoryManager.getInstance().searchBooks("weather", 0, 1, 10, new SearchHistoryManager.BookSearchListener() {
            @Override
            public void onError(String key, int page) {
                // On error an empty array is stored, so the wait ends and the length check fails
                // instead of waiting out the timeout.
                found.set(new BookSummary[0]);
            }

            @Override
            public void onSuccess(String key, int page, PagedResult<BookSummary[]> result) {
                found.set(result.data);
            }
        });
        AppServer.waitFor(() -> found.get() != null);
        assertEquals(1, found.get().length);
        // The search result's first entry is read as a BookDetail, and its bookId drives every
        // later step.
        final int bookId = ((BookDetail) found.get()[0]).bookId;

        // The download command is fetched from the server for this id and run exactly as a page
        // script would run it.
        JSONObject command = new JSONObject(server.get("/api/bookshelf_download_book?bid=" + bookId)).getJSONObject("body")
                .getJSONObject("command");
        new JavascriptAction().do_command(command.toString());

        final File book = new File(PATH.getBookPath("Weather.txt"));
        // The download is done only when both the file and its shelf record exist, so the wait
        // checks both.
        assertTrue(AppServer.waitFor(() -> book.exists() && DBAdapter.getInstance().queryBookID(bookId) != null));
        assertArrayEquals(text, Files.readAllBytes(book.toPath()));
        // The shelf record points at the same path as the downloaded file.
        assertEquals(book.getPath(), DBAdapter.getInstance().queryBookID(bookId).mFile);

        // the shelf's cover of the book, as BookImageView loads it
        final AtomicReference<Bitmap> cover = new AtomicReference<>();
        // The cover URL is built from the shelf record's type and the book id, as the shelf builds
        // it.
        String url = BookshelfSyncManager.getCoverUrl(DBAdapter.getInstance().queryBookID(bookId).mType, bookId);
        VolleyLoader.getInstance().get(url, FileDownloadConfig.getDownloadFullIconPathHashCode(url), new ImageListener() {
            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                cover.set(container.getBitmap());
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        }, 0, 0);
        AppServer.waitFor(() -> cover.get() != null);
        // A width of 40 shows that the image loaded is the PNG written above.
        assertEquals(40, cover.get().getWidth());
    }

    /** The first launch's choice of the second category downloads the books of the books folder's second sub-folder. */
    @Test
    public void firstLaunchCategoryBooksAreDownloaded() throws Exception {
        // Two sub-folders hold the books: History with one file and Poems with two.
        for (String path : new String[]{"History/Rome.txt", "Poems/Rain.txt", "Poems/Snow.txt"}) {
            File f = new File(server.books, path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("Chapter 1\n" + path).getBytes(StandardCharsets.UTF_8));
        }
        // Device.init runs before the activity is built.
        Device.init(); // as the app's start does
        SelectBookActivity activity = Robolectric.buildActivity(SelectBookActivity.class).setup().get();
        // The handler message carries 2 as its object, matching the choice of the second category.
        activity.getHandler().obtainMessage(920020, 2).sendToTarget();
        assertTrue(AppServer.waitFor(() -> new File(PATH.getBookPath("Rain.txt")).exists() && new File(PATH.getBookPath("Snow.txt")).exists()));
        // The book from the other sub-folder must not be downloaded.
        assertFalse(new File(PATH.getBookPath("Rome.txt")).exists());
    }
}
