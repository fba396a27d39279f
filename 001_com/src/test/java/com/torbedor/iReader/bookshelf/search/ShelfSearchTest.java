package com.torbedor.iReader.bookshelf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search page asks the host for the shelf's books matching what was typed: by name, by the
 * pinyin initials and by the full pinyin of the name.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfSearchTest {

    @Test
    public void shelfBooksAreFoundByNameAndPinyin() {
        NewProcess.start();
        APP.initAPPOnWelcome();
        for (String name : new String[]{"雨夜", "雪山", "晴天"}) {
            BookItem book = new BookItem(PATH.getBookDir() + name + ".txt");
            book.mName = name;
            book.mType = 1;
            DBAdapter.getInstance().insertBook(book);
        }

        for (String key : new String[]{"雨", "yy", "yuye"}) {
            LocalSearchBookInfo[] found = PluginRely.searchLocalBook(key);
            assertEquals(key, 1, found.length);
            assertEquals(key, "雨夜", found[0].mBookName);
            assertEquals(PATH.getBookDir() + "雨夜.txt", found[0].mBookPath);
        }
        assertNull(PluginRely.searchLocalBook("风"));
    }
}
