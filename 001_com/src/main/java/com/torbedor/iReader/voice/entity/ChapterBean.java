/*
 * Describes one audio chapter as it is listed, downloaded, played and saved. It extends
 * DownloadData, so the download logic can drive its status, identity and asset flags through the
 * overridden methods. The fastjson annotations rename several fields. ProgressSaver writes this
 * bean out as JSON, and fields marked serialize=false (the preview fields and the flags for
 * seeking and network checks) are left out of that saved progress.
 */
package com.torbedor.iReader.voice.entity;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

/**
 * 章节Bean
 */
public class ChapterBean extends DownloadData<ChapterBean> implements Serializable {
    /**
     * Null and FINISH are the states the download hooks below set. Only FINISH counts as
     * downloaded.
     */
    public DownloadStatus mStatus;
    //专辑id
    public int    mBookId;
    //专辑名
    public String mBookName;
    //章节id
    @JSONField(name = "programId")
    public int mChapterId;
    /**
     * isBuy and isFree are 0/1 flags. isAsset treats either one equal to 1 as owned.
     */
    public int    isBuy;
    public int    isFree;
    //章节名
    @JSONField(name = "programName")
    public String mChapterName;
    //音频类型  DRM_TYPE_16
    public int mType;
    //播放地址
    public String mMediaUrl;
    //token解密key
    public String mToken;
    //播放时长
    @JSONField(name = "programDuration")
    public int    mDuration;
    //文件大小
    @JSONField(name = "programSize")
    public String mSize;
    //当前播放进度
    public int    mPosition;
    //文件路径
    public String mFilePath;
    public int    mProgress;
    public boolean canDownload = false;
    
    //高清音质
    @JSONField(name = "quality")
    public int mQuality;
    //loading to buffering percent
    public int mBufferingProgress;
    //是否为播放试听章节
    @JSONField(serialize = false)
    public boolean isPreview;
    //试听时长
    @JSONField(serialize = false)
    public int preAudioDuration;
    //试听链接
    @JSONField(serialize = false)
    public String preAudioUrl;
    @JSONField(serialize = false)
    public int mNextId;
    @JSONField(serialize = false)
    public float percent;
    @JSONField(serialize = false)
    public boolean playFree;
    @JSONField(serialize = false)
    public boolean checkNet = true;// 是不是检测了网络
    @JSONField(serialize = false)
    public int seekBy;
    
    
    public boolean isDownloaded() {
        return mStatus != null && mStatus.equals(DownloadStatus.FINISH);
    }
    
    @Override
    public void setDownloaded() {
        mStatus = DownloadStatus.FINISH;
    }
    
    @Override
    public void setNeedsDownload() {
        // Clearing the status to null, rather than using a non-finished enum value, is enough for
        // isDownloaded to return false.
        mStatus = null;
    }
    
    @Override
    public String getFileSize() {
        return mSize;
    }
    
    /**
     * This takes a ChapterBean, so it overloads equals rather than overriding Object.equals.
     * Collection lookups that call equals(Object) never reach it. It matches on the book and
     * chapter ids only.
     */
    public boolean equals(ChapterBean tasker) {
        return tasker != null && tasker.mBookId == mBookId && tasker.mChapterId == mChapterId;
    }
    
    @JSONField(serialize = false)
    public String getReadPosition() {
        // Joins the chapter id, position and duration with underscores. Chapter 12 at position
        // 3000 of 60000 gives "12_3000_60000".
        return mChapterId + "_" + mPosition + "_" + mDuration;
    }
    
    /**
     * Only the fields listed here are copied, each under its field name as the key. The book name
     * is always written as an empty string, and isBuy, mSize, the quality and the preview data are
     * not carried.
     */
    public Bundle bean2Bundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("mBookId", mBookId);
        bundle.putString("mBookName", "");
        bundle.putInt("mChapterId", mChapterId);
        bundle.putString("mChapterName", mChapterName);
        bundle.putInt("mType", mType);
        bundle.putInt("mPosition", mPosition);
        bundle.putInt("mDuration", mDuration);
        bundle.putString("mMediaUrl", mMediaUrl);
        bundle.putString("mToken", mToken);
        bundle.putString("mFilePath", mFilePath);
        bundle.putInt("mBufferingProgress", mBufferingProgress);
        return bundle;
    }
    
    @Override
    public int getChapterId() {
        return mChapterId;
    }
    
    @Override
    public String getChapterName() {
        return mChapterName;
    }
    
    @Override
    public boolean checkEquals(ChapterBean item) {
        // Gives the same result as the ChapterBean overload of equals: a null item is never equal,
        // otherwise the book and chapter ids must both match.
        return item != null ? mBookId == item.mBookId && mChapterId == item.mChapterId : false;
    }
    
    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        // The book id is compared as text against String.valueOf(mBookId). "0123" therefore does
        // not match book 123, and an empty id always returns false.
        if (!StringUtil.isEmpty(bookId)) {
            return bookId.equals(String.valueOf(mBookId)) && chapterId == mChapterId;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean checkEquals(int bookId, int chapterId) {
        return mBookId == bookId && mChapterId == chapterId;
    }
    
    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }
    
    @Override
    public String getBookName() {
        return mBookName;
    }
    
    @Override
    public int getType() {
        return mType;
    }
    
    @Override
    public boolean isAsset() {
        // A free chapter counts as an asset even when it was not bought.
        return isBuy == 1 || isFree == 1;
    }
    
    @Override
    public void setAsset(boolean b) {
        // Only isBuy is written. After setAsset(false), a chapter with isFree == 1 still reports
        // isAsset() true.
        isBuy = b ? 1 : 0;
    }
}
