/*
 * Opens either a book list's detail page or a store web page, both on the cover fragment manager
 * that ActivityOnlineBase sets up. The launch extras are copied first, so flags can be added
 * without touching the intent.
 */
package com.torbedor.iReader.online.ui;

import android.os.Bundle;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

/**
 * A store page opened from the app (WebNavigator): extra "closeback" closes the page on back; with
 * extra "bookListId" the page is that book list's detail.
 */
public class ActivityOnline extends ActivityOnlineBase {

    /**
     * Set when the next page shown must not keep the history before it; the web view clears it.
     */
    public static boolean needClearHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getLaunchArgs();
        // Copies closeback into isClose, false when it is absent, which is the key under which the
        // choice reaches the page.
        args.putBoolean("isClose", args.getBoolean("closeback", false));
        if (args.containsKey("bookListId")) {
            // A book list (BookListNavigator): its detail page rather than a web page.
            setContentView(new WrapNoSaveStateFrameLayout(this));
            BookListDetailFragment page = new BookListDetailFragment();
            page.setArguments(args);
            getCoverFragmentManager().startFragment(page);
            // Returning here keeps a web page from also being started over the detail page.
            return;
        }
        showWebPage(args);
    }
}
