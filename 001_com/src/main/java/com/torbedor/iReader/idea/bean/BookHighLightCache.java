/*
 * Holds one book's highlight list as loaded from the database and hands entries out by id,
 * removing each one as it is taken so the same id is never returned twice.
 */
package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

public class BookHighLightCache {

    private BookItem bookItem;
    private ArrayList<BookHighLight> highLights;

    public BookHighLightCache(BookItem book) {
        bookItem = book;
        reload();
    }

    public void reload() {
        highLights = DBAdapter.getInstance().queryOldHighLightList(bookItem.mID);
    }

    /**
     * Scans the list in order and returns the first entry with this id. Returns null when the list
     * was never loaded or no entry has the id.
     */
    public BookHighLight takeHighLight(long id) {
        if (null != highLights) {
            for (int index = 0; index < highLights.size(); index++) {
                BookHighLight highLight = highLights.get(index);
                if (highLight.id == id) {
                    highLights.remove(index);
                    return highLight;
                }
            }
        } else {
            return null;
        }

        return null;
    }

}
