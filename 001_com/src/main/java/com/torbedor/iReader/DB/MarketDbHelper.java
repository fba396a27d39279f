/*
 * Opens market.db at schema version 10 through one lazily created helper built on the app context.
 * A new file gets only the app download table, from AppDownloadTable's SQL. Upgrades and
 * downgrades leave the schema as it is.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;

public class MarketDbHelper extends SQLiteOpenHelper {
    private MarketDbHelper() {
        super(APP.getAppContext(), "market.db", null, 10);
    }

    private static MarketDbHelper instance = null;

    /**
     * The locked second null check keeps concurrent first calls from building two helpers.
     */
    public static MarketDbHelper getInstance() {
        if (instance == null) {
            synchronized (MarketDbHelper.class) {
                if (instance == null) {
                    instance = new MarketDbHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(AppDownloadTable.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
