package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.cartoon.OpenModeInfo;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class DBAdapter extends BaseDBAdapter {

    /**
     * Moves the shelf item linked to this magazine resource to the front of the shelf. Only the
     * first matching row is used, and if none matches nothing changes.
     */
    public void updateMagazineOrder(int resourceId) {
        String updateMagazineOrder =
                "select b.shelfItemId from book_ext a, shelfitem b where a.book_list_id = b.shelfItemId and a.resource_id="
                        + resourceId;
        Cursor cursor = null;
        try {
            cursor = rawQuery(updateMagazineOrder, null);

            while (cursor.moveToFirst()) {
                int shelfItemId = cursor.getInt(cursor.getColumnIndex("shelfItemId"));
                pushBookToFirstOrder(shelfItemId);
                break;
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Returns the shelfItemClass of the shelf item linked to the resource, or null when no row
     * matches or the query fails.
     */
    public String getShelfItemResourceClassByMagazineId(int resourceId) {
        String returnStr = null;
        Cursor cursor = null;
        String sqlStr =
                "select a.shelfItemClass from shelfitem a,book_ext b where b.book_list_id=a.shelfItemId and b.resource_id="
                        + resourceId;
        try {
            cursor = rawQuery(sqlStr, null);

            while (cursor.moveToFirst()) {
                returnStr = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
                break;
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return returnStr;

    }

    /**
     * The limit of count is applied to shelfitem inside the subquery, before the joins. Items
     * without a matching booklist or book_ext row drop out, so the result can be shorter than
     * count, and it is empty on error.
     */
    public ArrayList<BookUpdateItem> queryMagazineUpdateBook(int count) {
        Cursor cursor = null;
        ArrayList<BookUpdateItem> mBookUpdateItems = new ArrayList<BookUpdateItem>();
        BookUpdateItem mBookUpdateItem;
        String queryMagazineUpdateBook =
                "select b.bookid,c.resource_id from (select shelfItemId from shelfitem limit "
                        + count
                        + ") a,booklist b,book_ext c where a.shelfItemId=b.id and a.shelfItemId=c.book_list_id";
        try {
            cursor = rawQuery(queryMagazineUpdateBook, null);

            // Each row becomes a magazine update item, with the resource id carried under the
            // "magicId" extra.
            while (cursor.moveToNext()) {
                mBookUpdateItem = new BookUpdateItem();
                mBookUpdateItem.bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                mBookUpdateItem.putExtra("magicId", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("resource_id"))));
                mBookUpdateItem.updateType = BookUpdateItem.UpdateType.MAGIC;
                mBookUpdateItems.add(mBookUpdateItem);
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return mBookUpdateItems;
    }

    /**
     * Returns the cover path of the book whose shelf item is linked to the resource. Returns ""
     * when nothing matches or on error, never null.
     */
    public String queryBookCoverPathByResourceId(int resourceId) {
        String idSql = "(select shelfItemId from shelfitem,book_ext where resource_id=" + resourceId + " and book_list_id=shelfItemId)";
        String sql = "select coverpath from booklist where id=" + idSql;
        Cursor cursor = null;

        try {
            cursor = rawQuery(sql, null);

            while (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("coverpath"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }

    /**
     * Returns "" when no book has this name. Only the first match is used when names repeat.
     */
    public String queryBookCoverPathByName(String name) {

        String sql = "select coverpath from booklist where name=?";
        Cursor cursor = null;

        try {
            cursor = rawQuery(sql, new String[]{name});

            while (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("coverpath"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }


    /**
     * Returns whichever of the two paths sits higher on the shelf, meaning it has the larger
     * shelfItemOrder. Returns null when neither path is on the shelf.
     */
    public String compareOrderByBookId(String filePath1, String filePath2) {
        String path = null;
        String compareOrderByBookId =
                "select path from booklist,shelfitem where id=shelfItemId and path in (?,?) order by shelfItemOrder desc limit 1";
        Cursor cursor = null;
        try {
            cursor = rawQuery(compareOrderByBookId, new String[]{filePath1, filePath2});

            while (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("path"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return path;
    }

    // 表关联查询
    public void addOtherMagazine() {
        // First pass: book_ext rows that have no shelf item. If there are none, there is nothing
        // to place and the method returns early.
        String selSQL = "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null";
        Cursor cursor = null;
        try {
            cursor = rawQuery(selSQL, null);
            if (cursor.getCount() == 0) {
                return;
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }


        // Walks linked shelf items from the highest order down. For each one, any orphan book_ext
        // rows with the same resource_id are placed directly after it.
        selSQL = "select * from shelfitem,book_ext where shelfItemId=book_list_id order by shelfItemOrder desc";
        cursor = null;
        try {
            cursor = rawQuery(selSQL, null);
            // The inner try keeps one bad row from stopping the rest of the walk.
            while (cursor.moveToNext())
                try {
                    Cursor subCursor = null;
                    selSQL =
                            "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null and b.resource_id="
                                    + cursor.getInt(cursor.getColumnIndex("resource_id"));
                    try {
                        subCursor = rawQuery(selSQL, null);
                        if (subCursor.getCount() > 0) {
                            String shelfItemClass = cursor.getString(cursor.getColumnIndex("shelfItemClass"));

                            int index;
                            // Folder-type classes are ordered by shelfItemOrder; other classes are
                            // ordered by shelfItemOrderInFolder within that class.
                            if (isFolderTypeBookShelf(shelfItemClass)) {
                                // Opens a gap of subCursor.getCount() slots after the anchor. For
                                // example, with the anchor at order 5 and two orphans, items at 6
                                // and above move up by 2, and the orphans take 6 and 7. The bound
                                // 100000000 is only an upper limit on the range.
                                updateShelfOrderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrder")) + 1, 100000000, subCursor.getCount());
                                index = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
                            } else {

                                updateShelfOrderInFolderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder")) + 1, 100000000, shelfItemClass, subCursor.getCount());
                                index = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                            }
                            // i starts at 1 so the first orphan lands right after the anchor, at
                            // index + 1.
                            for (int i = 1; subCursor.moveToNext(); i++) {
                                long bookId = subCursor.getLong(subCursor.getColumnIndex("book_list_id"));
                                if (isFolderTypeBookShelf(shelfItemClass)) {
                                    // The unused order column is passed as -1, which matches the
                                    // branch chosen above.
                                    insertShelfItem(bookId, 1, index + i, -1, shelfItemClass);
                                } else {
                                    insertShelfItem(bookId, 3, -1, index + i, shelfItemClass);
                                }
                                // The book takes the anchor's class so it groups with the linked
                                // item.
                                updateBookClass(bookId, shelfItemClass);
                            }
                        }

                    } catch (Throwable e) {
                        LOG.E("SQL", e.getMessage());
                    } finally {
                        Util.close(subCursor);
                    }
                } catch (Throwable e) {
                    LOG.E("SQL", e.getMessage());
                }

        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Shifts every shelfItemOrder in the half-open range [from, to) up by n. n is written into the
     * SQL text, while from and to are bound arguments.
     */
    public void updateShelfOrderPlusNFromTo(int from, int to, int n) {
        String updateSql = "update shelfitem set shelfItemOrder = shelfItemOrder + " + n + " where shelfItemOrder >= ? and shelfItemOrder < ? ";
        Object[] obj = {from, to};
        execSQL(updateSql, obj);
    }

    /**
     * Same shift as above, applied to shelfItemOrderInFolder and limited to rows whose
     * shelfItemClass equals folderName.
     */
    public void updateShelfOrderInFolderPlusNFromTo(int from, int to, String folderName, int n) {
        String updateSql = "update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + " + n + " where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?";
        Object[] obj = {from, to, folderName};
        execSQL(updateSql, obj);

    }

    // 创建数据库表
    public void createTB(String sqlTB) {
        execSQL(sqlTB);
    }

    // -----------签到
    public static String getSQLCreateSign() {
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef("id", "integer primary key autoincrement "));    // id 0
        fields.add(new ColumnDef("userid", "text"));                            //userid 1
        fields.add(new ColumnDef("signdate", "text"));                            //signdate 2
        fields.add(new ColumnDef("signurl", "text"));                            //signurl 3
        fields.add(new ColumnDef("accumulate_times", "integer"));                //accumulate_times 4
        fields.add(new ColumnDef("consec_times", "integer"));                    //consec_times 5
        fields.add(new ColumnDef("resignable_times", "integer"));                //resignable_times 6
        fields.add(new ColumnDef("current_ts", "integer"));                        //current_ts 7
        fields.add(new ColumnDef("expired", "text"));                            //expired 8
        fields.add(new ColumnDef("text", "text"));                                //text 9
        fields.add(new ColumnDef("today_gift", "integer"));                        //today_gift 10
        fields.add(new ColumnDef("is_signed", "integer"));                        //is_signed 11
        fields.add(new ColumnDef("ext1", "text"));                                //ext1 12
        fields.add(new ColumnDef("ext2", "text"));                                //ext2 13

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("sign").append(" (");

        int j = fields.size();
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            // Null entries are skipped. A comma is written after every column except the one at
            // the last index.
            if (curField == null) continue;
            sb.append(curField.columnName).append(" ").append(curField.columnType);
            if (i != j - 1) sb.append(",");
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * 表：openMode
     */
    /*
     * 创建书打开方式、屏幕方向表
     */
    public void createOpenModeTB() {
        execSQL(getSQLCreateOpenMode());
    }

    /**
     * Builds the create statement for the openmode table, using the same column-joining rule as
     * the sign table.
     */
    public static String getSQLCreateOpenMode() {
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef("id", "integer primary key autoincrement "));
        fields.add(new ColumnDef("bookId", "integer"));// 书Id
        fields.add(new ColumnDef("initialOpenType", "integer"));// openType
        fields.add(new ColumnDef("customOpenType", "integer"));// openType
        fields.add(new ColumnDef("readType", "integer"));
        fields.add(new ColumnDef("screenMode", "integer"));
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("openmode").append(" (");

        int j = fields.size();
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            if (curField == null) continue;
            sb.append(curField.columnName).append(" ").append(curField.columnType);
            if (i != j - 1) sb.append(",");
        }
        sb.append(");");
        return sb.toString();
    }

    private static int cachedIndexE = -1;
    private static int bookIdColumnIndex = -1;

    @Override
    public boolean isTBExist(String tbName) {
        boolean isExist = false;
        Cursor cursor = null;
        int count = -1;
        String selectSql = "select count(*) from sqlite_master where type == ? and name == ?";
        try {

            cursor = rawQuery(selectSql, new String[]{"table", tbName});
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        if (count > 0) {
            isExist = true;
        }
        return isExist;
    }


    /*
     * 插入签到信息
     */
    public void insertSignData(SignData obj) {
        if (obj != null) {
            ContentValues values = new ContentValues();
            values.put("userid", obj.userId);
            // is_signed is stored inverted: 0 means signed and 1 means not signed. querySignData
            // reads it back with the same rule.
            values.put("is_signed", obj.is_signed ? 0 : 1);
            values.put("signdate", obj.formatDate);
            try {
                // 删除数据重新插入
                delete("sign", "userid=?", new String[]{obj.userId});
                insert("sign", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 查询所有签到
     */
    public SignData querySignData(String userId, String signdate) {
        String where = "userid=? and signdate=?";
        SignData obj = null;
        Cursor cursor = null;
        try {
            cursor = query("sign", null, where, new String[]{userId, signdate}, null,
                    null, null);

            // Only userid and is_signed are read back. Returns null when no row matches this user
            // and date.
            while (cursor.moveToFirst()) {
                obj = new SignData();
                obj.userId = cursor.getString(cursor.getColumnIndex("userid"));
                obj.is_signed = cursor.getInt(cursor.getColumnIndex("is_signed")) == 0;
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return obj;
    }

    /*
     * 清空签到表
     */
    public void clearSignData() {
        try {
            delete("sign", null, null);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 插入、更新 打开方式、屏幕方向
     */
    public void insertOpenModeAC(OpenModeInfo obj) {

        try {
            // Deleting first keeps one row per bookId and screenMode pair.
            delete("openmode", "bookId= ? and screenMode = ?", new String[]{obj.bookId + "", obj.portraitMode + ""});
            ContentValues values = new ContentValues();
            values.put("bookId", obj.bookId);
            // The columns are filled from differently named fields. queryCartoonOpenType reads
            // them back with exactly this mapping, so any change here must change there too.
            values.put("initialOpenType", obj.landscapeMode);
            values.put("customOpenType", obj.lastChapterId);
            values.put("readType", obj.lastPageIndex);
            values.put("screenMode", obj.portraitMode);
            insert("openmode", null, values);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 清空打开类型表
     */
    public void clearOpenModeAC() {
        try {
            delete("openmode", null, null);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 删除 打开方式
     */
    public void deleteOpenType(String bookId) {
        try {
            delete("openmode", "bookId=?", new String[]{bookId});
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 查询 打开方式、屏幕方向
     */
    public OpenModeInfo queryCartoonOpenType(String bookId, boolean isPortraitScreen) {
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("openmode").append(" where ")
                .append("bookId").append(" = ").append("?").append(" and ")
                .append("screenMode").append(" = ").append(isPortraitScreen ? "'1'" : "'2'");
        String sql = sb.toString();

        OpenModeInfo obj = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, new String[]{bookId});

            // Returns the first matching row, or null when none matches.
            while (cursor.moveToFirst()) {
                obj = new OpenModeInfo();
                obj.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                obj.landscapeMode = cursor.getInt(cursor.getColumnIndex("initialOpenType"));
                obj.lastChapterId = cursor.getInt(cursor.getColumnIndex("customOpenType"));
                obj.lastPageIndex = cursor.getInt(cursor.getColumnIndex("readType"));
                obj.portraitMode = cursor.getInt(cursor.getColumnIndex("screenMode"));
                return obj;
            }
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        } finally {
            Util.close(cursor);

        }

        return obj;
    }

    @Override
    public long insert(String into, String nullColumnHack, ContentValues values) {
        long id = 0;
        try {
            id = super.insert(into, nullColumnHack, values);
            // 仅仅插入一本书时，也要让list刷新
            if (TextUtils.equals(into, "booklist")) {
                int bookId = values.getAsInteger("bookid");
                if (bookId > 0) {
                    PriceRemindManager.getInstance().addBook(bookId + "");
                }
            }
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            // This runs in finally, so the bookshelf sync is marked stale for these three tables
            // even when the write throws.
            if ("booklist".equals(into) || "shelfitem".equals(into)
                    || "book_ext".equals(into)) {
                BookshelfSyncManager.getInstance().markDataStale();
            }
        }
        return id;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        int num = 0;
        try {
            num = super.update(table, values, whereClause, whereArgs);
            // 仅仅插入一本书时，也要让list刷新
            if (TextUtils.equals(table, "booklist")) {
                int bookId = values.getAsInteger("bookid");
                if (bookId > 0) {
                    PriceRemindManager.getInstance().addBook(bookId + "");
                }
            }
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            // Marked stale whether or not the update succeeded.
            if ("booklist".equals(table) || "shelfitem".equals(table)
                    || "book_ext".equals(table)) {
                BookshelfSyncManager.getInstance().markDataStale();
            }
        }
        return num;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        int num = 0;
        try {
            num = super.delete(table, whereClause, whereArgs);
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            // Marked stale whether or not the delete succeeded.
            if ("booklist".equals(table) || "shelfitem".equals(table)
                    || "book_ext".equals(table)) {
                BookshelfSyncManager.getInstance().markDataStale();
            }
        }
        return num;
    }


    /**
     * Returns the positive bookids in booklist joined by commas, for example "12,34" with no
     * trailing comma. Returns "" when there are none, and null when the query gives no cursor.
     */
    public String getBookShelfIds() {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = query("booklist", null, null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            int bookIdIndex = cursor.getColumnIndex("bookid");
            while (cursor.moveToNext()) {
                int bookId = cursor.getInt(bookIdIndex);
                if (bookId > 0) {
                    sb.append(bookId + ",");
                }
            }
            result = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * One column of a create-table statement: its name and its SQL type text.
     */
    public static class ColumnDef {
        public String columnName, columnType;

        public ColumnDef(String name, String type) {
            columnName = name;
            columnType = type;
        }
    }

}
