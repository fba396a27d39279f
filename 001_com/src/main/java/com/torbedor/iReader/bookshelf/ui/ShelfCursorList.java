/*
 * Reads bookshelf layout rows from a cursor into LocalBookInfo items, one row per position. The
 * constructor resolves column indices once. loadShelfItem clamps the position, moves the cursor
 * and copies the shelf item columns. loadBookStatus reports a book's download progress from
 * DownloadManager. The list owns its cursor, and setCursor closes the one it replaces.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;

import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;

public class ShelfCursorList {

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

    protected int authorIndex;

    protected int readSummaryIndex;

    protected int readPercentIndex;

    protected int readPositionIndex;

    private int classIndex;

    private int shelfItemIdIndex;

    private int shelfItemTypeIndex;

    private int shelfItemOrderIndex;

    private int shelfItemOrderInFolderIndex;

    private int shelfItemClassIndex;

    public ShelfCursorList(Context context, Cursor cursor) {
        this(cursor);
    }

    public ShelfCursorList(Cursor cursor) {
        this.cursor = cursor;
        // A null cursor leaves every index at 0. getColumnIndex returns -1 for a column the query
        // lacks.
        if (this.cursor != null) {
            nameIndex = this.cursor.getColumnIndex("name");
            idIndex = this.cursor.getColumnIndex("_id");
            coverPathIndex = this.cursor.getColumnIndex("coverpath");
            typeIndex = this.cursor.getColumnIndex("type");
            coverUserDefIndex = this.cursor.getColumnIndex("coverusedef");
            pathIndex = this.cursor.getColumnIndex("path");
            bookIdIndex = this.cursor.getColumnIndex("bookid");
            newChapterIndex = this.cursor.getColumnIndex("newchapcount");
            authorIndex = this.cursor.getColumnIndex("author");
            readSummaryIndex = this.cursor.getColumnIndex("readsummary");
            readPercentIndex = this.cursor.getColumnIndex("readpercent");
            readPositionIndex = this.cursor.getColumnIndex("readposition");
            classIndex = this.cursor.getColumnIndex("class");
            shelfItemIdIndex = this.cursor.getColumnIndex("shelfItemId");
            shelfItemTypeIndex = this.cursor.getColumnIndex("shelfItemType");
            shelfItemOrderIndex = this.cursor.getColumnIndex("shelfItemOrder");
            shelfItemOrderInFolderIndex = this.cursor.getColumnIndex("shelfItemOrderInFolder");
            shelfItemClassIndex = this.cursor.getColumnIndex("shelfItemClass");
        }

    }

    public Cursor getCursor() {
        return cursor;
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

    public void setCursor(Cursor cursor) {
        // The old cursor is closed unless it is the same object or already closed, so callers must
        // not keep using it.
        if (this.cursor != null && this.cursor != cursor && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = cursor;
    }

    public int getCount() {
        // A null cursor reports one item, matching the single item loadShelfItem returns in that
        // case.
        return cursor != null ? cursor.getCount() : 1;
    }

    /**
     * 获取图书的下载状态信息
     *
     * @param bookPath 图书路径
     * @return 下载状态
     */
    public BookStatus loadBookStatus(String bookPath) {
        // Progress is the downloaded fraction; for example, fileCurrSize 300 of fileTotalSize 1200
        // gives 0.25. A zero total gives 0, and with no download record progress and
        // downloadStatus are left untouched.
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

    public LocalBookInfo loadShelfItem(int position) {
        LocalBookInfo bookItem = null;
        if (cursor == null) {
            bookItem = new LocalBookInfo();
            // Without a cursor, a new item with bookType 5 is returned for any position.
            bookItem.bookType = 5;
        } else {
            // Positions past the end map to the last row, so position 7 of 5 rows reads row 4.
            // With no rows, realPos is -1, moveToPosition fails and null is returned.
            int realPos = position >= cursor.getCount() ? cursor.getCount() - 1 : position;
            if (cursor.moveToPosition(realPos)) {
                try {
                    bookItem = new LocalBookInfo();
                    // Fields come from the shelfItem columns: the id goes to sortIndex, type to
                    // bookType, order to sortKey, order in folder to groupId, and class to
                    // bookName.
                    bookItem.sortIndex = cursor.getInt(shelfItemIdIndex);
                    bookItem.bookType = cursor.getInt(shelfItemTypeIndex);
                    bookItem.sortKey = cursor.getInt(shelfItemOrderIndex);
                    bookItem.groupId = cursor.getInt(shelfItemOrderInFolderIndex);
                    bookItem.bookName = cursor.getString(shelfItemClassIndex);
                } catch (Exception ex) {
                    // Any read failure yields null rather than a partly filled item.
                    bookItem = null;
                }
            }
        }


        return bookItem;
    }

}
