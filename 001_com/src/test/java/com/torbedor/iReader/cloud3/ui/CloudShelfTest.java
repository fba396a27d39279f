/*
 * Drives the cloud shelf through Robolectric against a local AppServer. Each test first calls
 * startSignedIn, then builds ActivityBookShelf and reaches CloudFragment through openCloudShelf.
 * Server and database work finishes asynchronously, so every step that depends on it polls with
 * AppServer.waitFor, and the assertion after the wait decides the outcome. The server field is
 * shared by startSignedIn, heldBook, the tests and the @After hook; the hook stops the server
 * unless a test has already stopped it and cleared the field.
 */
package com.torbedor.iReader.cloud3.ui;

import static com.torbedor.iReader.app.Views.withText;
import static com.torbedor.iReader.app.Views.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.cloud3.vo.DataLoadCallback;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import com.vellelor.iReader.start.AppStart;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cloud.AlreBexDb;
import cloud.dalvetec.CloudSyncManager;

import server.Server;
import testserver.AppServer;

/**
 * The cloud shelf ("my books" of the mine tab) for a signed-in reader: the books the server keeps
 * for the account are listed and searched (by the pinyin initials of a name); one downloaded from the
 * store and read stays on the shelf with its book id; one is deleted from the
 * cloud, one is put back on the shelf, and the filter leaves out what is on the shelf. After another
 * account has used the cloud shelf, the first one's books come back from its cloud.db backup. The
 * other tabs list what the server keeps for the account: voice assets, reserved books, notebooks.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudShelfTest {

    /**
     * Set by startSignedIn; the first test stops it itself and sets it to null, so stop() then
     * skips it.
     */
    private AppServer server;

    @After
    public void stop() {
        // Null when startSignedIn threw before AppServer.start returned, or when the test has
        // already stopped the server.
        if (server != null) {
            server.stop();
        }
    }

    /** The app started as a new process, signed in by phone against the replacement server. */
    private void startSignedIn(String phone) throws Exception {
        // Storage and process state are prepared first, then the package signature is written
        // through Robolectric's shadow package manager, all before APP.initAPPOnWelcome, so any
        // package-info read from then on sees that signature.
        AppStart.phoneStorage();
        NewProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        APP.initAPPOnWelcome();
        // The server starts only after app init; signUp comes before signIn, and the phone passed
        // in picks the account the later calls act for.
        server = AppServer.start();
        server.signUp();
        server.signIn(phone);
    }

    @Test
    public void cloudBooksAreListedSearchedDeletedAndAddedBack() throws Exception {
        startSignedIn("13800000999");
        // Two books the account has had: the server keeps them on its cloud shelf. Snow is downloaded
        // from the store onto this device's shelf.
        int rain = heldBook("雨夜.txt", "雨夜");
        int snow = heldBook("Snow.txt", "snow");
        // Rain's file is fetched through the server only, not through the download command, so
        // Rain never gets a row in the device database; the assertNull further down relies on
        // that.
        server.get(URL.appendURLParam("/api/book_file?bid=" + rain));
        // Snow takes the store path: the server's download response carries a command object, and
        // JavascriptAction.do_command runs it to start the download onto the device shelf.
        new JavascriptAction().do_command(new JSONObject(server.get("/api/bookshelf_download_book?bid=" + snow))
                .getJSONObject("body").getJSONObject("command").toString());
        String snowFile = PATH.getBookPath("Snow.txt");
        // Waits for a row with Snow's book id and mDownStatus 0; the null check comes first so the
        // field is read only once queryBookID returns a row.
        assertTrue(AppServer.waitFor(() -> DBAdapter.getInstance().queryBookID(snow) != null
                && DBAdapter.getInstance().queryBookID(snow).mDownStatus == 0));

        // Snow opens from its row (打开) and is read: once open, the engine's type (1, a TXT) is on its row.
        ActivityController<ActivityBookShelf> shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        ActivityBookShelf activity = shelf.get();
        ListView before = (ListView) first(openCloudShelf(activity).getView(), AlreBexListView.class);
        // The count is waited on but not asserted here: if Snow is missing, row() below fails with
        // an AssertionError anyway.
        AppServer.waitFor(() -> before.getAdapter().getCount() == 2);
        // Clicking the status control on Snow's row starts the reader activity, which is picked up
        // next through getNextStartedActivity.
        row(before, (AlreBexAdapter) before.getAdapter(), "Snow").findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.alreBexStatus).performClick();
        // The shelf is paused before the reader is built from the started intent and resumed after
        // the reader pauses, following the lifecycle order of switching screens; the reader is
        // destroyed only after the shelf resumes.
        shelf.pause();
        ActivityController<Activity_BookBrowser_TXT> reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // mType is filled once the reader has opened the file; for this plain-text file it becomes
        // 1.
        assertTrue(AppServer.waitFor(() -> DBAdapter.getInstance().queryBook(snowFile).mType == 1));
        reader.pause();
        shelf.resume();
        reader.stop().destroy();
        // It keeps its book id and name, and the list shown again has it on the shelf.
        assertEquals(snow, DBAdapter.getInstance().queryBook(snowFile).mBookID);
        assertEquals("Snow", DBAdapter.getInstance().queryBook(snowFile).mName);
        // The fragment is opened again so the list is rebuilt from current state, and row()
        // inflates a fresh view, so the status label reflects Snow now being on the shelf.
        final BaseFragment page = openCloudShelf(activity);
        final ListView list = (ListView) first(page.getView(), AlreBexListView.class);
        final AlreBexAdapter books = (AlreBexAdapter) list.getAdapter();
        AppServer.waitFor(() -> books.getCount() == 2);
        assertEquals(2, books.getCount());
        assertEquals("打开", ((TextView) row(list, books, "Snow").findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.alreBexStatus)).getText().toString());

        EditText search = (EditText) first(page.getView(), EditText.class);
        // "yy" matches only 雨夜 by the initials of its pinyin; clearing the text must bring both
        // books back, because the next steps look rows up by name.
        search.setText("yy");
        AppServer.waitFor(() -> books.getCount() == 1);
        assertEquals("雨夜", books.getBook(0).getBookName());
        search.setText("");
        AppServer.waitFor(() -> books.getCount() == 2);

        // A long press starts the edit mode; Snow is checked and deleted from the cloud.
        View snowRow = row(list, books, "Snow");
        snowRow.performLongClick();
        // The checkbox is taken from a freshly built row rather than snowRow, because row() builds
        // a new view that reflects the edit mode the long press turned on.
        row(list, books, "Snow").findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.selectBox).performClick();
        // The delete label carries the checked count, so "删除(1)" exists only once exactly one row
        // is checked; button1 is the confirmation dialog's positive button.
        withText(editBar(page), "删除(1)").performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppServer.waitFor(() -> books.getCount() == 1);
        assertEquals("雨夜", books.getBook(0).getBookName());
        // The server's cloud list is fetched directly to prove the deletion reached the server,
        // not just the adapter. The callback can arrive on another thread, hence the
        // AtomicReference and the wait until it is set.
        final AtomicReference<List<AlreBex>> kept = new AtomicReference<>();
        CloudSyncManager.getInstance().fetchAllBooks(new DataLoadCallback<AlreBex>() {
            @Override
            public void onDataLoaded(int type, List<AlreBex> list, int pageIndex, int total) {
                kept.set(list);
            }

            @Override
            public void onError(String message) {
            }
        }, 0);
        AppServer.waitFor(() -> kept.get() != null);
        assertEquals(1, kept.get().size());
        assertEquals(rain, kept.get().get(0).mBookId);

        // Rain is not on this device's shelf: it is checked and put back.
        assertNull(DBAdapter.getInstance().queryBookID(rain));
        // Edit mode may still be on after the delete; the long press is repeated only when it is
        // off, so the step works either way.
        if (!books.editMode) {
            row(list, books, "雨夜").performLongClick();
        }
        row(list, books, "雨夜").findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.selectBox).performClick();
        withText(editBar(page), "加入书架").performClick();
        AppServer.waitFor(() -> DBAdapter.getInstance().queryBookID(rain) != null);
        assertNotNull(DBAdapter.getInstance().queryBookID(rain));

        // The filter next to the search: "not on the shelf" leaves nothing now.
        TextView filter = (TextView) ((ViewGroup) ((ViewGroup) page.getView()).getChildAt(0)).getChildAt(1);
        while (!"未在书架".contentEquals(filter.getText())) {
            filter.performClick();
        }
        // Both books are now on the device shelf, so the "not on the shelf" filter leaves no rows.
        AppServer.waitFor(() -> books.getCount() == 0);
        assertEquals(0, books.getCount());

        // Another account opens its cloud shelf: the first one's cloud.db goes to the backup folder.
        String first = Account.getInstance().getUserName();
        server.signIn("13800000998");
        openCloudShelf(activity);
        File backup = new File(PATH.getBackupDir() + AlreBexDb.getDbFileName(first));
        assertTrue(AppServer.waitFor(backup::exists));
        assertFalse(AlreBexDb.getInstance().tableExists(AlreBexDb.TABLE_PREFIX + first));
        // The first account is back, and the server is gone: its books are restored from there.
        server.signIn("13800000999");
        // With the server stopped, the cloud request fails and only the backup restore can produce
        // the row; clearing the field also keeps the @After hook from stopping it again.
        server.stop();
        server = null;
        AlreBexAdapter restored = (AlreBexAdapter) ((ListView) first(openCloudShelf(activity).getView(), AlreBexListView.class)).getAdapter();
        // The failed cloud request waits behind the other pages' retried requests to the stopped
        // server, and the pages earlier classes left open add to them: up to three waits.
        for (int i = 0; i < 3 && !AppServer.waitFor(() -> restored.getCount() == 1); i++) {
        }
        assertEquals("雨夜", restored.getBook(0).getBookName());
    }

    @Test
    public void voiceReserveAndNotebookTabsLoad() throws Exception {
        startSignedIn("13800000997");
        // A bookmark of a book, backed up as the reader does when the book is closed.
        BookItem book = new BookItem(PATH.getBookDir() + "雾港.txt");
        book.mName = "雾港";
        book.mBookID = 321;
        book.mType = 1;
        BookMark mark = new BookMark();
        // The bookmark takes insertBook's return value as its mBookID, not the book's own 321,
        // which ties the mark to the inserted row.
        mark.mBookID = DBAdapter.getInstance().insertBook(book);
        mark.mPositon = "chap1:10";
        DBAdapter.getInstance().insertBookMark(mark);
        CloudSyncManager.getInstance().backupItem(mark.mBookID, "device");
        // Polls the server's notebook endpoint until its JSON reports a count of 1, so the backup
        // has landed before any tab loads.
        AppServer.waitFor(() -> server.get(URL.appendURLParam("/api/cloud_notebook")).contains("\"count\":1"));
        // A book the server keeps reserved for the account; it keeps no voice assets of it.
        Field db = Server.class.getDeclaredField("db");
        db.setAccessible(true);
        Map<String, Object> reserves = new HashMap<>();
        reserves.put(Account.getInstance().getUserName(), new ArrayList<>(Collections.singletonList(Collections.singletonMap("name", "晴天"))));
        ((Map<String, Object>) db.get(server.server)).put("reserves", reserves);

        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        ViewPager tabs = (ViewPager) first(openCloudShelf(activity).getView(), ViewPager.class);
        // Selects page 2 without animation; shows() then searches every pager child present for
        // each adapter kind.
        tabs.setCurrentItem(2, false);
        // The voice tab must show the empty-state text 暂无内容 because no voice assets are kept,
        // while the reserve and notebook tabs each show their single entry in the first row.
        AppServer.waitFor(() -> shows(tabs, "CloudAlbumAdapter", "暂无内容") && shows(tabs, "ReserveAdapter", "晴天")
                && shows(tabs, "NotebookAdapter", "雾港"));
        assertTrue(shows(tabs, "CloudAlbumAdapter", "暂无内容"));
        assertTrue(shows(tabs, "ReserveAdapter", "晴天"));
        assertTrue(shows(tabs, "NotebookAdapter", "雾港"));
    }

    /** Whether the tab of the list kind shows the text: as its state, or in its first row. */
    private static boolean shows(ViewPager tabs, String kind, String text) {
        // Each pager child is expected to be a FrameLayout with the list at index 0 and a state
        // text at index 1; other children are skipped, and the first list whose adapter's simple
        // class name equals kind decides the result.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            ListView list = tab instanceof FrameLayout ? (ListView) ((FrameLayout) tab).getChildAt(0) : null;
            if (list != null && list.getAdapter().getClass().getSimpleName().equals(kind)) {
                TextView state = (TextView) ((FrameLayout) tab).getChildAt(1);
                // A visible state view means the list shows a state instead of rows, so the text
                // is compared with it; otherwise the first row is built and searched for a view
                // showing the text.
                return state.getVisibility() == View.VISIBLE ? text.contentEquals(state.getText())
                        : list.getAdapter().getCount() > 0 && withText(list.getAdapter().getView(0, null, list), text) != null;
            }
        }
        // Also false while no tab of that kind exists yet, which is why callers poll.
        return false;
    }

    /** What the mine tab's "my books" row opens. */
    private static BaseFragment openCloudShelf(ActivityBookShelf activity) throws Exception {
        // The previous top fragment is kept so the wait needs a new CloudFragment instance; when
        // one is already on top, as on later calls, the instanceof test alone would pass at once.
        BaseFragment before = activity.getCoverFragmentManager().getTopFragment();
        UrlRouter.openUrl(activity, UrlRouter.buildPageUrl("CloudFragment"), null);
        AppServer.waitFor(() -> activity.getCoverFragmentManager().getTopFragment() instanceof CloudFragment
                && activity.getCoverFragmentManager().getTopFragment() != before);
        // Returns the top fragment even when the wait timed out, so a failed open shows up in the
        // caller's later lookups.
        return activity.getCoverFragmentManager().getTopFragment();
    }

    /** Puts a book file in the server's store and finds its id with the store's search. */
    private int heldBook(String file, String key) throws Exception {
        // The file goes into the server's books folder, and the store search by key then finds it;
        // the id comes from the first hit, so key has to match only this book.
        Files.write(new File(server.books, file).toPath(), "Chapter 1\nWeather.\n".getBytes(StandardCharsets.UTF_8));
        String found = server.get("/zybook3/u/p/api.php?Act=searchMultiple&type=book&keyWord=" + URLEncoder.encode(key, "UTF-8") + "&pageSize=10&currentPage=1");
        return new JSONObject(found).getJSONObject("body").getJSONObject("book").getJSONArray("datas")
                .getJSONObject(0).getJSONObject("data_info").getInt("bookId");
    }

    /** The bar under the list that edit mode shows. */
    private static View editBar(BaseFragment page) {
        ViewGroup root = (ViewGroup) page.getView();
        // The edit bar is taken as the last child of the page root.
        return root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Builds a fresh view for the first book with that name, and throws an AssertionError when
     * none is listed, so a missing book fails the test at the lookup.
     */
    private static View row(ListView list, AlreBexAdapter books, String name) {
        for (int i = 0; i < books.getCount(); i++) {
            if (name.equals(books.getBook(i).getBookName())) {
                return books.getView(i, null, list);
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
