/*
 * Starts the book-list comment screens from the given activity. Each method packs the list id,
 * list name and canAdd value into intent extras under fixed string keys, and the detail pages also
 * get a comment id. Each method starts the target screen first and then applies the push-left
 * slide animation on that same activity.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.Util;

/**
 * NOTE: This class has static methods only.
 */
public class BookListCommentNavigator {

    /**
     * Started for a result under the fixed request code 4355, so the caller's onActivityResult has
     * to match that number to react when the comment list closes.
     */
    public static void openBookListComments(Activity fromActivity, String bookListId,
            String bookListName, String canAdd) {
        Intent intent = new Intent(fromActivity, ActivityComment.class);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("bookListName", bookListName);
        intent.putExtra("canAdd", canAdd);
        fromActivity.startActivityForResult(intent, 4355);
        Util.overridePendingTransition(fromActivity, com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

    /**
     * Unlike openCommentDetail, the caller picks the request code here, and no isShowTitle extra
     * is sent.
     */
    public static void openCommentDetailForResult(Activity fromActivity, String bookListId,
            String commentId, String bookListName, String canAdd, int reqCode) {
        Intent intent = new Intent(fromActivity, ActivityCommentDetail.class);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("commentId", commentId);
        intent.putExtra("bookListName", bookListName);
        intent.putExtra("canAdd", canAdd);

        fromActivity.startActivityForResult(intent, reqCode);
        Util.overridePendingTransition(fromActivity, com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

    /**
     * Starts without a result and is the only entry here that passes isShowTitle. The value is
     * sent as a String, not a boolean, so readers must fetch it as a string extra.
     */
    public static void openCommentDetail(Activity fromActivity, String bookListId, String commentId,
            String bookListName, String isShowTitle, String canAdd) {
        Intent intent = new Intent(fromActivity, ActivityCommentDetail.class);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("commentId", commentId);
        intent.putExtra("canAdd", canAdd);
        intent.putExtra("bookListName", bookListName);
        intent.putExtra("isShowTitle", isShowTitle);

        fromActivity.startActivity(intent);
        Util.overridePendingTransition(fromActivity, com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

}
