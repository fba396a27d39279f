/*
 * Wraps one chapter's download as a Download that DownloadTaskDao persists, and passes the base
 * class's lifecycle hooks on to a single DownloadListener. The constructor picks an
 * AlbumDownloader by type and takes the token and media file paths from it. Callers set mMediaUrl
 * and then call start, which copies that URL into the inherited download info. The progress,
 * total-size, finish and error hooks each forward to the listener when one was given to start.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

public class DownloadTask extends Download implements Serializable {
    /**一本专辑多个章节批量下载*/
    public boolean isBatchTask = true;

    public int type;

    public int mProgress;
    /**
     * Size in bytes at the last progress report; because it starts at 0, the first report comes
     * once more than 100 KB has arrived.
     */
    private int mFileCurrentSize = 0;
    private AlbumDownloader mProcessor;
    public int mBookId;
    public String mBookName;
    public int mChapterId;
    public String mChapterName;
    public String mMediaUrl;
    public String mMediaToken;
    public String mTokenFilePath;
    public String mMediaFilePath;
    public DownloadStatus mStatus;
    public long mFileSize;
    // Download.DownloadListener is inherited and hides this package's listener, so it is named in full.
    private com.torbedor.iReader.core.download.logic.DownloadListener mCallback;

    public DownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type) {
        this.mBookId = bookId;
        this.mBookName = bookName;
        this.mChapterId = chapterId;
        this.mChapterName = chapterName;
        this.type = type;
        // The processor must exist before the next lines, because its path provider yields both
        // file paths for this book and chapter.
        this.mProcessor = DownloadTaskFactory.createTask(type, bookId);

        this.mTokenFilePath = mProcessor.getPathProvider().getTokenPath(String.valueOf(bookId), chapterId);
        this.mMediaFilePath = mProcessor.getPathProvider().getAbkPath(String.valueOf(bookId), chapterId);

        // The download is set up with an empty URL and start supplies the real one from mMediaUrl,
        // so mMediaUrl must be set before start is called.
        init("", mMediaFilePath, 0, true, true);
    }

    public void start(com.torbedor.iReader.core.download.logic.DownloadListener callback) {
        this.mCallback = callback;
        mDownloadInfo.mDownloadURL = mMediaUrl;
        super.start();
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        if (mCallback != null) {
            mCallback.onTaskComplete(this);
        }
    }

    @Override
    protected void onRecv() {
        super.onRecv();
        // Reports only after more than 100 KB (102400 bytes) since the last report, e.g. at 120 KB
        // after a report at 10 KB, then resets the mark.
        if (mCallback != null && mDownloadInfo != null && (mDownloadInfo.fileCurrSize - mFileCurrentSize) > (100 * 1024)) {
            mFileCurrentSize = mDownloadInfo.fileCurrSize;
            mCallback.onTaskProgress(this);
        }
    }

    @Override
    protected void onFileTotalSize() {
        super.onFileTotalSize();
        if (mCallback != null) {
            // The total size becoming known is reported through onTaskStart.
            mCallback.onTaskStart(this);
        }
    }

    @Override
    protected void onError() {
        super.onError();
        if (mCallback != null) {
            // Errors reach the listener as book id, chapter id and type with a fixed message, not
            // as the task itself.
            mCallback.onError(mBookId, mChapterId, type, new Exception("文件下载异常"));
        }
    }

    public AlbumDownloader getProcessor() {
        return mProcessor;
    }

    /**
     * Returns -1 when there is no download info, and setStatus maps that same code to ERROR.
     */
    public int getStatus() {
        if (mDownloadInfo != null) {
            return mDownloadInfo.downloadStatus;
        }
        return -1;
    }

    /**{@link DownloadInfo#downloadStatus}*/
    public void setStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }
        // Codes not listed here, such as 0, are still stored in the download info but leave
        // mStatus unchanged.
        switch (status) {
            case -2:
                mStatus = DownloadStatus.DEFAULT;
                break;
            case -1:
                mStatus = DownloadStatus.ERROR;
                break;
            case 1:
                mStatus = DownloadStatus.RUN;
                break;
            case 2:
                mStatus = DownloadStatus.STOP;
                break;
            case 3:
                mStatus = DownloadStatus.WAIT;
                break;
            case 4:
                mStatus = DownloadStatus.FINISH;
                break;
            case 8:
                mStatus = DownloadStatus.LOADING_FEE;
                break;
        }
    }
}
