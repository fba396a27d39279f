/*
 * Abstract base for table-backed DAOs. Subclasses supply the database, the table name, the column
 * list and the conversion between bean and row. On top of these, this class builds the
 * create-table SQL and runs inserts, update-or-insert saves, batch saves and deletes. Batch
 * methods wrap per-bean calls in one transaction on the adapter returned by getDatabase, so every
 * subclass call inside them shares that transaction. Most failures are printed and swallowed, so
 * callers see only the returned count or sentinel.
 */
package app.idea;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T> {

    public static final String ID_COLUMN = "_id";
    /**
     * Type string for an id column, used whole as the type part of a ColumnDef, giving "_id
     * integer primary key autoincrement".
     */
    public static final String PRIMARY_KEY_TYPE = "integer primary key autoincrement";
    public static final int STATE_NEW = 0;
    public static final int STATE_UPDATE = 1;

    protected abstract BaseDBAdapter getDatabase();

    /**
     * Runs the create statement, then the index statement only when getIndexSql returns non-empty
     * text. Any exception is printed and swallowed, so a failed create leaves no table and gives
     * the caller no signal.
     */
    public void createTable() {
        try {
            BaseDBAdapter db = getDatabase();
            db.execSQL(getCreateTableSql());
            String indexSql = getIndexSql();
            if (!StringUtil.isEmpty(indexSql)) {
                db.execSQL(indexSql);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract String getTableName();

    public abstract ArrayList<DBAdapter.ColumnDef> getFieldDefinitions();

    /**
     * Returns null by default, which createTable treats as no index; subclasses override this to
     * add one.
     */
    public String getIndexSql() {
        return null;
    }

    /**
     * Joins each column as "name type", separated by commas, inside "create table if not exists
     * <table> (...)". For columns _id and title text on table t this yields "create table if not
     * exists t (_id integer primary key autoincrement,title text);". Returns null when the
     * subclass gives no column list.
     */
    public String getCreateTableSql() {
        ArrayList<DBAdapter.ColumnDef> fields = getFieldDefinitions();
        if (fields == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ")
                .append(getTableName())
                .append(" (");
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            DBAdapter.ColumnDef field = fields.get(i);
            if (field == null)
                continue;
            builder.append(field.columnName)
                    .append(" ")
                    .append(field.columnType);
            if (i != size - 1) {
                builder.append(",");
            }
        }
        builder.append(");");
        return builder.toString();
    }

    protected abstract T readFromCursor(Cursor cursor);

    protected abstract ContentValues toContentValues(T bean);

    public abstract long upsert(T bean);

    public abstract long save(T data);

    /**
     * Inserts one bean converted by toContentValues and returns the adapter's insert result
     * unchanged.
     */
    public long insertRow(T bean) {
        return getDatabase().insert(getTableName(), null, toContentValues(bean));
    }

    /**
     * Inserts every bean of the list in one transaction.
     */
    public long insertRow(List<T> list) {
        BaseDBAdapter db = getDatabase();
        // An empty or null list, or no adapter, returns -1 before any transaction starts.
        if (list == null || list.size() == 0 || db == null) {
            return -1;
        }
        // Counts only inserts whose result isn't -1, so the return is the number of rows added: 3
        // beans with one failed insert give 2.
        long count = 0;
        try {
            db.beginTransaction();
            for (T bean : list) {
                if (insertRow(bean) != -1) {
                    count++;
                }
            }
            // Reached only if no exception escaped the loop; an exception skips it, so
            // endTransaction closes a transaction that was never marked successful.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Tries upsert first and inserts only when it reports 0 affected rows. The insert result is
     * returned in that case, and -1 when upsert already changed a row or anything throws. E.g.
     * upsert returning 1 gives -1; upsert returning 0 followed by a new row id 7 gives 7.
     */
    public long insertIfNew(T bookMark) {
        long count = -1;
        try {
            long updateCount = upsert(bookMark);
            if (updateCount == 0) {
                count = getDatabase().insert(getTableName(), null, toContentValues(bookMark));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Runs insertIfNew for every bean inside one transaction; insertIfNew swallows its own
     * failures, so one failing bean does not stop the rest.
     */
    public long saveAll(ArrayList<T> list) {
        BaseDBAdapter db = getDatabase();
        if (list != null && list.size() != 0 && db != null) {
            long result = -1;
            try {
                db.beginTransaction();
                final int size = list.size();
                for (int i = 0; i < size; i++) {
                    insertIfNew(list.get(i));
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        }
        return -1;
    }

    /**
     * Calls upsert for every bean inside one transaction; unlike saveAll it never inserts, so
     * beans with no matching row are not stored.
     */
    public long saveList(List<T> list) {
        BaseDBAdapter db = getDatabase();
        if (list != null && list.size() != 0 && db != null) {
            long result = -1;
            try {
                db.beginTransaction();
                final int size = list.size();
                for (int i = 0; i < size; i++) {
                    upsert(list.get(i));
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        }
        return -1;
    }

    /**
     * Deletes rows matching the clause and args on this DAO's table and returns the count; a
     * missing adapter and a failed delete both return 0.
     */
    public long deleteWhere(String whereClause, String[] whereArgs) {
        BaseDBAdapter db = getDatabase();
        if (db == null) {
            return 0;
        }
        long num = 0;
        try {
            num = db.delete(getTableName(), whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return num;
    }

}
