/*
 * Turns rows of a bookshelf query cursor into ShelfBook items. The constructor resolves each
 * column index once. loadItems then moves the cursor row by row, copying columns into a new
 * ShelfBook. For a book with a non-zero id, it also attaches a BookStatus built from
 * DownloadManager's record for the book's path. screenRows and lineCols only feed getDisplayCount,
 * which pads the count to fill one screen of grid cells.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.List;

public class BookshelfCursorList {

    protected int screenRows;

    protected int lineCols;

    protected Cursor cursor;

    protected int nameIndex;

    protected int idIndex;

    protected int coverPathIndex;

    protected int typeIndex;

    protected int coverUserDefIndex;

    protected int pathIndex;

    protected int bookIdIndex;

    protected int newChapterIndex;

    protected int pinyinIndex;

    protected int ext3Index;

    protected int authorIndex;

    protected int readSummaryIndex;

    protected int readPercentIndex;

    protected int readPositionIndex;

    protected int count;

    public BookshelfCursorList(Context context, Cursor cursor) {
        this(cursor);
    }

    public BookshelfCursorList(Cursor cursor) {
        this.cursor = cursor;
        // With a null cursor every index and count stay 0. getColumnIndex returns -1 for a column
        // the query lacks.
        if (this.cursor != null) {
            nameIndex = this.cursor.getColumnIndex("name");
            idIndex = this.cursor.getColumnIndex("_id");
            coverPathIndex = this.cursor.getColumnIndex("coverpath");
            typeIndex = this.cursor.getColumnIndex("type");
            coverUserDefIndex = this.cursor.getColumnIndex("coverusedef");
            pathIndex = this.cursor.getColumnIndex("path");
            bookIdIndex = this.cursor.getColumnIndex("bookid");
            newChapterIndex = this.cursor.getColumnIndex("newchapcount");
            pinyinIndex = this.cursor.getColumnIndex("pinyin");
            ext3Index = this.cursor.getColumnIndex("ext_txt3");
            authorIndex = this.cursor.getColumnIndex("author");
            readSummaryIndex = this.cursor.getColumnIndex("readsummary");
            readPercentIndex = this.cursor.getColumnIndex("readpercent");
            readPositionIndex = this.cursor.getColumnIndex("readposition");

            // count is cached here and in setCursor, while getCursorCount asks the cursor each
            // time.
            count = this.cursor.getCount();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getCount() {
        return count;
    }

    public int getScreenRows() {
        return screenRows;
    }

    public void setScreenRows(int mDefaultScreenRows) {
        this.screenRows = mDefaultScreenRows;
    }

    public int getLineCols() {
        return lineCols;
    }

    public void setLineCols(int mLineCols) {
        this.lineCols = mLineCols;
    }

    /**
     * The previous cursor is not closed here, and the cached count is refreshed from the new one.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        count = getCursorCount();
    }

    public int getDisplayCount() {
        // Never less than one full screen. With 3 rows and 3 columns, 4 books report 9 and 12
        // books report 12.
        return getCursorCount() < screenRows * lineCols ? screenRows * lineCols : getCursorCount();
    }

    public int getCursorCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public List<ShelfBook> loadItems(int startIndex, int nItemsLen) {
        // Inclusive end of the range, clamped to the last row. With 10 rows, start 8 and length 5,
        // the loop covers rows 8 and 9. A start past the end, or a null cursor, yields an empty
        // list.
        int lastIndex = startIndex + nItemsLen - 1;
        List<ShelfBook> items = new ArrayList<ShelfBook>();
        if (lastIndex >= getCursorCount()) {
            lastIndex = getCursorCount() - 1;
        }
        for (int i = startIndex; i <= lastIndex; i++) {
            ShelfBook bookItem = new ShelfBook();
            try {
                cursor.moveToPosition(i);
                bookItem.addTime = cursor.getInt(idIndex);
                bookItem.bookName = cursor.getString(nameIndex);
                bookItem.bookType = cursor.getInt(typeIndex);
                // A coverusedef value of 0 marks the book as local.
                bookItem.isLocal = cursor.getInt(coverUserDefIndex) == 0 ? true : false;
                bookItem.shortName = cursor.getString(coverPathIndex);
                bookItem.uuid = cursor.getString(pathIndex);
                bookItem.bookId = cursor.getInt(bookIdIndex);

                // 是否有价格提醒
                bookItem.isPriceRemind = false;

                // Any new chapter count above zero turns on isPriceRemind.
                int newChapterCount = cursor.getInt(newChapterIndex);
                if (newChapterCount > 0) {
                    bookItem.isPriceRemind = true;
                }

                bookItem.author = cursor.getString(authorIndex);
                // These three fields take the readsummary, readposition and readpercent columns
                // respectively, not columns matching their own names.
                bookItem.authorPinYin = cursor.getString(readSummaryIndex);
                bookItem.subTitle = cursor.getString(readPositionIndex);
                bookItem.description = cursor.getString(readPercentIndex);
                // When there is no stored cover path, one is derived from the book path, provided
                // that path has a file name without its extension.
                if (TextUtils.isEmpty(bookItem.shortName) && !TextUtils.isEmpty(FILE.getNameNoPostfix(bookItem.uuid))) {
                    bookItem.shortName = PATH.getCoverPathName(bookItem.uuid);
                }
            } catch (Exception ex) {
                // A failing row is logged and still added, keeping whatever fields were set before
                // the failure.
                ex.printStackTrace();
            }

            // 判断是否有下载，改变下载状态
            if (bookItem.bookId != 0) {
                bookItem.bookDetail = loadBookStatus(bookItem.uuid);
            } else {
                bookItem.bookDetail = new BookStatus();
            }

            items.add(bookItem);
        }

        return items;
    }

    /**
     * The first count books of the cursor.
     */
    public List<ShelfBook> buildBookItems(int count) {
        return loadItems(0, count);
    }

    /**
     * 获取图书的下载状态信息
     *
     * @param bookPath 图书路径
     * @return 下载状态
     */
    public BookStatus loadBookStatus(String bookPath) {
        // Progress is the downloaded fraction; for example, fileCurrSize 512 of fileTotalSize 2048
        // gives 0.25. A zero total gives 0 instead of a NaN or infinite ratio. With no download
        // record, progress and downloadStatus are left untouched.
        BookStatus tempBookStatus = new BookStatus(bookPath.hashCode());
        // 获取下载信息
        DOWNLOAD_INFO infor = DownloadManager.getInstance().getDownloadInfo(bookPath);
        if (infor != null) {
            if (infor.fileTotalSize == 0) {
                tempBookStatus.progress = 0;
            } else {
                tempBookStatus.progress = (float) infor.fileCurrSize / (float) infor.fileTotalSize;
            }
            tempBookStatus.downloadStatus = infor.downloadStatus;
        }
        return tempBookStatus;
    }

}
