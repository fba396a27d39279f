/*
 * Builds an in-memory picture of the shelf from the database and writes a restored shelf back.
 * load() reads loose books and folders with their stored orders, sorts them into one list, and
 * assigns the new shelf and folder collections only at the end, so the getters return either the
 * old set or the new set whole. The voice-book list is instead replaced at the start and filled
 * while loading runs. saveShelf walks a list in display order, reusing books already in the
 * database and inserting missing ones, then writes shelf and in-folder orders. load and saveShelf
 * are both synchronized on the store.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager.ShelfBean;
import com.torbedor.iReader.bookshelf.ui.LocalBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import app.reader.util.BookTypeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书架数据的读写：从 shelfitem 与 booklist 表读出书架上的书与文件夹，恢复时写回
 * （shelfitem 的类型：1 书架上的书，2 文件夹，3 文件夹里的书）
 */
public class BookshelfDataStore {

    /**
     * Top-level shelf entries (loose books and folders), sorted by stored order. load() replaces
     * the whole list.
     */
    private CopyOnWriteArrayList<ShelfBean> shelfList = new CopyOnWriteArrayList<ShelfBean>();
    /**
     * Maps a folder name to its books in in-folder order. Each folder bean also carries its own
     * copied list of the same books.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBook>> folderMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBook>>();
    /**
     * Books of type 26 or 27, gathered from both loose and foldered books during load.
     */
    private CopyOnWriteArrayList<ShelfBook> voiceBooks = new CopyOnWriteArrayList<ShelfBook>();

    public synchronized void load() {
        ArrayList<ShelfBean> beans = new ArrayList<ShelfBean>();
        ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBook>> folders = new ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBook>>();
        voiceBooks = new CopyOnWriteArrayList<ShelfBook>();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().queryShelfAllBooks();
            // Each row names a shelf item id. A row whose book lookup returns null is dropped and
            // gets no entry.
            while (cursor != null && cursor.moveToNext()) {
                ShelfBook book = DBAdapter.getInstance().queryBookWithHolder(cursor.getLong(cursor.getColumnIndex("shelfItemId")));
                if (book != null) {
                    // Type 1 marks a loose book. Its bean has no name and uses the row's
                    // shelfItemOrder as its sort key.
                    beans.add(createBean(1, null, cursor.getInt(cursor.getColumnIndex("shelfItemOrder")), book));
                    addVoiceBook(book);
                }
            }
        } finally {
            Util.close(cursor);
        }
        // The same cursor variable is reused here; the first finally block has already closed the
        // previous cursor.
        try {
            cursor = DBAdapter.getInstance().queryAllShelfFolder();
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
                // Reading a folder also adds its voice books to voiceBooks and stamps each book
                // with the folder name.
                CopyOnWriteArrayList<ShelfBook> books = loadFolderBooks(name);
                folders.put(name, books);
                ShelfBean bean = createBean(2, name, cursor.getInt(cursor.getColumnIndex("shelfItemOrder")), null);
                bean.folder = new ArrayList<ShelfBook>(books);
                beans.add(bean);
            }
        } finally {
            Util.close(cursor);
        }
        // Sorts by ascending sortKey. Collections.sort is stable, so equal keys keep insertion
        // order: a loose book and a folder with the same order put the book first.
        Collections.sort(beans, new Comparator<ShelfBean>() {
            @Override
            public int compare(ShelfBean lhs, ShelfBean rhs) {
                return lhs.item.sortKey < rhs.item.sortKey ? -1 : (lhs.item.sortKey == rhs.item.sortKey ? 0 : 1);
            }
        });
        // These assignments come last, so the getters never return a half-built list or map.
        shelfList = new CopyOnWriteArrayList<ShelfBean>(beans);
        folderMap = folders;
    }

    /**
     * Wraps one shelf entry. For a folder, folderName is stored as bookName, which getBookCount
     * uses to look up the folder's books.
     */
    private static ShelfBean createBean(int type, String folderName, int order, ShelfBook book) {
        ShelfBean bean = new ShelfBean();
        bean.item = new LocalBookInfo();
        bean.item.bookType = type;
        bean.item.bookName = folderName;
        bean.item.sortKey = order;
        bean.book = book;
        return bean;
    }

    private void addVoiceBook(ShelfBook book) {
        if (book.bookType == 26 || book.bookType == 27) {
            voiceBooks.add(book);
        }
    }

    /** 文件夹里的书，按在文件夹中的顺序 */
    public CopyOnWriteArrayList<ShelfBook> loadFolderBooks(String folderName) {
        CopyOnWriteArrayList<ShelfBook> books = new CopyOnWriteArrayList<ShelfBook>();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().queryItemsByClassOrderByInFolderOrder(folderName);
            while (cursor != null && cursor.moveToNext()) {
                ShelfBook book = DBAdapter.getInstance().queryBookWithHolder(cursor.getLong(cursor.getColumnIndex("shelfItemId")));
                if (book != null) {
                    // Overwrites className on the fetched book so that it records the folder it
                    // was read from.
                    book.className = folderName;
                    books.add(book);
                    addVoiceBook(book);
                }
            }
        } finally {
            Util.close(cursor);
        }
        return books;
    }

    public CopyOnWriteArrayList<ShelfBean> getShelfList() {
        return shelfList;
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBook>> getFolderMap() {
        return folderMap;
    }

    public CopyOnWriteArrayList<ShelfBook> getVoiceBooks() {
        return voiceBooks;
    }

    /** 书的数量，含文件夹里的书 */
    public int getBookCount() {
        // A folder counts as the number of its books in folderMap, not as one entry; a folder
        // missing from the map counts 0. For example, two loose books and a folder of three give
        // 5.
        int count = 0;
        for (ShelfBean bean : shelfList) {
            if (bean.item.bookType == 2) {
                CopyOnWriteArrayList<ShelfBook> books = folderMap.get(bean.item.bookName);
                count += books == null ? 0 : books.size();
            } else {
                count++;
            }
        }
        return count;
    }

    /** 把恢复的书架写入数据库：没有的书加入书架，文件夹里的书放回文件夹，顺序同列表 */
    public synchronized void saveShelf(List<ShelfBean> beans) {
        // A null list does nothing. Null beans and beans without an item are skipped without using
        // up an order number.
        if (beans == null) {
            return;
        }
        DBAdapter db = DBAdapter.getInstance();
        int order = 0;
        for (ShelfBean bean : beans) {
            if (bean == null || bean.item == null) {
                continue;
            }
            // Orders start at 1 and follow list position among valid beans. For example, [book,
            // null, folder] gives the book 1 and the folder 2.
            order++;
            if (bean.item.bookType == 2) {
                String folderName = bean.item.bookName;
                // An existing folder only has its order updated; a new folder is inserted with
                // that order.
                if (!db.queryIfExisClassNameFolder(folderName)) {
                    db.insertShelfItemFolder(folderName, order);
                } else {
                    db.updateShelfOrderByClass(folderName, order);
                }
                // In-folder positions restart at 0 for each folder and advance only for books that
                // got a database id.
                int inFolder = 0;
                if (bean.folder != null) {
                    for (ShelfBook book : bean.folder) {
                        long id = saveBook(book);
                        if (id > 0) {
                            db.updateBookClass(id, folderName);
                            // Marks the row as type 3, a book inside a folder, at the current
                            // in-folder position.
                            db.updateShelfItemAll(id, folderName, inFolder++, -1, 3);
                        }
                    }
                }
            } else if (bean.book != null) {
                // A loose book gets the running order. A book whose save returned no id gets no
                // order written.
                long id = saveBook(bean.book);
                if (id > 0) {
                    db.updateShelfOrderById(id, order);
                }
            }
        }
    }

    /**
     * Returns the book's database id. It looks the book up by bookId when that is positive,
     * otherwise by uuid, and inserts a new row only when the lookup finds nothing. An existing row
     * is returned as is, without refreshing its fields from the restored copy. A null book gives
     * -1.
     */
    private static long saveBook(ShelfBook book) {
        if (book == null) {
            return -1;
        }
        BookItem item = book.bookId > 0 ? DBAdapter.getInstance().queryBookID(book.bookId) : DBAdapter.getInstance().queryBook(book.uuid);
        if (item != null) {
            return item.mID;
        }
        item = new BookItem();
        item.mName = book.bookName;
        item.mAuthor = book.author;
        item.mBookID = book.bookId;
        item.mType = book.bookType;
        // The file field takes uuid when that is non-empty, otherwise filePath.
        item.mFile = book.uuid != null && book.uuid.length() > 0 ? book.uuid : book.filePath;
        if (item.mFile == null || item.mFile.length() == 0) {
            // A book restored from a backup has no file here yet: it gets the path its download takes.
            item.mFile = PATH.getBookPath(book.bookName + "." + BookTypeUtil.getBookTypeName(book.bookType));
        }
        // saveShelf checks the returned id with id > 0 before it writes any shelf row.
        return DBAdapter.getInstance().insertBook(item);
    }
}
