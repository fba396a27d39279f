/*
 * Downloads one cartoon page to a temporary file, checks its size against the response length,
 * renames it to its save path and signals a shared PageLocker with the outcome. The caller must
 * set the locker before download, and must set paintInfo before getSavePath is used. Tasks order
 * themselves so that fee pages come before free pages and, within each group, newer timestamps
 * come first. After a successful download, readData loads the saved file into memory and
 * isWebpFile inspects its header.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * 类 描 述:  漫画分页下载任务  比较 先付费后免费 时间越晚越优先
 */
public class CartoonPageDownloadTask implements Comparable {

    private static final int DEFAULT_VALUE = 0;
    public int                   feeType    = DEFAULT_VALUE;
    public String                cartoonId;
    public int                   paintId;
    public int                   pageId;
    public int                   pageSize;
    public String                pageType;
    public String                downloadUrl;
    public CartoonPaintHead.Page paintInfo;
    // 下载任务时间戳，时间大的优先级高
    public long                  createdTime;

    /**
     * Set when the response length event arrives and compared with the temp file size on
     * completion; stays 0 until that event.
     */
    private int contentLength;
    private final Object   lock = new Object();
    /**
     * Must be set before download, since notifyLocker synchronizes on it.
     */
    private PageLocker     locker;

    // 优先付费下载，比较 先付费后免费 跟同种类型时间越晚越优先
    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing with anything other than a CartoonPageDownloadTask
        // throws ClassCastException.
        return comparePriority((CartoonPageDownloadTask) another);
    }

    public CartoonPageDownloadTask(String downloadURL, String cartoonId, int paintId, int pageId, int pageSize, int feeType, String pageType) {
        this.cartoonId = cartoonId;
        this.paintId = paintId;
        this.pageId = pageId;
        this.pageSize = pageSize;
        this.feeType = feeType;
        this.downloadUrl = downloadURL;
        this.pageType = pageType;
        refreshTimestamp();
    }

    public void setLocker(PageLocker locker) {

        this.locker = locker;
    }

    /**
     * A newer stamp moves the task ahead of older tasks in the same fee group.
     */
    public void refreshTimestamp() {

        this.createdTime = System.currentTimeMillis();
    }

    public void setFeeType(int feeType) {

        this.feeType = feeType;
    }

    public void download() {
        // The temp name is always built from the page id, while the final name from getSavePath
        // may use the line offset.
        final String filePathTmp = getPagePath() + ".tmp";
        if (TextUtils.isEmpty(downloadUrl)) {
            // An empty URL fails the page at once, with no request.
            notifyLocker(false);
        } else {
            HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase httpClient, int eventType, Object param) {
                    switch (eventType) {
                        // 请求出错
                        case 0:
                            notifyLocker(false);
                            break;
                        // 下载完成
                        case 7:
                            // 下载完成后判断文件的大小
                            if (contentLength != FILE.getSize(filePathTmp)) {
                                // A size mismatch deletes the partial file and reports failure.
                                FILE.delete(filePathTmp);
                                notifyLocker(false);
                            } else {
                                // The temp file is renamed only if it exists, and the locker is
                                // then released with success.
                                if (FILE.isExist(filePathTmp)) {
                                    FILE.rename(filePathTmp, getSavePath());
                                }
                                notifyLocker(true);
                            }
                            break;
                        // 获取到响应长度
                        case 10:
                            // Kept for the size check when the download completes.
                            contentLength = channel.getContentLength();
                            break;
                        default:
                            break;
                    }
                }
            });
            channel.downloadFile(downloadUrl, filePathTmp);
        }
    }

    /**
     * Reads at most one 4 KB chunk from the save path and checks the RIFF header: bytes 0 to 3
     * must be RIFF and bytes 8 to 11 must be WEBP. Fewer than 13 bytes, a read error or a missing
     * file all give false.
     */
    public boolean isWebpFile() {
        byte[] data = null;

        boolean isWebp = true;
        ByteArrayOutputStream bos = null;
        InputStream is = null;
        try {
            is = new FileInputStream(getSavePath());
            byte[] buffer = new byte[4 * 1024];
            bos = new ByteArrayOutputStream();
            int count = -1;
            count = is.read(buffer, 0, buffer.length); // 只读取一次文件开头，用于判断文件头
            if (count > 0) {
                bos.write(buffer, 0, count);
                data = bos.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            FILE.close(bos);
            FILE.close(is);
        }

        if (data != null && data.length > 12) {
            if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
                if (data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
                    return isWebp;
                }
            }
        }

        return false;
    }

    /**
     * Reads the whole saved page into memory. Any error, including running out of memory, returns
     * null rather than a partial array.
     */
    public byte[] readData() {
        byte[] data = null;

        ByteArrayOutputStream bos = null;
        InputStream is = null;
        try {
            is = new FileInputStream(getSavePath());
            byte[] buffer = new byte[4 * 1024];
            bos = new ByteArrayOutputStream();
            int count = -1; // 本次读取的字节数
            while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, count);
            }
            data = bos.toByteArray();
        } catch (Throwable throwable) {
            data = null;
        } finally {
            FILE.close(bos);
            FILE.close(is);
        }

        return data;
    }

    /**
     * Sets done and success under the locker's monitor and wakes one waiting thread.
     */
    private void notifyLocker(boolean status) {
        synchronized (locker) {
            locker.done = true;
            locker.success = status;
            locker.notify();
        }
    }

    /**
     * Returns a positive value when the other task should come first: a fee task beats a free one,
     * then the later createdTime wins. Example: this free and the other fee gives 1; both fee,
     * with the other created at 200 and this at 100, gives 1; equal times give 0.
     */
    public int comparePriority(CartoonPageDownloadTask page) {
        int format;
        boolean pageFee = CartoonUtil.isFeeType(page.feeType);
        if (pageFee != CartoonUtil.isFeeType(feeType)) {
            format = pageFee ? 1 : -1;
        } else {
            format = (page.createdTime > createdTime) ? 1 : ((page.createdTime < createdTime) ? -1 : 0);
        }
        return format;
    }

    /**
     * Line cartoons are saved under the page's offset in the paint and other cartoons under the
     * page id; paintInfo and its head must be set.
     */
    public String getSavePath() {
        return paintInfo.head.isCartoonLine() ? getLinePagePath() : getPagePath();
    }

    public String getPagePath() {
        return PATH.getPaintPagePath(cartoonId, String.valueOf(paintId), String.valueOf(pageId));
    }

    public String getLinePagePath() {
        return PATH.getPaintPagePath(cartoonId, String.valueOf(paintId), String.valueOf(paintInfo.offset));
    }

    /**
     * Handshake object: the downloader sets done and success under its monitor and notifies, and a
     * waiter reads done after waking.
     */
    public static class PageLocker {
        public boolean done;
        public boolean success;

        /**
         * Clears both flags so the locker can be reused for another wait.
         */
        public void reset() {
            this.done = false;
            this.success = false;
        }

        /**
         * Marks success without notifying any waiting thread.
         */
        public void complete() {
            this.done = true;
            this.success = true;
        }
    }
}
