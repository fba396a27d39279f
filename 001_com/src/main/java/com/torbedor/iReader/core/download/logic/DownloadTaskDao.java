/*
 * Persists DownloadTask objects in the batchdownload table through the shared DBAdapter, one row
 * per book and chapter pair. buildContentValues and fromCursor are the two directions of the
 * mapping, and BaseDao's generic hooks route through them. updateTask and deleteTask match rows on
 * bookId and chapterId, and upsert uses updateTask's row count to decide whether to insert.
 * Database errors are caught and printed, so callers get 0, null or a shorter list instead of an
 * exception.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.BaseDao;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class DownloadTaskDao extends BaseDao {
    /**
     * Created eagerly when the class loads, and getInstance always returns this one object.
     */
    private static DownloadTaskDao sInstance = new DownloadTaskDao();

    /**
     * 当前类型
     */
    public static final String COLUMN_TYPE = "type";
    /**
     * 书籍id
     */
    public static final String COLUMN_BOOK_ID = "bookId";
    /**
     * 书籍名称
     */
    public static final String COLUMN_BOOK_NAME = "bookName";
    /**
     * 章节id
     */
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    /**
     * 章节名称
     */
    public static final String COLUMN_CHAPTER_NAME = "chapterName";
    /**
     * 下载状态
     */
    public static final String COLUMN_STATUS = "status";
    /**
     * 下载进度
     */
    public static final String COLUMN_PROGRESS = "progress";
    /**
     * 下载文件存储路径
     */
    public static final String COLUMN_MEDIA_FILE_PATH = "mediaFilePath";
    /**
     * 下载地址
     */
    public static final String COLUMN_MEDIA_URL = "mediaUrl";
    /**
     * 下载地址对应的token
     */
    public static final String COLUMN_MEDIA_TOKEN = "mediaToken";
    /**
     * token存储路径
     */
    public static final String COLUMN_TOKEN_FILE_PATH = "tokenFilePath";
    /**
     * 文件大小
     */
    public static final String COLUMN_FILE_SIZE = "fileSize";

    public static DownloadTaskDao getInstance() {
        return sInstance;
    }

    @Override
    protected BaseDBAdapter getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "batchdownload";
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        // Every column but _id is declared as text, and fromCursor reads the numeric ones back
        // with getInt and getLong.
        ArrayList<DBAdapter.ColumnDef> list = new ArrayList<>();
        list.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        list.add(new DBAdapter.ColumnDef(COLUMN_TYPE, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_BOOK_ID, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_BOOK_NAME, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_ID, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_NAME, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_STATUS, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_PROGRESS, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_FILE_PATH, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_URL, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_TOKEN, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_TOKEN_FILE_PATH, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_FILE_SIZE, "text"));
        return list;
    }

    @Override
    public long save(Object data) {
        // save always inserts a new row, even when one for the same book and chapter already
        // exists; upsert tries an update first.
        return insertRow(data);
    }

    @Override
    public long upsert(Object data) {
        // upsert() updates rows that already exist and inserts the task when no row matched.
        long result = updateTask((DownloadTask) data);
        if (result == 0) {
            result = save(data);
        }
        return result;
    }

    @Override
    protected ContentValues toContentValues(Object data) {
        return buildContentValues((DownloadTask) data);
    }

    @Override
    protected Object readFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    protected ContentValues buildContentValues(DownloadTask batchDAOBean) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TYPE, batchDAOBean.type);
        cv.put(COLUMN_BOOK_ID, batchDAOBean.mBookId);
        cv.put(COLUMN_BOOK_NAME, batchDAOBean.mBookName);
        cv.put(COLUMN_CHAPTER_ID, batchDAOBean.mChapterId);
        cv.put(COLUMN_CHAPTER_NAME, batchDAOBean.mChapterName);
        // Stores the numeric download status from the inherited info, or -1 when the task has no
        // info.
        cv.put(COLUMN_STATUS, batchDAOBean.getStatus());
        cv.put(COLUMN_PROGRESS, batchDAOBean.mProgress);
        cv.put(COLUMN_MEDIA_FILE_PATH, batchDAOBean.mMediaFilePath);
        cv.put(COLUMN_MEDIA_URL, batchDAOBean.mMediaUrl);
        cv.put(COLUMN_MEDIA_TOKEN, batchDAOBean.mMediaToken);
        cv.put(COLUMN_TOKEN_FILE_PATH, batchDAOBean.mTokenFilePath);
        cv.put(COLUMN_FILE_SIZE, batchDAOBean.mFileSize);
        return cv;
    }

    protected DownloadTask fromCursor(Cursor cursor) {
        DownloadTask batchDAOBean = null;
        try {
            int type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
            int bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
            String bookName = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_NAME));
            int chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
            String chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
            // The constructor recomputes the token and media paths from the processor, and the
            // stored paths read below then replace them.
            batchDAOBean = new DownloadTask(bookId, bookName,
                    chapterId, chapterName, type);
            // setStatus writes the code into the download info and also derives mStatus from it.
            batchDAOBean.setStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
            batchDAOBean.mProgress = cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS));
            batchDAOBean.mMediaFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_FILE_PATH));
            batchDAOBean.mMediaUrl = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_URL));
            batchDAOBean.mMediaToken = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_TOKEN));
            batchDAOBean.mTokenFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_TOKEN_FILE_PATH));
            batchDAOBean.mFileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return batchDAOBean;
    }

    public long updateTask(DownloadTask batchDAOBean) {
        long result = 0;
        if (null != batchDAOBean) {
            try {
                // The where clause binds book id and chapter id as strings, so every row for that
                // pair is updated, and the number of changed rows is returned.
                result = getDatabase().update(getTableName(), buildContentValues(batchDAOBean), "" +
                                COLUMN_BOOK_ID + "=? AND " + COLUMN_CHAPTER_ID + "=?"
                        , new String[]{String.valueOf(batchDAOBean.mBookId),
                                String.valueOf(batchDAOBean.mChapterId)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public long deleteTask(DownloadTask batchDAOBean) {
        long result = 0;
        try {
            result = getDatabase().delete(getTableName(), "" +
                            COLUMN_BOOK_ID + "=? AND " + COLUMN_CHAPTER_ID + "=?"
                    , new String[]{String.valueOf(batchDAOBean.mBookId),
                            String.valueOf(batchDAOBean.mChapterId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long updateAllStatus(int status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        long result = 0;
        try {
            // Rows whose status is -1, the code setStatus maps to ERROR, keep their status, and
            // every other row is set to the new value.
            result = getDatabase().update(getTableName(), values, COLUMN_STATUS + " !=?", new String[]{String.valueOf(-1)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long deleteAll() {
        long result = 0;
        try {
            // A null where clause and null arguments remove every row, and the result is the
            // number deleted.
            result = getDatabase().delete(getTableName(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<DownloadTask> loadAll() {
        List<DownloadTask> result = new ArrayList<>();
        Cursor c = null;
        try {
            // All columns are read with no filter or ordering, so rows come back in whatever order
            // the database returns them.
            c = getDatabase().query(getTableName(), null, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    // fromCursor may return null, and that null is added to the list as it is.
                    DownloadTask task = fromCursor(c);
                    result.add(task);
                } while (c.moveToNext());
            }
            return result;
        } catch (Exception e) {
        } finally {
            Util.close(c);
        }
        return result;
    }
}
