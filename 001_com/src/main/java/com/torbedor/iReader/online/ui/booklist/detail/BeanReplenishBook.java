/*
 * Replenished book entry adding a cover URL, a nickname, a comment id and a like count kept as
 * text.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

public class BeanReplenishBook extends AbsBeanDetail {

    public String mCoverUrl = "";

    public String mNickName;

    public String mCommentId;

    public String mLikeNumber;
}
