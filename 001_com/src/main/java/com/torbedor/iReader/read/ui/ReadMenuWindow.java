/*
 * Keeps the page view, an optional highlighter, the layout core and the book so the read menu can
 * slide the page back and redraw it. Nothing is read from the Activity argument.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BaseBook;

/**
 * The read menu's hold on the page: the page is shifted while the menu covers it, and redrawn with
 * the book's bookmarks when the menu changes them.
 */
public class ReadMenuWindow {
    private final View mBookView;
    private final HighLighter mHighLighter;
    private final LayoutCore mCore;
    private final BaseBook mBook;

    public ReadMenuWindow(Activity activity, View bookView, HighLighter highLighter, LayoutCore core, BaseBook book) {
        mBookView = bookView;
        mHighLighter = highLighter;
        mCore = core;
        mBook = book;
    }

    /** Moves the page back in place over duration tenths of a second. */
    public void resetTranslation(int duration) {
        // The duration is in tenths of a second and the factor 100L makes it milliseconds, so 3
        // gives a 300 ms slide back to translation 0.
        mBookView.animate().translationY(0).setDuration(duration * 100L).start();
    }

    public void refresh() {
        // The highlighter is optional. When it is set, it takes the book's current bookmarks
        // before the page is redrawn, so the redraw already shows them.
        if (mHighLighter != null) {
            mHighLighter.setBookMarks(mBook.getBookMarks());
        }
        mCore.onRefreshPage(true);
    }
}
