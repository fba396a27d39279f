/*
 * Static helpers for the book-list screens: a JSON payload builder, a date trimmer, navigation to
 * book and ISBN detail pages, a network check with a toast, a comment-ownership test and a joiner
 * for supplementary book names. The open methods build a URL from a fixed prefix plus an id. They
 * route it through UrlRouter when the current activity is an ActivityBase, otherwise through
 * WebNavigator. No method holds state; each reads only its arguments and app-wide singletons.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.UrlRouter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListUtils {

    public static final int MESSAGE_31200 = 31200;
    public static final int MESSAGE_31201 = 31201;
    public static final int MESSAGE_31202 = 31202;
    public static final int MESSAGE_31203 = 31203;
    public static final int MESSAGE_31204 = 31204;
    public static final int MESSAGE_31205 = 31205;
    public static final int MESSAGE_31206 = 31206;
    public static final int MESSAGE_31207 = 31207;
    public static final int MESSAGE_31213 = 31213;
    public static final int MESSAGE_31214 = 31214;
    public static final int MESSAGE_31215 = 31215;
    public static final int MESSAGE_31216 = 31216;
    public static final int MESSAGE_31217 = 31217;
    public static final int MESSAGE_31218 = 31218;
    public static final int MESSAGE_31219 = 31219;
    public static final int MESSAGE_31220 = 31220;

    public static JSONObject buildBookListJson(String title, String description, String url, String coverImg) {
        // Defaults the attract block to type "activity" and pos "bookshop".
        return buildBookListJson(title, description, url, coverImg, "activity", "bookshop");
    }

    public static JSONObject buildBookListJson(String title, String description, String url, String coverImg, String type, String pos) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            JSONObject attract = new JSONObject();
            JSONObject attr = new JSONObject();
            attract.put("type", type);
            attract.put("pos", pos);
            attract.put("attr", attr);
            // attr is placed in attract before sub_type is filled in. Since the same instance is
            // stored, the later put still shows up in the result.
            attr.put("sub_type", "booklist");
            data.put("title", title);
            data.put("summary", description);
            data.put("url", url);
            data.put("picUrl", coverImg);
            data.put("shareType", "none");
            data.put("Speaker", "");
            data.put("isEdit", false);
            data.put("attract", attract);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the partly filled object is returned rather than null, because data
        // is created before any put.
        return data;
    }

    public static String formatDate(String fromDate) {
        String res = fromDate;
        // hh is the 12-hour field. Parsing and formatting both use the default time zone, so only
        // the time part is dropped.
        String formatType = "yyyy-MM-dd hh:mm:ss";
        SimpleDateFormat sdfInput = new SimpleDateFormat(formatType);
        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdfInput.parse(fromDate);
            res = sdfOutput.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * @param bookListId 书单ID
     */
    public static void openBookDetail1(String bookListId) {
        // The three openBookDetail variants differ only in URL prefix. The id is appended as is,
        // with no appendURLParam step, unlike the openIsbnBook methods.
        String url = URL.URL_BOOK_ONLINE_DETAIL1 + bookListId;
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            WebNavigator.openUrlWithRightStr(url, "");
        }
    }

    /**
     * @param bookListId 书单ID
     */
    public static void openBookDetail2(String bookListId) {
        String url = URL.URL_BOOK_ONLINE_DETAIL2 + bookListId;
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            WebNavigator.openUrlWithRightStr(url, "");
        }
    }

    /**
     * @param bookListId 书单ID
     */
    public static void openBookDetail0(String bookListId) {
        String url = URL.URL_BOOK_ONLINE_DETAIL0 + bookListId;
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            WebNavigator.openUrlWithRightStr(url, "");
        }
    }

    //书单详情页(补齐)
    public static void openIsbnBook0(String ISBN) {
        String url = URL.URL_BOOKLIST_ISBN_BOOK0 + ISBN;
        // appendURLParam runs after the ISBN is concatenated, so its parameters come after the
        // ISBN in the final URL.
        url = URL.appendURLParam(url);
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            WebNavigator.openUrlWithRightStr(url, "");
        }
    }

    //书单详情页(补齐)
    public static void openIsbnBook1(String ISBN) {
        String url = URL.URL_BOOKLIST_ISBN_BOOK1 + ISBN;
        url = URL.appendURLParam(url);
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            WebNavigator.openUrlWithRightStr(url, "");
        }
    }

    //书单详情页(补齐)
    public static void openIsbnBook2(String ISBN) {
        String url = URL.URL_BOOKLIST_ISBN_BOOK2 + ISBN;
        url = URL.appendURLParam(url);
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            UrlRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            WebNavigator.openUrlWithRightStr(url, "");
        }
    }

    /**
     * 网络不可用
     *
     * @return
     */
    public static boolean isNetworkUnavailable() {
        // Returns true when there is no network and shows the tip_net_error toast as a side
        // effect. The variable enable actually holds the unavailable result.
        boolean enable = false;
        // -1 表示无网络
        if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
            APP.showToast(R.string.tip_net_error);
            enable = true;
        }
        return enable;
    }

    public static boolean isCommentOwner(String comment_user_name, String userName) {
        // A null or empty comment author is never an owner, even when userName is also empty.
        return !TextUtils.isEmpty(comment_user_name) && comment_user_name.equals(userName);
    }

    /**
     * 拼接补齐书名称
     *
     * @param replenishBookList
     * @return
     */
    public static String joinReplenishBookNames(ArrayList<BeanReplenishBook> replenishBookList) {
        // Each name gets a trailing space and the whole string a leading newline, so names A and B
        // give "\nA B ". A null or empty list gives "".
        String Re_book_names = "";
        if (replenishBookList != null && replenishBookList.size() > 0) {
            StringBuilder books_name = new StringBuilder();
            for (BeanReplenishBook book_replevice : replenishBookList) {
                books_name.append(book_replevice.mBookName + " ");
            }
            Re_book_names = "\n" + books_name.toString();
        }
        return Re_book_names;
    }
}
