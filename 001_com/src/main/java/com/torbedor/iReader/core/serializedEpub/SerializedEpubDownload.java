/*
 * Runs one serialized-pack download on top of Download and mirrors its progress into the book
 * database and the app message queue. start checks the account state and then calls onRecv right
 * away. onFileTotalSize stores the total size on the matching BookItem. onFinish sets status 4,
 * drops the task from the read-order cache, resets the book's download status and notifies
 * listeners. pause, cancel and onError all go through pause, which posts startNextPending to the
 * UI thread so the next queued task can run after this one stops.
 */
package com.torbedor.iReader.core.serializedEpub;

import android.os.Bundle;
import android.os.Message;

import app.syvetia.ReadOrderTaskManager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * 串行包下载
 *
 */
public final class SerializedEpubDownload extends Download {
    /**
     * Set once in the constructor and read only in onFinish, where it decides whether message 123
     * is also sent.
     */
    private boolean mShowToast = false; // 下载完成后是否提示

    public SerializedEpubDownload(boolean showToast) {
        super();
        mShowToast = showToast;
        setRecvBufSize(4096);
    }

    /**
     * 串行包下载错误回调
     */
    @Override
    protected void onError() {
        // The queue is advanced through pause before the error messages go out and before the base
        // error handling runs.
        pause();
        APP.sendMessage(124, mDownloadInfo.filePathName);
        APP.sendMessage(120, mDownloadInfo.filePathName);
        super.onError();
    }

    /**
     * 开始下载前的回调
     */
    @Override
    public void start() {
        super.start();
        BaseAccountLogin.checkAccountState();  // 查看账号状态
        // Because onRecv is called immediately, a progress message is posted before any bytes
        // arrive, as long as the book already has a database row.
        onRecv();
    }

    /**
     * 下载开始前，获取到 File Total Size
     */
    @Override
    protected void onFileTotalSize() {
        // Only a book already stored under the same file path is updated; if there is no row, the
        // size is not recorded anywhere.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book != null) {
            book.mDownTotalSize = mDownloadInfo.fileTotalSize;
            DBAdapter.getInstance().updateBook(book);
        }
    }

    @Override
    protected void onRecv() {
        super.onRecv();
        recvSize();
    }

    /**
     * 下载过程中的 size 提示
     */
    private void recvSize() {
        // The lookup acts as a gate: without a book row, no progress message is posted. The bundle
        // carries the whole DownloadInfo plus the flag 1 marking the serialized-pack source.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book != null) {
            Message msg = new Message();
            msg.what = 121;
            Bundle bundle = new Bundle();
            bundle.putSerializable("downloadInfo", mDownloadInfo);
            bundle.putInt("fromSerializedEpub", 1);
            msg.setData(bundle);
            APP.sendMessage(msg);
        }
    }

    /**
     * 任务完成
     */
    @Override
    protected void onFinish() {
        // The status is set first, so listeners called below already see 4.
        mDownloadInfo.downloadStatus = 4; // 修改下载状态
        ReadOrderTaskManager.getInstance().getCache().removeTask(mDownloadInfo.filePathName);

        // 重新获取DB里的book item
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        // When the book row is gone, only message 120 is sent; listeners are not notified and
        // startNextPending is not posted from this branch.
        if (book == null) {
            APP.sendMessage(120, mDownloadInfo.filePathName);
        } else {
            book.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(book);
            // notify
            if (mDownloadListenerList != null) {
                for (DownloadListener listener : mDownloadListenerList) {
                    listener.onFinish2();
                }
            }
            // message
            APP.sendMessage(122, mDownloadInfo.filePathName);
            if (mShowToast)
                APP.sendMessage(123, mDownloadInfo.filePathName);
            // For a sync-book download whose cloud temp task still exists, that task's finish is
            // called instead of advancing the read-order queue. Otherwise the next pending task is
            // started on the UI thread.
            if (mIsDownloadSyncBook && DownloadManager.getInstance().getTask(mCloudTmpPath) != null) {
                DownloadManager.getInstance().getTask(mCloudTmpPath).finish();
            } else {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReadOrderTaskManager.getInstance().getCache().startNextPending();
                    }
                });
            }
        }
    }

    /**
     * 下载暂停
     */
    @Override
    public void pause() {
        super.pause();
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadOrderTaskManager.getInstance().getCache().startNextPending();
            }
        });
    }

    /**
     * 下载取消
     */
    @Override
    public void cancel() {
        // Cancel behaves exactly like pause: the task is paused and the queue advances, but
        // nothing is removed from any task map here.
        pause();
    }
}
