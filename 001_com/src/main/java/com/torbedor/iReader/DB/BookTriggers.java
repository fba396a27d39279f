/*
 * Builds and installs two SQLite triggers on the booklist table: after a booklist row is deleted,
 * every marklist row with that markbookid and every highlight row with that bookid is deleted too.
 * createTriggers runs both statements on the database it is given, and IF NOT EXISTS lets a repeat
 * call leave existing triggers alone.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;

public final class BookTriggers {

	private static BookTriggers instance;
	private static String MARK_TRIGGER_NAME = "BookMarkTrigger";
	private static String HIGHLIGHT_TRIGGER_NAME = "BookHightTrigger";
	private static String HIGHLIGHT_EXT_TRIGGER_NAME = "BookHightEXTTrigger";

    public static String CREATE_MARK_TRIGGER_SQL = "CREATE TRIGGER IF NOT EXISTS " + MARK_TRIGGER_NAME
            + " AFTER DELETE ON booklist FOR EACH ROW  BEGIN DELETE FROM marklist WHERE markbookid= old.id ; END";

    public static String CREATE_HIGHLIGHT_TRIGGER_SQL = "CREATE TRIGGER IF NOT EXISTS " + HIGHLIGHT_TRIGGER_NAME
            + " AFTER DELETE ON booklist FOR EACH ROW  BEGIN DELETE FROM highlight WHERE bookid= old.id ; END";

	private BookTriggers() {
	}

	public static BookTriggers getInstance() {
		if (instance == null) {
			instance = new BookTriggers();
		}
		return instance;
	}

	/**
	 * IReaderDbHelper.onCreate calls this after booklist has been created, because both triggers
	 * attach to that table.
	 */
	public void createTriggers(SQLiteDatabase db) {
        db.execSQL(CREATE_HIGHLIGHT_TRIGGER_SQL);
        db.execSQL(CREATE_MARK_TRIGGER_SQL);
	}

	public void upgradeTriggers(SQLiteDatabase db) {
	}
}
