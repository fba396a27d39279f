/*
 * Keeps page bookmarks in a local SQLite table, keyed by file identity and page index, through one
 * lazily created helper. Rows are inserted from Bookmark objects and read back by readBookmark,
 * which turns the cursor's current row into a Bookmark. The file can also delete a book's
 * annotation-drawing directory on a background thread. It can reset the reader's status columns in
 * a separate status table.
 */
package com.torbedor.iReader.PDF.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class BookmarkDatabase extends SQLiteOpenHelper {

	/**
	 * Table and column names that resetStatus writes to.
	 */
	public static final String COLUMN_STATUS_TABLE = "status";
	public static final String COLUMN_FORMAT_FLIP = "formatflip";
	public static final String COLUMN_REFLOW_FLIP = "reflowflip";
	public static final String COLUMN_IS_PORTRAIT = "isportrait"; // Save the screen state of the pdf file
	
	public static final int PORTRAIT_FALSE = 0;
	public static final int REFLOW_ON = 1;
	
	public static final int FLIP_MODE_NONE = 0;
	public static final int FLIP_MODE_PAGE = 1;
	public static final int FLIP_MODE_SLIDE = 2;
	public static final int FLIP_MODE_COVER = 3;
	public static final int FLIP_MODE_CURL = 4;

	private static BookmarkDatabase instance;
	
	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two racing threads from both constructing it.
	 */
	public static BookmarkDatabase getInstance() {
		if (instance == null) {
			synchronized (BookmarkDatabase.class) {
				if (instance == null)
					instance = new BookmarkDatabase(APP.getAppContext());
			}
		}

		return instance;
	}

	public class BookmarkSchema {

		public static final String DATABASE_NAME = "db_local_bookmarks";

		static final int DATABASE_VERSION = 1;

		/**
		 * "if not exists" keeps onCreate harmless when the table is already present.
		 */
		static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists t_local_bookmarks (_id integer primary key autoincrement, fileidentity text, pageindex integer, addedtime integer, extfield text);";

		static final String TABLE_NAME = "t_local_bookmarks";

		static final String COLUMN_ADDED_TIME = "addedtime";

		static final String COLUMN_TAG = "tag";

		static final String COLUMN_FILE_IDENTITY = "fileidentity";

		static final String COLUMN_PAGE_INDEX = "pageindex";

		static final String COLUMN_EXT_FIELD = "extfield";
	}

	private BookmarkDatabase(Context context) {
		super(context, BookmarkSchema.DATABASE_NAME, null,
				BookmarkSchema.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BookmarkSchema.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * An empty override replaces SQLiteOpenHelper's default, which throws when the version goes
	 * down.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void onDowngrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * Returns an open cursor over every column, newest first; the caller must close it.
	 */
	public Cursor queryBookmarks(final String identity) {
		SQLiteDatabase db = super.getWritableDatabase();
		return db.query(BookmarkSchema.TABLE_NAME, null,
				BookmarkSchema.COLUMN_FILE_IDENTITY + "=?",
				new String[] { identity }, null, null,
				BookmarkSchema.COLUMN_ADDED_TIME + " desc");
	}

	/**
	 * Returns null both when no row matches and when reading fails; if a page has duplicate rows,
	 * only the first row returned is used.
	 */
	public synchronized Bookmark findBookmark(final String identity,
			final int pageIndex) {
		SQLiteDatabase db = super.getWritableDatabase();
		Cursor cursor = db.query(BookmarkSchema.TABLE_NAME, null,
				BookmarkSchema.COLUMN_FILE_IDENTITY + "=? and "
						+ BookmarkSchema.COLUMN_PAGE_INDEX + "=?",
				new String[] { identity, pageIndex + "" }, null, null, null);
		try {
			if (cursor.getCount() == 0)
				return null;

			cursor.moveToFirst();
			return readBookmark(cursor);
		} catch (Exception e) {
			LOG.E("spy", e.toString());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Always inserts a new row without checking for an existing one; duplicates for one page are
	 * removed together by deleteBookmark.
	 */
	public synchronized void insertBookmark(final Bookmark record) {
		SQLiteDatabase db = super.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(BookmarkSchema.COLUMN_ADDED_TIME, record.getAddedTime());
		cv.put(BookmarkSchema.COLUMN_FILE_IDENTITY, record.getFileIdentity());
		cv.put(BookmarkSchema.COLUMN_PAGE_INDEX, record.getPageIndex());
		db.insert(BookmarkSchema.TABLE_NAME, null, cv);
	}

	/**
	 * Finds columns by name, so it works on cursors from either query; the cursor must already be
	 * positioned on a row.
	 */
	public synchronized Bookmark readBookmark(Cursor cursor) {
		Bookmark record = new Bookmark();
		int columnAddedTimeIndex = cursor
				.getColumnIndex(BookmarkSchema.COLUMN_ADDED_TIME);
		int ColumnFileIdentity = cursor
				.getColumnIndex(BookmarkSchema.COLUMN_FILE_IDENTITY);
		int ColumnPageIndex = cursor
				.getColumnIndex(BookmarkSchema.COLUMN_PAGE_INDEX);
		long addedTime = cursor.getLong(columnAddedTimeIndex);
		String fileIdentity = cursor.getString(ColumnFileIdentity);
		int pageIndex = cursor.getInt(ColumnPageIndex);
		record.setAddedTime(addedTime);
		record.setFileIdentity(fileIdentity);
		record.setPageIndex(pageIndex);
		return record;
	}

	/**
	 * Matches on identity and page only, not on addedTime, so every row for that page is deleted.
	 */
	public synchronized void deleteBookmark(final Bookmark record) {
		SQLiteDatabase db = super.getWritableDatabase();
		db.delete(BookmarkSchema.TABLE_NAME, BookmarkSchema.COLUMN_FILE_IDENTITY
				+ "=? and " + BookmarkSchema.COLUMN_PAGE_INDEX + "=?",
				new String[] { record.getFileIdentity(),
						record.getPageIndex() + "" });
	}

	/**
	 * path is compared with the fileidentity column, so it must be the same string that was stored
	 * at insert time.
	 */
	public synchronized void deleteBookmarksByFile(String path) {
		SQLiteDatabase db = super.getWritableDatabase();
		db.delete(BookmarkSchema.TABLE_NAME, BookmarkSchema.COLUMN_FILE_IDENTITY
				+ "=?", new String[] { path });
	}
	
	/**
	 * Starts a new thread and returns at once; any exception inside it is only printed, never
	 * reported to the caller.
	 */
	public void deleteAnnotationDrawings(final String path){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					String fileName = new File(path).getName();
					// Example: a path ending in "《Book》.PDF" gives "book", which is then compared
					// with directory names.
					fileName = fileName.toLowerCase().replace("《", "").replace("》", "").replace(".pdf", "");
					File objFile = new File(PATH.getAnnotationDrawingDataBaseDir());
					File[] files = objFile.listFiles();  
					
					// Every directory whose name matches is deleted, not just the first one.
					for (File file : files) {
						// Figuring out the directory of book
						if(file.isDirectory() && file.getName().toLowerCase().equals(fileName))
							FILE.deleteDirectory(file);
					}  

				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	public synchronized void deleteAllBookmarks() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.delete(BookmarkSchema.TABLE_NAME, null, null);
	}
	
	/**
	 * With a null where clause, the update writes the defaults to every row of the status table:
	 * not portrait (0), cover flip (3) and reflow on (1). It returns true only if at least one row
	 * changed; i stays 0 if update throws, which gives false.
	 */
	public boolean resetStatus(){
		ContentValues values = new ContentValues();
		values.put(COLUMN_IS_PORTRAIT, (PORTRAIT_FALSE));
		values.put(COLUMN_FORMAT_FLIP, (FLIP_MODE_COVER));
		values.put(COLUMN_REFLOW_FLIP, REFLOW_ON);
		int i = 0;
		try {
			i = getWritableDatabase().update(COLUMN_STATUS_TABLE, values, null, null);
		}catch (Exception e){
			e.printStackTrace();
		}

		if (i > 0) {
			return true;
		} else {
			return false;
		}
	}

}
