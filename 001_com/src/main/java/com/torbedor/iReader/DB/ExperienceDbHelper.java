/*
 * Opens experience.db at the version ExperienceReadDao declares, through one lazily built helper
 * tied to the application context, and creates its table from SQL that ExperienceReadDao
 * generates.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * 数据库辅助类
 */
public class ExperienceDbHelper extends SQLiteOpenHelper {

    private static ExperienceDbHelper instance = null;

    private ExperienceDbHelper() {
        super(IreaderApplication.getInstance(), ExperienceReadDao.dbName, null, ExperienceReadDao.dbVersion);
    }


    public static ExperienceDbHelper getInstance() {
        if (instance == null) {
            synchronized (ExperienceDbHelper.class) {
                if (instance == null)
                    instance = new ExperienceDbHelper();
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ExperienceReadDao.getInstance().createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * This empty override replaces SQLiteOpenHelper's default downgrade handling, which throws, so
     * a lower version leaves the file as it is; the empty onUpgrade likewise keeps existing data.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
