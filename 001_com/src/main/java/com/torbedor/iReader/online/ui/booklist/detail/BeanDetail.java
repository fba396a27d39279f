/*
 * Serializable detail of one book list: creator info, counters, status strings, its books and
 * replenished books, and a nested BeanUpdate with the name, id, visibility and totals.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;
import java.util.ArrayList;

public class BeanDetail implements Serializable {

    public String mUserName;

    public String mUserNick;

    public String mCreateTime;

    public int mLikeNum;

    public String mUpdateTime;

    public String mAvatarUrl;

    public int mFavNum;

    public String mTag;

    public String mStatus;

    public int mType;

    public int mUserLevel;

    public String mLikeAble;

    public String mFavAble;

    public int mCommentNum;

    public int mShareNum;

    public ArrayList<AbsBeanDetail> mDetailBookList;

    public ArrayList<AbsBeanDetail> mReplenishBookList;

    /**
     * Created up front, so readers such as share can use mBeanUpdate as soon as the bean exists.
     */
    public BeanUpdate mBeanUpdate = new BeanUpdate();
}
