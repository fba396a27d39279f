/*
 * Holds one book's metadata and reading state as public fields. Building it from a path derives
 * the display name from the file name, pinyin strings are computed on first use and cached, and
 * toJson serialises the whole object through JsonUtil.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.JsonUtil;

import java.util.Calendar;

public class BookItem {

    // 文件标识符号
    public String mFile;

    // drm判定找ar的token
    public String mDRMToken;

    // ISBN号码
    public String mISBN;
    // 书名
    public String mName;
    // id
    public long mID;

    // 作者
    public String mAuthor;
    // 最近阅读于哪一章
    public String mLastPageTitle;
    // 最近阅读时间
    public long mLastUpdateDate;
    // 阅读位置
    public String mReadPosition;

    /**
     * Full and short pinyin forms of mName, filled on the first call to getPinYinALL and getPinYin
     * respectively.
     */
    public String mPinYinAll;
    public String mPinYin;

    // 类别
    public String mClass = "书架";
    // 字符集
    public String mCharset;

    public long mLastDate;

    public boolean mIsUserDefCover;
    public String mCoverPath;

    // 封面URL
    public String mPicUrl;
    // 下载URL
    public String mDownUrl;
    // 出版社
    public String mPublisher;
    public int mBookID;

    // 书籍类型
    public int mType;

    // 自动定序
    public int mAutoOrder;
    // 是否在书架不显示
    public boolean mShelfHide;
    // 顺序权重
    public int mShelfOrderWeight;
    // 可删除
    public boolean mIsDeleteable;
    // 书籍标志
    public int mBookOverStatus;
    // 书籍标签
    public String mTags;

    // 最后一次在客户端恢复的日期
    public String mLastRestoreDate;
    //最后一次上传的日期
    public String mLastUploadDate;
    /* 连载信息 */
    // 新增章节
    public int mNewChapCount;
    //书籍来源
    public int mBookSrc;
    //下载状态 free fee 等等
    public int mDownStatus;
    //书籍总大小
    public int mDownTotalSize;

    /*阅读*/
    //当前总阅读时间
    public int mReadTotalTime;
    //阅读时间
    public long mReadTime;
    //阅读百分比
    public float mReadPercent;
    //阅读缩放比例
    public int mReadZoom;
    //阅读偏移X
    public float mReadOffsetX;
    //阅读偏移Y
    public float mReadOffsetY;

    public String mReadSumary;
    //标签笔记数量
    public int mBookNoteNum = 0;
    //书签数量
    public int mBookMarkNum = 0;
    //云端状态
    public int mBookCloudStatus = 0;

    //视频/漫画资源ID
    public int mResourceId;
    //资源类型
    public int mResourceType;
    //资源名字
    public String mResourceName;
    //版本号.
    public int mResourceVersion;

    public BookItem() {
    }

    public BookItem(String bookPath) {
        super();
        mID = -1;
        setFileName(bookPath);
    }

    /**
     * Stores the current time in milliseconds since the epoch.
     */
    public final void setLastDate() {
        Calendar t = Calendar.getInstance();
        mLastDate = t.getTimeInMillis();
    }

    public void setFileName(String fileName) {
        mFile = fileName;

        // Derives mName in three steps, e.g. "/books/《三体》全集.txt" becomes "《三体》全集.txt", then
        // "《三体》全集", then "三体"; mFile must not be null.
        int pos = mFile.lastIndexOf('/');

        if (-1 != pos) {
            mName = mFile.substring(pos + 1, mFile.length());
        } else {
            mName = mFile;
        }

        pos = mName.lastIndexOf(".");

        if (-1 != pos) {
            mName = mName.substring(0, pos);
        }
        mName = replaceBookTitle(mName);
    }

    /**
     * Keeps only the text between the first 《 and the last 》 when both exist in that order;
     * otherwise, as with "》a《", the title is returned unchanged.
     */
    public String replaceBookTitle(String title) {
        int left = title.indexOf("《");
        int right = title.lastIndexOf("》");
        if (left != -1 && right != -1 && left < right) {
            if (left + 1 <= title.length())
                title = title.substring(left + 1, right);
        }
        return title;
    }

    public String getPinYin() {
        // Computed only while the cached value is null or empty, and left null when mName is null.
        if (mPinYin == null || mPinYin.equals("")) {
            LOG.I("LOG", "getPinYin:" + mPinYin);
            if (null != mName) mPinYin = core.getPinYinStr(mName);
        }
        return mPinYin;
    }

    public String getPinYinALL() {

        try {
            // Cached the same way; if the conversion throws, the previous value, possibly null, is
            // returned.
            if (mPinYinAll == null || mPinYinAll.equals("")) {
                mPinYinAll = SearchLocalBookUtil.getPinYin(mName);
            }
        } catch (Exception e) {
            return mPinYinAll;
        }

        return mPinYinAll;
    }

    public boolean isEnd() {
        return mBookOverStatus == 1;
    }

    public boolean isMagazine() {
        return mResourceType == 1;
    }

    public boolean isCartoon() {
        return mResourceType == 2;
    }


    /**
     * Serialises every field of this object through JsonUtil.
     */
    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
