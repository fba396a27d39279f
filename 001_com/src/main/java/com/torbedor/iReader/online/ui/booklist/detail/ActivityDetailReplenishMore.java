/*
 * Shows every replenished book of one book list, paged through the load-more base class. Intent
 * extras supply the total, list id, list name and canAdd flag before super.onCreate builds the
 * adapter and requests page 1. Each response is parsed by BookListDetailParser. Its hot and new
 * counts replace totalCount, and its books are appended and counted.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.net.HttpCallback;

import org.json.JSONObject;

/**
 * 点击'补充图书列表...' 显示所有补充的图书
 */

public class ActivityDetailReplenishMore extends AbsActivityDetailLoadMore {
    private String canAdd;
    private String bookListName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, because that call creates the adapter and issues
        // the first requestPage, and both use these fields.
        Intent intent = getIntent();
        totalCount = intent.getIntExtra("totalCount", 0);
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseDetailAdapter createAdapter() {
        return new BookListReplenishCoverAdapter(this, null, bookListId, bookListName, canAdd);
    }

    @Override
    protected void handleResponse (Object arg){
        if (arg != null) {
            String str = (String) arg;
            try {
                JSONObject json = new JSONObject(str);
                String msg = json.getString("msg");
                // When msg does not match the compared literal, or parsing throws, nothing is
                // appended and hasMore stays false, so no further page is requested.
                if ("".equalsIgnoreCase(msg)) {
                    ReplenishBookList bean = BookListDetailParser.parseReplenishBookList(json.getJSONObject("body"));
                    // The server counts override the total from the intent; for example, 4 hot and
                    // 9 new give 13.
                    totalCount = bean.mHotCount + bean.mNewCount;
                    ((BookListReplenishCoverAdapter)adapter).setHotCount(bean.mHotCount);
                    if (bean.mBooks != null) {
                        showData(bean.mBooks);
                        addLoadedCount(bean.mBooks.size());
                    }
                }
            }
            catch (Exception e) {

            }
        }
    }

    @Override
    protected void requestPage (int page, HttpCallback requestHttpListener){
        // A new requester is created for every page.
        BookListRequester requester = new BookListRequester();
        requester.getReplenishBooksMoreWithUserName(bookListId, page, requestHttpListener);
    }

    @Override
    protected void setLayout () {
        setContentView(R.layout.booklist_detail_books_more);
    }

    @Override
    public void assembleToolbar () {

        mToolbar.setTitle(APP.getString(R.string.booklist_detail_replenish));
    }
}
