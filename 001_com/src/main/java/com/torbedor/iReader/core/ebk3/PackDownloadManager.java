/*
 * Downloads a book's chapters as a chain of zip packs. startDownload asks the server for pack info
 * over HttpChannel, and handleKeyResponse validates the reply and launches a PackDownloadTask.
 * Each finished pack is unzipped into the chapter directory, and the next pack is requested from
 * the first chapter not yet on disk. This repeats until an end marker or the maximum chapter is
 * reached, with progress reported to the listener. packInfos marks books in progress by path. The
 * single httpChannel and currentTask are shared, so cancelling any path stops whichever request or
 * pack is current.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class PackDownloadManager {
    /**
     * Book paths whose pack chain has run onFinish at least once.
     */
    private ArrayList<String> finishedPaths = new ArrayList<String>();

    //下载停止的时候要取消httpchannel
    private HttpChannel httpChannel;

    //当前的下载任务
    private PackDownloadTask currentTask;

    private static PackDownloadManager instance;

    private BulkDownloadListener progressListener;

    /**
     * Per-book progress keyed by book path; presence of a key is what isDownloading reports.
     */
    public LinkedHashMap<String, ChapterDownloadProgress> packInfos = new LinkedHashMap<String, ChapterDownloadProgress>();

    private PackDownloadManager() {
    }

    public static PackDownloadManager getInstance() {
        if (instance == null) {
            synchronized (PackDownloadManager.class) {
                instance = new PackDownloadManager();
            }
        }
        return instance;
    }

    public synchronized void startDownload(int bookID, int startChapId, final String bookPath, int chapCount) {

        // A second request for a book already in progress only shows a toast.
        if (packInfos.containsKey(bookPath)) {
            APP.showToast(AppStrings.TIP_PACK_DOWNLOADING);
            return;
        }

        // Stops any current request or pack task before the new book is registered.
        cancelDownload(bookPath);
        final ChapterDownloadProgress key = createPackInfo(bookID, bookPath, startChapId, 0, 0,
                "");

        httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase client, int eventType, Object param) {
                // Event 0 is handled as a network failure and clears the book's entry; event 5
                // carries the server reply as a string.
                switch (eventType) {
                    case 0: {
                        cancelDownload(key.bookPath);
                        APP.hideProgressDialog();
                        APP.showToast(AppStrings.TIP_NETWORK_ERROR);
                    }
                        break;
                    case 5: {

                        handleKeyResponse((String) param, key);
                    }
                        break;
                }
            }
        });

        APP.showProgressDialog(AppStrings.TIP_REQUESTING, new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object param) {
                cancelDownload(key.bookPath);
            }
        }, bookPath);
        // The request is keyed by book ID only; the start chapter is sent later, in each pack URL.
        httpChannel.get2(URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD  + key.bookId));
    }

    public synchronized void cancelDownload(String filePath) {
        if (httpChannel != null) httpChannel.cancel();
        if (currentTask != null) currentTask.cancel();
        packInfos.remove(filePath);
        if (currentTask != null) currentTask.cancel();
    }

    public synchronized void setProgressListener(BulkDownloadListener listener) {
        progressListener = listener;
    }

    public boolean isDownloading(String bookPath) {
        return packInfos.containsKey(bookPath);
    }

    public boolean isFinished(String bookPath) {
        return finishedPaths.contains(bookPath);
    }

    private void handleKeyResponse(String result, ChapterDownloadProgress key) {
        APP.hideProgressDialog();
        try {
            // A missing code, type, downUrl, assetInfo or fileName throws JSONException, and a
            // missing body causes a NullPointerException; both fall into the catch block, which
            // unregisters the book.
            JSONObject jsonRoot = new JSONObject(result);
            int code = jsonRoot.getInt("code");
            jsonRoot.optString("msg", "");
            JSONObject body = jsonRoot.optJSONObject("body");
            int maxChapId = body.optInt("maxChapId", 0);
            int type = body.getInt("type");
            String downloadURL = body.getString("downUrl");
            body.getString("assetInfo");
            body.getString("fileName");
            int downloadCount = body.optInt("downloadCount", 0);

            key.maxChapId = maxChapId;
            key.downloadUrl = downloadURL;
            key.downloadCount = downloadCount;
            //type=0表示不能打包下载
            if (code != 0 || key.startChapId >= key.maxChapId || type == 0) throw new Exception();

            startPackDownload(key);

        } catch (Exception e) {
            packInfos.remove(key.bookPath);
            APP.showToast(AppStrings.TIP_PACK_REQUEST_FAILED);
        }
    }


    private void startPackDownload(ChapterDownloadProgress key) {
        currentTask = new PackDownloadTask(key);
        // Every pack reuses one cache file per book, deleted first so a new pack never appends to
        // an old one.
        String filePathName = PATH.getCacheDir() + key.bookId + ".pack";
        FILE.delete(filePathName);
        // Each pack starts from currentChapId, which onFinish advances past the chapters already
        // unpacked.
        String url = key.downloadUrl + "&startChapID=" + key.currentChapId;
        currentTask.init(URL.appendURLParam(url), filePathName,
                0, true);
        currentTask.start();

    }

    private ChapterDownloadProgress createPackInfo(int bookId, String bookpath, int startChapId, int maxChapId, int downloadCount, String downloadUrl) {
        ChapterDownloadProgress info = new ChapterDownloadProgress();
        info.bookId = bookId;
        info.bookPath = bookpath;
        info.downloadCount = downloadCount;
        info.downloadUrl = downloadUrl;
        info.maxChapId = maxChapId;

        info.startChapId = startChapId;
        // The chain begins at the requested chapter; unzipPack and onFinish move currentChapId
        // forward.
        info.currentChapId = startChapId;
        packInfos.put(bookpath, info);
        return info;
    }

    private class PackDownloadTask extends Download {
        private boolean endReached = false;
        private ChapterDownloadProgress packInfo;

        /**
         * Set by cancel so that onFinish stops the chain instead of requesting another pack.
         */
        private boolean cancelled;
        protected PackDownloadTask(ChapterDownloadProgress packInfo) {
            this.packInfo = packInfo;
            this.cancelled = false;
        }

        @Override
        public void cancel() {
            cancelled = true;
            super.cancel();
        }

        @Override
        protected void onError() {
            super.onError();
            getInstance().cancelDownload(packInfo.bookPath);
            APP.showToast(AppStrings.TIP_PACK_DOWNLOAD_FAILED);
        }

        @Override
        protected void onFinish() {
            // The pack is unzipped and the book is recorded as finished before the cancel check,
            // so a cancelled pack's chapters are still kept; a failed unzip deletes the pack file.
            boolean unZipSuccess = unzipPack(mDownloadInfo.filePathName, PATH.getChapDir(), packInfo.bookId);
            PackDownloadManager.this.finishedPaths.add(packInfo.bookPath);
            if (!unZipSuccess) FILE.delete(mDownloadInfo.filePathName);
            if (cancelled) {
                PackDownloadManager.this.cancelDownload(packInfo.bookPath);
                return;
            }

            // 跳过文件中已有的章节
            while (!Ebk3Book.isChapMissingInFile(packInfo.bookPath, packInfo.currentChapId - 1)) packInfo.currentChapId += 1;

            // Another pack is requested only when no end marker was seen and chapters remain below
            // maxChapId; otherwise the book is unregistered and the listener gets a final call
            // with true.
            if (!endReached && packInfo.currentChapId < packInfo.maxChapId) {
                if (PackDownloadManager.this.progressListener != null)
                    PackDownloadManager.this.progressListener.onEventProgress(packInfo, false);
                PackDownloadManager.this.startPackDownload(packInfo);


            } else {

                PackDownloadManager.this.cancelDownload(packInfo.bookPath);
                if (PackDownloadManager.this.progressListener != null) {
                    PackDownloadManager.this.progressListener.onEventProgress(packInfo, true);
                }

            }


        }

        private boolean unzipPack(String zipFileString, String outPathString, int bookID) {
            boolean find = false;
            boolean ret = true;
            ZipInputStream inZip = null;
            File file = null;
            FileInputStream fis = null;
            byte[] buffer = new byte[4096];
            int len = 0;
            // Tracks the highest chapter ID in this pack, starting from the ID the pack was
            // requested at.
            int maxChapId = packInfo.currentChapId;
            try {
                file = new File(zipFileString);
                fis = new FileInputStream(file);
                inZip = new ZipInputStream(fis);
                ZipEntry zipEntry = null;
                while ((zipEntry = inZip.getNextEntry()) != null) {
                    String szName = zipEntry.getName();
                    // An entry named end (any case) marks the last pack and holds no chapter.
                    if (szName.equalsIgnoreCase("end")) {
                        endReached = true;
                        continue;
                    }
                    // 确保目标目录以分隔符结尾
                    if (!outPathString.endsWith("/")) {
                        outPathString += File.separator;
                    }
                    // 条目名形如 书籍ID_章节ID.cap
                    String temp[] = szName.split("_");
                    // Entry names have the form bookID_chapID.cap, so 100_57.cap gives book 100
                    // and chapter 57; a name without that shape throws and is handled by the outer
                    // catch.
                    int bookid = Integer.parseInt(temp[0]);
                    int chapId = Integer.parseInt(temp[1].substring(0, temp[1].indexOf(".cap")));
                    if (!endReached) endReached = chapId >= packInfo.maxChapId;
                    if (chapId > maxChapId) maxChapId = chapId;
                    packInfo.unzippedCount++;
                    // The pack numbers chapters one higher than the local path, the same shift
                    // buildFeeUrl applies, so chapter 57 is written to path ID 56.
                    String cachePath = PATH.getChapPathName(bookid, chapId - 1);

                    File cacheF = null;
                    try {
                        cacheF = new File(cachePath);

                        if (!zipEntry.isDirectory()) {
                            if (!cacheF.exists()) {
                                cacheF.getParentFile().mkdirs();
                            }
                            cacheF.createNewFile();
                            FileOutputStream out = new FileOutputStream(cacheF);
                            // Reads the current entry until it returns -1 at the end of that
                            // entry, reusing the 4096-byte buffer.
                            while ((len = inZip.read(buffer, 0, 4096)) != -1) {
                                out.write(buffer, 0, len);
                            }
                            out.close();
                        } else {
                            if (!cacheF.exists()) {
                                cacheF.mkdirs();
                            }
                        }
                        find = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (cacheF != null && cacheF.exists()) {
                            cacheF.delete();
                        }
                        ret = false;
                        break;
                    }
                }
                if (inZip != null) {
                    inZip.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret = false;
            }
            // If no entry was higher than the start ID, maxChapId is lowered to it, which ends the
            // chain in onFinish. Otherwise currentChapId jumps to the highest ID, for example from
            // 50 to 70.
            if (packInfo.currentChapId == maxChapId) {
                packInfo.maxChapId = maxChapId;
            } else {
                packInfo.currentChapId = maxChapId;
            }
            // The result is false after any I/O failure, and also when no chapter entry was
            // extracted, as with an empty pack or one holding only the end marker.
            return ret && find;

        }
    }
}
