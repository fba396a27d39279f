/*
 * One comic chapter as a download item. It carries the chapter's ids, name and size, and keeps its
 * download state in a single status field set through the setDownloaded and setNeedsDownload
 * overrides. initPaintStatus syncs that field with the chapter file on disk, and the checkEquals
 * overloads match chapters by comic id and chapter id.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

/**
 * 漫画章节
 */
public class CartoonPaint extends DownloadData<CartoonPaint> implements Serializable {
    public String mCartoonId;
    public String mCartoonName;
    public int mPaintId;
    public String mPaintName;
    //章节文件大小
    public int mPaintSize;
    public boolean isFree;
    public boolean isBuy;
    /**
     * A null status means the chapter is not downloaded; only FINISH counts as downloaded.
     */
    public DownloadStatus mStatus;

    public CartoonPaint(String cartoonId, int paintId, String paintName, int paintSize) {
        mCartoonId = cartoonId;
        mPaintId = paintId;
        mPaintName = paintName;
        // mCartoonName is not set here and stays null until assigned, so getBookName can return
        // null.
        mPaintSize = paintSize;
    }

    public boolean isDownloaded() {
        return mStatus != null && mStatus.equals(DownloadStatus.FINISH);
    }

    /**
     * True while the chapter waits in the download queue or is being downloaded.
     */
    public boolean isCanDownload() {
        return mStatus == DownloadStatus.WAIT || mStatus == DownloadStatus.RUN;
    }

    /**
     * Marks the chapter downloaded when its file is on disk, and returns whether it is.
     */
    public boolean initPaintStatus() {
        // Only ever promotes the status to FINISH. A missing file leaves the existing status as it
        // was rather than clearing it.
        boolean exists = FILE.isExist(PATH.getPaintPath(mCartoonId, String.valueOf(mPaintId)));
        if (exists) {
            mStatus = DownloadStatus.FINISH;
        }
        return exists;
    }

    @Override
    public void setDownloaded() {
        mStatus = DownloadStatus.FINISH;
    }

    @Override
    public void setNeedsDownload() {
        mStatus = null;
    }

    @Override
    public String getFileSize() {
        // Returns the stored size as decimal text.
        return String.valueOf(mPaintSize);
    }

    @Override
    public boolean checkEquals(CartoonPaint paint) {
        // Both ids must match. A null comic id on this side never matches, even against another
        // null.
        return paint != null && mPaintId == paint.mPaintId && mCartoonId != null && mCartoonId.equals(paint.mCartoonId);
    }

    @Override
    public boolean checkEquals(String cartoonId, int paintId) {
        return !StringUtil.isEmpty(cartoonId) && cartoonId.equals(mCartoonId) && paintId == mPaintId;
    }

    @Override
    public String getChapterName() {
        return mPaintName;
    }

    @Override
    public String getBookName() {
        return mCartoonName;
    }

    @Override
    public int getType() {
        return 28;
    }

    @Override
    public String getBookId() {
        return mCartoonId;
    }

    @Override
    public int getChapterId() {
        return mPaintId;
    }
}
