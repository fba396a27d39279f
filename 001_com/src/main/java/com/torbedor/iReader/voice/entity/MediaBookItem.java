/*
 * A deprecated fastjson bean for an album: its ids, texts, prices, limit and finish status, the
 * fee unit and the chapter counts. storageSpace and count have no annotation, so they use their
 * own field names as JSON keys.
 */
package com.torbedor.iReader.voice.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 专辑（书)Bean
 */
@Deprecated
public class MediaBookItem {
    @JSONField(name = "bookId")
    public      int     mBookId;
    @JSONField(name = "name")
    public      String  mBookName;
    @JSONField(name = "author")
    public      String  mAuthor;
    @JSONField(name = "desc")
    public      String  mBookDesc;
    @JSONField(name = "player")
    public      String  mPlayer;
    @JSONField(name = "price")
    public      String  mPrice;
    @JSONField(name = "picUrl")
    public      String  mPicUrl;
    @JSONField(name = "isLimit")
    public      boolean mIsLimit;
    @JSONField(name = "status")
    public      int     mBookOverStatus;
    public long storageSpace;
    @JSONField(name = "originPrice")
    public String mOriginPrice;
    @JSONField(name = "feeUnit")
    public  int    mFeeUnit;    //金额单位 为空或-1 则是 阅币, 0 则是 元
    @JSONField(name = "chapterCount")
    public  int    mChapterCount;
    @JSONField(name = "freeChapterNum")
    public  int    mFreeChapterNum;
    public  int    count;
}
