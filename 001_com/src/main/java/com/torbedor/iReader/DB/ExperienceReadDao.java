/*
 * Keeps per-book reading time in the experience_book_read table and sums it across books. One
 * shared instance holds the SQLiteDatabase obtained from ExperienceDbHelper; init and open get it
 * again when it is missing or closed. close shuts it and drops the shared instance, so the next
 * getInstance builds and opens a new one. recordReadTime adds a task's time to the row for its
 * book path, creating that row the first time. Every instance method is synchronized, so calls
 * through one instance run one at a time.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ExperienceReadDao extends BaseDBAdapter {
    /**
     * 数据库名
     */
    public static final String dbName = "experience.db";
    /**
     * 数据库版本
     */
    public static final int dbVersion = 1;

    public static final String tableName = "experience_book_read";

    public static final String idColumn = "id";
    public static final String underscoreIdColumn = "_id";
    public static final String bookIdColumn = "bookid";
    public static final String bookNameColumn = "bookname";
    public static final String bookPathColumn = "bookpath";
    public static final String readTimeColumn = "readtime";
    public static final String params1Column = "params1";
    public static final String params2Column = "params2";
    public static final String params3Column = "params3";
    public static final String params4Column = "params4";
    /**
     * Not a table column: it is only the alias given to the summed read time in getTotalReadTime,
     * where the cursor column is found by this name.
     */
    public static final String accumulateTimeColumn = "_accumulatetime";

    private static ExperienceReadDao instance;

    private ExperienceDbHelper dbHelper;
    private SQLiteDatabase database;

    private ExperienceReadDao() {
        init();
    }

    public static ExperienceReadDao getInstance() {
        if (instance == null) {
            synchronized (ExperienceReadDao.class) {
                if (instance == null)
                    instance = new ExperienceReadDao();
            }
        }

        return instance;
    }

    @Override
    public synchronized void init() {
        if (dbHelper == null) {
            dbHelper = ExperienceDbHelper.getInstance();
        }
        try {
            if (database == null || !database.isOpen()) {
                database = dbHelper.getWritableDatabase();
            }
            open();
        } catch (Throwable t) {
        }
    }

    @Override
    public synchronized boolean isOpen() {
        return database != null && database.isOpen();
    }

    @Override
    public synchronized void open() {
        // Reopening goes through init, the only method that assigns the database field.
        if (isOpen() == false) {
            init();
            dbHelper.getWritableDatabase();
        }
    }

    /**
     * Clearing the shared instance makes the next getInstance build a new DAO whose constructor
     * opens the database again; a caller still holding this object sees isOpen return false.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            instance = null;
        }
    }

    public synchronized String createTableSql() {
        ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();

        columns.add(new ColumnDef(idColumn, "integer primary key autoincrement"));
        columns.add(new ColumnDef(bookIdColumn, "integer"));
        columns.add(new ColumnDef(bookNameColumn, "text"));
        columns.add(new ColumnDef(bookPathColumn, "text"));
        columns.add(new ColumnDef(readTimeColumn, "text default 0"));// 阅读时长
        columns.add(new ColumnDef(params1Column, "text"));
        columns.add(new ColumnDef(params2Column, "text"));
        columns.add(new ColumnDef(params3Column, "text"));
        columns.add(new ColumnDef(params4Column, "text"));

        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ");
        sql.append(tableName);
        sql.append(" (");
        int len = columns.size();
        for (int i = 0; i < len; ++i) {
            ColumnDef col = columns.get(i);
            if (col != null) {
                sql.append(col.name);
                sql.append(" ");
                sql.append(col.type);
                if (i != len - 1) {
                    sql.append(",");
                }
            }
        }
        sql.append(");");

        return sql.toString();
    }

    /**
     * 清空表
     */
    public synchronized void clearTable() {
        // Deletes every row but keeps the table; does nothing when no database was obtained.
        if (database != null) {
            database.delete(tableName, null, null);
        }
    }

    /**
     * 记录阅读时长
     */
    public synchronized void recordReadTime(ReadTask task) {
        if (task == null) return;

        String column = bookPathColumn;
        String bookPath = task.getBookPath();
        // The increment runs inside SQL, so the stored value is never read into Java: a row
        // holding 300 with a task time of 60 becomes 360. Every row with this path is updated.
        String sql = "update " + tableName + " set " + readTimeColumn + "=(" + readTimeColumn + "+ ?) where " + column + "=?";

        String[] selectColumn = new String[]{idColumn};
        String where = column + "=?";
        String[] selectionArgs = new String[]{bookPath};
        Object[] bindArgs = new Object[]{task.getReadTime(), bookPath};

        Cursor c = null;
        try {
            c = database.query(tableName, selectColumn, where, selectionArgs, null, null, null, null);
            // Any existing row for the path leads to the update. With none, a row is inserted with
            // the book id, name and path, and its read time starts at the task's time.
            if (c != null && c.getCount() > 0) {
                database.execSQL(sql, bindArgs);
            } else {
                ContentValues values = new ContentValues();
                values.put(bookIdColumn, task.getBookId());
                values.put(bookNameColumn, task.getBookName());
                values.put(bookPathColumn, task.getBookPath());
                values.put(readTimeColumn, task.getReadTime());

                database.insert(tableName, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(c);
        }
    }

    /**
     * 获取表中所有数据
     */
    public synchronized Cursor queryAll() {
        // The caller owns the returned cursor over all rows and columns and must close it; null
        // means no database was obtained.
        if (database != null) {
            String table = tableName;
            String[] columns = null;
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;

            return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }

        return null;
    }

    /**
     * 获取总计阅读时长
     */
    public synchronized int getTotalReadTime() {
        int totalTime = 0;
        Cursor c = null;
        // An aggregate without grouping yields one row, so moveToFirst positions on it, and the
        // aliased column is read as an int and added to the starting 0.
        String sql = "select sum(" + readTimeColumn + ") as " + accumulateTimeColumn + " from " + tableName;
        try {
            c = database.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                // 所有书籍阅读总时长
                int columnIndex = c.getColumnIndex(accumulateTimeColumn);
                if (columnIndex >= 0) {
                    totalTime += c.getInt(columnIndex);
                } else {
                    LOG.E("LOG", "字段错误");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                Util.close(c);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }

        return totalTime;
    }
}
