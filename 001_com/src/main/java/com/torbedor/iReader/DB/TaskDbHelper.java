/*
 * Opens the task database, task.db at version 4, and builds its tables from SQL supplied by
 * ReadTaskManager. A fresh install and an upgrade run the same four create statements, and an
 * upgrade also raises the upgraded flag. A downgrade first drops the older task tables and then
 * runs the create statements.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

/**
 * 数据库辅助类
 */
public class TaskDbHelper extends SQLiteOpenHelper {

    private static TaskDbHelper instance = null;

    private TaskDbHelper() {
        super(IreaderApplication.getInstance(), "task.db", null, 4);
    }

    /**
     * Unlike getInstance, builds a separate helper. The path is joined directly to task.db, so it
     * must end with a separator, for example a directory ending in a slash; an empty path falls
     * back to the plain name.
     */
    public TaskDbHelper(String dbFilePath) {
        super(IreaderApplication.getInstance(), StringUtil.isEmpty(dbFilePath) ? "task.db" : (dbFilePath + "task.db"), null, 4);
    }


    public static TaskDbHelper getInstance() {
        if (instance == null) {
            synchronized (TaskDbHelper.class) {
                if (instance == null)
                    instance = new TaskDbHelper();
            }
        }
        return instance;
    }

    /**
     * Set by onUpgrade when this helper opens an older database, so callers can check it after
     * opening; nothing here resets it.
     */
    public boolean upgraded = false;// 数据库有被更新时为true

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.E("TaskMgr", "onUpgrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);

        createTables(db);

        upgraded = true;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.E("TaskMgr", "onDowngrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);

        dropLegacyTables(db);
        createTables(db);
    }

    /**
     * Dropping these tables discards their rows; createTables then runs the create statements.
     */
    private void dropLegacyTables(SQLiteDatabase db) {
        // 删除旧的任务相关表
        String dropSql = "drop table if exists ";

        db.execSQL(dropSql + "featuretask");
        db.execSQL(dropSql + "todayReadTask");

        db.execSQL(dropSql + "histroyReadTime");
        db.execSQL(dropSql + "todayAccumalateReadTime");

        db.execSQL(dropSql + "todayDuration");
        db.execSQL(dropSql + "histroyDuration");
        db.execSQL(dropSql + "todayAccumalateDuration");
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(ReadTaskManager.getInstance().buildFeatureTaskSql());

        db.execSQL(ReadTaskManager.getInstance().buildTodayDurationSql());
        db.execSQL(ReadTaskManager.getInstance().buildHistoryDurationSql());
        db.execSQL(ReadTaskManager.getInstance().buildTodayAccumulateDurationSql());
    }

}
