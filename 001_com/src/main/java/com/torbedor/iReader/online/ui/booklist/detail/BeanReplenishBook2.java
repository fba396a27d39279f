/*
 * Replenished book entry with an integer like count, source and id strings that default to empty,
 * and a BookComment created up front.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.online.ui.booklist.Comment.BookComment;

public class BeanReplenishBook2 extends AbsBeanDetail {
    public String mCoverUrl = "";
    public String mNickName;
    public String mCommentId;
    public int mLikeNumber;
    public String mFrom = "";
    public String mId = "";
    public BookComment mBeanComment = new BookComment();
}
