package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * First run: the bundled books listed in raw/internal_books are copied from the assets onto the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerFileInternalTest {

    @Before
    public void newProcess() {
        NewProcess.start();
    }

    @Test
    public void firstRunImportsTheBundledBooks() {
        DBAdapter.getInstance().open();
        ManagerFileInternal.getInstance().loadInternalBooks();
        ManagerFileInternal.getInstance().importInternalBooks();

        for (String name : new String[]{"阅读指南.txt", "短篇小集.epub"}) {
            BookItem book = DBAdapter.getInstance().queryBook(PATH.getBookDirInternal() + name);
            assertNotNull(name, book);
            assertTrue(new File(book.mFile).length() > 0);
            assertTrue(new File(book.mCoverPath).exists());
        }
    }
}
