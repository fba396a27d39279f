/*
 * Fills the database with three books and a folder that holds one of them, has the shelf manager
 * load them, and checks the order and content it hands out.
 */
package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.bookshelf.ui.ShelfItemMigrator;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shelf as the fragment reads it: books and folders loaded from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfSyncManagerTest {

    @Before
    public void newProcess() {
        NewProcess.start();
    }

    @Test
    public void loadsBooksAndFoldersFromTheDatabase() {
        DBAdapter db = DBAdapter.getInstance();
        db.open();
        // Called before any rows are inserted, ahead of the shelf-item rows written below.
        ShelfItemMigrator.initShelfItems(false);
        db.insertBook(book("/books/a.txt"));
        long inFolder = db.insertBook(book("/books/b.txt"));
        db.insertBook(book("/books/c.txt"));
        db.insertShelfItemFolder("小说", 2000000);
        db.updateBookClass(inFolder, "小说");
        // Puts b's shelf item into the folder 小说, so b is reached only through getFolderBooks.
        db.updateShelfItemAll(inFolder, "小说", 0, -1, 3);

        BookshelfSyncManager shelf = BookshelfSyncManager.getInstance();
        // Marking the data stale makes loadIfNeeded read the database again instead of keeping an
        // earlier load.
        shelf.markDataStale();
        shelf.loadIfNeeded();

        // Three shelf entries: c, a, and the folder that holds b.
        assertEquals(3, shelf.getShelfCount());
        assertEquals(3, shelf.getItemCount());
        // The newest book comes first, the folder (largest order) last.
        assertEquals("/books/c.txt", shelf.getShelfBean(0).book.uuid);
        assertEquals("/books/a.txt", shelf.getShelfBean(1).book.uuid);
        // bookType 2 is the folder's entry.
        assertEquals(2, shelf.getShelfBean(2).item.bookType);
        assertEquals("/books/b.txt", shelf.getFolderBooks("小说").get(0).uuid);
    }

    private static BookItem book(String path) {
        BookItem book = new BookItem(path);
        book.mType = 1;
        return book;
    }
}
