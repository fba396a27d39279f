/*
 * Serializable holder for the outcome of one cartoon download: ids, error text, codes, status,
 * download info and an optional bitmap, all in public fields.
 */
package com.torbedor.iReader.cartoon.download;

import android.graphics.Bitmap;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.io.Serializable;

/**
 * 下载结果包装
 */
public class CartoonDownloadResult implements Serializable {
    public String mCartoonId;

    public int mPaintId;

    public int mPageId;// 页id

    public String mErrorStr;

    public int mCode;

    public int mStatus;

    public DOWNLOAD_INFO mDOWNLOAD_INFO;

    public Bitmap mBitmap;

    /**
     * Page form: sets the ids and page; code, status, error, info and bitmap stay at defaults
     * until assigned.
     */
    public CartoonDownloadResult(String cartoonID, int paintId, int pageId) {
        mCartoonId = cartoonID;
        mPaintId = paintId;
        mPageId = pageId;
    }

    /**
     * Progress form: pairs the ids with a DOWNLOAD_INFO and leaves mPageId at 0.
     */
    public CartoonDownloadResult(String cartoonID, int paintId, DOWNLOAD_INFO downloadInfo) {
        mCartoonId = cartoonID;
        mPaintId = paintId;
        this.mDOWNLOAD_INFO = downloadInfo;
    }

}
