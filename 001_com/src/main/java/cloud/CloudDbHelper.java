/*
 * Opens cloud.db with the application context, creates the signed-in user's book table when the
 * file is first created, and leaves everything unchanged when the version rises.
 */
package cloud;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

public class CloudDbHelper extends SQLiteOpenHelper
{

    public CloudDbHelper()
    {
        super(IreaderApplication.getInstance(), AlreBexDb.DB_NAME, null, AlreBexDb.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(AlreBexDb.buildCreateTableSql());
    }

    /**
     * 升级数据库
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        //暂无需处理
    }

}
