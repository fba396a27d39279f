/*
 * Abstract base for rows in the download screens, holding check and download status. Subclasses
 * supply identity and names, and may override the size, asset and status hooks, whose defaults
 * return false or do nothing.
 */
package com.torbedor.iReader.batch.model;

public abstract class DownloadData<T> {
    /**
     * 0 is the unchecked state; CartoonDetailModel resets rows to it.
     */
    public int mCheckStatus = 0;
    public int downloadStatus; // 下载状态

    public void setCheckStatus(int checkStatus) {
        mCheckStatus = checkStatus;
    }

    public int getCheckedStatus() {
        return mCheckStatus;
    }

    public String getFileSize(){
        return "";
    }

    public boolean checkEquals(int bookId, int chapterId) {
        return false;
    }

    public abstract boolean checkEquals(T t);

    public abstract boolean checkEquals(String albumId, int issue);

    public boolean isAsset() {
        return false;
    }

    public void setAsset(boolean isAsset) {

    }

    public void setDownloaded() {

    }

    public void setNeedsDownload() {

    }

    public abstract String getChapterName();

    public abstract String getBookName();

    public abstract int getType();

    public abstract String getBookId();

    public abstract int getChapterId();
}
