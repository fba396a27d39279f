/*
 * Keeps per-account reading durations and per-date feature flags in a local SQLite database, using
 * BaseDBAdapter's query, insert, delete and execSQL helpers. Durations are stored encoded in the
 * bookpath column. The read methods decode them with TaskUploadData.decodeDuration and count empty
 * or undecodable values as 0, and every duration write puts the encoded string there while setting
 * the time column to 0. Writes either replace a row's duration (today table) or add the task's
 * read time to the decoded stored value (accumulate and history tables), inserting a row when none
 * matches. Legacy tables are copied into the current ones by upgradeLegacyTables and dropped only
 * when reading them succeeded.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.torbedor.iReader.task.FeatureTask;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadTaskManager extends BaseDBAdapter {
    /**
     * Reserved text columns that both schemas create but that no method in this class writes.
     */
    private static final String PARAM1_COLUMN = "params1";
    private static final String PARAM2_COLUMN = "params2";
    private static final String PARAM3_COLUMN = "params3";
    private static final String PARAM4_COLUMN = "params4";

    /**
     * Shared instance, built lazily by getInstance and cleared by close.
     */
    private static ReadTaskManager instance;

    /**
     * Older-schema tables; upgradeLegacyTables copies each one into its current counterpart and
     * then drops it.
     */
    @Deprecated
    public static final String LEGACY_READ_TASK_TABLE = "readtask";
    @Deprecated
    public static final String LEGACY_HISTORY_READ_TIME_TABLE = "histroyReadTime";
    @Deprecated
    public static final String LEGACY_TODAY_READ_TASK_TABLE = "todayReadTask";
    @Deprecated
    public static final String LEGACY_TODAY_ACCUMULATE_READ_TIME_TABLE = "todayAccumalateReadTime";
    public static final String DB_NAME = "task.db";
    public static final int DB_VERSION = 4;

    public static final String FEATURE_TASK_TABLE = "featuretask";
    /**
     * 今日时长记录
     */
    public static final String TODAY_DURATION_TABLE = "todayDuration";
    /**
     * Per-day, per-book totals that grow by adding each task's read time; clearStaleData deletes
     * rows of every date other than the one it is given.
     */
    public static final String TODAY_ACCUMULATE_DURATION_TABLE = "todayAccumalateDuration";
    /**
     * 历史时长记录
     * @deprecated
     */
    @Deprecated
    public static final String HISTORY_DURATION_TABLE = "histroyDuration";

    private static final String TAG = "TaskMgr";

    private static final String ACCOUNT_COLUMN = "account";
    private static final String BID_COLUMN = "bid";
    private static final String TIME_COLUMN = "time";
    private static final String FORMAT_COLUMN = "format";
    private static final String BOOK_PATH_COLUMN = "bookpath";
    private static final String DATE_COLUMN = "date";
    private static final String BOOK_NAME_COLUMN = "bookname";
    private static final String RES_TYPE_COLUMN = "resType";
    private static final String ACCUMULATE_TIME_COLUMN = "accumulatetime";
    private static final String ID_COLUMN = "id";
    private static final String FEATURE1_COLUMN = "feature1";
    private static final String FEATURE2_COLUMN = "feature2";
    private static final String FEATURE3_COLUMN = "feature3";
    private static final String FEATURE4_COLUMN = "feature4";
    /**
     * Index i of a FeatureTask maps to FEATURE_COLUMNS[i], so saveFeatureTask and getFeatureTotals
     * use at most these four slots.
     */
    public static final String[] FEATURE_COLUMNS = {FEATURE1_COLUMN, FEATURE2_COLUMN,
            FEATURE3_COLUMN, FEATURE4_COLUMN};

    /**
     * Obtained once in init and kept for the life of this instance.
     */
    private TaskDbHelper dbHelper;

    /**
     * Set by migrateTable when reading a legacy table throws, and reset at the start of each
     * migrateTable call; upgradeLegacyTables checks it after each migration to decide whether to
     * drop that table.
     */
    private boolean legacyReadFailed;

    private ReadTaskManager() {
        init();
    }

    /**
     * Double-checked locking on the class object means concurrent first calls build a single
     * instance; after close, the next call creates a fresh one.
     */
    public static ReadTaskManager getInstance() {
        if (instance == null) {
            synchronized (ReadTaskManager.class) {
                if (instance == null) {
                    instance = new ReadTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the writable database only while mDB is still null, so repeated calls reuse it; any
     * failure is logged and leaves mDB null.
     */
    @Override
    public synchronized void init() {
        if (dbHelper == null)
            dbHelper = TaskDbHelper.getInstance();
        try {
            if (mDB == null) {
                mDB = dbHelper.getWritableDatabase();
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    /**
     * Clearing instance after closing means a later getInstance call builds a new manager, whose
     * constructor runs init again.
     */
    @Override
    public synchronized void close() {
        super.close();
        instance = null;
    }

    /**
     * Runs the create statements for all four current tables, including the deprecated history
     * table that legacy migration still fills.
     */
    public void createTables() {
        execSQL(buildFeatureTaskSql());
        execSQL(buildTodayDurationSql());
        execSQL(buildHistoryDurationSql());
        execSQL(buildTodayAccumulateDurationSql());
    }

    /**
     * The today, today-accumulate and history tables share durationColumns, so the same row
     * readers and migration code work on each.
     */
    public String buildTodayDurationSql() {
        return generateCreateTableSql(TODAY_DURATION_TABLE, durationColumns());
    }

    public String buildTodayAccumulateDurationSql() {
        return generateCreateTableSql(TODAY_ACCUMULATE_DURATION_TABLE, durationColumns());
    }

    public String buildHistoryDurationSql() {
        return generateCreateTableSql(HISTORY_DURATION_TABLE, durationColumns());
    }

    public synchronized String buildFeatureTaskSql() {
        return generateCreateTableSql(FEATURE_TASK_TABLE, featureTaskColumns());
    }

    /**
     * One row per date string, with the four feature columns combined bitwise by saveFeatureTask.
     */
    private List<ColumnDef> featureTaskColumns() {
        ArrayList<ColumnDef> fields = new ArrayList<>();
        fields.add(new ColumnDef(ID_COLUMN, "integer primary key autoincrement"));
        fields.add(new ColumnDef(DATE_COLUMN, "text"));
        fields.add(new ColumnDef(FEATURE1_COLUMN, "text"));
        fields.add(new ColumnDef(FEATURE2_COLUMN, "text"));
        fields.add(new ColumnDef(FEATURE3_COLUMN, "text"));
        fields.add(new ColumnDef(FEATURE4_COLUMN, "text"));
        // 以下是预留字段
        fields.add(new ColumnDef(PARAM1_COLUMN, "text"));
        fields.add(new ColumnDef(PARAM2_COLUMN, "text"));
        fields.add(new ColumnDef(PARAM3_COLUMN, "text"));
        fields.add(new ColumnDef(PARAM4_COLUMN, "text"));
        return fields;
    }

    /**
     * Schema shared by the three duration tables. The time column defaults to 0, and the writers
     * in this class always set it to 0.
     */
    private List<ColumnDef> durationColumns() {
        List<ColumnDef> fields = new ArrayList<>();
        fields.add(new ColumnDef(ID_COLUMN, "integer primary key autoincrement"));
        fields.add(new ColumnDef(ACCOUNT_COLUMN, "text"));
        fields.add(new ColumnDef(DATE_COLUMN, "text"));
        fields.add(new ColumnDef(BID_COLUMN, "text"));
        fields.add(new ColumnDef(FORMAT_COLUMN, "text"));
        fields.add(new ColumnDef(TIME_COLUMN, "text default 0"));
        fields.add(new ColumnDef(RES_TYPE_COLUMN, "text"));
        // bookPath 字段用来存储加密后的阅读时长
        fields.add(new ColumnDef(BOOK_PATH_COLUMN, "text"));
        fields.add(new ColumnDef(BOOK_NAME_COLUMN, "text"));
        // 以下是预留字段
        fields.add(new ColumnDef(PARAM1_COLUMN, "text"));
        fields.add(new ColumnDef(PARAM2_COLUMN, "text"));
        fields.add(new ColumnDef(PARAM3_COLUMN, "text"));
        fields.add(new ColumnDef(PARAM4_COLUMN, "text"));
        return fields;
    }

    /**
     * Builds the insert row for a duration table. Time is set to 0 and the encoded duration from
     * getDuration goes into bookpath; book name and the reserved columns stay unset.
     */
    private ContentValues toContentValues(ReadTask task) {
        ContentValues values = new ContentValues();
        values.put(ACCOUNT_COLUMN, task.getAccount());
        values.put(DATE_COLUMN, task.getDateText());
        values.put(BID_COLUMN, task.getBookId());
        values.put(FORMAT_COLUMN, task.getFormat());
        values.put(TIME_COLUMN, 0);
        values.put(RES_TYPE_COLUMN, task.getResType());
        values.put(BOOK_PATH_COLUMN, task.getDuration());
        return values;
    }

    /**
     * 保存任务特征数据，已有同日期记录时按位或合并
     */
    public synchronized void saveFeatureTask(FeatureTask task) throws IndexOutOfBoundsException {
        // A null task is ignored.
        if (task == null) {
            return;
        }
        // Caps the feature count at the four available columns; a task with 6 features writes only
        // the first 4.
        int len = Math.min(task.getFeatureCount(), FEATURE_COLUMNS.length);
        String where = DATE_COLUMN + "=?";
        String[] columns = {ID_COLUMN};
        String[] whereArgs = {task.getDateString()};
        Cursor cursor = null;
        try {
            // Only the id is fetched, because the query just decides between updating this date's
            // row and inserting a new one.
            cursor = query(FEATURE_TASK_TABLE, columns, where,
                    whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                Object[] updateArgs = new Object[len + 1];
                StringBuilder sqlSB = new StringBuilder();
                sqlSB.append("update ").append(FEATURE_TASK_TABLE).append(" set ");
                for (int i = 0; i < len; i++) {
                    // Each column becomes col=(col|?), so new bits are ORed into the stored value
                    // instead of replacing it. With two features the statement reads: update
                    // featuretask set feature1=(feature1|?) , feature2=(feature2|?) where date=? .
                    sqlSB.append(FEATURE_COLUMNS[i]).append("=(").append(FEATURE_COLUMNS[i]).append("|?)");
                    if(i != len -1) {
                        sqlSB.append(" , ");
                    }
                }
                sqlSB.append(" where ").append(DATE_COLUMN).append("=? ");
                String updateSQL = sqlSB.toString();
                LOG.I("LOG", "UPDATE FEATURE SQL:" + updateSQL);
                // Bind values follow placeholder order: features 0..len-1 first, then the date for
                // the where clause. Example: stored feature1 = 5 and new value 2 gives 5|2 = 7.
                for (int i = 0; i < len; i++) {
                    updateArgs[i] = task.getFeature(i);
                }
                updateArgs[len] = task.getDateString();
                execSQL(updateSQL, updateArgs);
            } else {
                // No row yet for this date, so the date and each feature are inserted as they are;
                // feature columns beyond len stay null.
                ContentValues values = new ContentValues();
                values.put(DATE_COLUMN, task.getDateString());
                for (int i = 0; i < len; i++) {
                    values.put(FEATURE_COLUMNS[i], task.getFeature(i));
                }
                insert(FEATURE_TASK_TABLE, null, values);
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * 获取任务特征汇总状态
     */
    public synchronized long[] getFeatureTotals() {
        // ORs every row of the feature table into one long per feature column, which gives the
        // union of flags across all stored dates.
        Cursor cursor = null;
        int len = FEATURE_COLUMNS.length;
        int[] colFeatures = new int[len];
        long[] features = new long[len];
        boolean columnOk = false;
        try {
            cursor = query(FEATURE_TASK_TABLE, null, null, null,
                    null, null, null);
            // Column indexes are resolved only when at least one row exists, and rows are read
            // only if all four columns exist; otherwise the array of zeros is returned.
            if (cursor != null && cursor.getCount() > 0) {
                columnOk = true;
                for(int i = 0,cnt = colFeatures.length; i < cnt; i++) {
                    colFeatures[i] = cursor.getColumnIndex(FEATURE_COLUMNS[i]);
                    columnOk &= colFeatures[i] != -1;
                }
            }
            while (columnOk && cursor.moveToNext()) {
                for (int i = 0,cnt=len; i < cnt; i++) {
                    // Example: rows with feature1 = 1 and feature1 = 4 give features[0] = 5.
                    features[i] |= cursor.getLong(colFeatures[i]);
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
        return features;
    }

    @Deprecated
    public JSONArray getHistoryDurationJson(String account) throws JSONException {
        String where = ACCOUNT_COLUMN + " =? ";
        String[] args = {account};
        return queryDurationJson(HISTORY_DURATION_TABLE, where, args);
    }

    @Deprecated
    public int getHistoryDurationTotal(String account) {
        // Sums decoded durations for the account across all history rows, leaving out resType club
        // and listen. A row whose resType is NULL also fails the != tests in SQL and is not
        // counted.
        final StringBuilder sbWhere = new StringBuilder();
        sbWhere.append(ACCOUNT_COLUMN).append(" =? and ")
                .append(RES_TYPE_COLUMN).append(" != 'club' and ")
                .append(RES_TYPE_COLUMN).append(" != 'listen'");
        String[] args = {account};
        return sumDuration(HISTORY_DURATION_TABLE, sbWhere.toString(), args);
    }

    @Deprecated
    public synchronized void saveHistoryDuration(ReadTask task) {
        // Adds the task's read time to the stored history duration for the same account, book and
        // resource type, or inserts a row. The task's date string is set to "0" before the write,
        // and the match ignores the date, so the caller's task is changed.
        if (task != null) {
            task.setDateString("0");
            String where = ACCOUNT_COLUMN + " =? and " + BID_COLUMN + " =? and " + RES_TYPE_COLUMN + " =? ";
            String[] whereArgs = {task.getAccount(), task.getBookId(), task.getResType()};
            // The first slot is a placeholder that updateOrInsertDuration overwrites with the new
            // encoded total; the rest bind the where clause in order.
            String[] updateArgs = {task.getDuration(), task.getAccount(), task.getBookId(), task.getResType()};
            updateOrInsertDuration(HISTORY_DURATION_TABLE, task, where, whereArgs, updateArgs);
        }
    }

    /**
     * 删除histroyDuration
     */
    private synchronized void deleteHistoryBooks(String account, List<String> bidList) {
        // Values are escaped with sqlEscapeString and inlined into the statement, and
        // String.valueOf turns a null account or bid into the text "null". importReadTimeJson
        // calls this only with a non-empty list, so the in list always has at least one value.
        try {
            StringBuilder sqlSB = new StringBuilder();
            sqlSB.append("delete from ").append(HISTORY_DURATION_TABLE)
                    .append(" where ").append(ACCOUNT_COLUMN).append(" = ")
                    .append(DatabaseUtils.sqlEscapeString(String.valueOf(account)))
                    .append(" and ").append(BID_COLUMN).append(" in (");
            for (int i = 0; i < bidList.size(); i++) {
                String bid = bidList.get(i);
                if (i != 0) {
                    sqlSB.append(",");
                }
                sqlSB.append(DatabaseUtils.sqlEscapeString(String.valueOf(bid)));
            }
            sqlSB.append(")");
            String sql = sqlSB.toString();
            execSQL(sql);
            LOG.I(TAG, "histroyDuration delete \n" + sql);
        } catch (Throwable e) {
            LOG.E(TAG, "histroyDuration delete error", e);
        }
    }
    /**
     * Returns the today rows for one account and one date, in the shape built by
     * queryDurationJson.
     */
    public JSONArray getTodayDurationJson(String account,String todayStr) throws JSONException {
        String where = ACCOUNT_COLUMN + " =? and " + DATE_COLUMN + " =? ";
        String[] args = {account,todayStr};
        return queryDurationJson(TODAY_DURATION_TABLE, where, args);
    }

    /**
     * 只返回阅读时长。不包括会读、听书
     */
    public int getTodayDurationTotal(String account) {
        // Unlike getTodayAccumulateTotal, this applies no date filter, so rows of every date still
        // in the table are summed.
        final StringBuilder sbWhere = new StringBuilder();
        sbWhere.append(ACCOUNT_COLUMN).append(" =? and ")
                .append(RES_TYPE_COLUMN).append(" != 'club' and ")
                .append(RES_TYPE_COLUMN).append(" != 'listen'");
        String[] args = {account};
        return sumDuration(TODAY_DURATION_TABLE, sbWhere.toString(), args);
    }

    /**
     *  更新今日时长，无记录时插入
     */
    public void updateTodayDuration(ReadTask task) {
        // Replaces rather than adds: matching rows receive the task's encoded duration as it is. A
        // null task is ignored.
        if (task != null) {
            String where = ACCOUNT_COLUMN + " =? and " + DATE_COLUMN + " =? and " + BID_COLUMN + " =? and " + RES_TYPE_COLUMN + " =? ";
            String[] whereArgs = new String[]{task.getAccount(), task.getDateText(), task.getBookId(), task.getResType()};
            Cursor cursor = null;
            try {
                cursor = query(TODAY_DURATION_TABLE, null, where, whereArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // The update's where clause matches every row for this key, so each pass
                    // rewrites all of them with the same value, once per matching row.
                    while (cursor.moveToNext()) {
                        Object[] updateArgs = new Object[]{task.getDuration(), task.getAccount(), task.getDateText(), task.getBookId(), task.getResType()};
                        executeDurationUpdate(TODAY_DURATION_TABLE, where, updateArgs);
                    }
                } else {
                    // When no row has this account, date, book and type, one is inserted through
                    // toContentValues.
                    insertDuration(TODAY_DURATION_TABLE, task);
                }
            } catch (Throwable e) {
                LOG.E(TAG, TODAY_DURATION_TABLE + " updateReadTime error\n" + task.toString(), e);
            } finally {
                Util.close(cursor);
            }
        }
    }

    /**
     * Reads the first row matching the task's account, date, book and resource type and returns
     * its decoded duration. Returns 0 when no row matches, when the value decodes to empty, or
     * when decoding or parsing throws.
     */
    public int getTodayDecodedDuration(ReadTask task) {
        int duration = 0;
        String where = ACCOUNT_COLUMN + " =? and " + DATE_COLUMN + " =? and " + BID_COLUMN + " =? and " + RES_TYPE_COLUMN + " =? ";
        String[] whereArgs = new String[]{task.getAccount(), task.getDateText(), task.getBookId(), task.getResType()};
        Cursor cursor = null;
        try {
            cursor = query(TODAY_DURATION_TABLE, null, where, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    String encryDuration = cursor.getString(cursor
                            .getColumnIndex(BOOK_PATH_COLUMN));
                    try {
                        String strDecode = TaskUploadData.decodeDuration(encryDuration);
                        if (!TextUtils.isEmpty(strDecode))
                            duration = Integer.parseInt(strDecode);
                    } catch (Throwable e) {
                        LOG.e(TAG, e);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
        return duration;
    }

    /**
     * Sums decoded durations for one account and one date in the accumulate table, skipping club
     * and listen rows as well as NULL resType, which fails the != tests.
     */
    public int getTodayAccumulateTotal(String account, String date) {
        final StringBuilder sbWhere = new StringBuilder();
        sbWhere.append(ACCOUNT_COLUMN).append(" =? and ")
                .append(DATE_COLUMN).append(" =? and ")
                .append(RES_TYPE_COLUMN).append(" != 'club' and ")
                .append(RES_TYPE_COLUMN).append(" != 'listen'");
        String[] whereArgs = {account, date};
        return sumDuration(TODAY_ACCUMULATE_DURATION_TABLE, sbWhere.toString(),
                whereArgs);
    }

    /**
     * Adds the task's read time to the stored total for the same account, date, book and type, or
     * inserts a new row. The task must not be null, because its getters run here before
     * updateOrInsertDuration's null check.
     */
    public void updateTodayAccumulateDuration(ReadTask task) {
        String where = ACCOUNT_COLUMN + " =? and " + DATE_COLUMN + " =? and " + BID_COLUMN + " =? and " + RES_TYPE_COLUMN + " =? ";
        String[] whereArgs = new String[]{task.getAccount(), task.getDateText(), task.getBookId(), task.getResType()};
        String[] updateArgs = new String[]{task.getDuration(), task.getAccount(), task.getDateText(), task.getBookId(), task.getResType()};
        updateOrInsertDuration(TODAY_ACCUMULATE_DURATION_TABLE, task, where, whereArgs, updateArgs);
    }

    /**
     * 清除日期不等于指定日期的累积时长数据
     * @param latestUpdateDate 保留的日期
     */
    private void deleteTodayAccumulateBefore(String latestUpdateDate) {
        // Uses != rather than <, so rows of any other date, earlier or later, are removed.
        String where = DATE_COLUMN + " !=?";
        String[] whereArgs = new String[]{latestUpdateDate};
        delete(ReadTaskManager.TODAY_ACCUMULATE_DURATION_TABLE, where, whereArgs);
    }

    /**
     * Empties the whole feature table and keeps only the accumulate rows dated taskDate; the today
     * and history tables are left alone.
     */
    public synchronized void clearStaleData(String taskDate) {
        delete(ReadTaskManager.FEATURE_TASK_TABLE, null, null);
        deleteTodayAccumulateBefore(taskDate);
    }

    /**
     * Deletes local rows listed in a parsed upload payload. Each top-level key other than
     * "history" is a date whose d1 array holds entries with a bid, and matching today rows for the
     * account, bid and date are deleted. The "history" entry lists bids whose history rows for the
     * account are deleted regardless of date.
     */
    public synchronized void importReadTimeJson(String json,String account) {
        beginTransaction();
        try {
            JSONObject dataJson = TaskUploadData.parseUploadData(json);
            // Returning here still runs the finally block, which marks the transaction successful
            // and ends it.
            if (dataJson == null) {
                return;
            }
            JSONObject histroyJson = null;
            Iterator<String> keys = dataJson.keys();
            while (keys.hasNext()) {
                String date = keys.next();
                // The history entry is only remembered here and handled after all date keys, so
                // the order of keys does not matter.
                if ("history".equals(date)) {
                    histroyJson = dataJson.optJSONObject("history");
                    continue;
                }

                // The value under each date key must be an object, otherwise the outer catch ends
                // the import. A missing or empty d1 array skips that date.
                JSONObject dateJson = dataJson.optJSONObject(date);
                JSONArray d1Array = dateJson.optJSONArray("d1");
                if (d1Array!=null&&d1Array.length()!=0){
                    for (int i = 0; i < d1Array.length(); i++) {
                        JSONObject readJson = d1Array.getJSONObject(i);
                        String bid = readJson.optString("bid");
                        // Values are escaped and inlined; a missing bid becomes "" through
                        // optString, which matches only rows whose bid is empty.
                        StringBuilder sqlSB = new StringBuilder();
                        sqlSB.append("delete from ").append(TODAY_DURATION_TABLE).append(" where ")
                                .append(ACCOUNT_COLUMN).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(account)))
                                .append(" and ").append(BID_COLUMN).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(bid)))
                                .append(" and ").append(DATE_COLUMN).append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(date)));
                        String sql = sqlSB.toString();
                        // The execSQL result is only logged, so a failed delete does not stop the
                        // loop.
                        boolean success = execSQL(sql);
                        LOG.I(TAG, TODAY_DURATION_TABLE + " delete \n" + sql+success);
                    }
                }
            }

            if(histroyJson != null){
                JSONArray d1Array = histroyJson.optJSONArray("d1");
                if (d1Array!=null&&d1Array.length()!=0){
                    List<String> histroyBids = extractBookIds(d1Array);
                    if(histroyBids.size() > 0){
                        deleteHistoryBooks(account, histroyBids);
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            setTransactionSuccessful();
            endTransaction();
        }
    }

    /**
     * Collects each entry's bid in array order. An entry without a bid contributes "", and
     * duplicates are kept.
     */
    private List<String> extractBookIds(JSONArray todayArray){
        List<String> bookIdList = new ArrayList<>();
        for (int i = 0; i < todayArray.length(); i++) {
            JSONObject readJson = todayArray.optJSONObject(i);
            String bid = readJson.optString("bid");
            bookIdList.add(bid);
        }

        return bookIdList;
    }

    /**
     * Deletes every row of the given table for the account; failures are logged and swallowed.
     */
    private synchronized void deleteTableRows(String tbName,String account) {
        try {
            delete(tbName, ACCOUNT_COLUMN+" = ? ",new String[]{account});
            LOG.I(TAG, tbName + " delete ");
        } catch (Throwable e) {
            LOG.E(TAG, tbName + " delete error", e);
        }
    }

    /**
     * A -1 result from insert is logged as an error, but the insert log line below is written
     * either way.
     */
    private synchronized void insertDuration(String tbName, ReadTask task) {
        ContentValues values = toContentValues(task);

        if (insert(tbName, null, values) == -1)
            LOG.E(TAG, "insertReadTime error");

        LOG.I(TAG, tbName + " insert \n" + task.toString());
    }

    /**
     * Groups today rows of the account by date. Rows arrive newest id first, and LinkedHashMap
     * keeps the order in which each date first appears, so the date of the most recently inserted
     * row comes first and each list is newest first. Example: ids 3 (d2), 2 (d1), 1 (d2) give {d2:
     * [3, 1], d1: [2]}.
     */
    public synchronized Map<String, List<ReadTask>> getTodayReadTasks(String account) {
        Map<String, List<ReadTask>> map = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = query(TODAY_DURATION_TABLE, null, ACCOUNT_COLUMN + " =? ", new String[]{account}, null, null,
                    ID_COLUMN + " DESC");
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    try {
                        String date = cursor.getString(cursor
                                .getColumnIndex(DATE_COLUMN));
                        List<ReadTask> list;
                        if (map.containsKey(date)) {
                            list = map.get(date);
                        } else {
                            list = new ArrayList<>();
                        }
                        ReadTask readTask = new ReadTask();
                        String encryDuration = cursor.getString(cursor
                                .getColumnIndex(BOOK_PATH_COLUMN));
                        // durationCode keeps the encoded value, while readTime holds its decoded
                        // integer, or 0 when decoding fails.
                        readTask.dateString = date;
                        readTask.account = account;
                        readTask.durationCode = encryDuration;
                        readTask.readTime = decodeDuration(encryDuration);
                        readTask.bookId = cursor.getString(cursor
                                .getColumnIndex(BID_COLUMN));
                        readTask.format = cursor.getString(cursor
                                .getColumnIndex(FORMAT_COLUMN));
                        readTask.resType = cursor
                                .getString(cursor.getColumnIndex(
                                        RES_TYPE_COLUMN));
                        list.add(readTask);
                        // Putting an existing key again leaves its position in the LinkedHashMap
                        // unchanged, so the date order is set only by first appearance.
                        map.put(date, list);
                    } catch (Throwable e) {
                        LOG.E(TAG, TODAY_DURATION_TABLE + " query error json", e);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, TODAY_DURATION_TABLE + " getReadTimeJson error", e);
        } finally {
            Util.close(cursor);
        }
        return map;
    }

    /**
     * Decodes a stored duration string to an int, returning 0 for empty output or for any decode
     * or parse error.
     */
    private int decodeDuration(String encryDuration) {
        int duration = 0;
        try {
            String strDecode = TaskUploadData.decodeDuration(encryDuration);
            if (!TextUtils.isEmpty(strDecode))
                duration = Integer.parseInt(strDecode);
        } catch (Throwable e) {
            LOG.e(TAG, e);
        }
        return duration;
    }

    /**
     * Turns each matching row into {bid, format, time, resType}. bid is read with getInt, so it is
     * emitted as a number; time is the decoded duration, or 0 on failure; a null or empty resType
     * becomes "". Rows that fail are skipped.
     */
    private synchronized JSONArray queryDurationJson(String table, String where, String[] args) {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = query(table, null, where, args, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("bid",
                                cursor.getInt(cursor.getColumnIndex(BID_COLUMN)));
                        jsonObj.put("format",
                                cursor.getString(cursor
                                        .getColumnIndex(FORMAT_COLUMN)));
                        String encryDuration = cursor.getString(cursor
                                .getColumnIndex(BOOK_PATH_COLUMN));
                        int duration = 0;
                        try {
                            String strDecode = TaskUploadData.decodeDuration(encryDuration);
                            if (!TextUtils.isEmpty(strDecode))
                                duration = Integer.parseInt(strDecode);
                        } catch (Throwable e) {
                            LOG.e(TAG, e);
                        }
                        jsonObj.put("time", duration);
                        String resType = cursor.getString(cursor
                                .getColumnIndex(RES_TYPE_COLUMN));
                        if(TextUtils.isEmpty(resType)) {
                            resType = "";
                        }
                        jsonObj.put(RES_TYPE_COLUMN, resType);
                        jsonArray.put(jsonObj);
                    } catch (Throwable e) {
                        LOG.E(TAG, table + " query error json", e);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, table + " getReadTimeJson error", e);
        } finally {
            Util.close(cursor);
        }
        return jsonArray;
    }

    /**
     * 更新或插入数据
     *
     * @param whereClause 查询语句，and/=/>/</值需要在where语句后面拼接
     * @param updateArgs 更新语句中的值
     */
    private synchronized void updateOrInsertDuration(String table, ReadTask task, String whereClause, String[] whereArgs, String[] updateArgs) {
        // A null task is ignored. updateArgs[0] is overwritten with the new encoded total, and the
        // remaining entries must bind whereClause's placeholders in order.
        if (task != null) {
            Cursor cursor = null;
            try {
                cursor = query(table, null, whereClause, whereArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // For each matched row, the stored value is decoded, the task's read time is
                    // added and the sum is encoded again. Example: stored value decodes to 120 and
                    // getReadTime() is 30, so 150 is encoded, set on the task and bound as
                    // updateArgs[0]. This changes the caller's task.
                    while (cursor.moveToNext()) {
                        String encryDuration = cursor.getString(cursor.getColumnIndex(BOOK_PATH_COLUMN));
                        int duration = 0;
                        try {
                            String strDecode = TaskUploadData.decodeDuration(encryDuration);
                            if (!TextUtils.isEmpty(strDecode)) {
                                duration = Integer.parseInt(strDecode);
                            }
                        } catch (Throwable e) {
                            LOG.e(TAG, e);
                        }
                        duration += task.getReadTime();
                        String updateEncryDuration = TaskUploadData.encodeDuration(duration);
                        task.setDuration(updateEncryDuration);
                        updateArgs[0] = task.getDuration();
                        // The update uses whereClause, so every row matching it receives the value
                        // computed from the current row.
                        executeDurationUpdate(table, whereClause, updateArgs);
                    }
                } else {
                    insertDuration(table, task);
                }
            } catch (Throwable e) {
                LOG.E(TAG, table + " updateReadTime error\n" + task.toString(), e);
            } finally {
                Util.close(cursor);
            }
        }
    }

    /**
     * Builds update <table> set time = 0, bookpath =? where <where>. args must hold the encoded
     * duration first, then one value for each placeholder in where.
     */
    private synchronized void executeDurationUpdate(String table, String where, Object[] args) {
        StringBuilder updateSqlSb = new StringBuilder();
        updateSqlSb.append("update ").append(table).append(" set ")
                .append(TIME_COLUMN).append(" = 0, ")
                .append(BOOK_PATH_COLUMN).append(" =? ")
                .append(" where ")
                .append(where);
        execSQL(updateSqlSb.toString(), args);

        LOG.I(TAG, table + " update \n" + where + args.toString());
    }

    /**
     * Adds the decoded durations of matching rows. A row that fails to decode adds 0, and a query
     * error returns the sum reached so far.
     */
    private synchronized int sumDuration(String table, String where, String[] whereArgs) {
        int totalDuration = 0;
        Cursor cursor = null;
        try {
            cursor = query(table, null, where, whereArgs, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return totalDuration;
            }

            while (cursor.moveToNext()) {
                String encryDuration = cursor.getString(cursor
                        .getColumnIndex(BOOK_PATH_COLUMN));
                int duration = 0;
                try {
                    String strDecode = TaskUploadData.decodeDuration(encryDuration);
                    if (!TextUtils.isEmpty(strDecode))
                        duration = Integer.parseInt(strDecode);
                } catch (Throwable e2) {
                    LOG.e(TAG, e2);
                }
                totalDuration += duration;
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
        } finally {
            Util.close(cursor);
        }
        return totalDuration;
    }

    /**
     * Copies every row of a legacy table into targetTable: all rows are read into memory first,
     * then inserted in one transaction. A read failure sets legacyReadFailed and inserts nothing.
     * An empty result or null cursor returns with the flag still false.
     */
    public void migrateTable(String legacyTable, String targetTable) {
        legacyReadFailed = false;
        List<ReadTask> readTasks = new ArrayList<>();

        String sqlQuery = "select * from " + legacyTable;
        Cursor cursor = null;
        try {
            cursor = execRawQuery(sqlQuery);
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            while (cursor.moveToNext()) {
                String encryReadTime = cursor.getString(cursor
                        .getColumnIndex(BOOK_PATH_COLUMN));
                int readTime = cursor.getInt(cursor
                        .getColumnIndex(TIME_COLUMN));
                String bookId = cursor.getString(cursor
                        .getColumnIndex(BID_COLUMN));
                String format = cursor.getString(cursor
                        .getColumnIndex(FORMAT_COLUMN));
                String account = cursor.getString(cursor
                        .getColumnIndex(ACCOUNT_COLUMN));
                String date = cursor.getString(cursor
                        .getColumnIndex(DATE_COLUMN));
                // The task is built from the current fixed timestamp, the stored time and the
                // stored encoded value. Its date string is then replaced by the row's stored date.
                ReadTask readTask = new ReadTask(new Date(DATE.getFixedTimeStamp()), account, bookId, "", format,
                        readTime, encryReadTime);
                readTask.setDateString(date);
                readTasks.add(readTask);
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
            legacyReadFailed = true;
            return;
        } finally {
            Util.close(cursor);
        }

        if (readTasks.size() != 0) {
            // insertDuration logs an insert that returns -1 and carries on, so one failed row does
            // not stop the others.
            beginTransaction();
            for (ReadTask task : readTasks) {
                insertDuration(targetTable, task);
            }
            setTransactionSuccessful();
            endTransaction();
        }
    }

    /**
     * Runs only when TaskDbHelper reports an upgrade. Each legacy table is migrated and then
     * dropped only if its rows were read without error, so a legacy table that was simply empty is
     * still dropped.
     */
    public void upgradeLegacyTables() {
        boolean isNeedUpgrade = TaskDbHelper.getInstance().upgraded;
        if(isNeedUpgrade){
            LOG.E(TAG, "upgradeReadTime \n");
            migrateTable(LEGACY_TODAY_READ_TASK_TABLE, TODAY_DURATION_TABLE);
            if (!legacyReadFailed)
                execSQL("drop table if exists " + LEGACY_TODAY_READ_TASK_TABLE);
            migrateTable(LEGACY_HISTORY_READ_TIME_TABLE, HISTORY_DURATION_TABLE);
            if (!legacyReadFailed)
                execSQL("drop table if exists " + LEGACY_HISTORY_READ_TIME_TABLE);
            migrateTable(LEGACY_TODAY_ACCUMULATE_READ_TIME_TABLE, TODAY_ACCUMULATE_DURATION_TABLE);
            if (!legacyReadFailed)
                execSQL("drop table if exists " + LEGACY_TODAY_ACCUMULATE_READ_TIME_TABLE);
        }
    }
}
