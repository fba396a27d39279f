/*
 * Turns each row of a bookshelf query cursor into a ShelfBook for search results, reading columns
 * through index fields inherited from BookshelfCursorList. buildBookItems visits every row by
 * position and drops rows of type 13 and rows without a name. A book with a nonzero id gets its
 * BookStatus loaded by uuid; any other book gets an empty one.
 */
package com.torbedor.iReader.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.ui.BookshelfCursorList;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果游标列表
 */
public class SearchBookCursor extends BookshelfCursorList {

    public SearchBookCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public List<ShelfBook> buildBookItems(int count) {
        List<ShelfBook> items = new ArrayList<ShelfBook>();
        final int length = getCount();
        for (int i = 0; i < length; i++) {
            ShelfBook holder = new ShelfBook();
            // If any read below throws, the holder keeps whatever fields were set before the
            // exception, and it is still added when bookName was read.
            try {
                cursor.moveToPosition(i);
                holder.addTime = cursor.getInt(idIndex);
                holder.bookName = cursor.getString(nameIndex);
                holder.bookType = cursor.getInt(typeIndex);
                // Type 13 rows are skipped before the remaining columns are read, so they never
                // reach items.
                if (holder.bookType == 13) {
                    continue;
                }
                // A cover-user-defined column value of 0 marks the book as local.
                holder.isLocal = (cursor.getInt(coverUserDefIndex) == 0);
                holder.shortName = cursor.getString(coverPathIndex);
                holder.uuid = cursor.getString(pathIndex);
                holder.namePinYin = cursor.getString(pinyinIndex);
                // Null or empty pinyin is stored as "" so later matching works on a real string.
                if (TextUtils.isEmpty(holder.namePinYin)) {
                    holder.namePinYin = "";
                }
                holder.searchPinYin = cursor.getString(ext3Index);
                if (TextUtils.isEmpty(holder.searchPinYin)) {
                    holder.searchPinYin = "";
                }
                holder.bookId = cursor.getInt(bookIdIndex);
                holder.isPriceRemind = false;
                // Any positive count in the new-chapter column turns the price reminder on.
                int remain = cursor.getInt(newChapterIndex);
                if (remain > 0) {
                    holder.isPriceRemind = true;
                }
                holder.author = cursor.getString(authorIndex);
                // These three fields come from the read-summary, read-position and read-percent
                // column indexes, so keep that pairing if the query columns change.
                holder.authorPinYin=cursor.getString(readSummaryIndex);
                holder.subTitle=cursor.getString(readPositionIndex);
                holder.description = cursor.getString(readPercentIndex);
                // With no stored cover path, one is derived from the uuid, but only when the uuid
                // has a file name left after its postfix is removed.
                if (TextUtils.isEmpty(holder.shortName)) {
                    if (!TextUtils.isEmpty(FILE.getNameNoPostfix(holder.uuid))) {
                        holder.shortName = PATH.getCoverPathName(holder.uuid);
                    }
                }
                holder.totalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
            } catch (Exception e) {
            }
            // A zero bookId gets a fresh BookStatus instead of a lookup by uuid.
            if (holder.bookId != 0) {
                holder.bookDetail = loadBookStatus(holder.uuid);
            } else {
                holder.bookDetail = new BookStatus();
            }
            // Rows with an empty name are discarded; kept names have their quotation marks
            // stripped by PATH.
            if (!StringUtil.isEmpty(holder.bookName)) {
                holder.bookName = PATH.getBookNameNoQuotation(holder.bookName);
                items.add(holder);
            }
        }
        return items;
    }

}
