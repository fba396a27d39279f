/*
 * Clears the new-chapter count of one bookshelf entry by setting newchapcount to 0 on the booklist
 * row with a matching id. An unknown id updates no row.
 */
package com.torbedor.iReader.online;

import android.content.ContentValues;

import com.torbedor.iReader.DB.DBAdapter;

/**
 * Marks a book's new chapters as seen once the book is opened.
 */
public class OnlineBookStatus {

    private static final OnlineBookStatus INSTANCE = new OnlineBookStatus();

    public static OnlineBookStatus getInstance() {
        return INSTANCE;
    }

    public void updateStatus(long bookItemId) {
        ContentValues values = new ContentValues();
        values.put("newchapcount", 0);
        DBAdapter.getInstance().update("booklist", values, "id=?", new String[]{String.valueOf(bookItemId)});
    }
}
