/*
 * Opens chapvote.db at version DB_VERSION and creates the chapter vote and failed vote tables from
 * SQL that ChapVoteDb builds. Creation and downgrade both run the same table creation, and an
 * upgrade changes nothing.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.SQLiteHelper;
import com.torbedor.iReader.tools.StringUtil;

public class ChapVoteDbHelper extends SQLiteHelper {

    public ChapVoteDbHelper(String path) {
        // path is joined straight onto the file name, so it must end with a separator; an empty
        // path opens the file by bare name.
        super(IreaderApplication.getInstance(), StringUtil.isEmpty(path) ? ChapVoteDb.DB_NAME : (path + ChapVoteDb.DB_NAME), null, ChapVoteDb.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(ChapVoteDb.getInstance().createChapVoteTableSql());
        db.execSQL(ChapVoteDb.getInstance().createFailVoteTableSql());
    }
}
