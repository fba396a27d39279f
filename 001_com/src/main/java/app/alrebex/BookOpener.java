/*
 * Opens a shelf book in a reader screen chosen by the book's runtime type. Notebook beans go to
 * the notebook browser, and AlreBex books go either to the cartoon page or to the text browser.
 * Every path casts the context to ActivityBase, so callers must pass such an activity, and each
 * path also sets a 0,0 transition. After an AlreBex book opens, the free-limit remaining time is
 * shown; if that returns false and the book is not a cartoon, a temp-asset countdown is tried
 * instead.
 */
package app.alrebex;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.cloud3.vo.AlreBexBase;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

/**
 * 打开书籍工具类
 */
public class BookOpener {

    /**
     * Any other AlreBexBase subtype fails both checks, so nothing opens.
     */
    public static void open(AlreBexBase book, Context context, int requstCode){
        if(book instanceof CloudNotebookBean){
            openNotebook((CloudNotebookBean) book, context, requstCode);
        }else if(book instanceof AlreBex){
            openAlreBex((AlreBex)book, context, requstCode);
        }
    }

    public static void openNotebook(CloudNotebookBean book, Context context, int requestCode){
        ActivityBookBrowserNotebook.start((ActivityBase) context, book.getFilePath());
        Util.overridePendingTransition((ActivityBase) context, 0, 0);
    }

    public static void openAlreBex(AlreBex book, Context context, int requestCode){
        if(CartoonUtil.isCartoonType(book.mResType)){
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.mBookId);
            if (bookItem != null) {
                // A saved read position is parsed into two ints that fill the position arguments.
                // With no DB row, the book opens at mLastestCid with 1 as the second argument.
                int[] pos = CartoonUtil.parseOpenPosition(bookItem.mReadPosition);
                CartoonUtil.openCartoonPageForResult(book.mBookId, pos[0], pos[1], requestCode);
            } else {
                CartoonUtil.openCartoonPageForResult(book.mBookId, book.mLastestCid, 1, requestCode);
            }
        }else{
            // Non-cartoon books get their file path under the FilePath extra, and the result
            // returns to the calling activity with requestCode.
            Intent intent = new Intent(context, Activity_BookBrowser_TXT.class);
            intent.putExtra("FilePath", book.getFilePath());
            ((ActivityBase)context).startActivityForResult(intent, requestCode);
        }

        Util.overridePendingTransition((ActivityBase)context, 0, 0);

        boolean ret = false;
        if ((ret = FreeLimitManager.getInstance().showRemainingTime(String.valueOf(book.mBookId))) == false && !CartoonUtil.isCartoonType(book.mResType)) {
            TempAssetManager.getInstance().showCountdownIfActive(String.valueOf(book.mBookId));
        }
    }

}
