/*
 * Signs a new user in to the local app server, puts two store books on the shelf, backs the shelf
 * up, deletes the books and restores them. Backup and restore run in the background, so each step
 * waits through AppServer.waitFor on the manager's flags and on the toast or database rows they
 * leave.
 */
package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ShelfItemMigrator;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testserver.AppServer;

/**
 * The shelf backed up to the replacement server and restored from it onto an emptied shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfBackupTest {
    /**
     * One server per test, started in setUp and stopped in tearDown.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // NewProcess runs first, so the sign-in goes into a new Account and not the previous
        // test's.
        NewProcess.start();
        server = AppServer.start();
        server.signUp();
        server.signIn("13800000777");
        // NewProcess cleared the current activity; a plain created Activity is set before any
        // backup step runs.
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).create().get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the text from the first child of the toast's own view when that child is a TextView,
     * and otherwise the toast's plain text; String.valueOf turns a missing toast into "null".
     */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
            return ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString();
        }
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The shelf's books go up in a backup; after they are removed, restoring brings them back. */
    @Test
    public void shelfIsBackedUpAndRestored() throws Exception {
        final DBAdapter db = DBAdapter.getInstance();
        db.open();
        ShelfItemMigrator.initShelfItems(false);
        // Empties the book table first, so the backup holds only the two books inserted below.
        for (BookItem left : db.queryALLBook()) {
            db.deleteBook(left.mID);
        }
        long first = db.insertBook(book("/books/rain.txt", 501));
        long second = db.insertBook(book("/books/snow.txt", 502));
        final BookshelfSyncManager shelf = BookshelfSyncManager.getInstance();
        shelf.markDataStale();
        shelf.loadIfNeeded();

        shelf.startBackup(false);
        final String success = APP.getString(R.string.bookshelf_sync_backup_success);
        // Waits until the upload flag is down and the latest toast is the success text; the
        // assertion after it checks again and fails if the wait ran out.
        AppServer.waitFor(() -> !shelf.isUploading() && success.equals(lastToast()));
        assertEquals(success, lastToast());

        db.deleteBook(first);
        db.deleteBook(second);
        shelf.markDataStale();
        shelf.loadIfNeeded();
        // With both rows deleted, book 501 is absent when the restore starts.
        assertNull(db.queryBookID(501));

        shelf.startRestore(false);
        AppServer.waitFor(() -> db.queryBookID(501) != null && db.queryBookID(502) != null && !shelf.isDownloading());
        assertEquals("rain", db.queryBookID(501).mName);
        // The restored file is placed in the app's book directory under its file name, not at the
        // inserted path /books/snow.txt.
        assertEquals(PATH.getBookPath("snow.txt"), db.queryBookID(502).mFile);
        shelf.markDataStale();
        shelf.loadIfNeeded();
        assertEquals(2, shelf.getShelfCount());
    }

    /**
     * The name is the path without its directory and extension: /books/rain.txt cut from index 7
     * to length − 4 gives rain, so paths must begin with a 7-character directory such as /books/.
     */
    private static BookItem book(String path, int bookId) {
        BookItem book = new BookItem(path);
        book.mType = 1;
        book.mBookID = bookId;
        book.mName = path.substring(7, path.length() - 4);
        return book;
    }
}
