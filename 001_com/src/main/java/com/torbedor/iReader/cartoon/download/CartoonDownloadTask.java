/*
 * Represents one chapter download of a cartoon and runs it in up to two stages. When no direct URL
 * was given, startDownload first fetches the chapter head through CartoonHeadManager; the head
 * listener then decodes the head and starts the file download from its EPUB URL. With a direct
 * URL, the file download starts at once. An inner Download subclass does the transfer, and its
 * lifecycle hooks forward state changes to CartoonDownloadManager's notify methods. Once the file
 * is ready, a DRM token is requested if the chapter's token file is missing. Callers drive the
 * task through startDownload, waitDownload, pause and cancel.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonDrmLoader;
import com.torbedor.iReader.cartoon.PaintLoader.CartoonHeader;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

public class CartoonDownloadTask {

    public String cartoonId;
    public int paintId;

    public String coverPath;
    public String epubPath;

    protected String feeUrl;//章节文件下载路径
    protected String downloadHeadUrl;//章节头文件

    /**
     * Created in both constructors and not replaced in this class. Its DOWNLOAD_INFO is what
     * getDownloadInfo returns.
     */
    private PaintDownload download;
    /**
     * Set only when the head stage runs, which is why cancel checks it for null.
     */
    private HeadDownloadTask headTask;

    /**
     * When true, a decoded head is also handed to CartoonHeadManager.sendHeadResult. Both
     * constructors start it false.
     */
    private boolean sendHeadFinish;

    public void setSendHeadFinish(boolean sendHeadFinish) {
        this.sendHeadFinish = sendHeadFinish;
    }

    /**
     * @param cartoonId 漫画id
     * @param paintId   章节id
     * @param feeUrl    章节文件下载路径
     * @param headUrl   章节头文件路径
     */
    protected CartoonDownloadTask(String cartoonId, int paintId, String feeUrl, String headUrl) {
        this.cartoonId = cartoonId;
        this.paintId = paintId;
        this.feeUrl = feeUrl;
        this.downloadHeadUrl = headUrl;
        this.download = new PaintDownload();
        // The empty URL is what later makes startDownload take the head stage.
        this.download.init("", PATH.getPaintPath(cartoonId, String.valueOf(paintId)), 0, true);
        this.sendHeadFinish = false;
    }

    /**
     * @param cartoonId   漫画id
     * @param paintId     章节id
     * @param downloadUrl 章节文件下载路径
     */
    protected CartoonDownloadTask(String cartoonId, int paintId, String downloadUrl) {
        this.cartoonId = cartoonId;
        this.paintId = paintId;
        this.feeUrl = "";
        this.download = new PaintDownload();
        // A non-empty URL here makes startDownload skip the head stage; downloadHeadUrl stays null
        // on this path.
        this.download.init(URL.appendURLParam(downloadUrl), PATH.getPaintPath(cartoonId, String.valueOf(paintId)), 0, true);
        this.sendHeadFinish = false;
    }


    public DOWNLOAD_INFO getDownloadInfo() {
        return this.download == null ? null : this.download.mDownloadInfo;
    }

    protected void startDownload() {
        // The branch depends on whether the download info already holds a URL, as it does for
        // tasks built with a direct download URL.
        if (!StringUtil.isEmpty(download.mDownloadInfo.mDownloadURL)) {
            startDownloadIfNeeded(PATH.getPaintPath(cartoonId, String.valueOf(paintId)), download.mDownloadInfo.mDownloadURL);
        } else {
            // 先下载章节头信息，再下载章节文件
            String headPath = PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintId));
            String epubPath = PATH.getPaintPath(cartoonId, String.valueOf(paintId));
            CartoonHeader info = new CartoonHeader(cartoonId, paintId, 0, epubPath,
                    11, headPath);
            // Downloading from the head on, so the queue does not start this chapter again while
            // its head is fetched.
            download.mDownloadInfo.downloadStatus = 1;
            // The head is fetched from feeUrl with downloadHeadUrl as its download URL. Its result
            // comes back through downloadListener, which is attached before the task is started.
            headTask = new HeadDownloadTask(feeUrl, info);
            headTask.setDownloadUrl(downloadHeadUrl);
            CartoonHeadManager.getInstance().addTask(headTask);
            headTask.setStatusListener(downloadListener);
            CartoonHeadManager.getInstance().startTask(headTask.getHeadPath());
        }

    }

    public void waitDownload() {
        if (this.download != null) {
            this.download.waiting();
        }
    }

    protected void cancel() {
        if (this.headTask != null) {
            // Cancels both stages: the head task if one was created, then the file download.
            this.headTask.cancel();
        }
        if (this.download != null) {
            this.download.cancel();
        }
    }

    protected void pause() {
        if (this.download != null) {
            this.download.pause();
        }
    }

    /**
     * 通知漫画下载失败
     */
    private void notifyFailed() {
        // Failed, as Download.onError marks it, so a head that failed no longer counts as downloading.
        download.mDownloadInfo.downloadStatus = 5;
        CartoonDownloadManager.getInstance().notifyStarted(this);
    }

    /**
     * 链接不为空，并且文件不存在就开始下载
     */
    private void startDownloadIfNeeded(String path, String link) {
        // An empty link counts as failure. A file already at path skips the transfer and goes
        // straight to the ready handling, so a chapter on disk is not fetched again.
        if (StringUtil.isEmpty(link)) {
            notifyFailed();
        } else if (FILE.isExist(path)) {
            onHeadDownloaded();
        } else {
            if (this.download != null) {
                this.download.setURL(link);//下载链接
                this.download.start();//文件下载开始
            }
        }
    }

    private void notifyDownloading() {
        CartoonDownloadManager.getInstance().notifyError(this);
    }


    /**
     * 章节文件就绪时通知，并在token不存在时请求token
     */
    private void onHeadDownloaded() {
        CartoonDownloadManager.getInstance().notifyWaiting(this);
        // cartoonId must be numeric, or Integer.parseInt throws NumberFormatException. A token is
        // requested only when no token file exists for this chapter.
        String tokenPath = DrmPaths.getChapterPath(Integer.parseInt(this.cartoonId), this.paintId);
        if (!FILE.isExist(tokenPath)) {
            CartoonDrmLoader drmLoader = new CartoonDrmLoader(this.cartoonId, this.paintId, false, new CartoonDrmLoader.DrmResult());
            drmLoader.requestToken();
        }
    }

    private void onReceive() {
        // Called on each receive from the file download; it logs the current status and broadcasts
        // through notifyFinished.
        LOG.I("1Tasker", " Status:" + this.getDownloadInfo().downloadStatus + " PaintId:" + this.paintId);
        CartoonDownloadManager.getInstance().notifyFinished(this);
    }

    private class PaintDownload extends Download {
        @Override
        protected void onError() {
            super.onError();
            notifyFailed();
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            onHeadDownloaded();
        }

        @Override
        protected void onRecv() {
            super.onRecv();
            // 漫画下载进度更新
            onReceive();
        }

        @Override
        public void start() {
            // Exceptions from starting are printed and swallowed, so no notification is sent when
            // the start throws.
            try {
                super.start();
                notifyDownloading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void pause() {
            super.pause();
            notifyDownloading();
        }

        @Override
        public void save() {
            // After the base save, the decoded head, when available, supplies the book name that
            // CartoonUtil records for this chapter.
            super.save();
            String headPath = PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintId));
            CartoonPaintHead paintHead = CartoonHeadManager.getInstance().getOrDecodeHead(headPath);
            if (paintHead != null) {
                CartoonUtil.createOrUpdateBookName(cartoonId, paintId, 1, paintHead.mBookName);
            }
        }

        @Override
        public void waiting() {
            super.waiting();
            notifyDownloading();
        }

        @Override
        public void cancel() {
            super.cancel();
            notifyDownloading();
        }

        @Override
        public void cancelDownload() {
            super.cancelDownload();
            notifyDownloading();
        }
    }

    private DownloadStatusListener downloadListener = new DownloadStatusListener() {

        @Override
        public void onTaskStatusChanged(int status, CartoonHeader header) {
            switch (status) {
                case 1:
                    // Status 1: decode the head from header.headPath. An undecodable head fails
                    // the task; otherwise the file download starts from the head's EPUB URL into
                    // header.epubPath.
                    CartoonPaintHead paintHead = CartoonHeadManager.getInstance().getOrDecodeHead(header.headPath);
                    if (paintHead == null) {
                        notifyFailed();//漫画下载失败
                    } else {
                        startDownloadIfNeeded(header.epubPath, paintHead.mEpubURL);
                        if (sendHeadFinish) {
                            CartoonHeadManager.getInstance().sendHeadResult(header.feeType, header, paintHead);
                        }
                    }
                    break;
                case 2:
                    //漫画下载失败
                    notifyFailed();
                    break;
                case 3:
                    // Status 3 becomes a type 4 cancel for header.paintId through the manager;
                    // statuses other than 1, 2 and 3 are ignored.
                    CartoonDownloadManager.getInstance().cancelPaint(cartoonId, header.paintId);
                    break;
            }
        }
    };

}
