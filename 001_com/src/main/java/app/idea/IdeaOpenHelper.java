/*
 * Opens idea.db at version 3, placed under the given directory prefix or, for an empty path, by
 * bare name. On first creation it creates the server idea and idea-count tables with their
 * indexes; upgrades run no statements.
 */
package app.idea;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.SQLiteHelper;
import com.torbedor.iReader.tools.StringUtil;

public class IdeaOpenHelper extends SQLiteHelper {
    public static final String DATABASE_NAME = "idea.db";
    private static final int DATABASE_VERSION = 3;

    public IdeaOpenHelper(String path) {
        super(IreaderApplication.getInstance(),
                StringUtil.isEmpty(path) ? (DATABASE_NAME) : path + (DATABASE_NAME),
                null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ServerIdeaTable.getInstance().getCreateTableSql());
        // Both index statements go straight to execSQL, so each of these tables must return
        // non-null index SQL.
        db.execSQL(ServerIdeaTable.getInstance().getIndexSql());
        db.execSQL(ServerIdeaNumTable.getInstance().getCreateTableSql());
        db.execSQL(ServerIdeaNumTable.getInstance().getIndexSql());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
