/*
 * Stores reader notes, each tied to a book, a chapter and a percent position within that chapter,
 * in one SQLite table, converting PercentIdeaBean objects to rows with buildContentValues and back
 * with fromCursor. Single-row lookups read only the first match, list queries share queryList, and
 * every read closes its cursor in a finally block. Updates and deletes match on the unique-check
 * column, the row id or the book id, and they catch exceptions instead of throwing, so callers see
 * a sentinel result or nothing at all. countNotesByChapter walks a book's rows in chapter and
 * percent order to build nested per-position counts.
 */
package app.idea;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaCounter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class PercentIdeaDao extends BaseDao {
    public static final String EXT3 = "ext3";
    public static final String TABLE_NAME = "percentIdea";
    public static final String BOOK_ID = "bookId";
    public static final String CHAPTER_ID = "chapterId";
    public static final String REMARK = "remark";
    public static final String POSITION_S = "positionS";
    public static final String POSITION_E = "positionE";
    public static final String SUMMARY = "summary";
    public static final String UNIQUE_CHECK = "uniquecheck";
    public static final String MARK_TIME = "markTime";
    public static final String PERCENT = "percent";
    public static final String NOTE_TYPE = "noteType";
    public static final String EXT1 = "ext1";
    public static final String EXT2 = "ext2";
    public static final String CHAPTER_NAME = "chapterName";

    /**
     * The single instance is created eagerly, and getDatabase always returns
     * DBAdapter.getInstance(), so every caller works against the same adapter.
     */
    private static PercentIdeaDao INSTANCE = new PercentIdeaDao();

    @Override
    public long save(Object o) {
        return insertRow(o);
    }

    @Override
    public long upsert(Object obj) {
        // This only updates an existing row with the same unique-check value and never inserts
        // one. The result is the number of rows changed, which is 0 when nothing matched or the
        // update threw.
        return updateByUnique((PercentIdeaBean) obj);
    }

    @Override
    public Object readFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    @Override
    public ContentValues toContentValues(Object object) {
        return buildContentValues(((PercentIdeaBean) object));
    }

    public static PercentIdeaDao getInstance() {
        return INSTANCE;
    }

    @Override
    protected BaseDBAdapter getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        ArrayList<DBAdapter.ColumnDef> infos = new ArrayList<DBAdapter.ColumnDef>();
        // The column order here is the table schema; fromCursor looks columns up by name, so it
        // does not depend on this order.
        infos.add(new DBAdapter.ColumnDef(BaseColumns._ID, "integer primary key autoincrement"));
        infos.add(new DBAdapter.ColumnDef(BOOK_ID, "integer"));//bid
        infos.add(new DBAdapter.ColumnDef(CHAPTER_ID, "integer"));//chapterid
        infos.add(new DBAdapter.ColumnDef(CHAPTER_NAME, "text"));
        infos.add(new DBAdapter.ColumnDef(REMARK, "text"));
        infos.add(new DBAdapter.ColumnDef(POSITION_S, "text"));
        infos.add(new DBAdapter.ColumnDef(POSITION_E, "text"));
        infos.add(new DBAdapter.ColumnDef(SUMMARY, "text"));
        // The UNIQUE constraint lets at most one row hold a given unique-check value, which is why
        // the lookups by this value read only the first row.
        infos.add(new DBAdapter.ColumnDef(UNIQUE_CHECK, "text UNIQUE"));
        infos.add(new DBAdapter.ColumnDef(MARK_TIME, "text"));
        // SQLite picks a column's affinity from its type name, and any name containing "DOUB" gets
        // REAL affinity, so percent is stored as a floating-point number.
        infos.add(new DBAdapter.ColumnDef(PERCENT, "DOUBLE(0, 17)"));
        infos.add(new DBAdapter.ColumnDef(NOTE_TYPE, "integer"));

        infos.add(new DBAdapter.ColumnDef(EXT1, "text"));
        infos.add(new DBAdapter.ColumnDef(EXT2, "text"));
        infos.add(new DBAdapter.ColumnDef(EXT3, "text"));
        return infos;
    }

    public ContentValues buildContentValues(PercentIdeaBean bean) {
        ContentValues values = new ContentValues();
        values.put(BOOK_ID, bean.bookId);
        values.put(CHAPTER_ID, bean.chapterId);
        values.put(CHAPTER_NAME, bean.chapterName);
        values.put(REMARK, bean.remark);
        values.put(POSITION_S, bean.positionS);
        values.put(POSITION_E, bean.positionE);
        values.put(SUMMARY, bean.summary);
        values.put(UNIQUE_CHECK, bean.unique);
        // The style field is written to markTime and read back into style by fromCursor. When
        // style is 0 the current time in milliseconds is stored instead, so a new bean gets the
        // save time.
        values.put(MARK_TIME, bean.style != 0L ? bean.style : System.currentTimeMillis());
        values.put(PERCENT, bean.percent);
        values.put(NOTE_TYPE, bean.noteType);
        // the floor is stored in the ext1 column
        values.put(EXT1, bean.floor);
        return values;
    }

    public PercentIdeaBean fromCursor(Cursor cursor) {
        PercentIdeaBean bean = new PercentIdeaBean();
        // getColumnIndex looks columns up by name, so the cursor must come from a select * on this
        // table, as every query in this class does.
        bean.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        bean.bookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID));
        bean.chapterId = cursor.getInt(cursor.getColumnIndex(CHAPTER_ID));
        bean.chapterName = cursor.getString(cursor.getColumnIndex(CHAPTER_NAME));
        bean.remark = cursor.getString(cursor.getColumnIndex(REMARK));
        bean.positionS = cursor.getString(cursor.getColumnIndex(POSITION_S));
        bean.positionE = cursor.getString(cursor.getColumnIndex(POSITION_E));
        bean.summary = cursor.getString(cursor.getColumnIndex(SUMMARY));
        bean.unique = cursor.getString(cursor.getColumnIndex(UNIQUE_CHECK));
        bean.style = cursor.getLong(cursor.getColumnIndex(MARK_TIME));
        bean.percent = cursor.getDouble(cursor.getColumnIndex(PERCENT));
        bean.noteType = cursor.getInt(cursor.getColumnIndex(NOTE_TYPE));
        bean.chapterName = cursor.getString(cursor.getColumnIndex(CHAPTER_NAME));
        // floor is read back from ext1, the same column that buildContentValues writes it to.
        bean.floor = cursor.getInt(cursor.getColumnIndex(EXT1));
        LOG.I("PercentIdeaBean", "PercentIdeaBean idea.floor:" + bean.floor);
        return bean;
    }

    public PercentIdeaBean queryById(long id) {
        PercentIdeaBean bean = null;
        Cursor cursor = null;
        // The id is a long, so adding it straight into the SQL string can only produce a number.
        String sql = "select * from " + getTableName() + " where " + BaseColumns._ID + "=" + id;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            // Only the first row is read. Because _id is the primary key, at most one row can
            // match.
            if (cursor.moveToFirst()) {
                bean = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query returns null, the same result as "no such row". The finally block
            // still closes the cursor.
            bean = null;
        } finally {
            Util.close(cursor);
        }
        return bean;
    }

    public PercentIdeaBean queryByUnique(String unique) {
        PercentIdeaBean bean = null;
        Cursor cursor = null;
        String sql = "select * from " + getTableName() + " where " + UNIQUE_CHECK + "=?";
        try {
            // The unique value is passed as a bound argument rather than added to the SQL string,
            // so quotes or other special characters in it are handled safely.
            cursor = getDatabase().rawQuery(sql, new String[]{unique});
            if (cursor.moveToFirst()) {
                bean = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bean = null;
        } finally {
            Util.close(cursor);
        }
        return bean;
    }

    public boolean existsByUnique(String unique) {
        Cursor cursor = null;
        int count = 0;
        String sql = "select * from " + getTableName() + " where " + UNIQUE_CHECK + "=?";
        try {
            cursor = getDatabase().rawQuery(sql, new String[]{unique});
            // Any number of matching rows counts as true. If the query throws, count stays 0 and
            // the method returns false.
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return count > 0;
    }

    public ArrayList<PercentIdeaBean> queryByBook(long bookId) {
        // Notes come back newest first, ordered by the markTime value.
        String sql = "select * from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " order by " + MARK_TIME + " desc";
        return queryList(sql);
    }

    public ArrayList<PercentIdeaBean> queryByBookChapterPercent(long bookId, int chapterId, double percent, double percentEnd) {
        // Both ends of the percent range are inclusive, and the upper bound is widened by 1e-16
        // inside the SQL. For example, percent 0.25 and percentEnd 0.5 give "percent>=0.25 and
        // percent<= 0.5+0.0000000000000001".
        String sql = "select * from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + CHAPTER_ID + "=" + chapterId
                + " and " + PERCENT + ">=" + String.valueOf(percent) + " and "
                + PERCENT + "<= " + percentEnd + "+0.0000000000000001";
        return queryList(sql);
    }

    /**
     * Returns null when the query fails; a read error while iterating keeps the rows read so far.
     */
    private ArrayList<PercentIdeaBean> queryList(String sql) {
        // The list is created only after rawQuery succeeds, so a failed query returns null instead
        // of an empty list.
        ArrayList<PercentIdeaBean> list = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            list = new ArrayList<PercentIdeaBean>();
            while (cursor.moveToNext()) {
                PercentIdeaBean bean = fromCursor(cursor);
                list.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return list;
    }

    public long updateByUnique(PercentIdeaBean bean) {
        String where = UNIQUE_CHECK + "=?";
        String[] selectionArgs = {bean.unique};
        long row = 0;
        try {
            // buildContentValues rewrites every mapped column, including markTime, which becomes
            // the current time when style is 0.
            row = this.getDatabase()
                    .update(getTableName(), buildContentValues(bean), where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is the number of rows affected, or 0 if the update threw.
        return row;
    }

    public void deleteById(long id) {
        String where = BaseColumns._ID + "=?";
        String[] selectionArgs = {String.valueOf(id)};
        try {
            // Exceptions are printed and swallowed, so the caller cannot tell whether a delete
            // happened.
            this.getDatabase().delete(getTableName(), where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long deleteByUnique(PercentIdeaBean bean) {
        // -1 is returned only when the delete throws, which separates a failure from a successful
        // delete of 0 rows.
        long unique = -1;
        String where = UNIQUE_CHECK + "=?";
        String[] selectionArgs = {bean.getUnique()};
        try {
            unique = getDatabase().delete(
                    getTableName(), where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unique;
    }

    public void deleteByBook(long bookId) {
        String where = BOOK_ID + "=?";
        String[] selectionArgs = {String.valueOf(bookId)};
        try {
            // This removes every note for the book in one statement.
            this.getDatabase().delete(getTableName(), where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups the book's notes by chapter and percent position and counts them.
     */
    public HashMap<Integer, HashMap<Double, PercentIdeaCounter.PercentCount>> countNotesByChapter(long bookId) {
        HashMap<Integer, HashMap<Double, PercentIdeaCounter.PercentCount>> map = new HashMap<>();
        Cursor cursor = null;
        try {
            // -1 is a starting value that no real chapter id is expected to match, so the first
            // row always opens a new chapter map.
            int lastChapterId = -1;
            HashMap<Double, PercentIdeaCounter.PercentCount> listMap = null;
            PercentIdeaCounter.PercentCount count = null;
            double lastParaId = 0;
            String sql = "select * from " + getTableName() + " where " + BOOK_ID + "= " + bookId + " order by " + CHAPTER_ID + "," + PERCENT;
            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {

                int chapterId = cursor.getInt(cursor.getColumnIndex(CHAPTER_ID));
                double Id = cursor.getDouble(cursor.getColumnIndex(PERCENT));
                int noteType = cursor.getInt(cursor.getColumnIndex(NOTE_TYPE));
                if (chapterId != lastChapterId) {
                    lastChapterId = chapterId;
                    listMap = new HashMap<>();
                    map.put(chapterId, listMap);
                    // count is cleared for each new chapter, so the first percent in a chapter
                    // always gets its own counter, even when it equals the previous chapter's last
                    // percent.
                    count = null;
                }

                // Rows are sorted by percent within each chapter, so equal percents arrive next to
                // each other and share one counter. For example, chapter 3 rows with percents 0.1,
                // 0.1 and 0.4 and note types 1, 2 and 1 give {3: {0.1: total 2, privateTotal 1;
                // 0.4: total 1, privateTotal 1}}.
                if (count == null || Id != lastParaId) {
                    lastParaId = Id;
                    count = new PercentIdeaCounter.PercentCount();
                    listMap.put(Id, count);
                }
                count.total++;
                // Every note type except 2 counts toward privateTotal; total counts all rows.
                if (noteType != 2) {
                    count.privateTotal++;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed directly here, and the null check covers the case where
            // rawQuery threw before a cursor was assigned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }
}
