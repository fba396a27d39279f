/*
 * Stores chapter vote rows and failed vote rows in a separate SQLite file, chapvote.db, held by
 * one lazily created adapter. openDb decides where the file lives: in the chapter vote directory
 * when external storage is available, otherwise at the app's database path. It deletes any copy at
 * the other place. Chapter votes are keyed by book id and chapter index, and failed votes by book
 * id and chapter. Saves delete the matching row before inserting, so saving a key again replaces
 * its row. Most methods catch exceptions and then return null, false or nothing, so callers must
 * check for a null cursor.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.bean.SQLiteHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import chapter.vote.ChapVote;
import chapter.vote.FailVote;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapVoteDb extends BaseDBAdapter {

    private static ChapVoteDb instance;

    private ChapVoteDb() {
    }

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * creating an adapter.
     */
    public static ChapVoteDb getInstance() {
        if (instance == null) {
            synchronized (ChapVoteDb.class) {
                if (instance == null) {
                    instance = new ChapVoteDb();
                }
            }
        }
        return instance;
    }

    /**
     * init always calls openDb(true), which builds a fresh helper and writable database even when
     * the file already exists.
     */
    @Override
    public void init() {
        openDb(true);
    }

    @Override
    public void open() {

        if (isOpen() == false) {
            init();
        }
    }

    /**
     * Clearing instance after closing means the next getInstance creates a new adapter, whose own
     * constructor opens nothing until open or init is called.
     */
    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    public static final String DB_NAME = "chapvote.db";
    public static final int DB_VERSION = 1;
    public static final String TABLE_CHAP_VOTE = "chapVote";
    public static final String TABLE_FAIL_VOTE = "failvote";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_CHAP_INDEX = "chapIndex";
    public static final String COLUMN_VOTE_COUNT = "voteCount";
    public static final String COLUMN_EXPIRE = "expire";
    public static final String COLUMN_IS_SHOW = "isShow";
    public static final String COLUMN_START_TIME = "startTime";
    public static final String COLUMN_IS_VOTED = "isVoted";

    /**
     * Same column names as the chapter vote table, so the literal "bookId=?" and "isVoted" work on
     * both tables.
     */
    public static final String COLUMN_FAIL_BOOK_ID = "bookId";
    public static final String COLUMN_CHAPTER = "chapter";
    public static final String COLUMN_FAIL_IS_VOTED = "isVoted";

    /**
     * ChapVoteDbHelper calls this when the file is created; the book id and chapter columns are
     * also passed after the field list, as for the chapter vote table.
     */
    public String createFailVoteTableSql() {
        List<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(COLUMN_FAIL_BOOK_ID, "integer"));
        fields.add(new ColumnDef(COLUMN_CHAPTER, "integer"));
        fields.add(new ColumnDef(COLUMN_FAIL_IS_VOTED, "integer"));

        return generateCreateTableSql(TABLE_FAIL_VOTE, fields, COLUMN_FAIL_BOOK_ID, COLUMN_CHAPTER);
    }

    public String createChapVoteTableSql() {
        List<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(COLUMN_BOOK_ID, "integer"));
        fields.add(new ColumnDef(COLUMN_CHAP_INDEX, "integer"));
        fields.add(new ColumnDef(COLUMN_VOTE_COUNT, "integer"));
        fields.add(new ColumnDef(COLUMN_EXPIRE, "integer"));
        fields.add(new ColumnDef(COLUMN_IS_SHOW, "integer"));
        fields.add(new ColumnDef(COLUMN_START_TIME, "text"));
        fields.add(new ColumnDef(COLUMN_IS_VOTED, "integer"));

        return generateCreateTableSql(TABLE_CHAP_VOTE, fields, COLUMN_BOOK_ID, COLUMN_CHAP_INDEX);
    }

    /**
     * Removes every chapter vote row of the book; a failure is only logged.
     */
    public void deleteChapVotes(String bookId) {
        try {
            delete(TABLE_CHAP_VOTE, "bookId=? ", new String[]{bookId});
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }

    }

    /**
     * Counts the chapter vote rows of the book whose chapIndex lies in the inclusive range, e.g. 3
     * to 5 covers chapters 3, 4 and 5. The single-row cursor must be closed by the caller, and it
     * is null if the query throws.
     */
    public Cursor queryChapVoteCount(String bookId, int startIndex, int endIndex) {
        String sql = "select count(*) from " + TABLE_CHAP_VOTE + " where bookId = ? and chapIndex >= ? and chapIndex <= ?";
        Cursor c = null;
        try {
            c = rawQuery(sql, new String[]{bookId, String.valueOf(startIndex), String.valueOf(endIndex)});
        } catch (Exception e) {
        }
        return c;
    }

    /**
     * Uses the same inclusive range as queryChapVoteCount but returns all columns of the matching
     * rows; it is null on failure and closed by the caller.
     */
    public Cursor queryChapVotes(String bookId, int startIndex, int endIndex) {
        Cursor c = null;
        try {
            c = query(TABLE_CHAP_VOTE, null, "bookId=? and chapIndex >= ? and chapIndex <= ?", new String[]{bookId, String.valueOf(startIndex), String.valueOf(endIndex)},
                    null, null, null);
        } catch (Exception e) {
        }
        return c;
    }

    public Cursor queryChapVote(String bookId, String chapIndex) {
        Cursor c = null;
        try {
            c = query(TABLE_CHAP_VOTE, null, "bookId=? and chapIndex=?", new String[]{bookId, chapIndex}, null, null, null);
        } catch (Exception e) {
        }
        return c;
    }

    /**
     * A null vote is ignored; otherwise the existing row for the same book and chapter is deleted
     * first, so saving again replaces the row rather than adding a second one.
     */
    public void saveChapVote(ChapVote chapVote) {
        if (chapVote != null) {
            try {
                delete(TABLE_CHAP_VOTE, "bookId=? and chapIndex=?", new String[]{chapVote.bookId, String.valueOf(chapVote.chapIndex)});
                ContentValues values = buildChapVoteValues(chapVote);

                insert(TABLE_CHAP_VOTE, null, values);
            } catch (Exception e) {
                LOG.E("DB", e.toString());
            }
        }

    }

    /**
     * Reads isVoted from the first matching row. It is stored as 1 or -1, so only 1 means voted,
     * and a missing row or any error gives false. The cursor is closed in every case.
     */
    public boolean isChapVoted(String bookId, String chapIndex) {
        Cursor c = null;
        try {
            c = query(TABLE_CHAP_VOTE, null, "bookId=? and chapIndex=?", new String[]{bookId, chapIndex}, null, null, null);
            if (c.moveToFirst()) {
                return c.getInt(c.getColumnIndex(COLUMN_IS_VOTED)) == 1 ? true : false;
            } else {
                return false;
            }

        } catch (Exception e) {
            LOG.E("DB", e.toString());
        } finally {
            Util.close(c);
        }
        return false;
    }

    /**
     * Works on mDB directly, deleting and reinserting the row for this book and chapter; errors
     * are dropped without logging.
     */
    public void saveFailVote(String bookId, String chapter, String isVoted) {
        try {
            mDB.delete(TABLE_FAIL_VOTE, "bookId=? and chapter=?", new String[]{bookId, String.valueOf(chapter)});
            ContentValues values = buildFailVoteValues(bookId, chapter, isVoted);
            mDB.insert(TABLE_FAIL_VOTE, null, values);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the other reads this has no try block, so a query error reaches the caller; the
     * caller closes the cursor.
     */
    public Cursor queryFailVotes(String bookId) {
        return mDB.query(TABLE_FAIL_VOTE, null, "bookId=?", new String[]{bookId}, null, null, null);
    }

    public Cursor queryAllFailVotes() {
        String sql = "select * from " + TABLE_FAIL_VOTE;
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql, null);
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * Groups every failed vote row by book id. Example: rows (7,1), (7,2) and (9,4) map "7" to
     * chapters 1 and 2 and "9" to chapter 4. An error ends the loop and returns the rows gathered
     * so far; the cursor is always closed.
     */
    public Map<String, List<FailVote>> getFailVoteMap() {
        Map<String, List<FailVote>> map = new ArrayMap<>();
        Cursor cursor = null;
        try {
            String sql = "select * from " + TABLE_FAIL_VOTE;
            cursor = mDB.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                FailVote vote = new FailVote();
                vote.bookId = cursor.getString(cursor.getColumnIndex(COLUMN_FAIL_BOOK_ID));
                vote.chapter = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER));
                vote.isVoted = cursor.getInt(cursor.getColumnIndex(COLUMN_FAIL_IS_VOTED));
                List<FailVote> failVoteList;
                if (map.containsKey(vote.bookId)) {
                    failVoteList = map.get(vote.bookId);
                } else {
                    failVoteList = new ArrayList<>();
                }
                failVoteList.add(vote);
                map.put(vote.bookId, failVoteList);
            }

        } catch (Exception e) {

        } finally {
            Util.close(cursor);
        }
        return map;
    }

    /**
     * Builds one ? placeholder per chapter after the book id. Example: bookId "7" with chapters
     * "3" and "5" gives "delete from failvote where bookId = ? and chapter in (?, ?)" bound to
     * "7", "3", "5". Errors are dropped.
     */
    public void deleteFailVotes(String bookId, List<String> chapFailList) {
        Object[] bindArgs = new Object[chapFailList.size() + 1];
        bindArgs[0] = bookId;
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < chapFailList.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("?");
            bindArgs[i + 1] = chapFailList.get(i);
        }
        sb.append(")");

        String sql = "delete from " + TABLE_FAIL_VOTE + " where bookId" + " = ?" + " and " + COLUMN_CHAPTER + " in " + sb.toString();
        try {
            mDB.execSQL(sql, bindArgs);
        } catch (Exception e) {
        }
    }

    public void deleteFailVote(String bookId, String chapter) {
        try {
            mDB.delete(TABLE_FAIL_VOTE, "bookId=? and chapter=?", new String[]{bookId, chapter});
        } catch (Exception e) {
        }
    }


    private ContentValues buildChapVoteValues(ChapVote chapVote) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOK_ID, chapVote.bookId);
        values.put(COLUMN_CHAP_INDEX, chapVote.chapIndex);
        values.put(COLUMN_VOTE_COUNT, chapVote.voteCount);
        values.put(COLUMN_EXPIRE, chapVote.expire);
        values.put(COLUMN_IS_SHOW, chapVote.isShow);
        values.put(COLUMN_START_TIME, chapVote.startTime);
        // The boolean is stored as 1 and -1, not 1 and 0, and isChapVoted relies on this.
        values.put(COLUMN_IS_VOTED, chapVote.isVoted ? 1 : -1);
        return values;
    }

    private ContentValues buildFailVoteValues(String bookId, String chapter, String isVoted) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FAIL_BOOK_ID, bookId);
        values.put(COLUMN_CHAPTER, chapter);
        values.put(COLUMN_FAIL_IS_VOTED, isVoted);
        return values;
    }

    /**
     * Calls reopen on the singleton, which builds a new helper only if the database file is
     * missing, then returns this adapter's mDB.
     */
    public SQLiteDatabase getDatabase() {
        getInstance().reopen();
        return mDB;
    }

    public void reopen() {
        openDb(false);
    }

    /**
     * path stays empty when external storage is missing, so ChapVoteDbHelper opens the file by
     * bare name at the app database path.
     */
    public void openDb(boolean isInit) {
        File file;
        String path = "";
        File old = null;
        if (StorageUtil.isSdcardAvailable(false)) {
            path = PATH.getChapVoteDir();
            file = new File(path + DB_NAME);
            try {
                old = IreaderApplication.getInstance().getDatabasePath(DB_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            file = IreaderApplication.getInstance().getDatabasePath(DB_NAME);
            old = new File(PATH.getChapVoteDir() + DB_NAME);
        }
        // Deleting the copy at the place not in use leaves one database file; its votes are not
        // carried over.
        if (old != null && old.exists()) {
            old.delete();
        }
        synchronized (this) {
            // Opens a new helper and writable database when the file is absent or isInit is set;
            // on a new file the helper's onCreate builds both tables. A failed open is dropped and
            // leaves mDB as it was.
            if (file.exists() == false || isInit) {
                try {
                    helper = new ChapVoteDbHelper(path);
                    mDB = helper.getWritableDatabase();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Helper for the file opened last; it is replaced on each open that runs.
     */
    private SQLiteHelper helper;
}
