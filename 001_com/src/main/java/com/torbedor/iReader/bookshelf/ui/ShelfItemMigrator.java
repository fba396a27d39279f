/*
 * Migrates the old booklist table into the shelf-item table once, guarded by the
 * "bookshelfItemCreate" preference. initShelfItems checks the flag; if it is unset but the
 * shelf-item table already exists, it only sets the flag. Otherwise it runs migrateShelfItems and
 * can import internal books. Migration walks books from most recently read, turning uncategorised
 * books into top-level items and every other class into one folder row plus an in-folder row per
 * book.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;

import java.util.LinkedHashMap;

public class ShelfItemMigrator {

    public ShelfItemMigrator() {
    }

    /**
     * 迁移旧书架到新的条目类型
     */
    public void migrateShelfItems() {
        // Migration stops here if the table cannot be created. Once it is created, the flag is set
        // before any rows are copied, so a later exception in the loop does not cause a rerun.
        boolean result = DBAdapter.getInstance().createShelfItem();
        if (!result) {
            return;
        }

        SPHelperTemp.getInstance().setBoolean("bookshelfItemCreate", true);
        Cursor cursor = null;
        String sql = "select * from booklist order by readlasttime desc";
        // Maps each class name to the last in-folder sort value given out. This also marks which
        // folder rows already exist.
        LinkedHashMap<String, Integer> abMap = new LinkedHashMap<String, Integer>();
        try {
            cursor = DBAdapter.getInstance().execRawQuery(sql);
            // Shared counter for top-level order, raised for each new folder and each non-13 book,
            // so folders and books keep their recency order.
            int bookShelfOrder = 1000000;
            ContentValues values = new ContentValues();

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String c = cursor.getString(cursor.getColumnIndex("class"));
                    // Books with an empty class or one of the listed class names become top-level
                    // items. Ones already present by id are skipped.
                    if (TextUtils.isEmpty(c) || "全部图书".equals(c) || "0".equals(c) || "书架".equals(c)) {
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        int type = cursor.getInt(cursor.getColumnIndex("type"));
                        boolean isExistById = DBAdapter.getInstance().queryShelfItemIsExistById(id);
                        if (!isExistById) {
                            values.put("shelfItemId", id);
                            values.put("shelfItemClass", "书架");
                            int bookType = 1;
                            int sort = 100000000;
                            // Type 13 books become bookType 5 with the fixed sort 100000000 and do
                            // not use the counter.
                            if (type == 13) {
                                bookType = 5;
                            } else {
                                bookShelfOrder += 1;
                                sort = bookShelfOrder;
                            }
                            DBAdapter.getInstance().insertShelfItem(id, bookType, sort, -1, "书架");
                        }
                    } else {
                        // Example: books B and C of class X in that order give one folder row at
                        // the next top-level order, then B with sort 1000000 and C with sort
                        // 1000001 inside X.
                        if (!abMap.containsKey(c)) {
                            bookShelfOrder += 1;
                            DBAdapter.getInstance().insertShelfItem(
                                    -1L,
                                    2,
                                    bookShelfOrder,
                                    -1,
                                    c);
                        }
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        String className = cursor.getString(cursor.getColumnIndex("class"));

                        int sort = 0;
                        if (abMap.get(c) == null) {
                            sort = 1000000;
                        } else {
                            sort = abMap.get(c) + 1;
                        }
                        DBAdapter.getInstance().insertShelfItem(
                                id,
                                3,
                                -1,
                                sort,
                                className);
                        abMap.put(c, sort);
                    }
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

    public static void initShelfItems(boolean addInterlBook) {
        boolean flag = SPHelperTemp.getInstance().getBoolean("bookshelfItemCreate", false);
        // The flag check makes this a no-op on every call after migration has been marked done.
        if (!flag) {
            //未迁移时，若书架条目表已存在则直接标记为已创建，无需迁移
            boolean flagTableExist = DBAdapter.getInstance().queryShelfItemTableExist();
            if (flagTableExist) {
                SPHelperTemp.getInstance().setBoolean("bookshelfItemCreate", true);
            } else {
                //没有转移成功，则转移
                ShelfItemMigrator helper = new ShelfItemMigrator();
                helper.migrateShelfItems();
                // Internal books are imported only after a real migration, not when the table
                // already existed.
                if (addInterlBook) {
                    ManagerFileInternal.getInstance().importInternalBooks();
                }
            }
        }
    }
}
