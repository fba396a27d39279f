/*
 * Static helpers over the ChapVoteDb singleton for two tables. The chapVote table holds cached
 * per-chapter vote data, and the failvote table holds votes to be uploaded again. Read methods map
 * cursor rows into ChapVote or FailVote objects, close the cursor in a finally block and swallow
 * read errors, so callers get null, false or whatever was collected so far. Write and delete
 * methods pass straight through to ChapVoteDb.
 */
package chapter.vote;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.ChapVoteDb;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 处理数据库
 */

public class VoteDbHelper {

    public static SQLiteDatabase getDatabase() {
        return ChapVoteDb.getInstance().getDatabase();
    }

    /**
     * Opens the database and creates each table only when it is absent, so repeated calls leave
     * existing data alone.
     */
    public static void createTables() {
        ChapVoteDb db = ChapVoteDb.getInstance();
        db.open();
        if (!db.isTBExist("chapVote")) {
            db.execSQL(db.createChapVoteTableSql());
        }
        if (!db.isTBExist("failvote")) {
            db.execSQL(db.createFailVoteTableSql());
        }
    }

    public static void deleteBook(String bookId) {
        ChapVoteDb db = ChapVoteDb.getInstance();
        db.deleteChapVotes(bookId);
    }

    /**
     * Maps only the first matching row; returns null when the query yields no row, and read errors
     * are not rethrown.
     */
    public static ChapVote findChapVote(String bookId, String chapIndex) {
        ChapVote chapVote = null;

        Cursor cursor = ChapVoteDb.getInstance().queryChapVote(bookId, chapIndex);
        try {
            if (cursor.moveToFirst()) {
                chapVote = new ChapVote();
                chapVote.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                chapVote.chapIndex = cursor.getInt(cursor.getColumnIndex("chapIndex"));
                chapVote.voteCount = cursor.getInt(cursor.getColumnIndex("voteCount"));
                chapVote.expire = cursor.getInt(cursor.getColumnIndex("expire"));
                chapVote.isShow = cursor.getInt(cursor.getColumnIndex("isShow"));
                String startTime = cursor.getString(cursor.getColumnIndex("startTime"));
                // startTime is stored as text and parsed to a long; VoteManager compares it with
                // System.currentTimeMillis().
                chapVote.startTime = Long.parseLong(startTime);
                // Stored as an integer where 1 means voted.
                chapVote.isVoted = cursor.getInt(cursor.getColumnIndex("isVoted")) == 1;
            }
        } catch (Throwable e) {

        } finally {
            Util.close(cursor);
        }
        return chapVote;
    }

    /**
     * Only calls reopen on the singleton; VoteManager and VoteUploader call it right before
     * writing.
     */
    public static void clearVotes() {
        ChapVoteDb db = ChapVoteDb.getInstance();
        db.reopen();
    }

    public static void saveChapVote(ChapVote chapVote) {
        ChapVoteDb db = ChapVoteDb.getInstance();
        db.saveChapVote(chapVote);
    }

    /**
     * True only when every chapter in a window of up to five around chapterIndex is counted.
     * Chapter 10 needs a count of 5 for chapters 8–12, while chapter 2 is clamped to chapters 1–4
     * and needs a count of 4.
     */
    public static boolean hasChapters(String bookId, int chapterIndex) {
        int minChapter = Math.max(chapterIndex - 2, 1);
        int maxChapter = chapterIndex + 2;

        boolean result = false;
        Cursor cursor = ChapVoteDb.getInstance().queryChapVoteCount(bookId, minChapter, maxChapter);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The count query returns its result in the first column of the first row.
                    int count = cursor.getInt(0);
                    result = (count == (maxChapter - minChapter + 1));
                }
            } catch (Throwable e) {

            } finally {
                Util.close(cursor);
            }
        }
        return result;
    }

    /**
     * Writes a failvote row; isVoted is the string taken from the upload JSON, "1" or "-1".
     */
    public static void updateVoted(String bookId, String chapterIndex, String isVoted) {
        ChapVoteDb db = ChapVoteDb.getInstance();
        db.saveFailVote(bookId, chapterIndex, isVoted);
    }

    public static void deleteFailVotes(String bookId, List<String> chaptersIndex) {
        ChapVoteDb.getInstance().deleteFailVotes(bookId, chaptersIndex);
    }

    public static void deleteFailVote(String bookId, String chapterIndex) {
        ChapVoteDb.getInstance().deleteFailVote(bookId, chapterIndex);
    }

    /**
     * Groups every failvote row by bookId; on an exception it returns the groups read so far.
     */
    public static Map<String, List<FailVote>> loadFailVotes() {
        Map<String, List<FailVote>> result = new ArrayMap<>();
        Cursor cursor = ChapVoteDb.getInstance().queryAllFailVotes();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    FailVote failVote = new FailVote();
                    failVote.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                    failVote.chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
                    failVote.isVoted = cursor.getInt(cursor.getColumnIndex("isVoted"));
                    List<FailVote> failVotesList;
                    // Reuses the list already stored for the book; putting it back again is
                    // harmless because it is the same list.
                    if (result.containsKey(failVote.bookId)) {
                        failVotesList = result.get(failVote.bookId);
                    } else {
                        failVotesList = new ArrayList<>();
                    }
                    failVotesList.add(failVote);
                    result.put(failVote.bookId, failVotesList);
                }
            } catch (Exception e) {

            } finally {
                Util.close(cursor);
            }
        }
        return result;
    }

    /**
     * The chapter number is passed to the query as a string.
     */
    public static boolean isChapVoted(String bookId, int chapter) {
        return ChapVoteDb.getInstance().isChapVoted(bookId, String.valueOf(chapter));
    }
}
