/*
 * Binds a presenter to the book-list detail fragment, adding nothing to the base fragment
 * presenter.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;

public class BookListDetailPresenter extends FragmentPresenter<BookListDetailFragment> {
    public BookListDetailPresenter(BookListDetailFragment view) {
        super(view);
    }
}
