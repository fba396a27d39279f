/*
 * Book entry in a book list, with cover, intro, like count, string flags and per-item UI state.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

public class BeanDetailBook extends AbsBeanDetail {
    public String mIsISBN = "false";

    public String mBookIntruduce;

    public String mBookCoverUrl;

    public int mLikeNumber;

    public String mCanAddShelf = "true";

    public String mReferee;

    public boolean mIsExpanded = false;

    public BookTempState temp = new BookTempState();

    /**
     * Matches "true" ignoring case, while canAddToShelf needs an exact lowercase match. By default
     * a book is not an ISBN book and can be added to the shelf.
     */
    public boolean isISBN() {
        return "true".equalsIgnoreCase(mIsISBN);
    }

    public String getISBNId() {
        // A null mBookId yields the string "null".
        return mBookId + "";
    }

    class BookTempState {
        public String text;

        public boolean checked;
    }

    public boolean canAddToShelf() {
        return "true".equals(mCanAddShelf);
    }
}
