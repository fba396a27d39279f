/*
 * Persists emoticon pack descriptions (EmotPackInfo) in their own table through the shared
 * DBAdapter, as an eagerly created singleton behind the BaseDao contract. Writes go from an
 * EmotPackInfo through toContentValues into the adapter's update or BaseDao's insertRow. Reads go
 * from a raw select through fromCursor back into a list. The Object-typed overrides only cast and
 * forward to these typed methods, so passing any other type throws ClassCastException. Packs are
 * read back in display order by show_order, with id breaking ties.
 */
package emoticon;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.BaseDao;
import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;

public class EmoticonPackDao extends BaseDao {
    
    /**
     * These constants supply the column names for the schema, the ContentValues keys and the
     * cursor lookups, so renaming one changes all three together; stored names are used as they
     * stand, such as support_entrace.
     */
    public static final String idColumn = "id";
    public static final String nameColumn = "name";
    public static final String supportEntranceColumn = "support_entrace";
    public static final String typeColumn = "type";
    public static final String packUrlColumn = "pack_url";
    public static final String showWidthColumn = "show_width";
    public static final String showHeightColumn = "show_height";
    public static final String editWidthColumn = "edit_width";
    public static final String editHeightColumn = "edit_height";
    public static final String rowColumn = "row";
    public static final String colColumn = "col";
    public static final String showOrderColumn = "show_order";
    public static final String iconColumn = "icon";
    public static final String desc1Column = "desc1";
    public static final String desc2Column = "desc2";
    public static final String basePriceColumn = "base_price";
    public static final String amountColumn = "amount";
    public static final String isFreeColumn = "is_free";
    public static final String ownColumn = "own";
    public static final String updatedTimeColumn = "updated_time";
    public static final String ext1Column = "ext1";
    public static final String ext2Column = "ext2";
    
    
    /**
     * Built when the class loads; getInstance hands out this one object.
     */
    private static EmoticonPackDao instance = new EmoticonPackDao();
    
    public static EmoticonPackDao getInstance() {
        
        return instance;
    }

    @Override
    protected BaseDBAdapter getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "zyeditorpack";
    } 
    
    
    /**
     * Defines the table's columns in order; id is an autoincrementing integer key, and the other
     * columns are plain integer or text fields with no constraints.
     */
    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        ArrayList<DBAdapter.ColumnDef> fields = new ArrayList<DBAdapter.ColumnDef>();
        fields.add(new DBAdapter.ColumnDef(idColumn, "integer primary key autoincrement"));
        fields.add(new DBAdapter.ColumnDef(nameColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(supportEntranceColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(typeColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(packUrlColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(showWidthColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(showHeightColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(editWidthColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(editHeightColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(rowColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(colColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(showOrderColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(iconColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(desc1Column, "text"));
        fields.add(new DBAdapter.ColumnDef(desc2Column, "text"));
        // Prices and amounts are kept as text and read back with getString, so their formatting is
        // stored unchanged.
        fields.add(new DBAdapter.ColumnDef(basePriceColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(amountColumn, "text"));
        fields.add(new DBAdapter.ColumnDef(isFreeColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(ownColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(updatedTimeColumn, "integer"));
        fields.add(new DBAdapter.ColumnDef(ext1Column, "text"));
        fields.add(new DBAdapter.ColumnDef(ext2Column, "text"));
        
        return fields;
    }


    /**
     * Writes all twenty mapped fields, id included, so an update sets id to the same value its
     * where clause matches, and an insert carries the caller's id.
     */
    protected ContentValues toContentValues(EmotPackInfo emotPackInfo) {
        ContentValues values = new ContentValues();
        values.put(idColumn, emotPackInfo.id);
        values.put(nameColumn, emotPackInfo.name);
        values.put(supportEntranceColumn, emotPackInfo.support_entrace);
        values.put(typeColumn, emotPackInfo.type);
        values.put(packUrlColumn, emotPackInfo.pack_url);
        values.put(showWidthColumn, emotPackInfo.show_width);
        values.put(showHeightColumn, emotPackInfo.show_height);
        values.put(editWidthColumn, emotPackInfo.edit_width);
        values.put(editHeightColumn, emotPackInfo.edit_height);
        values.put(rowColumn, emotPackInfo.row);
        values.put(colColumn, emotPackInfo.col);
        values.put(showOrderColumn, emotPackInfo.order);
        values.put(iconColumn, emotPackInfo.icon);
        values.put(desc1Column, emotPackInfo.desc1);
        values.put(desc2Column, emotPackInfo.desc2);
        values.put(basePriceColumn, emotPackInfo.base_price);
        values.put(amountColumn, emotPackInfo.amount);
        values.put(isFreeColumn, emotPackInfo.is_free);
        values.put(ownColumn, emotPackInfo.own);
        values.put(updatedTimeColumn, emotPackInfo.updated_time);
        return values;
    }
    
    /**
     * Reads the row the cursor is positioned on; if a getColumnIndex lookup misses and returns -1,
     * or a read throws, the partly filled object is dropped and null is returned.
     */
    protected EmotPackInfo fromCursor(Cursor cursor) {
        EmotPackInfo emotPackInfo = null;
        try {
            emotPackInfo = new EmotPackInfo();
            emotPackInfo.id = cursor.getInt(cursor.getColumnIndex(idColumn));
            emotPackInfo.name = cursor.getString(cursor.getColumnIndex(nameColumn));
            emotPackInfo.support_entrace = cursor.getString(cursor.getColumnIndex(supportEntranceColumn));
            emotPackInfo.type = cursor.getInt(cursor.getColumnIndex(typeColumn));
            emotPackInfo.pack_url = cursor.getString(cursor.getColumnIndex(packUrlColumn));
            emotPackInfo.show_width = cursor.getInt(cursor.getColumnIndex(showWidthColumn));
            emotPackInfo.show_height = cursor.getInt(cursor.getColumnIndex(showHeightColumn));
            emotPackInfo.edit_width = cursor.getInt(cursor.getColumnIndex(editWidthColumn));
            emotPackInfo.edit_height = cursor.getInt(cursor.getColumnIndex(editHeightColumn));
            emotPackInfo.row = cursor.getInt(cursor.getColumnIndex(rowColumn));
            emotPackInfo.col = cursor.getInt(cursor.getColumnIndex(colColumn));
            emotPackInfo.order = cursor.getInt(cursor.getColumnIndex(showOrderColumn));
            emotPackInfo.icon = cursor.getString(cursor.getColumnIndex(iconColumn));
            emotPackInfo.desc1 = cursor.getString(cursor.getColumnIndex(desc1Column));
            emotPackInfo.desc2 = cursor.getString(cursor.getColumnIndex(desc2Column));
            emotPackInfo.base_price = cursor.getString(cursor.getColumnIndex(basePriceColumn));
            emotPackInfo.amount = cursor.getString(cursor.getColumnIndex(amountColumn));
            emotPackInfo.is_free = cursor.getInt(cursor.getColumnIndex(isFreeColumn));
            emotPackInfo.own = cursor.getInt(cursor.getColumnIndex(ownColumn));
            emotPackInfo.updated_time = cursor.getLong(cursor.getColumnIndex(updatedTimeColumn));
        } catch (Exception e) {
            emotPackInfo = null;
            e.printStackTrace();
        }
        return emotPackInfo;
    }
    
    
    /**
     * A null pack returns 0 without touching the database; otherwise it returns the adapter's
     * update result for the row whose id equals emotPackInfo.id, or 0 if the update throws, after
     * the stack trace is logged.
     */
    public long update(EmotPackInfo emotPackInfo) {
        if(emotPackInfo == null) {
            return 0;
        }
        
        long row = 0;

        try {
            row = getDatabase().update(getTableName(), toContentValues(emotPackInfo), "id=?", new String[]{String.valueOf(emotPackInfo.id)});
        } catch (Exception e) {
            row = 0;
            e.printStackTrace();
        }
        return row;
    }

    /**
     * -1 signals failure: it stays -1 when the delete throws, including for a null pack, and the
     * exception is discarded silently.
     */
    public long delete(EmotPackInfo emotPackInfo) {
        long row = -1;
        try {
            row = getDatabase().delete(getTableName(), "id=?", new String[] {String.valueOf(emotPackInfo.id)});
        } catch (Exception e) {

        }
        return row;
    }
    
    /**
     * Always returns a list, never null: it is empty when the table has no rows, the query throws
     * or no row maps.
     */
    public ArrayList<EmotPackInfo> queryAll() {
        ArrayList<EmotPackInfo> lstPackInfo = new ArrayList<EmotPackInfo>();
        StringBuilder sqlBuilder = new StringBuilder();
        // No filter is applied, so every pack is returned; for packs with show_order 2, 1 and 1
        // and ids 5, 9 and 3, the result order is id 3, 9, 5.
        sqlBuilder.append("select * from ").append("zyeditorpack")
            .append(" order by ").append(showOrderColumn).append(" , ").append(idColumn);
        Cursor c = null;   
        try {
            c = getDatabase().execRawQuery(sqlBuilder.toString());         
            // moveToNext starts from before the first row, so each row is visited once.
            if(c != null && c.getCount() > 0) {
                while(c.moveToNext()) {
                    EmotPackInfo emotPackInfo = fromCursor(c);
                    if(emotPackInfo != null) {
                        lstPackInfo.add(emotPackInfo);
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            // The cursor is closed on every path, including after an exception from the query or
            // from mapping.
            if(c != null) {
                c.close();
            }
        }
        return lstPackInfo;
    }

    @Override
    public long save(Object data) {
        // Inserts through BaseDao's insertRow with the cast pack, rather than calling the adapter
        // directly as update does.
        return insertRow((EmotPackInfo)data);
    }

    @Override
    public long upsert(Object data) {
        // Delegates to update, so it changes only an existing row with the pack's id; nothing is
        // inserted when no row matches.
        return update((EmotPackInfo)data);
    }

    @Override
    protected ContentValues toContentValues(Object entry) {
        // Bridges BaseDao's untyped write hook to the typed mapper; an entry that is not an
        // EmotPackInfo throws ClassCastException.
        return toContentValues((EmotPackInfo)entry);
    }

    @Override
    protected Object readFromCursor(Cursor cursor) {
        // Bridges BaseDao's untyped read hook to fromCursor, so it returns null for an unreadable
        // row.
        return fromCursor(cursor);
    }

}
