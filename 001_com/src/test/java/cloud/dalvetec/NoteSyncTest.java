/*
 * Drives CloudSyncManager against the local test server, with a freshly started, signed-in app and
 * the local DBAdapter. Each test inserts books and notes and then calls backUp, which does what
 * closing a book does, and restore, which does what opening it does. It then compares the database
 * with what went up. Both helpers poll, because uploads and callbacks finish later, and Result
 * turns either a list or a failure code into a non-null value, so every wait can end. The server
 * is started in startSignedIn and stopped after each test.
 */
package cloud.dalvetec;

import static org.junit.Assert.assertEquals;


import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.vellelor.iReader.start.AppStart;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import testserver.AppServer;

/**
 * Note sync of a signed-in reader: a book's bookmark goes up to the server when the reader closes
 * the book, and comes back from it when the book is opened again on an empty device.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {

    private AppServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aBookmarkIsBackedUpAndRestored() throws Exception {
        startSignedIn("13800000555");
        final DBAdapter db = DBAdapter.getInstance();
        // The value insertBook returns, not the 123 given to the book, keys the bookmarks and
        // highlights below and is what backUp and restore take.
        final long id = insertBook("note", 123);
        BookMark mark = new BookMark();
        mark.mBookID = id;
        mark.mPositon = "chap1:100";
        mark.mSummary = "第一章";
        mark.mDate = 1000;
        db.insertBookMark(mark);

        // The book is closed in the reader: the cloud note list then shows it.
        final ArrayList notebooks = backUp(id);
        assertEquals(1, ((NoteBook) notebooks.get(0)).mMarknums);

        // On an emptied device the reader opens the book again.
        db.deleteBookMarkByBookId(id);
        restore(id);

        ArrayList<BookMark> restored = db.queryBookMarksA(id);
        assertEquals(1, restored.size());
        assertEquals("chap1:100", restored.get(0).mPositon);
        assertEquals("第一章", restored.get(0).mSummary);
    }

    /** A note edited in the cloud note list goes up on its own and comes back with its quotes and line break. */
    @Test
    public void anEditedNoteWithQuotesIsBackedUp() throws Exception {
        startSignedIn("13800000556");
        final DBAdapter db = DBAdapter.getInstance();
        final long id = insertBook("quote", 124);
        BookMark mark = new BookMark();
        mark.mBookID = id;
        mark.mPositon = "chap1:100";
        db.insertBookMark(mark);
        final ArrayList notebooks = backUp(id);

        // The note list's edit of a highlight's note, as BookNoteListFragment sends it.
        BookHighLight light = new BookHighLight();
        light.bookId = id;
        light.positionS = "chap1:10";
        light.positionE = "chap1:20";
        // The summary and remark hold double quotes, and the remark a line break; both must come
        // back from the server unchanged.
        light.summary = "他说\"好\"";
        light.remark = "\"好\"的意思\n是同意";
        light.mIdea = new ParagraphIdeaBean();
        CloudSyncManager.getInstance().backupNote((NoteBook) notebooks.get(0), light, "device");

        // The book opened again: the note comes back from the server.
        ArrayList<BookHighLight> restored = new ArrayList<>();
        // The note may not show on the server at once, so restore and the query are retried up to
        // 20 times, 200 ms apart, until the highlight appears.
        for (int i = 0; i < 20 && restored.isEmpty(); i++) {
            restore(id);
            restored = db.queryHighLightsList(id);
            Thread.sleep(200);
        }
        assertEquals(1, restored.size());
        assertEquals("他说\"好\"", restored.get(0).summary);
        assertEquals("\"好\"的意思\n是同意", restored.get(0).remark);
    }

    @Test
    public void aRestoredHighlightIsAppliedBesideAnotherBookAtTheSamePlace() throws Exception {
        startSignedIn("13800000556");
        final DBAdapter db = DBAdapter.getInstance();
        long[] ids = new long[2];
        BookHighLight first = null;
        for (int i = 0; i < 2; i++) {
            // Both books get highlights at the same positions with the same summary, differing
            // only in remark, so only the book id tells them apart.
            ids[i] = insertBook("same" + i, 124 + i);
            BookHighLight highLight = new BookHighLight();
            highLight.bookId = ids[i];
            highLight.positionS = "chap1:10";
            highLight.positionE = "chap1:20";
            highLight.summary = "同一句";
            highLight.remark = "想法" + i;
            highLight.id = db.insertHighLight(highLight);
            if (i == 0) {
                first = highLight;
            }
        }

        // The first book's note is backed up, then changed here; opening the book again brings
        // the backed-up note back.
        backUp(ids[0]);
        // The local remark changes after the backup. The restore must put back the backed-up value
        // and leave the second book's note as it was.
        first.remark = "改过";
        db.updateHighLight(first);
        restore(ids[0]);

        ArrayList<BookHighLight> restored = db.queryHighLightsList(ids[0]);
        assertEquals(1, restored.size());
        assertEquals("想法0", restored.get(0).remark);
        ArrayList<BookHighLight> other = db.queryHighLightsList(ids[1]);
        assertEquals(1, other.size());
        assertEquals("想法1", other.get(0).remark);
    }

    private void startSignedIn(String phone) throws Exception {
        // Prepares local storage and the app, starts the server, then signs up and signs in with
        // the given number, so the sync calls run for that account.
        AppStart.phoneStorage();
        NewProcess.start();
        APP.initAPPOnWelcome();
        server = AppServer.start();
        server.signUp();
        server.signIn(phone);
    }

    private static long insertBook(String name, int bookId) {
        BookItem book = new BookItem(PATH.getBookDir() + name + ".txt");
        book.mName = name;
        book.mBookID = bookId;
        book.mType = 1;
        return DBAdapter.getInstance().insertBook(book);
    }

    /** What the reader does when the book is closed; returns the cloud note list once it shows the book. */
    private static ArrayList backUp(long id) throws Exception {
        CloudSyncManager.getInstance().backupItem(id, "device");
        final AtomicReference<ArrayList> notebooks = new AtomicReference<>();
        // Up to 20 rounds: each clears the slot, asks for the note list, waits for the callback
        // and sleeps 200 ms. The loop stops once the list is non-empty, so an empty list or a
        // failure code just leads to another try.
        for (int i = 0; i < 20 && (notebooks.get() == null || notebooks.get().isEmpty()); i++) {
            notebooks.set(null);
            CloudSyncManager.getInstance().fetchNotebooks(new Result(notebooks));
            AppServer.waitFor(() -> notebooks.get() != null);
            Thread.sleep(200);
        }
        return notebooks.get();
    }

    /** What the reader does when the book is opened: the cloud's notes are merged into it. */
    private static void restore(long id) throws Exception {
        final AtomicReference<ArrayList> merged = new AtomicReference<>();
        // The first argument is null here; the callback's list, whatever it holds, marks the merge
        // as finished.
        CloudSyncManager.getInstance().restoreBook(null, id, new Result(merged));
        AppServer.waitFor(() -> merged.get() != null);
    }

    private static class Result implements ResultCallback {
        private final AtomicReference<ArrayList> result;

        Result(AtomicReference<ArrayList> result) {
            this.result = result;
        }

        @Override
        public void onResultList(ArrayList list) {
            result.set(list);
        }

        @Override
        public void onResultCode(int code) {
            // A failure code becomes an empty list so that waitFor ends on failure too; backUp
            // then treats the book as not yet shown.
            result.set(new ArrayList());
        }
    }
}
