/*
 * Opens books in the reader: either the text reader activity or, for comic-type books, the cartoon
 * page helper. The id-based entry uses APP's current foreground activity rather than a
 * caller-supplied one. It does nothing when there is no current activity, and after starting the
 * reader it can post the app-lock screen through the current handler. The file-path helpers take
 * an explicit activity or target class and set only a "FilePath" extra. The BookItem entries
 * choose the cartoon or text path by testing the item's download total size field.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.BookOpenHandler;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;

/**
 * NOTE: This class has static methods only.
 */
public class BookReaderNavigator {

    /**
     * Delegates with bookId 0; callers that know the book's id should call openBookReaderById
     * directly.
     */
    public static final void openBookReader(String path, int chapId, boolean isOnlineRead, boolean bookFormer, boolean isFromWeb) {
        openBookReaderById(path, 0, chapId, isOnlineRead, bookFormer, isFromWeb);
    }

    /**
     * The boolean arguments map to extras by position: bookFormer goes to KEY_SHELF_HIDE,
     * isOnlineRead to KEY_ONLINE_READ and isFromWeb to KEY_FROM_WEB. Swapping them compiles but
     * silently changes which flag the reader sees.
     */
    public static final void openBookReaderById(String path, int bookId, int chapId, boolean isOnlineRead, boolean bookFormer, boolean isFromWeb) {
        // With no current activity the whole call is a no-op: no reader opens and no lock screen
        // is started.
        if (APP.getCurrActivity() != null) {
            Intent it = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            it.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, path);
            it.putExtra(Activity_BookBrowser_TXT.KEY_CHAP_INDEX, chapId);
            it.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_ID, bookId);
            it.putExtra(Activity_BookBrowser_TXT.KEY_SHELF_HIDE, bookFormer);
            it.putExtra(Activity_BookBrowser_TXT.KEY_ONLINE_READ, isOnlineRead);
            it.putExtra(Activity_BookBrowser_TXT.KEY_FROM_WEB, isFromWeb);
            APP.startActivity(it);
            // The slide-in animation is skipped when the open type is 1, leaving the default
            // transition.
            if (BookOpenHandler.getOpenType() != 1) {
                Util.overridePendingTransition(APP.getCurrActivity(), com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in, com.vellelor.xincao.kuaidiankanshu.R.anim.anim_none);
            }

            // The lock screen is launched only when three things hold: the app is locked, the lock
            // is enabled in the general config, and the isWeixinOpen flag is set.
            if (APP.appIsLock && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
                if (APP.isWeixinOpen) {
                    // Posting defers the lock activity until the current code returns, so it is
                    // started after the reader start above. The zero animations make it appear
                    // without a slide.
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent it = new Intent(APP.getCurrActivity(), AppLockActivity.class);
                            APP.startActivity(it);
                            Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                        }
                    });
                }
            }
        }
    }

    /**
     * Uses the literal "FilePath" key rather than KEY_FILE_PATH and applies no transition.
     */
    public static final void openTextFileForResult(Activity activity, String filePath, int requestCode) {
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", filePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as openTextFileForResult, except the target class is the caller's choice; that class
     * has to read a "FilePath" extra.
     */
    public static final void openFileForResultWith(Activity activity, String filePath, int requestCode, Class<? extends Activity> clazz) {
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("FilePath", filePath);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final void openTextFile(Activity activity, String filePath) {
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", filePath);
        activity.startActivity(intent);
    }

    /**
     * Uses the current foreground activity as the intent context and starts through APP instead of
     * a caller-supplied activity.
     */
    public static final void openFileWith(String filePath, Class<? extends Activity> clazz) {
        Intent intent = new Intent(APP.getCurrActivity(), clazz);
        intent.putExtra("FilePath", filePath);
        APP.startActivity(intent);
    }

    /**
     * Does nothing when there is no current activity or the item is null.
     */
    public static final void openBookAtChapter(BookItem bookItem, int chapterId) {
        if (APP.getCurrActivity() == null || bookItem == null) {
            return;
        }

        // Cartoon books go to the cartoon page for a result, with the extra arguments 1 and 0.
        // Text books get chapterId as both the chapter index and the open position, started for a
        // result with request code 0.
        if (CartoonUtil.isCartoonResType(bookItem.mDownTotalSize)) {
            CartoonUtil.openCartoonPageForResult(bookItem.mBookID, chapterId, 1, 0);
        } else {
            Intent intent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, bookItem.mFile);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_CHAP_INDEX, chapterId);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_OPEN_POSITION, chapterId);
            APP.getCurrActivity().startActivityForResult(intent, 0);
        }
    }

    /**
     * Cartoon books have their stored read position parsed into two ids for the cartoon page. Text
     * books get the raw read position as both the chapter index and the open position.
     */
    public static void openBookAtPosition(BookItem item) {
        if (APP.getCurrActivity() == null || item == null) {
            return;
        }
        if (CartoonUtil.isCartoonResType(item.mDownTotalSize)) {
            int[] ids = CartoonUtil.parseOpenPosition(item.mReadPosition);
            CartoonUtil.openCartoonPage(item.mBookID, ids[0], ids[1]);
        } else {
            Intent it = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
            it.putExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH, item.mFile);
            it.putExtra(Activity_BookBrowser_TXT.KEY_CHAP_INDEX, item.mReadPosition);
            it.putExtra(Activity_BookBrowser_TXT.KEY_OPEN_POSITION, item.mReadPosition);
            APP.getCurrActivity().startActivityForResult(it, 0);
        }
        // Runs after either branch, so the book opens without any slide animation.
        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
    }
}
