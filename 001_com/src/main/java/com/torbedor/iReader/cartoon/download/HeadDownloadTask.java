/*
 * Fetches one chapter head file for a CartoonHeader and reports the outcome to a status listener
 * and an optional PageLocker. start either ends early when the head file already exists, hands a
 * fee URL to FeeManager, or downloads directly. finishDownload is the entry point
 * CartoonHeadManager uses once a download URL is known. Downloads go to the head path plus a temp
 * suffix and are renamed into place on completion. Each reported outcome releases the locker and
 * then calls the listener.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintLoader.CartoonHeader;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;

/**
 *
 * 类描 述:章节头文件下载任务线程加载任务
 */
public class HeadDownloadTask {

    /**
     * Rewritten in start with the save_assets parameter before it is passed to FeeManager.
     */
    private             String               feeUrl                 ;
    
    protected           CartoonHeader header;
    private             String               downloadUrl;

    private HttpChannel           httpChannel;
    private CartoonPageDownloadTask.PageLocker locker;
    /**
     * Set by CartoonHeadManager.addTask. cancel and every reported outcome call it, so a task must
     * be added before it runs.
     */
    private DownloadStatusListener statusListener;
    private static final String      TEMP_SUFFIX = ".th";

    public HeadDownloadTask(String feeURL, CartoonHeader header) {
        this.feeUrl = feeURL;
        this.header = header;
    }

    public String getHeadPath() {
        return header.headPath;
    }

    public void setDownloadUrl(String url) {

        downloadUrl = url;
    }

    public void setLocker(CartoonPageDownloadTask.PageLocker pageLocker) {

        locker = pageLocker;
    }

    protected void setStatusListener(DownloadStatusListener listener) {
        statusListener = listener;
    }

    /**
     * Stops any running request, deletes the partial temp file, fails the locker and reports
     * STATUS_CANCELLED.
     */
    protected void cancel() {
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        
        File f = new File(getHeadPath() + TEMP_SUFFIX);
        FILE.deleteFileSafe(f);

        releaseLocker(false);
        statusListener.onTaskStatusChanged(DownloadStatusListener.STATUS_CANCELLED, header);
    }

    protected void start() {

        // Unless the paint id is pending, an existing head file ends the method here;
        // needsDownload has already released the locker and reported success.
        if (!CartoonHeadManager.getInstance().pendingPaintIds.contains(header.paintId) && !needsDownload()) {
            return;
        }
        
        if (!TextUtils.isEmpty(feeUrl)) {
            // Fee-type headers show the opening dialog before the fee request.
            if (CartoonUtil.isFeeType(header.feeType)) {
                CartoonUtil.showOpeningDialogForBook(getHeadPath());
            }

            int cartoonId = 0;
            try{
                // A book id that is not an integer leaves cartoonId at 0, which selects
                // save_assets=0.
                cartoonId = Integer.parseInt(header.bookId);
            } catch (Exception e){e.printStackTrace();}


            // Example: an auto-order book 123 gets save_assets=1; any other book, or id 0, gets
            // save_assets=0.
            if (cartoonId != 0 && FeeManager.isAutoOrderBook(cartoonId)){
                feeUrl = URL.replaceUrlParam(feeUrl, "save_assets", "1");
            }else {
                feeUrl = URL.replaceUrlParam(feeUrl, "save_assets", "0");
            }
            FeeManager.getInstance().startTask(feeUrl, getHeadPath(), header.feeType);
        } else {
            download();
        }
    }

    /**
     * true goes on to the HTTP download of downloadUrl; false reports failure without any request.
     */
    protected void finishDownload(boolean status) {
        if (status) {
            download();
        } else {
            onHeadFailed();
        }
        
    }
    
    /**
     * When the file exists, this reports success before returning false.
     */
    private boolean needsDownload() {
        boolean ret = true;
        if (FILE.isExist(header.headPath)) {
            onHeadReady(header.headPath);
            ret = false;
        }
        return ret;
    }

    private void onHeadReady(String filePath) {

        releaseLocker(true);
        statusListener.onTaskStatusChanged(DownloadStatusListener.STATUS_SUCCESS, header);
    }

    private void onHeadFailed() {

        releaseLocker(false);
        statusListener.onTaskStatusChanged(DownloadStatusListener.STATUS_FAILED, header);
    }

    /**
     * Public so CartoonHeadManager.removeAndStopTask can fail a waiter without a callback;
     * notifyAll wakes every thread waiting on the locker.
     */
    public void releaseLocker(boolean status) {
        if (locker != null) {
            synchronized(locker) {
                locker.done = true;
                locker.success = status;
                locker.notifyAll();
            }
        }
    }

    private void download() {

        // Checked again because the head file may have appeared between start and the fee result.
        if (!CartoonHeadManager.getInstance().pendingPaintIds.contains(header.paintId) && !needsDownload()) {
            return;
        }
        
        if (TextUtils.isEmpty(downloadUrl)) {
            onHeadFailed();

        } else {
            // Once the pending mark is removed, later starts for this paint accept an existing
            // file.
            CartoonHeadManager.getInstance().pendingPaintIds.remove(header.paintId);
            httpChannel = new HttpChannel();
            httpChannel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase httpClient, int eventType, Object param) {
                    switch (eventType) {
                        // 请求出错
                        case 0:
                            onHeadFailed();
                            break;
                        // 下载完成
                        case 7:
                            // Only an existing temp file is renamed into place, and a failed
                            // rename counts as failure.
                            if (FILE.isExist(getHeadPath() + TEMP_SUFFIX)) {
                                boolean flag = FILE.rename(getHeadPath() + TEMP_SUFFIX, getHeadPath());
                                if (flag) {
                                    onHeadReady(getHeadPath());
                                } else {
                                    onHeadFailed();
                                }
                            }
                            break;
                    }

                }
            });
            httpChannel.downloadFile(downloadUrl, getHeadPath() + TEMP_SUFFIX);
        }
    }

}
