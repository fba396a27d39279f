/*
 * Lazily opens one SQLiteDatabase per instance, caches it, and brings its schema to the requested
 * version under the instance lock. On each fresh open the order is onConfigure, then onCreate,
 * onUpgrade or onDowngrade, run in one transaction together with stamping the new version, then
 * onOpen. Subclasses must supply onCreate and onUpgrade. onDowngrade throws unless overridden. A
 * null name gives an in-memory database.
 */
package com.torbedor.iReader.idea.bean;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import com.torbedor.iReader.tools.LOG;

/**
 * 简化的 SQLite 数据库打开、创建与升级管理
 */
public abstract class SQLiteHelper {

    private static final boolean DEBUG = false;
    private static final String TAG = SQLiteHelper.class.getSimpleName();
    private final Context context;
    private final String name;
    private final CursorFactory factory;
    private final int version;
    private final DatabaseErrorHandler errorHandler;
    private SQLiteDatabase database;
    private boolean initializing;
    private boolean writeAheadLogging;

    public SQLiteHelper(Context context, String name, CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    public SQLiteHelper(Context context, String name, CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        // Version 0 marks a brand-new database in getDatabaseLocked, which is why versions start
        // at 1.
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
        this.errorHandler = errorHandler;
    }

    public String getDatabaseName() {
        return name;
    }

    /**
     * 切换数据库 wal 模式
     *
     * @param enable
     */
    public void setWriteAheadLoggingEnabled(boolean enable) {
        synchronized (this) {
            // With an open writable database the mode changes at once. Otherwise the flag is only
            // stored, and it is read only by the fallback open path in getDatabaseLocked.
            if (writeAheadLogging != enable) {
                if (database != null && database.isOpen() && !database.isReadOnly()) {
                    if (enable) {
                        database.enableWriteAheadLogging();
                    } else {
                        if (Build.VERSION.SDK_INT >= 16)
                            database.disableWriteAheadLogging();
                    }
                }
                writeAheadLogging = enable;
            }
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return getDatabaseLocked(true);
        }
    }

    public SQLiteDatabase getReadableDatabase() {
        synchronized (this) {
            return getDatabaseLocked(false);
        }
    }

    /**
     * 内部数据库逻辑
     *
     * @param writable：是否需要可写
     * @return
     */
    private SQLiteDatabase getDatabaseLocked(boolean writable) {
        // A cached handle is reused unless it was closed, or unless it is read-only and a writable
        // one is requested; in either case a new handle is opened below.
        if (database != null) {
            if (!database.isOpen())
                //存在对象，但是已经被关闭了
                database = null;
            else if (!writable || !database.isReadOnly())
                //存在实体，可写或者不需要可写，直接返回
                return database;
        }
        // Stops hooks such as onCreate from calling back into getWritableDatabase while the schema
        // is still being set up.
        if (initializing)
            throw new IllegalStateException("getDatabase called recursively");
        SQLiteDatabase db = database;
        try {
            initializing = true;
            //名称为 null，创建一个临时数据库
            if (name == null) {
                db = SQLiteDatabase.create(null);
            } else {
                try {
                    db = SQLiteDatabase.openDatabase(context.getDatabasePath(name)
                            .getAbsolutePath(), factory, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (Throwable e) {
                    // A failure of the first open is logged, not rethrown. On SDK 16 and later a
                    // second attempt goes through the Context and honours the write-ahead logging
                    // flag.
                    if (Build.VERSION.SDK_INT >= 16) {
                        db = context.openOrCreateDatabase(name, writeAheadLogging ? Context.MODE_ENABLE_WRITE_AHEAD_LOGGING : 0, factory);
                    }
                    LOG.e(e);
                }
            }
            onConfigure(db);

            int version = db.getVersion();
            if (version != this.version) {
                //非刚建立或者需更新
                if (db.isReadOnly()) {
                    throw new SQLiteException("Can't upgrade read-only database from version "
                            + db.getVersion() + " to " + this.version + ": " + name);
                }

                // The hook and setVersion commit together. If a hook throws, endTransaction rolls
                // back and the stored version stays old, so the next open retries. Example: stored
                // 3 with 5 wanted calls onUpgrade(db, 3, 5), and stored 6 calls onDowngrade.
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        if (version > this.version) {
                            onDowngrade(db, version, this.version);
                        } else {
                            onUpgrade(db, version, this.version);
                        }
                    }
                    db.setVersion(this.version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            if (db.isReadOnly()) {
                Log.w(TAG, "Opened " + name + " in read-only mode");
            }
            // The handle is published only here, so a failure above leaves the cache untouched.
            database = db;
            return db;
        } finally {
            initializing = false;
            // Closes a handle opened during this call that was not published because an exception
            // escaped.
            if (db != null && db != database) {
                db.close();
            }
        }
    }

    /**
     * Close any open database object.
     */
    public synchronized void close() {
        if (initializing) throw new IllegalStateException("Closed during initialization");

        if (database != null && database.isOpen()) {
            database.close();
            // Clearing the field makes the next get call open the database again.
            database = null;
        }
    }

    /**
     * 可选择性初始化操作
     *
     * @param db
     */
    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version "
                + oldVersion + " to " + newVersion);
    }

    /**
     * 数据库打开之后，可选择性操作
     *
     * @param db
     */
    public void onOpen(SQLiteDatabase db) {
    }


}
