/*
 * Keeps per-paragraph idea counts for books in the serverIdeaNum table of the idea database, with
 * one row per book, chapter, paragraph position and mode flag. A shared singleton gives the base
 * DAO the table name, columns and index, and maps IdeaPosition objects to and from rows. A grouped
 * lookup returns counts keyed by chapter, then by paragraph position. The other methods remove
 * rows by book, by a chapter list, or for every chapter outside a kept list. The mode flag is
 * stored inverted: isPercent true is written as 0 and false as 1, and every query and delete here
 * uses that same mapping.
 */
package app.idea;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.bean.IdeaPosition;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServerIdeaNumTable extends BaseDao {
    public static final String TABLE = "serverIdeaNum";
    public static final String BOOK_ID = "bookId"; // 唯一标识一本书
    public static final String CHAPTER_ID = "chapterId";// 标志章节 位置 id
    public static final String GROUP_ID = "groupid";// 标志段落 位置 id
    public static final String IS_PERCENT = "isPercent";
    public static final String NUM = "num";
    public static final String EXT1 = "ext1";
    public static final String EXT2 = "ext2";

    /**
     * Created eagerly, so getInstance returns this same object to every caller.
     */
    private static ServerIdeaNumTable INSTANCE = new ServerIdeaNumTable();

    public static ServerIdeaNumTable getInstance() {
        return INSTANCE;
    }

    @Override
    protected BaseDBAdapter getDatabase() {
        return IdeaDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public String getIndexSql() {
        // The composite index covers book id and flag, which are the leading conditions of the
        // grouped query and the chapter deletes below.
        return "CREATE INDEX IF NOT EXISTS " + getTableName() + "_bookId_isPercent ON " + getTableName() + "(" + BOOK_ID + "," + IS_PERCENT + ")";
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        ArrayList<DBAdapter.ColumnDef> ret = new ArrayList<>();
        ret.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        ret.add(new DBAdapter.ColumnDef(BOOK_ID, "integer"));
        ret.add(new DBAdapter.ColumnDef(CHAPTER_ID, "integer"));
        // SQLite gives a declared type containing DOUBLE real affinity, so fractional paragraph
        // positions keep their value.
        ret.add(new DBAdapter.ColumnDef(GROUP_ID, "DOUBLE(0, 17)"));
        ret.add(new DBAdapter.ColumnDef(IS_PERCENT, "integer"));
        ret.add(new DBAdapter.ColumnDef(NUM, "integer"));
        ret.add(new DBAdapter.ColumnDef(EXT1, "text"));
        ret.add(new DBAdapter.ColumnDef(EXT2, "text"));
        return ret;
    }

    @Override
    public long insertRow(Object obj) {
        return insertRow((IdeaPosition) obj);
    }

    @Override
    public long upsert(Object obj) {
        return updateRow((IdeaPosition) obj);
    }

    @Override
    public long save(Object obj) {
        return deleteRow((IdeaPosition) obj);
    }

    @Override
    public Object readFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    @Override
    public ContentValues toContentValues(Object obj) {
        return toContentValues((IdeaPosition) obj);
    }

    public ContentValues toContentValues(IdeaPosition bean) {
        ContentValues values = new ContentValues();
        values.put(BOOK_ID, bean.bookId);
        values.put(CHAPTER_ID, bean.chapterId);
        values.put(GROUP_ID, bean.groupId);
        values.put(NUM, bean.num);
        // true becomes 0 and false becomes 1, and fromCursor reverses this by treating 0 as true;
        // EXT1 and EXT2 are not written.
        values.put(IS_PERCENT, bean.isPercent ? 0 : 1);
        return values;
    }

    public IdeaPosition fromCursor(Cursor cursor) {
        IdeaPosition bean = new IdeaPosition();
        // Columns are read by position, so indexes 1 to 5 must follow the order in
        // getFieldDefinitions, where index 0 is _id; reordering the columns there changes which
        // field each value lands in.
        bean.bookId = cursor.getInt(1);
        bean.chapterId = cursor.getInt(2);
        bean.groupId = cursor.getDouble(3);
        bean.isPercent = cursor.getInt(4) == 0;
        bean.num = cursor.getInt(5);
        return bean;
    }

    public long insertRow(IdeaPosition bean) {
        // Stays -1 when the insert throws, because the exception is swallowed; otherwise it holds
        // whatever the adapter's insert returns.
        long ret = -1;
        try {
            ret = getDatabase().insert(getTableName(), null, toContentValues(bean));
        } catch (Exception e) {
        }
        return ret;
    }

    public long deleteRow(IdeaPosition bean) {
        return 0;
    }

    public long updateRow(IdeaPosition bean) {
        return 0;
    }

    /**
     * Returns null when no chapter ids are given; otherwise ids 3 and 7 become "(3,7)", and rows
     * for the book and flag are folded into chapter -> (position -> num).
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> queryGroupedNums(int bookId, boolean isPercent, Integer... chapterId) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> datas = null;
        if (chapterId == null || chapterId.length == 0) {
            return datas;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        int length = chapterId.length;
        for (int i = 0; i < length; i++) {
            sb.append(chapterId[i]).append(",");
        }
        // Removes the trailing comma; the id list is non-empty here, so a comma is always present.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        Cursor cursor = null;
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("select * from ").append(getTableName());
            stringBuffer.append(" where ").append(BOOK_ID).append(" = ").append(bookId);
            stringBuffer.append(" and ").append(IS_PERCENT).append("=").append(isPercent ? 0 : 1);
            stringBuffer.append(" and ").append(CHAPTER_ID).append(" in ").append(sb.toString());
            stringBuffer.append(" order by ").append(CHAPTER_ID);
            stringBuffer.append(",").append(GROUP_ID);
            String sql = stringBuffer.toString();
            cursor = getDatabase().rawQuery(sql, null);
            // The map is created only after rawQuery returns, so a failed query yields null, while
            // a failure during the loop yields the partly filled map.
            datas = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
            int currentChapter = -1;
            double currentGroup = -1;
            ConcurrentHashMap<Double, Integer> chapterMap = null;
            while (cursor.moveToNext()) {
                IdeaPosition bean = fromCursor(cursor);
                // Rows arrive sorted by chapter, so a change in chapter id starts a new inner map
                // and resets the group tracker.
                if (currentChapter != bean.chapterId) {
                    currentChapter = bean.chapterId;
                    currentGroup = -1;
                    chapterMap = new ConcurrentHashMap<Double, Integer>();
                    datas.put(bean.chapterId, chapterMap);
                }
                // Sorting puts equal positions next to each other, so only the first row of each
                // position is stored; for example, rows (5, 1.0, num 4) and (5, 1.0, num 9) leave
                // 1.0 -> 4.
                if (currentGroup != bean.groupId) {
                    currentGroup = bean.groupId;
                    chapterMap.put(bean.groupId, bean.num);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor whether the loop finished or threw.
            Util.close(cursor);
        }
        return datas;
    }

    /**
     * bookIds is pasted into the IN list exactly as given, so it must already be a comma-separated
     * id list such as "12,15"; a null or empty string deletes nothing.
     */
    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        try {
            getDatabase().execSQL("delete from " + getTableName() + " where " + BOOK_ID + " in (" + bookIds + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteByBookId(int bookid) {
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookid;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one book's rows for the given flag whose chapter is among the ids; with no ids
     * nothing is deleted.
     */
    public void deleteByChapters(int bookid, boolean isPercent, Integer... chapterId) {
        if (chapterId == null || chapterId.length == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        int length = chapterId.length;
        for (int i = 0; i < length; i++) {
            sb.append(chapterId[i]).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("delete from ").append(getTableName());
            stringBuffer.append(" where ").append(BOOK_ID).append("=").append(bookid);
            stringBuffer.append(" and ").append(IS_PERCENT).append("=").append(isPercent ? 0 : 1);
            stringBuffer.append(" and ").append(CHAPTER_ID).append(" in ").append(sb.toString());
            String sql = stringBuffer.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row of the book, under either flag, whose chapter is not in the list; null
     * entries are skipped, and a null or empty list returns without deleting.
     */
    public void deleteExcludingChapters(int bookid, ArrayList<Integer> chapterId) {
        if (chapterId == null || chapterId.size() == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        int length = chapterId.size();
        for (int i = 0; i < length; i++) {
            Integer cid = chapterId.get(i);
            if (cid != null) {
                sb.append(cid.intValue()).append(",");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookid + " and " + CHAPTER_ID + " not in " + sb.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
