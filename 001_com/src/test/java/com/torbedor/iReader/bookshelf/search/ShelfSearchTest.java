/*
 * Puts named books into the database after the welcome screen's setup and queries them through the
 * host's local search call. It also opens the shelf's search against a server that holds no search
 * plugin and waits for the loading page's error view.
 */
package com.torbedor.iReader.bookshelf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.AppServer;

/**
 * The search page asks the host for the shelf's books matching what was typed: by name, by the
 * pinyin initials and by the full pinyin of the name. The search page is a plugin this build lacks:
 * when the server holds none of it either, the shelf's 搜索 ends in the loading page's error.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfSearchTest {

    @Test
    public void shelfBooksAreFoundByNameAndPinyin() {
        NewProcess.start();
        // Runs the welcome screen's setup without showing it; these two tests start no activity.
        APP.initAPPOnWelcome();
        for (String name : new String[]{"雨夜", "雪山", "晴天"}) {
            BookItem book = new BookItem(PATH.getBookDir() + name + ".txt");
            book.mName = name;
            book.mType = 1;
            DBAdapter.getInstance().insertBook(book);
        }

        // Each key must find exactly 雨夜 among 雨夜, 雪山 and 晴天: a character of its name, its initials
        // yy and its full pinyin yuye. The key is the assertion's message, so a failure names it.
        for (String key : new String[]{"雨", "yy", "yuye"}) {
            LocalSearchBookInfo[] found = PluginRely.searchLocalBook(key);
            assertEquals(key, 1, found.length);
            assertEquals(key, "雨夜", found[0].mBookName);
            assertEquals(PATH.getBookDir() + "雨夜.txt", found[0].mBookPath);
        }
        // No match gives null, not an empty array.
        assertNull(PluginRely.searchLocalBook("风"));
    }

    @Test
    public void aBookHiddenFromTheShelfIsNotFoundByItsPinyin() {
        NewProcess.start();
        APP.initAPPOnWelcome();
        for (String name : new String[]{"雨夜", "雨天"}) {
            BookItem book = new BookItem(PATH.getBookDir() + name + ".txt");
            book.mName = name;
            book.mType = 1;
            // Only 雨天 is hidden; both names share the initial y.
            book.mShelfHide = "雨天".equals(name);
            DBAdapter.getInstance().insertBook(book);
        }

        // y fits the initials of both books, yet only the visible 雨夜 comes back.
        LocalSearchBookInfo[] found = PluginRely.searchLocalBook("y");
        assertEquals(1, found.length);
        assertEquals("雨夜", found[0].mBookName);
        // yt and yutian fit only the hidden 雨天, so both give null.
        assertNull(PluginRely.searchLocalBook("yt"));
        assertNull(PluginRely.searchLocalBook("yutian"));
    }

    @Test
    public void searchWithoutItsPluginEndsInTheLoadingPagesError() throws Exception {
        // The server starts before NewProcess here, and the finally block stops it even when the
        // launch fails.
        AppServer server = AppServer.start();
        try {
            NewProcess.start();
            Activity shelf = AppStart.launch();
            Thread.sleep(600); // later than the quick-click guard of the start's last press
            shelf.findViewById(R.id.actionbar_bookshelf_search).performClick();
            // Waits until the shelf's top fragment is the plugin loading page and that page shows
            // its error view.
            AppServer.waitFor(() -> ((ActivityBase) shelf).getCoverFragmentManager().getTopFragment() instanceof LoadPluginFragment
                    && ((ActivityBase) shelf).getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.error).isShown());
            assertTrue(((ActivityBase) shelf).getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.error).isShown());
        } finally {
            server.stop();
        }
    }
}
