/*
 * Holds one SQLiteDatabase that a subclass opens in init(), and routes all reads, writes and
 * transactions through it. The constructor opens it at once, open() reopens it after close(), and
 * isOpen() decides between the two. execSQL and rawQuery catch and print failures, while query,
 * insert, update, delete, compileStatement and the transaction calls pass exceptions to the
 * caller.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.List;

/**
 * Base of the app's SQLite adapters: a subclass opens mDB in init(); the rest runs on mDB.
 */
public abstract class BaseDBAdapter {

    protected SQLiteDatabase mDB;

    /** An adapter is opened when it is made (IdeaDatabase and ChapVoteDb rely on it). */
    protected BaseDBAdapter() {
        init();
    }

    /** Opens mDB. */
    public abstract void init();

    public synchronized boolean isOpen() {
        // False before init() has set mDB, and false after close(), because mDB is kept but
        // reports itself closed.
        return mDB != null && mDB.isOpen();
    }

    public synchronized void open() {
        // Checking first keeps a second init() from replacing a handle that is still open.
        if (!isOpen()) {
            init();
        }
    }

    public synchronized void close() {
        // mDB is not cleared, so isOpen() reads the closed handle and open() can initialise it
        // again.
        if (mDB != null) {
            mDB.close();
        }
    }

    /** Runs the statement; false when it fails. */
    public synchronized boolean execSQL(String sql) {
        try {
            mDB.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the one-argument form, a failure here is printed but not reported to the caller.
     */
    public synchronized void execSQL(String sql, Object[] bindArgs) {
        try {
            mDB.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The rows of the query, null when it fails. */
    public Cursor execRawQuery(String sql) {
        return rawQuery(sql, null);
    }

    /**
     * A null return means the query threw; on success the caller owns the cursor and must close
     * it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return mDB.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDB.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDB.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDB.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return mDB.compileStatement(sql);
    }

    /**
     * The usual SQLite order applies: begin, do the work, mark it successful, then end in a
     * finally block; ending without the mark rolls the work back.
     */
    public void beginTransaction() {
        mDB.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDB.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDB.endTransaction();
    }

    /** True when the table exists. */
    public boolean isTBExist(String tbName) {
        Cursor cursor = rawQuery("select count(*) from sqlite_master where type == ? and name == ?", new String[]{"table", tbName});
        try {
            // A failed query gives a null cursor and so false; in every other case the finally
            // block closes the cursor.
            return cursor != null && cursor.moveToNext() && cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** A column of a table to create: name and SQL type. */
    public static class ColumnDef {
        public String name;
        public String type;

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /** "create table if not exists" SQL for the columns, with the given columns as primary key. */
    protected String generateCreateTableSql(String table, List<ColumnDef> columns, String... primaryKeys) {
        // Table t with columns id integer and name text and key id gives "create table if not
        // exists t (id integer,name text, primary key (id));"; with no keys the primary key clause
        // is left out.
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ",").append(columns.get(i).name).append(" ").append(columns.get(i).type);
        }
        if (primaryKeys.length > 0) {
            sql.append(", primary key (").append(TextUtils.join(",", primaryKeys)).append(")");
        }
        return sql.append(");").toString();
    }
}
