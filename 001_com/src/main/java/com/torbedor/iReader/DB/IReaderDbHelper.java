/*
 * Opens the main iReader.db at schema version 10 through one lazily created helper. When the file
 * is first created, onCreate builds every table from SQL supplied by DBAdapter and several DAO
 * classes and installs the booklist delete triggers. It then copies books from a legacy database
 * file named iReader into booklist. An upgrade only calls BookTriggers.upgradeTriggers, and a
 * downgrade does nothing. The migration skips flagged legacy rows, prefixes each path with the
 * storage root when that file exists, maps the old type code to a new one, and inserts the row.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.channel.db.ChannelDao;
import app.idea.ParagraphIdeaDao;
import app.idea.PercentIdeaDao;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.logic.DownloadTaskDao;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;

public class IReaderDbHelper extends SQLiteOpenHelper {

    private static IReaderDbHelper instance = null;

    private IReaderDbHelper() {
        super(IreaderApplication.getInstance(), "iReader.db", null, 10);
    }

    /**
     * The locked second null check makes concurrent first calls share one helper.
     */
    public static IReaderDbHelper getInstance() {
        if (instance == null) {
            synchronized (IReaderDbHelper.class) {
                if (instance == null) {
                    instance = new IReaderDbHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DBAdapter.getSQLCreateBookList());
        sqLiteDatabase.execSQL(DBAdapter.getSQLCreateMarkList());
        sqLiteDatabase.execSQL(DBAdapter.getSQLCreateHighLightList());
        sqLiteDatabase.execSQL(DBAdapter.getSQLCreateDownloadList());
        sqLiteDatabase.execSQL(DBAdapter.getSQLCreateHistoryList());
        sqLiteDatabase.execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
        sqLiteDatabase.execSQL(DBAdapter.getInstance().getSQLCreateTxtUploadTable());
        sqLiteDatabase.execSQL(ParagraphIdeaDao.getInstance().getCreateTableSql());
        sqLiteDatabase.execSQL(PercentIdeaDao.getInstance().getCreateTableSql());
        sqLiteDatabase.execSQL(ChannelDao.getInstance().getCreateTableSql());
        sqLiteDatabase.execSQL(DownloadTaskDao.getInstance().getCreateTableSql());
        // Triggers are added after booklist, marklist and highlight exist, since they are attached
        // to booklist and delete from the other two.
        BookTriggers.getInstance().createTriggers(sqLiteDatabase);
        // Migration runs last and only from onCreate, so legacy books are copied once, when
        // iReader.db is first created.
        migrateOldBooks(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        BookTriggers.getInstance().upgradeTriggers(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    // Copies the book list of the legacy "iReader" database into the new booklist table
    private synchronized void migrateOldBooks(SQLiteDatabase db) {
        // The legacy file sits in the app database directory under the bare name iReader; nothing
        // happens if it is absent.
        String old = PATH.getDataBaseDir() + "iReader";
        if (FILE.isExist(old)) {
            SQLiteDatabase odb = null;
            Cursor cursor = null;
            try {
                // Opened read-only, so the legacy data is left unchanged.
                odb = SQLiteDatabase.openDatabase(old, null, SQLiteDatabase.OPEN_READONLY);
                cursor = odb.query("booklist", null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    BookItem book = new BookItem();
                    book.mName = cursor.getString(cursor.getColumnIndex("name"));
                    book.mFile = cursor.getString(cursor.getColumnIndex("path"));
                    book.mCharset = cursor.getString(cursor.getColumnIndex("charset"));
                    book.mCoverPath = cursor.getString(cursor.getColumnIndex("cover"));
                    book.mReadPosition = cursor.getString(cursor.getColumnIndex("last_page"));
                    book.mReadTime = cursor.getLong(cursor.getColumnIndex("last_date"));

                    // getColumnIndex returns -1 when a legacy table lacks long_data3; such rows
                    // are never skipped here.
                    if (cursor.getColumnIndex("long_data3") != -1) {
                        boolean has = cursor.isNull(cursor.getColumnIndex("long_data3")) ? false : true;
                        int deleteable = cursor.getInt(cursor.getColumnIndex("long_data3"));
                        // A non-null, non-zero long_data3 skips the row, e.g. 1 is skipped while
                        // null or 0 is kept.
                        if (has && deleteable != 0) {
                            continue;
                        }
                    }

                    fixBookPath(book);
                    // Maps legacy type codes to new ones: 2 to 1, 1 to 3, 10 to 5, 4 to 2, 12 to
                    // 8, 15 to 10 and 14 to 9. Any other code is not migrated.
                    switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                        case 2:
                            book.mType = 1;
                            insertBook(db, book);
                            break;
                        case 1:
                            book.mType = 3;
                            // Books of legacy type 1 start without a read position.
                            book.mReadPosition = "";
                            insertBook(db, book);
                            break;
                        case 10:
                            book.mType = 5;
                            insertBook(db, book);
                            break;
                        case 4:
                            book.mType = 2;
                            insertBook(db, book);
                            break;
                        case 12:
                            book.mType = 8;
                            insertBook(db, book);
                            break;
                        case 15:
                            book.mType = 10;
                            // Types 15 and 14 also keep the legacy last_page_title as the read
                            // summary.
                            book.mReadSumary = cursor.getString(cursor.getColumnIndex("last_page_title"));
                            insertBook(db, book);
                            break;
                        case 14:
                            book.mType = 9;
                            book.mReadSumary = cursor.getString(cursor.getColumnIndex("last_page_title"));
                            insertBook(db, book);
                            break;
                        default:
                            // ignore other book
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Util.close(cursor);
            }
        }
    }

    /**
     * Writes one booklist row; fields the migration did not set take the values of a new BookItem.
     */
    private synchronized void insertBook(SQLiteDatabase db, BookItem book) {
        ContentValues v = new ContentValues();
        v.put("name", book.mName);
        v.put("path", book.mFile);
        v.put("type", book.mType);
        v.put("coverpath", book.mCoverPath);
        v.put("coverusedef", book.mIsUserDefCover);
        v.put("charset", book.mCharset);
        v.put("pinyin", book.mPinYin);
        v.put("readposition", book.mReadPosition);
        v.put("readpercent", book.mReadPercent);
        v.put("readlasttime", book.mReadTime);
        // Legacy books carry no total read time, so readtotaltime starts at zero.
        v.put("readtotaltime", 0L);
        v.put("readsummary", book.mReadSumary);
        v.put("readzoom", book.mReadZoom);
        v.put("readoffsetx", book.mReadOffsetX);
        v.put("readoffsety", book.mReadOffsetY);
        v.put("author", book.mAuthor);
        v.put("bookid", book.mBookID);
        v.put("isbn", book.mISBN);
        v.put("pubisher", book.mPublisher);
        v.put("publishdate", book.mDRMToken);
        v.put("class", book.mClass);
        v.put("tags", book.mTags);
        v.put("downstatus", book.mDownStatus);
        v.put("downtotalsize", book.mDownTotalSize);
        v.put("downurl", book.mDownUrl);
        v.put("shelfcandel", book.mIsDeleteable);
        v.put("shelfweight", book.mShelfOrderWeight);
        v.put("shelfhide", book.mShelfHide);
        v.put("newchapcount", book.mNewChapCount);
        v.put("autoorder", book.mAutoOrder);
        db.insert("booklist", null, v);
    }

    /**
     * Takes the external storage root up to its second slash and prefixes it to the stored path,
     * keeping the result only if that file exists. Example: storage path /storage/emulated/0 gives
     * root /storage, so /emulated/0/book.txt becomes /storage/emulated/0/book.txt. A root with no
     * second slash makes substring throw, which is caught and leaves the path unchanged.
     */
    private synchronized void fixBookPath(BookItem book) {
        try {
            if (book != null) {
                String fullPath = book.mFile;
                String root = StorageUtil.getSdcardPath();
                root = root.substring(0, root.indexOf("/", 1));
                if (root == null || root.equals(""))
                    root = "";
                String path = root + fullPath;
                File file = new File(path);
                if (file.exists())
                    book.mFile = path;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
