package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.download3.BookDownloadManager;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.LinkedList;

public class DBAdapter extends BaseDBAdapter {

    private static DBAdapter instance;

    public static class ColumnDef {

        public String       columnName;
        public String       columnType;

        public ColumnDef(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }
    }

    private static int idColumnIndex                 = -1;
    private static int nameColumnIndex               = -1;
    private static int typeColumnIndex               = -1;
    private static int coverUseDefColumnIndex        = -1;
    private static int coverPathColumnIndex          = -1;
    private static int pathColumnIndex               = -1;
    private static int bookIdColumnIndex             = -1;
    private static int newChapCountColumnIndex       = -1;
    private static int authorColumnIndex             = -1;
    private static int readSummaryColumnIndex        = -1;
    private static int readPositionColumnIndex       = -1;
    private static int readPercentColumnIndex        = -1;
    private static int classColumnIndex              = -1;
    private static int shelfOrderColumnIndex         = -1;
    private static int shelfOrderInFolderColumnIndex = -1;
    private static int downTotalSizeColumnIndex      = -1;

    /**
     * Empty names and the three fixed names count as the top-level shelf rather than a real
     * folder.
     */
    public static boolean isFolderTypeBookShelf(String strShelfFolderName) {
        if (TextUtils.isEmpty(strShelfFolderName)) {
            return true;
        }
        if ("\u5168\u90e8\u5206\u7c7b".equals(strShelfFolderName)) {
            return true;
        }
        if ("\u5168\u90e8\u56fe\u4e66".equals(strShelfFolderName)) {
            return true;
        }
        if ("\u4e66\u67b6".equals(strShelfFolderName)) {
            return true;
        }
        return false;
    }

    /**
     * Checks sqlite_master for a table named shelfitem. If the query fails, it returns false.
     */
    public boolean queryShelfItemTableExist() {
        int nCount = -1;
        Cursor cursor = null;
        String strSql = "select count(*) from sqlite_master where type == ? and name == ?";
        try {
            cursor = rawQuery(strSql, new String[] { "table", "shelfitem" });
            if (cursor.moveToNext()) {
                nCount = (int) cursor.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return (nCount > 0) ? true : false;
    }

    public boolean createShelfItem() {
        return execSQL(getSQLCreateShelfItem());
    }

    /**
     * Closes a gap after an item moves forward. Orders in (iFrom, iTo] shift down by one. Moving
     * from 2 to 5 turns orders 3,4,5 into 2,3,4.
     */
    public void updateShelfOrderSubtract1FromTo(int iFrom, int iTo) {
        String sql = "update shelfitem set shelfItemOrder = shelfItemOrder - 1 where shelfItemOrder > ? and shelfItemOrder <= ? ";
        Object[] obj = {iFrom, iTo};
        execSQL(sql, obj);
    }

    /**
     * Opens a gap when an item moves backward. Orders in [iFrom, iTo) shift up by one. Moving from
     * 5 to 2 turns orders 2,3,4 into 3,4,5.
     */
    public void updateShelfOrderPlus1FromTo(int iFrom, int iTo) {
        String sql = "update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder < ? ";
        Object[] obj = {iFrom, iTo};
        execSQL(sql, obj);
    }

    /**
     * Both ends are inclusive here, unlike updateShelfOrderPlus1FromTo, so the row at iTo shifts
     * too.
     */
    public void updateShelfOrderByFolderPlus1FromTo(int iFrom, int iTo) {
        String sql = "update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder <= ? ";
        Object[] obj = {iFrom, iTo};
        execSQL(sql, obj);
    }

    /**
     * Same shifting as updateShelfOrderSubtract1FromTo, but only on in-folder order and only
     * inside folder clsName.
     */
    public void updateShelfOrderInFolderSubtract1FromTo(int iFrom, int iTo, String clsName) {
        String sql = "update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder - 1 where shelfItemOrderInFolder > ? and shelfItemOrderInFolder <= ?  and shelfItemClass == ?";
        Object[] obj = {iFrom, iTo, clsName};
        execSQL(sql, obj);
    }

    /**
     * Same shifting as updateShelfOrderPlus1FromTo, limited to folder clsName.
     */
    public void updateShelfOrderInFolderPlus1FromTo(int iFrom, int iTo, String clsName) {
        String sql = "update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + 1 where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?";
        Object[] obj = {iFrom, iTo, clsName};
        execSQL(sql, obj);
    }

    public int updateShelfOrderInFolderById(long shelfItemId, int iOrderInFolder) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemOrderInFolder", iOrderInFolder);
        String where = "shelfItemId=" + shelfItemId;
        int result = update("shelfitem", updateValues, where, null);
        return result;
    }

    public int updateShelfOrderByClass(String className, int iOrderInClass) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemOrder", iOrderInClass);
        // Only the folder row itself (shelfItemType 2) is changed, not the books inside it.
        String where = "shelfItemType == 2 and shelfItemClass == ?";
        String[] whereArgs = new String[]{className};
        int result = update("shelfitem", updateValues, where, whereArgs);
        return result;
    }

    /**
     * addTime is matched against shelfItemId. The id column of the shelf holds the add time.
     */
    public int updateShelftype(long addTime, int type) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemType", type);
        String where = "shelfItemId == " + addTime;
        int result = update("shelfitem", updateValues, where, null);
        return result;
    }

    /**
     * Renames every row in the old class and refreshes item_ext_txt1 with the pinyin of the new
     * name, so search by name keeps matching.
     */
    public int updateShelfClassByClass(String oldClassName, String newClassName) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemClass", newClassName);
        String quanPin = SearchLocalBookUtil.getPinYin(newClassName);
        updateValues.put("item_ext_txt1", quanPin);
        String where = "shelfItemClass=?";
        String[] whereArgs = new String[]{oldClassName};
        int result = update("shelfitem", updateValues, where, whereArgs);
        return result;
    }

    public boolean deleteShelfItemBookById(long shelfItemId) {
        boolean result = false;
        Cursor cursor = null;

        try {
            String where = "shelfItemId=" + shelfItemId;
            result = delete("shelfitem", where, null) > 0;
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return result;
    }

    /** 只能删除文件夹的时候 */
    public boolean deleteShelfItemFolder(String clsName) {
        String where = "shelfItemClass=? and shelfItemType == 2";
        String[] whereArgs = {clsName};
        return delete("shelfitem", where, whereArgs) > 0;
    }

    /**
     * Deletes the folder row only when the class has no items. Query errors are ignored, and the
     * folder is kept.
     */
    public void deleteFolderIfIsEmpty(String clsName) {
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().queryShelfInFolderItemsByClass(clsName);
            if (cursor.getCount() == 0) {
                deleteShelfItemFolder(clsName);
            }
        } catch (Exception ex) {

        } finally {
            Util.close(cursor);
        }
    }

    /**
     * The previous cursor is closed before each new query. The last one is closed in finally. The
     * first failure stops the loop for the remaining names.
     */
    public void deleteFolderIfIsEmpty(ArrayList<String> clsNames) {
        Cursor cursor = null;
        try {
            for (String clsName : clsNames) {
                Util.close(cursor);
                cursor = DBAdapter.getInstance().queryShelfInFolderItemsByClass(clsName);
                if (!cursor.moveToNext()) {
                    DBAdapter.getInstance().deleteShelfItemFolder(clsName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a ShelfBook from a cursor row. Some columns land in fields whose names differ from
     * the column names (readsummary goes to authorPinYin, shelfItemOrder goes to priceLimit, and
     * so on). If any read throws, the exception is swallowed and a partly filled holder is
     * returned.
     */
    public ShelfBook creatHolder(Cursor cursor) {
        ShelfBook holder = null;
        try {
            holder = new ShelfBook();
            // Column indexes are cached in static fields the first time a cursor is seen and never
            // re-resolved. Every later cursor passed here must have the same column layout. A
            // column missing from the first cursor caches -1, and later cursors then re-look it
            // up.
            if (idColumnIndex == -1)
                idColumnIndex = cursor.getColumnIndex("_id");
            if (nameColumnIndex == -1)
                nameColumnIndex = cursor.getColumnIndex("name");
            if (typeColumnIndex == -1)
                typeColumnIndex = cursor.getColumnIndex("type");
            if (coverUseDefColumnIndex == -1)
                coverUseDefColumnIndex = cursor.getColumnIndex("coverusedef");
            if (coverPathColumnIndex == -1)
                coverPathColumnIndex = cursor.getColumnIndex("coverpath");
            if (pathColumnIndex == -1)
                pathColumnIndex = cursor.getColumnIndex("path");
            if (bookIdColumnIndex == -1)
                bookIdColumnIndex = cursor.getColumnIndex("bookid");
            if (newChapCountColumnIndex == -1)
                newChapCountColumnIndex = cursor.getColumnIndex("newchapcount");
            if (authorColumnIndex == -1)
                authorColumnIndex = cursor.getColumnIndex("author");
            if (readSummaryColumnIndex == -1)
                readSummaryColumnIndex = cursor.getColumnIndex("readsummary");
            if (readPositionColumnIndex == -1)
                readPositionColumnIndex = cursor.getColumnIndex("readposition");
            if (readPercentColumnIndex == -1)
                readPercentColumnIndex = cursor.getColumnIndex("readpercent");
            if (classColumnIndex == -1)
                classColumnIndex = cursor.getColumnIndex("class");
            if (shelfOrderColumnIndex == -1)
                shelfOrderColumnIndex = cursor.getColumnIndex("shelfItemOrder");
            if (shelfOrderInFolderColumnIndex == -1)
                shelfOrderInFolderColumnIndex = cursor.getColumnIndex("shelfItemOrderInFolder");
            if (downTotalSizeColumnIndex == -1)
                downTotalSizeColumnIndex = cursor.getColumnIndex("downtotalsize");

            holder.addTime = cursor.getInt(idColumnIndex);
            holder.bookName = cursor.getString(nameColumnIndex);
            holder.bookType = cursor.getInt(typeColumnIndex);
            // isLocal is true only when coverusedef is 0.
            holder.isLocal = !(cursor.getInt(coverUseDefColumnIndex) != 0);
            holder.shortName = cursor.getString(coverPathColumnIndex);
            holder.uuid = cursor.getString(pathColumnIndex);
            holder.bookId = cursor.getInt(bookIdColumnIndex);
            holder.isPriceRemind = false;
            int pRemind = cursor.getInt(newChapCountColumnIndex);
            if (pRemind > 0)
                holder.isPriceRemind = true;
            holder.author = cursor.getString(authorColumnIndex);
            holder.authorPinYin = cursor.getString(readSummaryColumnIndex);
            holder.subTitle = cursor.getString(readPositionColumnIndex);
            holder.description = cursor.getString(readPercentColumnIndex);
            holder.fileSuffix = cursor.getString(classColumnIndex);
            holder.priceLimit = cursor.getLong(shelfOrderColumnIndex);
            holder.syncLimit = cursor.getLong(shelfOrderInFolderColumnIndex);
            holder.totalSize = cursor.getInt(downTotalSizeColumnIndex);
            // When no cover path is stored but the path has a non-empty base name, a cover path is
            // derived from the path.
            if (TextUtils.isEmpty(holder.shortName) && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.uuid))) {
                holder.shortName = PATH.getCoverPathName(holder.uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Download state is looked up only for rows with a non-zero bookId. Local books get an
        // empty BookStatus.
        if (holder.bookId != 0) {
            holder.bookDetail = initState(holder.uuid);
        } else {
            holder.bookDetail = new BookStatus();
        }
        return holder;
    }

    /** 检查状况 */
    public BookStatus initState(String path) {
        // The status is keyed by path.hashCode(), so a null path throws here.
        BookStatus tempBookStatus = new BookStatus(path.hashCode());
        // The ebk3 DownloadManager is checked first, then BookDownloadManager. When neither knows
        // the path, the status keeps its defaults.
        DOWNLOAD_INFO infor = DownloadManager.getInstance().getDownloadInfo(path);
        if (infor == null) {
            infor = BookDownloadManager.getInstance().getDownloadInfo(path);
            if (infor == null) {
                return tempBookStatus;
            }
        }
        // A zero total size is guarded so there is no 0/0 (NaN) progress. For example, 300 of 1200
        // bytes gives 0.25.
        if (infor.fileTotalSize == 0) {
            tempBookStatus.progress = 0f;
        } else {
            tempBookStatus.progress = (float) infor.fileCurrSize / infor.fileTotalSize;
        }
        tempBookStatus.downloadStatus = infor.downloadStatus;

        return tempBookStatus;
    }

    public void createMagazineTable() {
        execSQL(getSQLCreateMagazine());
    }

    /** 创建Magazine表 */
    public static String getSQLCreateMagazine() {
        ArrayList<ColumnDef> listField = new ArrayList<ColumnDef>();
        listField.add(new ColumnDef("book_list_id", "integer primary key"));
        listField.add(new ColumnDef("resource_id", "integer"));
        listField.add(new ColumnDef("resource_type", "integer"));
        listField.add(new ColumnDef("resource_version", "integer"));
        listField.add(new ColumnDef("resource_name", "text"));

        listField.add(new ColumnDef("item_ext_txt1", "text"));
        listField.add(new ColumnDef("item_ext_txt2", "text"));
        listField.add(new ColumnDef("item_ext_txt3", "text"));
        listField.add(new ColumnDef("item_ext_txt4", "text"));
        listField.add(new ColumnDef("item_ext_txt5", "text"));
        listField.add(new ColumnDef("item_ext_txt6", "text"));
        listField.add(new ColumnDef("item_ext_txt7", "text"));
        listField.add(new ColumnDef("item_ext_txt8", "text"));
        listField.add(new ColumnDef("item_ext_txt9", "text"));
        listField.add(new ColumnDef("item_ext_txt10", "text"));

        StringBuilder buf = new StringBuilder();
        buf.append("create table if not exists ").append("book_ext").append(" (");
        for (int i = 0, length = listField.size(); i < length; i++) {
            ColumnDef field = listField.get(i);
            // A null entry would be skipped, but its comma is not. The separator relies on every
            // entry being non-null.
            if (field != null) {
                buf.append(field.columnName).append(" ").append(field.columnType);

                if (i != length - 1) {
                    buf.append(",");
                }
            }
        }

        buf.append(");");
        return buf.toString();
    }

    public void insertMagazine(long bookId, int resourceId, int magVersion, int type, String magName) {
        ContentValues value = new ContentValues();
        value.put("book_list_id", bookId);
        value.put("resource_id", resourceId);
        value.put("resource_version", magVersion);
        value.put("resource_type", type);
        value.put("resource_name", magName);
        insert("book_ext", null, value);
    }

    /**
     * This is an upsert. It updates the row for bookId first and inserts only when no row matched.
     */
    public void insertUpdateMagazine(long bookId, int resourceId, int magVersion, int type, String magName) {
        ContentValues value = new ContentValues();
        value.put("book_list_id", bookId);
        value.put("resource_id", resourceId);
        value.put("resource_version", magVersion);
        value.put("resource_type", type);
        value.put("resource_name", magName);
        int retVal = update("book_ext", value, "book_list_id=?", new String[]{String.valueOf(bookId)});
        if (retVal <= 0) {
            insert("book_ext", null, value);
        }
    }

    public Cursor queryCatalogItemById(long bookId) {
        String[] columns = {"book_list_id", "resource_id", "resource_type", "resource_version", "resource_name"};
        return query("book_ext", columns, "book_list_id=" + bookId, null, null, null, null);
    }

    public Cursor queryMagazineByMagazineId(int magId) {
        return query("book_ext", null, "resource_id=" + magId, null, null, null, null);
    }

    public boolean deleteMagazineByLineId(long lineId) {
        try {
            return delete("book_ext", "book_list_id=" + lineId, null) > 0 ? true : false;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Returns "" rather than null when no booklist row has this bookid, or when the query fails.
     */
    public String queryMagazinePath(String resourceId) {
        Cursor cursor = null;

        String sql = "select b.path from book_ext a, booklist b where a.book_list_id = b.id" + " and b.bookid=?";
        try {
            cursor = rawQuery(sql, new String[]{resourceId});
            if (cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("path"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return "";
    }

    /**
     * Returns null when the magazine has no shelf item or the query fails.
     */
    public String queryShelfItemMagazineClass(int magId) {
        Cursor cursor = null;
        String sql = "select b.shelfItemClass from book_ext a, shelfitem b where " + "a.book_list_id = b.shelfItemId"
                + " and a.resource_id=" + magId;

        try {
            cursor = rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("shelfItemClass"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return null;
    }

    /**
     * Re-keys the shelf item of a magazine to newShelfId. It returns false when there is no shelf
     * item or the id is already newShelfId. Only the first matching shelf item is considered.
     */
    public boolean updateBookShelfItem(int magId, long newShelfId, String clsName) {
        boolean result = false;
        Cursor cursor = null;
        String sql = "select a.shelfItemId from shelfitem a,book_ext b where b.resource_id=" + magId
                + " and a.shelfItemId=b.book_list_id";

        try {
            cursor = rawQuery(sql, null);
            if (!cursor.moveToFirst()) {
                return false;
            }
            long oldShelfId = cursor.getLong(cursor.getColumnIndex("shelfItemId"));

            if (newShelfId == oldShelfId) {
                return false;
            }
            int ret = -1;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("shelfItemId", newShelfId);
                ret = update("shelfitem", contentValues, "shelfItemId=" + oldShelfId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ret > 0) {
                result = true;
            } else {
                result = false;
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            result = false;
        } finally {
            Util.close(cursor);
        }

        return result;
    }

    /**
     * Uses the resource of the given book to delete every booklist row and download sharing that
     * resource, then the book_ext rows. The result is false when the book has no resource row.
     */
    public boolean deleteAllMagazineById(long bookId) {
        Cursor cursor = null;
        Cursor childCursor = null;
        String sql = "select resource_id from book_ext where book_list_id=" + bookId;
        try {
            cursor = rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int catId = cursor.getInt(0);
                sql = "select path,book_list_id from book_ext,booklist where " + "resource_id=" + catId
                        + " and id=book_list_id";
                childCursor = rawQuery(sql, null);

                StringBuffer sqlDeleteChapter = new StringBuffer();
                sqlDeleteChapter.append("delete from booklist where id in (");
                boolean hasChapter = false;

                while (childCursor.moveToNext()) {
                    hasChapter = true;
                    sqlDeleteChapter
                            .append(childCursor.getInt(childCursor.getColumnIndex("book_list_id")) + ",");
                    DownloadManager.getInstance().removeDownload(childCursor.getString(childCursor.getColumnIndex("path")));
                }

                // When no chapter matched, the statement stays as an unterminated "in (" and
                // execSQL receives it as is.
                if (hasChapter) {
                    sqlDeleteChapter.deleteCharAt(sqlDeleteChapter.length() - 1);
                    sqlDeleteChapter.append(")");
                }

                String sqlDeleteCat = "delete from book_ext where resource_id=" + catId;
                // Booklist rows go first. Their ids are found through the book_ext rows deleted on
                // the next line.
                execSQL(sqlDeleteChapter.toString());
                execSQL(sqlDeleteCat);

            } else {
                return false;
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
            Util.close(childCursor);
        }

        return true;
    }

    /**
     * Keeps only shelf item validId for this magazine. It does nothing and returns false when at
     * most one shelf item exists.
     */
    public boolean deleteInvalidMagazine(int magId, long validId) {
        // 要先判断是不是只有一个期刊
        String sql = "select shelfItemId from shelfitem,book_ext where resource_id=" + magId
                + " and shelfItemId=book_list_id";

        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
            if (cursor.getCount() <= 1) {
                return false;
            }
            Util.close(cursor);
            cursor = null;
            // The ids come from book_ext, so the "in" list may name ids with no shelf row. Those
            // simply match nothing.
            sql = "select book_list_id from book_ext where resource_id=" + magId;
            cursor = rawQuery(sql, null);
            StringBuffer sqlJoinId = new StringBuffer();
            sqlJoinId.append("delete from shelfitem where shelfItemId<>" + validId + " and shelfItemId in (");
            boolean hasChapter = false;

            while (cursor.moveToNext()) {
                hasChapter = true;
                sqlJoinId.append(cursor.getInt(0) + ",");
            }

            if (hasChapter) {
                sqlJoinId.deleteCharAt(sqlJoinId.length() - 1);
                sqlJoinId.append(")");
                execSQL(sqlJoinId.toString());
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
        }

        return true;
    }

    /**
     * Returns every booklist entry sharing the resource of orgLineId. The subquery must yield a
     * single resource_id. On error, the rows read so far are returned.
     */
    public ArrayList<BookItem> selectAllMagazineById(long orgLineId) {
        ArrayList<BookItem> listBook = new ArrayList<BookItem>();
        Cursor cursor = null;
        BookItem book;

        String sql = "select resource_id from book_ext where book_list_id=" + orgLineId;
        try {
            sql = "select b.* from book_ext a,booklist b where a.resource_id=(" + sql + ") and "
                    + "a.book_list_id=b.id";

            cursor = rawQuery(sql, null);

            while (cursor.moveToNext()) {
                book = new BookItem("");
                fillBookItem(book, cursor);

                listBook.add(book);
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return listBook;
    }

    /**
     * The shelf entry and folder name are captured before the booklist row is deleted. The
     * book_ext row and now-empty classes are cleared only if that delete removed something.
     */
    public boolean deleteMagazineByFilePath(String path) {
        long bookId = -1;
        Cursor cursor = query("booklist", null, "path =?", new String[]{path}, null, null, null);
        LinkedList<String> listNameClass = new LinkedList<String>();

        try {
            if (cursor != null && cursor.moveToNext()) {
                bookId = cursor.getInt(cursor.getColumnIndex("id"));
                BookshelfItemManager.getInstance().removeBookById(Long.valueOf(bookId));
                String nameClass = cursor.getString(cursor.getColumnIndex("class"));
                if (!TextUtils.isEmpty(nameClass)) {
                    listNameClass.add(nameClass);
                }
            }
        } catch (Exception e) {
            Util.close(cursor);
        } finally {
            Util.close(cursor);
        }

        boolean resultBool = false;
        if (delete("booklist", "path =?", new String[]{path}) > 0) {
            resultBool = true;
        }
        if (resultBool) {
            // If no matching booklist row was read, bookId stays -1 here.
            deleteMagazineByLineId(bookId);
            clearInvalidClass(listNameClass);
        }
        return resultBool;
    }

    /**
     * Only type 1 resources are written. For other types it returns -1. When the row is inserted
     * rather than updated, it also returns -1.
     */
    public int updateMagazineItem(BookItem item) {
        int nRet = -1;
        Cursor cursor = null;
        String sql;
        if (item.mResourceType == 1) {
            ContentValues value = new ContentValues();
            value.put("resource_id", item.mResourceId);
            value.put("resource_type", item.mResourceType);
            value.put("resource_name", item.mResourceName);
            try {
                sql = "select resource_id from book_ext where book_list_id=" + item.mID;
                cursor = rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    nRet = update("book_ext", value, "book_list_id=" + item.mID, null);
                } else {
                    insertMagazine(item.mID, item.mResourceId, item.mResourceVersion, item.mResourceType, item.mResourceName);
                }
            } catch (Exception e) {
                LOG.E("SQL", e.getMessage());
            } finally {
                Util.close(cursor);
            }
        }
        return nRet;
    }
}
