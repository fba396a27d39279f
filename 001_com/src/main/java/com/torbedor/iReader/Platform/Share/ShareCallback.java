/*
 * ShareStatus subclass used by the shelf and the book lists. shareBook records which book is
 * shared and from where, then asks Share to share it.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * The share status listener of the shelf and book-list shares; it can also start the share of
 * one book.
 */
public class ShareCallback extends ShareStatus {

    public void shareBook(BookItem item, Activity activity, String pos) {
        // shareType and shareFrom are inherited from ShareStatus, and both are set before the
        // share starts.
        shareType = item.mBookID;
        shareFrom = pos;
        Share.getInstance().shareBook(activity, String.valueOf(item.mBookID), "", ShareUtil.getBookType(item), pos, null);
    }
}
