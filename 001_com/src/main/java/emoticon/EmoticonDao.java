/*
 * Maps emoticon records (EmotInfo) to and from one table through the shared DBAdapter, as a
 * singleton that implements the BaseDao contract. The Object-typed overrides cast and forward to
 * the typed toContentValues, fromCursor and update, so every write goes through toContentValues
 * and every read through fromCursor. The ext1 column carries a validity flag: toContentValues
 * stores valid there, fromCursor turns it back into 0 or 1, and queryAll returns only rows not
 * marked '0', ordered for display.
 */
package emoticon;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.BaseDao;
import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

import java.util.ArrayList;

public class EmoticonDao extends BaseDao {

    public final static String id = "id";
    public final static String packIdColumn = "pack_id";
    public final static String nameColumn = "name";
    public final static String showOrderColumn = "show_order";
    public final static String stickerUrlColumn = "sticker_url";
    public final static String styleColumn = "style";
    public final static String rowColumn = "row";
    public final static String stickerStrColumn ="sticker_str";
    public final static String updatedTimeColumn = "updated_time";
    public final static String ext1Column = "ext1";
    public final static String ext2Column = "ext2";
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share one object.
     */
    private static EmoticonDao instance = new EmoticonDao();
    
    public static EmoticonDao getInstance() {
        return instance;
    }

    @Override
    protected BaseDBAdapter getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "zyeditoremot";
    }

    /**
     * Column names and SQL types for the table; id is the autoincrementing key that update and
     * delete match with id=?.
     */
    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        ArrayList<DBAdapter.ColumnDef> fields = new ArrayList<DBAdapter.ColumnDef>();
        fields.add(new DBAdapter.ColumnDef(id, "integer primary key autoincrement"));
        fields.add(new DBAdapter.ColumnDef(packIdColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(nameColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(showOrderColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(stickerUrlColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(styleColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(rowColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(stickerStrColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(updatedTimeColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(ext1Column, "text"));
        fields.add(new DBAdapter.ColumnDef(ext2Column, "text"));
        
        return fields;
    }

    /**
     * Writes id as well as the data fields, so save stores the caller's id in the key column and
     * update rewrites id with the same value it matches on.
     */
    protected ContentValues toContentValues(EmotInfo emotInfo) {
        ContentValues values = new ContentValues();
        values.put(id, emotInfo.id);
        values.put(packIdColumn, emotInfo.pack_id);
        values.put(nameColumn, emotInfo.name);
        values.put(showOrderColumn, emotInfo.order);
        values.put(stickerUrlColumn, emotInfo.sticker_url);
        values.put(styleColumn, emotInfo.style);
        values.put(rowColumn, emotInfo.row);
        values.put(stickerStrColumn, emotInfo.sticker_str);
        values.put(updatedTimeColumn, emotInfo.updated_time);
        values.put(ext1Column, emotInfo.valid);
        return values;
    }
    
    /**
     * Reads the row the cursor is positioned on; any read failure, such as a column missing from
     * the cursor, is caught and yields null rather than a partly filled object.
     */
    protected EmotInfo fromCursor(Cursor cursor) {
        EmotInfo emotInfo = null;
        try {
            emotInfo = new EmotInfo();
            emotInfo.id = cursor.getInt(cursor.getColumnIndex(id));
            emotInfo.pack_id = cursor.getInt(cursor.getColumnIndex(packIdColumn));
            emotInfo.name = cursor.getString(cursor.getColumnIndex(nameColumn));
            emotInfo.order = cursor.getInt(cursor.getColumnIndex(showOrderColumn));
            emotInfo.sticker_url = cursor.getString(cursor.getColumnIndex(stickerUrlColumn));
            emotInfo.style = cursor.getInt(cursor.getColumnIndex(styleColumn));
            emotInfo.row = cursor.getInt(cursor.getColumnIndex(rowColumn));
            emotInfo.sticker_str = cursor.getString(cursor.getColumnIndex(stickerStrColumn));
            emotInfo.updated_time = cursor.getLong(cursor.getColumnIndex(updatedTimeColumn));
            String ext1Str = cursor.getString(cursor.getColumnIndex(ext1Column));
            // ext1 holds the validity flag; only an explicit "0" marks the entry invalid
            emotInfo.valid = !StringUtil.isEmpty(ext1Str) && "0".equals(ext1Str)?0x00:0x01;
        } catch (Exception e) {
            emotInfo = null;
            e.printStackTrace();
        }
        return emotInfo;
    }

    /**
     * Returns 0 for a null record or any exception; otherwise it returns the adapter's result for
     * rows matching the record's id.
     */
    public long update(EmotInfo emotInfo) {
        if(emotInfo == null) {
            return 0;
        }
        
        long row = 0;
        try {
            row = getDatabase().update(getTableName(), toContentValues(emotInfo), "id=?", new String[]{String.valueOf(emotInfo.id)});
        } catch (Exception e) {
            row = 0;
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Returns -1 if the delete throws, including the NullPointerException from a null record; the
     * exception is swallowed without logging.
     */
    public long delete(EmotInfo emotInfo) {
        long row = -1;
        try {
            row = getDatabase().delete(getTableName(), "id=?", new String[] {String.valueOf(emotInfo.id)});
        } catch (Exception e) {

        }
        return row;
    }
    
    /**
     * Gives an empty list, never null, when the table is empty, the query fails or no row maps.
     */
    public ArrayList<EmotInfo> queryAll() {
        ArrayList<EmotInfo> lstEmotInfo = new ArrayList<EmotInfo>();
        StringBuilder sqlBuilder = new StringBuilder();
        // Rows with ext1 null or '1' are kept and a row with '0' is dropped; results are grouped
        // by pack_id, then show_order, with id breaking ties.
        sqlBuilder.append("select * from ").append("zyeditoremot").append(" where ")
                .append(ext1Column).append(" is null or ").append(ext1Column).append("!='0' ")
                .append(" order by ").append(packIdColumn).append(", ").append(showOrderColumn)
                .append(", ").append(id);
        Cursor c = null;
        try {
            c = getDatabase().execRawQuery(sqlBuilder.toString());
            // Rows that fromCursor cannot map come back null and are skipped, so one bad row does
            // not stop the rest.
            if(c != null && c.getCount() > 0) {
                while(c.moveToNext()) {
                    EmotInfo emotInfo = fromCursor(c);
                    if(emotInfo != null) {
                        lstEmotInfo.add(emotInfo);
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            // Closed in finally, so the cursor is released on both the success path and the
            // exception path.
            if(c != null) {
                c.close();
            }
        }
        return lstEmotInfo;
    }

    @Override
    public long save(Object data) {
        EmotInfo emotInfo = (EmotInfo)data;
        return getDatabase().insert(getTableName(), null, toContentValues(emotInfo));
    }

    @Override
    public long upsert(Object data) {
        // Only updates the row with the record's id; nothing is inserted when no row matches.
        return update((EmotInfo)data);
    }

    @Override
    protected ContentValues toContentValues(Object entry) {
        return toContentValues((EmotInfo)entry);
    }

    @Override
    protected Object readFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

}
