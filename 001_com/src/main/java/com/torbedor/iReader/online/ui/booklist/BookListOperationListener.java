/*
 * Two-way callback: onSuccess with the list's numeric id, or onError with no detail.
 */
package com.torbedor.iReader.online.ui.booklist;

/**
 * Result of adding books to a book list: the list's id, or an error.
 */
public interface BookListOperationListener {
    void onSuccess(int booklistId);

    void onError();
}
