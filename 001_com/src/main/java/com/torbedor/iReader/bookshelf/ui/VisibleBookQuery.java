/*
 * Returns a DBAdapter cursor over book rows whose shelfhide column differs from 1, passing null
 * for the other two query arguments.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class VisibleBookQuery {

    public Cursor queryVisibleBooks() {
        StringBuilder sbSelection = new StringBuilder();
        sbSelection.append("shelfhide<>1");
        return DBAdapter.getInstance().queryBooks(sbSelection.toString(), null, null);
    }

}
