/*
 * Stores book relations in the SQLite table "relation" through one shared DAO that builds on
 * BaseDao. save replaces the rows with the same relation type and book, insertIfNew adds a row and
 * then deletes rows whose time is more than two hours old, and upsert rewrites a row by its _id.
 * Rows are read back with findByBookAndType or written in bulk form by the ContentValues mapping,
 * which fills the book, relation and time columns and keeps relationListener in ext1.
 */
package app.relation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.idea.BaseDao;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.Relation;

import java.util.ArrayList;

/**
 * 关联相关
 */
public class RelationDao extends BaseDao {
    private static final String BOOK_ID = "bookid";
    private static final String RELATION_BOOK_ID = "relationBookId";
    private static final String RELATION_FINE_BOOK_ID = "relationFineBookId";
    private static final String RELATION_BOOK_TYPE = "relationBookType";
    private static final String RELATION_TYPE = "relationtType";
    private static final String TIME = "time";
    private static final String EXT1 = "ext1";
    private static final String EXT2 = "ext2";
    private static final String EXT3 = "ext3";

    private static RelationDao INSTANCE=new RelationDao();

    /**
     * save() deletes rows by relationType and bookId, not by _id, so it can remove several rows
     * at once, and then stores the given relation.
     */
    @Override
    public long save(Object o) {
        // Clears rows with the same relationType and bookId first, so after save at most one such
        // row came from this call.
        deleteByTypeAndBook((Relation) o);
        // Calls BaseDao's insertIfNew directly, not the override below, so save does not run the
        // two-hour pruning.
        return super.insertIfNew(o);
    }

    /**
     * upsert() matches rows by _id; a Relation whose id was never read from the table matches no
     * row and returns 0.
     */
    @Override
    public long upsert(Object o) {
        return updateRelation((Relation) o);
    }

    @Override
    protected Object readFromCursor(Cursor cursor) {
        return readRelation(cursor);
    }

    @Override
    protected ContentValues toContentValues(Object o) {
        // The cast makes Java pick the Relation overload, so this does not call itself.
        return toContentValues((Relation) o);
    }

    @Override
    public long insertIfNew(Object o) {
        return insertAndPrune((Relation) o);
    }

    public static RelationDao getInstance(){
        return  INSTANCE;
    }
    @Override
    protected BaseDBAdapter getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "relation";
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        ArrayList<DBAdapter.ColumnDef> fields = new ArrayList<DBAdapter.ColumnDef>();
        // ext2 and ext3 are declared but never written by toContentValues, and _id is left for the
        // autoincrement.
        fields.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        fields.add(new DBAdapter.ColumnDef(BOOK_ID, "integer"));
        fields.add(new DBAdapter.ColumnDef(RELATION_BOOK_ID, "integer"));
        fields.add(new DBAdapter.ColumnDef(RELATION_FINE_BOOK_ID, "integer"));
        fields.add(new DBAdapter.ColumnDef(RELATION_BOOK_TYPE,"integer"));
        fields.add(new DBAdapter.ColumnDef(RELATION_TYPE, "integer"));
        fields.add(new DBAdapter.ColumnDef(TIME, "text"));
        fields.add(new DBAdapter.ColumnDef(EXT1, "text"));
        fields.add(new DBAdapter.ColumnDef(EXT2, "text"));
        fields.add(new DBAdapter.ColumnDef(EXT3, "text"));
        return fields;
    }


    protected ContentValues toContentValues(Relation relation) {
        ContentValues cv = new ContentValues();
        cv.put(BOOK_ID, relation.bookId);
        cv.put(RELATION_BOOK_ID, relation.relationBookId);
        cv.put(RELATION_FINE_BOOK_ID,relation.relationFineBookId);
        cv.put(RELATION_BOOK_TYPE,relation.relationBookType);
        cv.put(RELATION_TYPE, relation.relationType);
        cv.put(TIME, relation.time);
        // relationListener is kept in the ext1 column and read back from it in readRelation.
        cv.put(EXT1, relation.relationListener);
        return cv;
    }


    protected Relation readRelation(Cursor cursor) {
        // The bean is created before reading, so a failure partway leaves the remaining fields at
        // their defaults and still returns it.
        Relation bean = null;
        try {
            bean = new Relation();
            bean.id= cursor.getLong(cursor.getColumnIndex("_id"));
            bean.bookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID));
            bean.relationBookId=cursor.getInt(cursor.getColumnIndex(RELATION_BOOK_ID));
            bean.relationFineBookId=cursor.getInt(cursor.getColumnIndex(RELATION_FINE_BOOK_ID));
            bean.relationBookType=cursor.getInt(cursor.getColumnIndex(RELATION_BOOK_TYPE));
            bean.relationType=cursor.getInt(cursor.getColumnIndex(RELATION_TYPE));
            bean.time=cursor.getLong(cursor.getColumnIndex(TIME));
            bean.relationListener=cursor.getString(cursor.getColumnIndex(EXT1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }


    public Relation findByBookAndType(int bookid, int releationType) {
        BaseDBAdapter adapter = getDatabase();
        // Only the first matching row is read; the result is null when none matches or the query
        // throws, and the cursor is closed in finally either way.
        String sql = "select * from " + getTableName() + " where " + RELATION_TYPE + "=" + releationType + " and "
                + BOOK_ID + "=" + bookid;
        Cursor cursor = null;
        Relation object = null;
        try {
            cursor = adapter.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                object = readRelation(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return object;
    }


    /**
     * 按_id更新记录
     */
    public long updateRelation(Relation bean) {
        BaseDBAdapter adapter = getDatabase();
        // Stays 0 if the update throws.
        long result = 0;
        try {
            result = adapter.update(getTableName(), toContentValues(bean), "_id=" + bean.id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long deleteByTypeAndBook(Relation relation) {
        // A null relation deletes nothing and returns 0.
        if (relation == null)
            return 0;
        long result = 0;
        BaseDBAdapter adapter = getDatabase();
        try {
            result = adapter.delete(getTableName(), RELATION_TYPE + "=" + relation.relationType + " and bookid=" + relation.bookId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long insertAndPrune(Relation relation) {
        // The returned value is from the insert; the pruning below does not change it.
        long num = super.insertIfNew(relation);
        BaseDBAdapter adapter = getDatabase();
        // 删除两小时之前的记录
        long lastTime = System.currentTimeMillis() - 2 * 3600 * 1000;
        try {
            adapter.delete(getTableName(), TIME + "<" + lastTime, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    public void deleteByBookIds(String bookids) {
        // An empty list returns without touching the table.
        if (TextUtils.isEmpty(bookids)) {
            return;
        }
        try {
            // Expects a comma-separated id list such as "3,5,9", placed as-is inside the IN
            // clause.
            getDatabase().execSQL("delete from " + getTableName() + " where " + BOOK_ID + " in (" + bookids
                    + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
