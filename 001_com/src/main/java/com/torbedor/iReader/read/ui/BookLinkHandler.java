/*
 * Every open method funnels into openLink, which sends http and https addresses to the web page
 * and any other scheme to the URL router. openUrl, openAdLink and openGiftLink only build the
 * address first. Advert and gift links pass the book set by setBook.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BaseBook;

/**
 * Opens the links of a book page: web addresses in the app's web page, other addresses through
 * the URL router; an advert link carries its target after its scheme, a gift link opens the
 * chapter gift page.
 */
public class BookLinkHandler {
    private BaseBook mBook;
    private String mTailAdId;

    public void setBook(BaseBook book) {
        mBook = book;
    }

    /** The advert shown on the current chapter's tail page. */
    public void setTailAdId(String adId) {
        mTailAdId = adId;
    }

    public void openLink(Activity activity, BaseBook book, String url) {
        // A null activity or an empty address is ignored.
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The scheme check is case sensitive, so an upper-case scheme goes to the router.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            WebNavigator.openWebPageImmediate(activity, url, false, false);
        } else {
            UrlRouter.openUrl(activity, url, null);
        }
    }

    /** An order or fee page of the book. */
    public void openUrl(Activity activity, BaseBook book, String url) {
        openLink(activity, book, URL.appendURLParam(url));
    }

    /** "iReaderChapAdv://" followed by the advert's address. */
    public void openAdLink(Activity activity, String url) {
        int i = url.indexOf("://");
        openLink(activity, mBook, Uri.decode(url.substring(i + 3)));
    }

    public void openGiftLink(Activity activity, String url, int bookId, String bookName, int chapIndex) {
        // chapIndex is 0-based and cid is 1-based, so index 4 gives cid=5; the name is encoded so
        // spaces or an ampersand cannot break the query.
        openLink(activity, mBook, URL.URL_CHAP_GIFT + "bid=" + bookId + "&cid=" + (chapIndex + 1) + "&bname=" + Uri.encode(bookName));
    }
}
