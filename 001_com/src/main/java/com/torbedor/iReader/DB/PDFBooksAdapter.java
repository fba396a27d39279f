/*
 * One shared adapter that checks for and adds PDF books through DBAdapter, keyed by file path.
 */
package com.torbedor.iReader.DB;

import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Book_PDF;

/**
 * 书架上的 PDF 书：与其他书同在 booklist 表，类型为 12，以文件路径为标识
 */
public class PDFBooksAdapter {
    private static final PDFBooksAdapter instance = new PDFBooksAdapter();

    public static PDFBooksAdapter getInstance() {
        return instance;
    }

    public boolean isFileIdentityExist(String path) {
        return DBAdapter.getInstance().queryBook(path) != null;
    }

    /** 把 PDF 文件加入书架 */
    public Book_PDF addBookToLocalBookStore(String path, boolean isImportDir) {
        // The path is wrapped in a BookItem and converted to Book_PDF and back; that converted
        // item is what insertBook stores, and the id it returns goes into item.mID.
        BookItem item = new BookItem(path);
        Book_PDF book = Book_PDF.convertFrom(path, item);
        item = book.toBookItem();
        item.mID = DBAdapter.getInstance().insertBook(item);
        return book;
    }
}
