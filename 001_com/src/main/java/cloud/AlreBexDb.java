/*
 * Keeps the cloud book list of the signed-in user in one SQLite table per user, named from the
 * account, and converts rows to and from AlreBex objects. A single shared instance opens the
 * database through CloudDbHelper, whose onCreate runs buildCreateTableSql. close drops that
 * instance, so the next getInstance opens the database again. saveBooks and replaceBook write rows
 * inside transactions, and markBooksHidden sets status to 1, which every list query excludes.
 * cursorToBook maps each row back to a book and picks its file path from which epub files exist on
 * disk.
 */
package cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class AlreBexDb extends BaseDBAdapter
{
    public static final String DB_NAME = "cloud.db";
    /**
     * Passed to SQLiteOpenHelper, but onUpgrade does nothing, so raising this number leaves
     * existing tables and columns exactly as they are.
     */
    public static final int DB_VERSION = 10;
    public static final String TABLE_PREFIX = "alrebex_";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BOOK_ID = "bookid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_UPDATE_TIME = "updatetime";
    /**
     * The stored column is spelled "lastestcid"; changing this constant would point queries at a
     * column that existing tables do not have.
     */
    public static final String COLUMN_LATEST_CID = "lastestcid";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_PINYIN = "pinyin";
    public static final String COLUMN_PINYIN_ALL = "pinyinall";
    /**
     * ext_txt1 holds the book's mEpubSerial and ext_txt2 its mIsAsset, as numbers stored in
     * text-typed columns; ext_txt3 to ext_txt5 are created but never written or read here.
     */
    public static final String COLUMN_EXT_TXT1 = "ext_txt1";
    public static final String COLUMN_EXT_TXT2 = "ext_txt2";
    public static final String COLUMN_EXT_TXT3 = "ext_txt3";
    public static final String COLUMN_EXT_TXT4 = "ext_txt4";
    public static final String COLUMN_EXT_TXT5 = "ext_txt5";

    /**
     * Cleared by close, so getInstance builds a fresh adapter after a close instead of returning
     * the closed one.
     */
    private static AlreBexDb instance;

    private AlreBexDb()
    {
        init();
    }

    /**
     * Double-checked locking keeps concurrent first callers from each constructing an adapter; the
     * constructor opens the database through init.
     */
    public static AlreBexDb getInstance()
    {
        if (instance == null)
        {
            synchronized (AlreBexDb.class)
            {
                if (instance == null)
                    instance = new AlreBexDb();
            }
        }
        return instance;
    }

    @Override
    public void init()
    {
        // getWritableDatabase creates cloud.db and calls CloudDbHelper.onCreate on first use; any
        // failure is swallowed and mDB keeps its previous value.
        SQLiteOpenHelper dbHelper = new CloudDbHelper();
        try
        {
            mDB = dbHelper.getWritableDatabase();
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public synchronized void open()
    {
        // init runs again only when the base adapter reports the database is not open.
        if (!isOpen())
        {
            init();
        }
    }

    @Override
    public synchronized void close()
    {
        // The instance is reset before the database is closed, so no later getInstance call can
        // return this adapter.
        instance = null;
        if (mDB != null)
            mDB.close();
        mDB = null;
    }

    /**
     * 得到表名
     */
    public static String getTableName()
    {
        // The table name is "alrebex_" followed by the current user name, which is concatenated
        // into SQL unquoted. For user "abc" the table is alrebex_abc.
        return TABLE_PREFIX + Account.getInstance().getUserName();
    }

    /**
     * 得到数据库名字
     */
    public static String getDbFileName(String userName)
    {
        // For user "abc" this gives "abccloud.db"; CloudDbHelper opens DB_NAME directly and does
        // not use this name.
        return userName + DB_NAME;
    }

    /**
     * 表是否存在
     */
    public boolean tableExists(String tableName)
    {
        boolean exist = false;
        Cursor cursor = null;
        try
        {
            // Both values are bound parameters, so any table name can be checked; the table exists
            // when sqlite_master returns at least one row.
            String sql = "select * from sqlite_master where type=? and name=?";
            cursor = rawQuery(sql, new String[]{"table", tableName});
            // A null cursor, an empty result and a thrown exception all give false, because exist
            // only becomes true after a row is found.
            if (cursor == null)
                return false;
            if (!cursor.moveToFirst())
                return false;
            exist = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.close(cursor);
        }
        return exist;
    }

    /**
     * 得到用户名称
     */
    public String getUserNameFromTableName()
    {
        String userName = null;
        Cursor cursor = null;
        try
        {
            // Only the first table whose name matches the prefix is read. The prefix is then
            // stripped to recover the user name, so for alrebex_abc this returns "abc".
            String sql = "select name from sqlite_master where name like ?";
            cursor = rawQuery(sql, new String[]{TABLE_PREFIX + '%'});
            if (cursor != null && cursor.moveToFirst())
            {
                userName = cursor.getString(cursor.getColumnIndex("name"));
                // Drops the eight characters of "alrebex_" to leave the user part.
                userName = userName.substring(TABLE_PREFIX.length());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.close(cursor);
        }
        // Null when no table matches or the query fails.
        return userName;
    }

    /**
     * 创建表的sql
     */
    public static String buildCreateTableSql()
    {
        // The order of this list is the column order of the created table.
        ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
        columns.add(new ColumnDef(COLUMN_ID, "integer primary key autoincrement"));
        // The UNIQUE book id makes "insert or replace" in saveBooks and replaceBook overwrite the
        // row for the same book instead of adding a second one.
        columns.add(new ColumnDef(COLUMN_BOOK_ID, "integer UNIQUE"));
        columns.add(new ColumnDef(COLUMN_NAME, "text"));
        columns.add(new ColumnDef(COLUMN_PATH, "text"));
        columns.add(new ColumnDef(COLUMN_AUTHOR, "text"));
        columns.add(new ColumnDef(COLUMN_UPDATE_TIME, "text"));
        columns.add(new ColumnDef(COLUMN_LATEST_CID, "integer"));
        columns.add(new ColumnDef(COLUMN_TYPE, "text"));
        columns.add(new ColumnDef(COLUMN_STATUS, "text"));
        columns.add(new ColumnDef(COLUMN_PINYIN, "text"));
        columns.add(new ColumnDef(COLUMN_PINYIN_ALL, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT1, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT2, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT3, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT4, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT5, "text"));

        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ").append(getTableName()).append(" (");
        final int size = columns.size();
        for (int i = 0; i < size; ++i)
        {
            ColumnDef column = columns.get(i);
            if (column != null)
            {
                sql.append(column.name).append(" ").append(column.type);
                // A comma follows every column except the one at the last index, so for user "abc"
                // this produces "create table if not exists alrebex_abc (_id integer primary key
                // autoincrement,bookid integer UNIQUE,...,ext_txt5 text);".
                if (i != size - 1)
                {
                    sql.append(",");
                }
            }
        }

        sql.append(");");
        return sql.toString();
    }

    /**
     * 保存全部书籍
     */
    public void saveBooks(List<AlreBex> bookList)
    {
        // An empty or null list returns before any transaction is started.
        if (bookList == null || bookList.isEmpty())
            return;
        // Twelve columns are written. _id comes from autoincrement, and because a replace deletes
        // the old row before inserting, the row gets a new _id and ext_txt3 to ext_txt5 become
        // NULL.
        String sql = "insert or replace into " + getTableName()
                + " (" + COLUMN_BOOK_ID + "," + COLUMN_NAME + "," + COLUMN_PATH + "," + COLUMN_AUTHOR
                + "," + COLUMN_UPDATE_TIME + "," + COLUMN_LATEST_CID + "," + COLUMN_TYPE + ","
                + COLUMN_STATUS + "," + COLUMN_PINYIN + "," + COLUMN_PINYIN_ALL + "," + COLUMN_EXT_TXT1
                + "," + COLUMN_EXT_TXT2 + ") values (?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement statement = null;
        // The transaction is inside try/finally, so an exception from execute still ends it.
        beginTransaction();
        try
        {
        // Compiled once and reused: each book rebinds all twelve slots before execute, so no value
        // carries over from the previous book.
        statement = compileStatement(sql);
        StringBuilder delEbkIds = null;
        final int count = bookList.size();
        for (int i = 0; i < count; i++)
        {
            AlreBex book = bookList.get(i);
            // Null entries in the list are skipped without writing anything.
            if (book == null)
                continue;
            statement.bindLong(1, book.mBookId);
            statement.bindString(2, StringUtil.safeString(book.getBookName()));
            statement.bindString(3, StringUtil.safeString(book.getFilePath()));
            statement.bindString(4, StringUtil.safeString(book.mAuthor));
            statement.bindLong(5, book.mUpdateTime);
            statement.bindLong(6, book.mLastestCid);
            statement.bindLong(7, book.mResType);
            statement.bindLong(8, book.mStatus);
            statement.bindString(9, StringUtil.safeString(book.getPinYin()));
            statement.bindString(10, StringUtil.safeString(book.getPinYinALL()));
            statement.bindLong(11, book.mEpubSerial);
            statement.bindLong(12, book.mIsAsset);
            statement.execute();

            // Each positive mRelEbkId is added to a comma-separated list, so related ids 7 and 9
            // become "7,9".
            if (book.mRelEbkId > 0)
            {
                if (delEbkIds == null)
                {
                    delEbkIds = new StringBuilder();
                    delEbkIds.append(book.mRelEbkId);
                }
                else
                    delEbkIds.append(",").append(book.mRelEbkId);
            }
        }

        // Runs after every insert, in the same transaction. A related id that equals a book id
        // saved in this batch deletes that newly written row as well.
        if (delEbkIds != null)
            delete(getTableName(), COLUMN_BOOK_ID + " in (" + delEbkIds.toString() + ")", null);

        // Reached only when every insert and the delete have run without throwing.
        setTransactionSuccessful();
        }
        finally
        {
            endTransaction();
        }
    }

    /**
     * Deletes the row whose book id is origin, then writes book, so a book whose id has changed
     * takes the place of its old row. If origin equals book.mBookId, both steps touch the same id.
     */
    public void replaceBook(int origin, AlreBex book)
    {
        if (book == null)
            return;
        StringBuilder sql = new StringBuilder();
        sql.append("insert or replace into ").append(getTableName())
                .append(" (")
                .append(COLUMN_BOOK_ID).append(",")
                .append(COLUMN_NAME).append(",")
                .append(COLUMN_PATH).append(",")
                .append(COLUMN_AUTHOR).append(",")
                .append(COLUMN_UPDATE_TIME).append(",")
                .append(COLUMN_LATEST_CID).append(",")
                .append(COLUMN_TYPE).append(",")
                .append(COLUMN_STATUS).append(",")
                .append(COLUMN_PINYIN).append(",")
                .append(COLUMN_PINYIN_ALL).append(",")
                .append(COLUMN_EXT_TXT1).append(",")
                .append(COLUMN_EXT_TXT2).append(") values (?,?,?,?,?,?,?,?,?,?,?,?)");

        beginTransaction();
        try
        {
        // origin is an int, so the condition is plain text such as "bookid=42".
        delete(getTableName(), COLUMN_BOOK_ID + "=" + origin, null);
        // Unlike saveBooks, the statement is compiled on every call, since only one row is
        // written.
        SQLiteStatement statement = compileStatement(sql.toString());
        statement.bindLong(1, book.mBookId);
        statement.bindString(2, StringUtil.safeString(book.getBookName()));
        statement.bindString(3, StringUtil.safeString(book.getFilePath()));
        statement.bindString(4, StringUtil.safeString(book.mAuthor));
        statement.bindLong(5, book.mUpdateTime);
        statement.bindLong(6, book.mLastestCid);
        statement.bindLong(7, book.mResType);
        statement.bindLong(8, book.mStatus);
        statement.bindString(9, StringUtil.safeString(book.getPinYin()));
        statement.bindString(10, StringUtil.safeString(book.getPinYinALL()));
        statement.bindLong(11, book.mEpubSerial);
        statement.bindLong(12, book.mIsAsset);
        statement.execute();
        setTransactionSuccessful();
        }
        finally
        {
            endTransaction();
        }
    }

    /**
     * 隐藏指定的书
     */
    public boolean markBooksHidden(String ids)
    {
        // Sets status to 1, the value every list query here filters out. ids is placed into the
        // SQL text as given: "3,5" gives "bookid in (3,5)".
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_STATUS, 1);
        // True when at least one row was updated; ids that match no row give false.
        return update(getTableName(), cv, COLUMN_BOOK_ID + " in (" + ids + ")", null) > 0;
    }

    /**
     * 清除隐藏的过期的数据
     */
    public void deleteOutdatedHiddenBooks()
    {
        Cursor cursor = null;
        try
        {
            String tableName = getTableName();
            // Keeps only the hidden rows that share the newest hidden update time. Hidden rows
            // with times 100, 200 and 200 give a max of 200, so only the row at 100 is deleted.
            // With no hidden rows, the status = 1 condition of the delete matches nothing.
            String sql = "select max(updatetime) from " + tableName + " where status = 1";
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst())
            {
                long lastUpdateTime = cursor.getLong(0);
                sql = "delete from " + tableName + " where status = 1 and updatetime <> " + lastUpdateTime;
                execSQL(sql);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.close(cursor);
        }
    }

    /**
     * 得到本地书籍的最后的更新时间
     */
    public long getLastUpdateTime()
    {
        long updateTime = 0;
        Cursor cursor = null;
        try
        {
            // The maximum covers hidden rows too; 0 is returned when no row is read or the query
            // throws.
            String sql = "select max(updatetime) from " + getTableName();
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst())
                updateTime = cursor.getLong(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.close(cursor);
        }
        return updateTime;
    }

    /**
     * 得到一页书籍
     */
    public List<AlreBex> getBooksPage(int offset, int limit)
    {
        List<AlreBex> list = null;
        Cursor cursor = null;
        try
        {
            // Hidden rows are excluded and the newest come first; offset 20 with limit 10 returns
            // the 21st to 30th visible rows.
            String sql = "select * from " + getTableName() + " where " + COLUMN_STATUS + " <> 1"
                    + " order by " + COLUMN_UPDATE_TIME + " desc limit " + limit + " offset " + offset;
            cursor = rawQuery(sql, null);
            // No matching rows gives null, not an empty list.
            if (cursor != null && cursor.getCount() > 0)
            {
                list = new ArrayList<AlreBex>();
                // A fresh cursor sits before the first row, so moveToNext visits every row once.
                while (cursor.moveToNext())
                {
                    AlreBex book = cursorToBook(cursor);
                    list.add(book);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.close(cursor);
        }
        return list;
    }

    /**
     * 查询列表
     */
    public Cursor queryBooksByUpdateTime()
    {
        // The caller owns the returned cursor and must close it; exceptions from the query are not
        // caught here.
        String sql = "select * from " + getTableName() + " where " + COLUMN_STATUS + " <> 1"
                + " order by " + COLUMN_UPDATE_TIME + " desc";
        return rawQuery(sql, null);
    }

    /**
     * 按拼音查询(asc)
     */
    public List<AlreBex> getBooksSortedByPinyin()
    {
        List<AlreBex> list = null;
        Cursor cursor = null;
        try
        {
            // Ascending by the pinyin column, which cursorToBook does not copy back into the book;
            // only pinyinall is read.
            String sql = "select * from " + getTableName() + " where " + COLUMN_STATUS + " <> 1"
                    + " order by " + COLUMN_PINYIN;
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                list = new ArrayList<AlreBex>();
                while (cursor.moveToNext())
                {
                    AlreBex book = cursorToBook(cursor);
                    list.add(book);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.close(cursor);
        }
        return list;
    }

    /**
     * 根据是否购买过排序查询(desc)
     */
    public Cursor queryBooksByPurchase(boolean purchased)
    {
        // purchased selects rows whose ext_txt2, filled from mIsAsset in saveBooks, equals 1 or 0;
        // in SQLite "==" is the same as "=".
        String sql = "select * from " + getTableName() + " where " + COLUMN_STATUS + " <> 1"
                + " and " + COLUMN_EXT_TXT2 + " == " + (purchased ? 1 : 0)
                + " order by " + COLUMN_UPDATE_TIME + " desc";
        return rawQuery(sql, null);
    }

    /**
     * @return 各种排序查询
     */
    @Override
    public Cursor execRawQuery(String sql)
    {
        // Null when the query throws; otherwise the caller must close the returned cursor.
        Cursor cursor = null;
        try
        {
            cursor = rawQuery(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * 转换cursor为booklist
     */
    public static List<AlreBex> cursorToBooks(Cursor cursor)
    {
        List<AlreBex> list = null;
        // Reading starts from the cursor's current position, so a cursor that has already been
        // moved must be reset first; an empty cursor gives null.
        if (cursor != null && cursor.getCount() > 0)
        {
            list = new ArrayList<AlreBex>();
            while (cursor.moveToNext())
            {
                AlreBex book = cursorToBook(cursor);
                list.add(book);
            }
        }
        return list;
    }

    /**
     * 转换cursor为book
     */
    public static AlreBex cursorToBook(Cursor cursor)
    {
        // Status and the pinyin column are not copied into the book.
        AlreBex book = new AlreBex();
        book.mBookId = cursor.getInt(cursor.getColumnIndex(AlreBexDb.COLUMN_BOOK_ID));
        book.mAuthor = cursor.getString(cursor.getColumnIndex(AlreBexDb.COLUMN_AUTHOR));
        book.mLastestCid = cursor.getInt(cursor.getColumnIndex(AlreBexDb.COLUMN_LATEST_CID));
        book.mResType = cursor.getInt(cursor.getColumnIndex(AlreBexDb.COLUMN_TYPE));
        book.mUpdateTime = cursor.getLong(cursor.getColumnIndex(AlreBexDb.COLUMN_UPDATE_TIME));
        book.setBookName(cursor.getString(cursor.getColumnIndex(AlreBexDb.COLUMN_NAME)));
        book.setPinYinAll(cursor.getString(cursor.getColumnIndex(AlreBexDb.COLUMN_PINYIN_ALL)));
        book.mEpubSerial = cursor.getInt(cursor.getColumnIndex(AlreBexDb.COLUMN_EXT_TXT1));
        book.mIsAsset = cursor.getInt(cursor.getColumnIndex(AlreBexDb.COLUMN_EXT_TXT2));
        String path = cursor.getString(cursor.getColumnIndex(AlreBexDb.COLUMN_PATH));
        // 文件不存在时改用分章节epub的路径
        if (book.mResType == 1 && !book.isEpubSerial() && !FILE.isExist(path))
        {
            book.mEpubSerial = 1;
            path = PATH.getSerializedEpubBookDir(book.mBookId) + FILE.getNameNoPostfix(path) + ".zyepub";
        }
        // Runs after the switch above, so a book just moved to .zyepub returns to a whole .epub in
        // PATH.getBookDir when one with the same base name exists, and its serial flag is cleared.
        if (book.isEpubSerial())
        {
            String epubPath = PATH.getBookDir() + FILE.getNameNoPostfix(path) + ".epub";
            if (FILE.isExist(epubPath))
            {
                path = epubPath;
                book.mEpubSerial = 0;
            }
        }
        // Only the returned object gets the resolved path; the stored row is not changed.
        book.setFilePath(path);
        return book;
    }
}
