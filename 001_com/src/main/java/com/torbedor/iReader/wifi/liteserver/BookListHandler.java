/*
 * Answers the book-list request with GetBookList's result, written as JSON.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.wifi.action.GetBookList;

/**
 * 浏览器取已接收的书籍列表：GET /books
 */
public class BookListHandler extends RequestHandler {

    @Override
    public boolean canHandle(String url) {
        // Prefix match, so /books?x=1 also counts.
        return url.startsWith("/books");
    }

    @Override
    public void handle(String url, HttpContext context) throws Exception {
        writeAction(context, new GetBookList().execute(url, context));
    }
}
