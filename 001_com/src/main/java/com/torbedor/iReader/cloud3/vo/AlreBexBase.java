/*
 * Common base for cloud shelf items. Sorting and searching read getTime, getBookName, getPinYin
 * and getPinYinALL through this class, and subclasses supply their own time and sometimes their
 * own name. Both pinyin forms are worked out lazily from getBookName and kept in fields.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

/**
 * 云书架条目的公共部分：书名、文件路径、拼音与时间，用于排序与搜索
 */
public class AlreBexBase {
    protected String mBookName;
    protected String mFilePath;
    protected String mPinYin = "";
    protected String mPinYinAll = "";
    /** 排序用时间 */
    protected long mTime;
    /** 已在本地书架上 */
    public boolean mIsInBookShelf;
    /** 编辑时被选中 */
    public boolean mSelect;

    public String getBookName() {
        return mBookName;
    }

    public void setBookName(String bookName) {
        mBookName = bookName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /** 书名拼音首字母，由书名算出一次 */
    public String getPinYin() {
        // Because this goes through getBookName, subclasses that override it, such as Album, are
        // covered too. An empty result counts as "not computed" and is worked out again on the
        // next call; a null name gives "".
        if ((mPinYin == null || mPinYin.equals("")) && getBookName() != null) {
            mPinYin = core.getPinYinStr(getBookName());
        }
        return mPinYin == null ? "" : mPinYin;
    }

    /** 书名全拼，由书名算出一次 */
    public String getPinYinALL() {
        if ((mPinYinAll == null || mPinYinAll.equals("")) && getBookName() != null) {
            // A value preset through setPinYinAll skips this computation, unless it is empty.
            mPinYinAll = SearchLocalBookUtil.getPinYin(getBookName());
        }
        return mPinYinAll == null ? "" : mPinYinAll;
    }

    public void setPinYinAll(String pinYinAll) {
        mPinYinAll = pinYinAll;
    }

    /**
     * Returns mTime unless a subclass overrides this method.
     */
    public long getTime() {
        return mTime;
    }
}
