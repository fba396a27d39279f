/*
 * Opens the book-list screens: the online list page (plain or for a result), the edit page and the
 * replenish-more page. Each method builds an explicit intent for its screen and puts the book-list
 * id under "bookListId", plus whatever name, count or canAdd values that screen needs. It then
 * starts the screen and applies the push-left slide animation on the calling activity.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailReplenishMore;
import com.torbedor.iReader.tools.Util;

/**
 * NOTE: This class has static methods only.
 */
public class BookListNavigator {

    /**
     * Plain start, so no result returns to the caller; openOnlineBookListForResult sends the same
     * intent for a result.
     */
    public static void openOnlineBookList(Activity fromActivity, String bookListId) {
        Intent intent = new Intent(fromActivity, ActivityOnline.class);
        intent.putExtra("bookListId", bookListId);
        fromActivity.startActivity(intent);
        Util.overridePendingTransition(fromActivity, com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

    /**
     * Same intent as openOnlineBookList, but started under request code 4353, which the caller's
     * onActivityResult must check.
     */
    public static void openOnlineBookListForResult(Activity fromActivity, String bookListId) {
        Intent intent = new Intent(fromActivity, ActivityOnline.class);
        intent.putExtra("bookListId", bookListId);
        fromActivity.startActivityForResult(intent, 4353);
        Util.overridePendingTransition(fromActivity, com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

    /**
     * Uses request code 4354, which differs from 4353 and from the comment list's 4355, so one
     * caller can tell which of these screens returned.
     */
    public static void openBookListEdit(Activity fromActivity, String bookListId, String bookListName) {
        Intent intent = new Intent(fromActivity, ActivityDetailEdit.class);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("bookListName", bookListName);
        fromActivity.startActivityForResult(intent, 4354);
        Util.overridePendingTransition(fromActivity, com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

    /**
     * The count parameter is stored under the key "totalCount", not "bookCount", so anything
     * reading this intent must use that key.
     */
    public static void openBookListReplenishMore(Activity fromActivity, int bookCount,
            String bookListId, String bookListName, String canAdd) {
        Intent intent = new Intent(fromActivity, ActivityDetailReplenishMore.class);
        intent.putExtra("totalCount", bookCount);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("bookListName", bookListName);
        intent.putExtra("canAdd", canAdd);
        fromActivity.startActivity(intent);
        Util.overridePendingTransition(fromActivity, com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

}
