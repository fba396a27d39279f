/*
 * Stores and reads the current user's channel navigation data in the "channel" table, with each
 * ChannelData field kept as its own column. Every read, update and delete is keyed on USER_ID,
 * taken from Account's current user name at call time. The BaseDao hooks readFromCursor and
 * toContentValues pass to the typed converters cursorToChannels and toContentValues(ChannelData).
 * upsert only updates a row that already exists, while save inserts a new one.
 */
package app.channel.db;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.BaseDao;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookLibrary.model.ChannelData;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ChannelDao extends BaseDao {

    /**
     * Eagerly created single instance, returned by getInstance.
     */
    private static ChannelDao INSTANCE = new ChannelDao();
    private static final String userIdColumn = "USER_ID";
    private static final String myChannelColumn = "myChannel";
    private static final String moreChannelColumn = "moreChannel";
    private static final String activityColumn = "activity";
    private static final String preferenceKeyColumn = "preferenceKey";
    private static final String timestampColumn = "timestamp";
    /**
     * Of the extra columns, ext1 holds activityGarbageJson and ext2 holds channelIdsJson.
     */
    private static final String ext1Column = "ext1";
    private static final String ext2Column = "ext2";
    private static final String ext3Column = "ext3";
    private static final String ext4Column = "ext4";

    public static ChannelDao getInstance() {
        return INSTANCE;
    }

    @Override
    protected BaseDBAdapter getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "channel";
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        // Defines the table schema: an autoincrement _id key followed by text columns, in this
        // order.
        ArrayList<DBAdapter.ColumnDef> arrColumn = new ArrayList<>();
        arrColumn.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        arrColumn.add(new DBAdapter.ColumnDef(userIdColumn, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(myChannelColumn, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(moreChannelColumn, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(activityColumn, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(preferenceKeyColumn, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(timestampColumn, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(ext1Column, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(ext2Column, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(ext3Column, "text"));
        arrColumn.add(new DBAdapter.ColumnDef(ext4Column, "text"));
        return arrColumn;
    }

    protected ContentValues toContentValues(ChannelData channels) {
        ContentValues values = new ContentValues();
        // The owner comes from the account logged in when the values are built, not from the
        // ChannelData. A save made after switching accounts files the data under the new user.
        values.put(userIdColumn, Account.getInstance().getUserName());
        values.put(myChannelColumn, channels.myChannelJson);
        values.put(moreChannelColumn, channels.moreChannelJson);
        values.put(activityColumn, channels.activityChannelJson);
        values.put(ext1Column, channels.activityGarbageJson);
        values.put(preferenceKeyColumn, channels.key);
        values.put(timestampColumn, channels.lastSyncTime);
        values.put(ext2Column, channels.channelIdsJson);
        return values;
    }

    /**
     * The cursor must already be on a row. If a column read throws, the exception is printed and
     * the object is returned with only the fields set before the failure.
     */
    protected ChannelData cursorToChannels(Cursor cursor) {
        ChannelData channels = null;
        try {
            channels = new ChannelData();
            channels.myChannelJson = cursor.getString(cursor.getColumnIndex(myChannelColumn));
            channels.moreChannelJson = cursor.getString(cursor.getColumnIndex(moreChannelColumn));
            channels.activityChannelJson = cursor.getString(cursor.getColumnIndex(activityColumn));
            channels.activityGarbageJson = cursor.getString(cursor.getColumnIndex(ext1Column));
            channels.key = cursor.getString(cursor.getColumnIndex(preferenceKeyColumn));
            // The timestamp column is declared text but is read back as a long, matching the long
            // written by toContentValues.
            channels.lastSyncTime = cursor.getLong(cursor.getColumnIndex(timestampColumn));
            channels.channelIdsJson = cursor.getString(cursor.getColumnIndex(ext2Column));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channels;
    }

    @Override
    protected Object readFromCursor(Cursor c) {
        return cursorToChannels(c);
    }

    @Override
    protected ContentValues toContentValues(Object instance) {
        return toContentValues((ChannelData) instance);
    }

    @Override
    public long upsert(Object instance) {
        // Routed to updateForCurrentUser, so when the user has no row yet nothing is written and
        // the result is 0.
        return updateForCurrentUser((ChannelData) instance);
    }
    @Override
    public long save(Object instance) {
        // Inserts a new row through the base class without checking whether the user already has
        // one.
        return insertRow(instance);
    }

    public long updateForCurrentUser(ChannelData channels) {
        if (channels == null) return 0;
        long result = 0;
        try {
            // Rewrites every row whose USER_ID equals the current user name. The result is the
            // adapter's update result, or 0 if the call throws.
            result = getDatabase().update(getTableName(), toContentValues(channels), userIdColumn + "=?", new String[]{Account.getInstance().getUserName()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long delete(ChannelData channel) {
        long delete = 0;
        try {
            // Rows are chosen only by the current user name, not by anything in the passed
            // ChannelData.
            delete = getDatabase().delete(getTableName(), userIdColumn + "=?", new String[]{Account.getInstance().getUserName()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delete;
    }

    public ChannelData loadChannels() {
        Cursor cursor = null;
        ChannelData resultList = null;
        try {
            // Fetches all columns for the current user and converts only the first row. Any
            // further rows for the same user are ignored.
            cursor = getDatabase().query(getTableName(), null, userIdColumn + "=?", new String[]{Account.getInstance().getUserName()}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                resultList = cursorToChannels(cursor);
            }
        } catch (Exception e) {

        } finally {
            // Closes the cursor on every path, including when the query threw.
            Util.close(cursor);
        }
        // Null when the user has no row or the query failed, because the exception is swallowed.
        return resultList;
    }

}
