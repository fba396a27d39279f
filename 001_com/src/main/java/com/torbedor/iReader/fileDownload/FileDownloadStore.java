/*
 * Persists download tasks in a SQLite table keyed by a unique file path, so they survive restarts.
 * The store serialises access through synchronized methods and delegates SQL to the inner
 * DbSession, which creates DatabaseHelper lazily and opens a writable database. Only loadTasks
 * opens the database, so it must run before saveTask, writeTask or removeTask can touch disk;
 * those calls do nothing while the database is closed. saveTask skips writes whose status matches
 * the last one cached in memory, while writeTask always writes. readTask rebuilds a
 * FileDownloadInfor from the Base and Ext JSON plus the plain columns.
 */
package com.torbedor.iReader.fileDownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class FileDownloadStore {
    /**
     * Last status written for each file path. It exists only in memory, so each process starts
     * with it empty and the first save of every path reaches the database. Entries are only added
     * or overwritten.
     */
    private LinkedHashMap<String, Integer> statusCache = new LinkedHashMap<String, Integer>();

    private DbSession connection = null;

    protected static final String TABLE_NAME = "TBFileDownload";

    /**
     * onUpgrade and onDowngrade are empty, so raising this number would leave an existing table's
     * columns as they are.
     */
    protected static final int DB_VERSION = 1;

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ROW_ID = "_id";
    private static final String COLUMN_FILE_PATH = "FilePath";
    private static final String COLUMN_BASE = "Base";
    private static final String COLUMN_EXT = "Ext";// 扩展属性，即FileInforExt中的属性
    private static final String COLUMN_DOWNLOAD_STATUS = "DownloadStatus";
    private static final String COLUMN_DOWNLOAD_FILE_NAME = "DownloadFileName";
    private static final String COLUMN_DOWNLOAD_FILE_SIZE = "DownloadFileSize";
    private static final String COLUMN_DOWNLOAD_URL = "DownloadURL";
    private static final String COLUMN_AUTO_STATUS = "AutoStatus";// 是否自动下载
    private static final String COLUMN_EXT2 = "Ext2";// 保存开始下载时间。
    private static final String COLUMN_EXT3 = "Ext3";
    private static final String COLUMN_EXT4 = "Ext4";
    private static final String COLUMN_EXT5 = "Ext5";
    private static final String COLUMN_EXT6 = "Ext6";

    /**
     * A column name and SQL type pair, used only to assemble the create statement in
     * createTableSql.
     */
    private static final class ColumnDef {
        public String columnName;
        public String columnType;

        public ColumnDef(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }
    }

    /**
     * The table name doubles as the database file name. onCreate runs createTableSql only when
     * that file is first created.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper() {
            super(IreaderApplication.getInstance(), TABLE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Owns the single database handle. The open, close and isOpen methods synchronize on the
     * session, while the query helpers check isOpen themselves and return null, false or nothing
     * when it is closed.
     */
    private class DbSession {
        private SQLiteDatabase database = null;
        private DatabaseHelper helper = null;

        /**
         * 主动触发器打开
         */
        public synchronized void open() {
            // The helper is created once per session and reused. Every Throwable is swallowed, so
            // a failed open leaves the session closed and later writes quietly do nothing.
            if (helper == null) {
                helper = new DatabaseHelper();
            }
            try {
                if (database == null || !database.isOpen()) {
                    database = helper.getWritableDatabase();
                }
                ensureOpen();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * 保证是打开的
         */
        public synchronized void ensureOpen() {
            // Calls back into open only while the handle is still closed; an open handle returns
            // at once.
            if (isOpen()) {
                return;
            }
            open();
        }

        /**
         * 主动数据库关闭
         */
        public synchronized void close() {
            // Closes only an open handle. The helper is kept, so a later open can reopen the same
            // database file.
            if (isOpen()) {
                database.close();
            }
        }

        public synchronized boolean isOpen() {
            return (database != null && database.isOpen());
        }

        /**
         * Returns null when closed. The caller owns the returned cursor and must close it.
         */
        private Cursor queryAll() {
            Cursor cursor = null;
            if (isOpen()) {
                String sql = "select * from " + TABLE_NAME;
                cursor = database.rawQuery(sql, null);
            }
            return cursor;
        }

        /**
         * True only when at least one row matched the path; a closed database and an SQLite error
         * both give false.
         */
        private boolean deleteByPath(String filePath) {
            boolean exeSuccess = true;
            try {
                if (database != null && database.isOpen()) {
                    String sql = COLUMN_FILE_PATH + " =?";
                    String[] arg = { filePath };
                    exeSuccess = database.delete(TABLE_NAME, sql, arg) > 0;
                } else {
                    exeSuccess = false;
                }
            } catch (SQLiteException e) {
                exeSuccess = false;
            }

            return exeSuccess;
        }

        /**
         * A new path gets every column, including Base, file name, URL and start time. An existing
         * row only refreshes Ext, the auto flag, status and size, so Base and URL keep the values
         * from the first insert. Any exception is swallowed and the row is left as it was.
         */
        private void upsert(FileDownload task) {
            try {
                if (isOpen() && task != null) {
                    ContentValues values = new ContentValues();
                    String ext = (task.mFileProperty.mFileInforExt == null) ? ""
                            : task.mFileProperty.mFileInforExt.toJson().toString();
                    // A path counts as present only when its row parses into a task through
                    // queryByPath and readTask.
                    if (!exists(task.mDownloadInfo.filePathName)) {
                        values.put(COLUMN_FILE_PATH, task.mDownloadInfo.filePathName);
                        values.put(COLUMN_BASE, task.mFileProperty.toBaseStr());
                        values.put(COLUMN_EXT, ext);
                        values.put(COLUMN_AUTO_STATUS, task.mFileProperty.mAutoDownload ? 1 : 0);
                        values.put(COLUMN_EXT2, task.mFileProperty.mStartDownloadTime);
                        values.put(COLUMN_DOWNLOAD_FILE_NAME, task.mFileProperty.mFileName);
                        values.put(COLUMN_DOWNLOAD_STATUS,
                                task.mFileProperty.mDownload_INFO.downloadStatus);
                        values.put(COLUMN_DOWNLOAD_FILE_SIZE,
                                task.mFileProperty.mDownload_INFO.fileTotalSize);
                        values.put(COLUMN_DOWNLOAD_URL, task.mFileProperty.mDownloadURL);
                        database.insert(TABLE_NAME, null, values);
                    } else {
                        values.put(COLUMN_EXT, ext);
                        values.put(COLUMN_AUTO_STATUS, task.mFileProperty.mAutoDownload ? 1 : 0);
                        values.put(COLUMN_DOWNLOAD_STATUS,
                                task.mFileProperty.mDownload_INFO.downloadStatus);
                        values.put(COLUMN_DOWNLOAD_FILE_SIZE,
                                task.mFileProperty.mDownload_INFO.fileTotalSize);
                        String[] arg = { task.mDownloadInfo.filePathName };
                        database.update(TABLE_NAME, values, COLUMN_FILE_PATH + "= ?", arg);
                    }
                }

            } catch (Exception e) {
            }

        }

        private boolean exists(String filePathName) {
            return queryByPath(filePathName) != null;
        }

        /**
         * Only the first matching row is read, which is enough because FilePath is UNIQUE. The
         * cursor is closed in every case.
         */
        private FileDownload queryByPath(String filePathName) {
            Cursor c = null;
            FileDownload fileDownload = null;
            if (!(isOpen())) {
                return null;
            }
            try {
                c = database.query(TABLE_NAME, null, COLUMN_FILE_PATH + "=?", new String[] {
                    filePathName
                }, null, null, null);
                if (c.moveToFirst()) {
                    fileDownload = readTask(c);
                }
            } catch (SQLException e) {
                fileDownload = null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return fileDownload;
        }

    }

    protected FileDownloadStore() {
        this.connection = new DbSession();
    }

    /**
     * Writes only when the status changed. For example, saving a task at status 2 twice writes
     * once, and a later save at status 4 writes again. The cache is updated before the upsert, so
     * if that write fails, a later save with the same status is still skipped.
     */
    public synchronized void saveTask(FileDownload task) {
        if (task != null) {
            String fullPath = task.mFileProperty.mDownload_INFO.filePathName;
            if (statusCache.containsKey(fullPath)) {
                int cachedStatus = statusCache.get(fullPath);
                if (cachedStatus == task.mFileProperty.mDownload_INFO.downloadStatus) {
                    return;
                }
            }
            statusCache.put(fullPath, task.mFileProperty.mDownload_INFO.downloadStatus);
            connection.upsert(task);
        }
    }

    public synchronized void close() {
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
    }

    /**
     * Unlike saveTask, this neither consults nor updates the status cache, so every call writes.
     */
    protected synchronized void writeTask(FileDownload task) {
        if (task != null && connection != null) {
            connection.upsert(task);
        }
    }

    /**
     * A blank path is rejected before reaching the database. The result follows deleteByPath, so a
     * path with no row also gives false.
     */
    protected final synchronized boolean removeTask(String filePathName) {
        boolean removeSuccess = false;

        if (StringUtil.isBlank(filePathName)) {
            return false;
        }
        if (connection != null) {
            removeSuccess = connection.deleteByPath(filePathName);
        }

        return removeSuccess;
    }

    /**
     * Opens the database, then fills the caller's map keyed by getFilePath. Rows that fail
     * readTask are skipped, and a repeated key overwrites the earlier entry. Any other error ends
     * the load, keeping the entries added so far.
     */
    protected synchronized void loadTasks(LinkedHashMap<String, FileDownload> itemMap) {
        Cursor cursor = null;
        try {

            connection.open();
            cursor = connection.queryAll();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileDownload task = readTask(cursor);
                    if (task != null) {
                        itemMap.put(task.mFileProperty.getFilePath(), task);
                    }
                }
            } else {
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Any parse failure in this method returns null, which loadTasks treats as a row to skip and
     * exists treats as absent.
     */
    private final FileDownload readTask(Cursor cursor) {
        FileDownload downEntity = null;
        FileDownloadInfor downItem = null;
        try {

            String basePor = cursor.getString(cursor.getColumnIndex(COLUMN_BASE));
            String extPor = cursor.getString(cursor.getColumnIndex(COLUMN_EXT));
            boolean autoDown =
                    (1 == cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_STATUS)));
            String beginTimes = cursor.getString(cursor.getColumnIndex(COLUMN_EXT2));

            downItem = FileDownloadInfor.toBaseProperty(new JSONObject(basePor));
            downItem.mAutoDownload = autoDown;
            JSONObject jsonExt;
            if (StringUtil.isEmpty(extPor)) {
                jsonExt = new JSONObject();
            } else {
                jsonExt = new JSONObject(extPor);
            }
            downItem.mFileName = (cursor.getString(cursor
                    .getColumnIndex(COLUMN_DOWNLOAD_FILE_NAME)));
            downItem.mDownloadURL = (cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_URL)));
            int fileTotoalSize = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOAD_FILE_SIZE));
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOAD_STATUS));
            String filePath = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH));
            // A row without a stored path falls back to the configured download path for its file
            // name.
            if (StringUtil.isEmpty(filePath)) {
                filePath = FileDownloadConfig.getDownloadFullPath(downItem.mFileName);
            }
            FileInforExt fileInfor = FileInforExt.fromJson(jsonExt);
            
            downItem.mDownload_INFO = new DOWNLOAD_INFO(filePath, downItem.mDownloadURL,
                    fileTotoalSize, downItem.isRange, true);
            // A stored status 1 is loaded as 2, so no task comes back in status 1 after a restart;
            // all other statuses are kept.
            downItem.mDownload_INFO.downloadStatus = (downloadStatus == 1 ? 2 : downloadStatus);
            downItem.mFileInforExt = fileInfor;
            long start = System.currentTimeMillis();
            // Ext2 holds the start time as a decimal string. Null or empty uses the load time
            // instead, and a non-numeric value throws into the catch, so the row yields null.
            if (beginTimes != null && !beginTimes.equals("")) {
                start = Long.parseLong(beginTimes);
            }
            downItem.mStartDownloadTime = start;
            downEntity = new FileDownload(downItem);

        } catch (Exception e) {
        }

        return downEntity;
    }

    /**
     * Joins the column definitions with commas, giving for example "create table if not exists
     * TBFileDownload (id integer primary key autoincrement,FilePath text UNIQUE,...,Ext6 text);".
     * The UNIQUE FilePath column is what upsert, queryByPath and deleteByPath key on.
     */
    public static final String createTableSql() {
        ArrayList<ColumnDef> fs = new ArrayList<ColumnDef>();
        fs.add(new ColumnDef(COLUMN_ID, "integer primary key autoincrement"));
        fs.add(new ColumnDef(COLUMN_FILE_PATH, "text UNIQUE"));
        fs.add(new ColumnDef(COLUMN_BASE, "text"));
        fs.add(new ColumnDef(COLUMN_EXT, "text"));
        fs.add(new ColumnDef(COLUMN_DOWNLOAD_STATUS, "integer"));
        fs.add(new ColumnDef(COLUMN_DOWNLOAD_FILE_NAME, "text"));
        fs.add(new ColumnDef(COLUMN_DOWNLOAD_FILE_SIZE, "integer"));
        fs.add(new ColumnDef(COLUMN_DOWNLOAD_URL, "text"));
        fs.add(new ColumnDef(COLUMN_AUTO_STATUS, "integer"));
        fs.add(new ColumnDef(COLUMN_EXT2, "text"));
        fs.add(new ColumnDef(COLUMN_EXT3, "text"));
        fs.add(new ColumnDef(COLUMN_EXT4, "text"));
        fs.add(new ColumnDef(COLUMN_EXT5, "text"));
        fs.add(new ColumnDef(COLUMN_EXT6, "text"));
        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ").append(TABLE_NAME).append(" (");
        int colSize = fs.size();
        for (int i = 0; i < colSize; i++) {
            ColumnDef columnDef = fs.get(i);
            if (columnDef != null) {
                sql.append(columnDef.columnName).append(" ").append(columnDef.columnType);
                if (i != colSize - 1) {
                    sql.append(",");
                }
            }
        }
        sql.append(");");
        return sql.toString();
    }
}
