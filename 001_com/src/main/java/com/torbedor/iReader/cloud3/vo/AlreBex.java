/*
 * A book on the cloud shelf whose identity is mBookId alone. Equality and the hash code use only
 * that id, so list operations such as remove or contains treat two objects with the same id as one
 * book.
 */
package com.torbedor.iReader.cloud3.vo;

/**
 * 云书架上的一本书
 */
public class AlreBex extends AlreBexBase {
    public int mBookId;
    public String mAuthor;
    public long mUpdateTime;
    public int mLastestCid;
    /** 资源类型，1 为 epub */
    public int mResType;
    public int mStatus;
    /** 1 为分章节 epub */
    public int mEpubSerial;
    public int mIsAsset;
    /** 关联的 ebk 书 id，入库时删除其旧记录 */
    public int mRelEbkId;
    public int mDownStatus;

    public boolean isEpubSerial() {
        return mEpubSerial == 1;
    }

    @Override
    public long getTime() {
        return mUpdateTime;
    }

    /** 同一本书（书籍 id 相同），书架上的书按此从云书架列表中去除 */
    @Override
    public boolean equals(Object o) {
        return o instanceof AlreBex && ((AlreBex) o).mBookId == mBookId;
    }

    @Override
    public int hashCode() {
        return mBookId;
    }
}
