package com.torbedor.iReader.cloud3.vo;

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

    public String getPinYin() {
        return mPinYin == null ? "" : mPinYin;
    }

    public String getPinYinALL() {
        return mPinYinAll;
    }

    public void setPinYinAll(String pinYinAll) {
        mPinYinAll = pinYinAll;
        mPinYin = pinYinAll;
    }

    public long getTime() {
        return mTime;
    }
}
