/*
 * Downloads one book file, then decrypts and unzips it beside the download path before marking the
 * book finished in the database. When the base download ends, onFinish renames the file to its
 * .aes name. processDownloadedFile then decrypts it into a .part file, renames that to the zip
 * path, extracts the zip into the same folder and deletes the .aes and zip files. Three bit flags
 * record these steps, and finishIfComplete finishes the task and starts the next pending one only
 * when all three are set. Each long step rechecks downloadStatus and carries on only while it
 * equals 1, so a status change stops decryption, extraction or copying early.
 */
package app.download3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import notebook.NotePageBitmapUtils;

class BookDownloadTask extends Download {
    /**
     * 标识文件下载完成
     */
    private static final int FLAG_DOWNLOAD_COMPLETE = 1;
    /**
     * 标识文件已经解密
     */
    private static final int FLAG_DECRYPTED = 2;
    /**
     * 标识文件已经解压
     */
    private static final int FLAG_UNZIPPED = 4;

    /**
     * These keys name the fields of the download JSON written by save and read back by
     * BookDownloadManager.
     */
    public static String KEY_URL = "url";
    public static String KEY_TOKEN = "token";
    public static String KEY_UPDATE_TIME = "updateTime";

    public static final byte[] EMPTY_KEY_BYTES = {};
    private static String ZIP_SUFFIX = "";
    private static String ENCRYPTED_SUFFIX = ".aes";
    private static String PART_SUFFIX = ".part";

    private String bookId;

    protected HashMap<String, String> headers = new HashMap<String, String>();

    /**
     * Runs on the main looper and receives the callback of deleteAsyncWithCallback. arg1 carries
     * the mode passed to that call, so start or reStart runs again once the old files are deleted.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110205:
                    int arg1 = msg.arg1;
                    if (arg1 == NotePageBitmapUtils.TURN_MODE_SLIDE) {// 启动任务
                        BookDownloadTask.this.start();
                    } else if (arg1 == NotePageBitmapUtils.TURN_MODE_FLIP) {// 重新下载
                        BookDownloadTask.this.reStart();
                    }
                    break;
            }

        }
    };

    /**
     * 需要满足的条件
     */
    private int requiredFlags = (FLAG_DOWNLOAD_COMPLETE | FLAG_DECRYPTED | FLAG_UNZIPPED);
    /**
     * 保存文件的状态完成标识
     */
    private int completedFlags = 0;

    public BookDownloadTask() {
        super();
    }

    public void initForBook(String bookID, String url, String filePathName, long fileTotalSize,
                         HashMap<String, Object> paramsMap) {
        // The long size is cast to int, so a size above Integer.MAX_VALUE wraps.
        init(url, filePathName, (int) fileTotalSize, true);

        setParamsMap(paramsMap);
        this.bookId = bookID;
    }

    @Override
    public void start() {
        // If the temp file's folder is missing but the final file's folder exists, the old files
        // are deleted asynchronously and start runs again from uiHandler. Otherwise the base start
        // runs now.
        File fileTmp = new File(mDownloadInfo.mTmpFilePath);
        boolean filePathFlag = fileTmp.getParentFile().exists();
        if (filePathFlag) {
            super.start();
        } else {
            // 判断成功文件路径是否存在
            File file = new File(mDownloadInfo.filePathName);
            if (file.getParentFile().exists()) {
                // 删除重来
                NotePageBitmapUtils.deleteAsyncWithCallback(mDownloadInfo.filePathName, uiHandler, NotePageBitmapUtils.TURN_MODE_SLIDE);
            } else {
                super.start();
            }
        }
        // onRecv and the 920024 message are sent on every branch, including the one that only
        // schedules the delete.
        onRecv();
        APP.sendMessage(920024, mDownloadInfo.filePathName);
    }

    @Override
    public void reStart() {
        // 重新下载,清理文件后重新下载
        File file = new File(mDownloadInfo.filePathName);
        // Follows the same pattern as start: existing files are deleted first, and reStart repeats
        // from the handler callback.
        if (file.getParentFile().exists()) {
            // 删除重来
            NotePageBitmapUtils.deleteAsyncWithCallback(mDownloadInfo.filePathName, uiHandler, NotePageBitmapUtils.TURN_MODE_FLIP);
        } else {
            super.reStart();
        }
    }

    @Override
    public void pause() {
        super.pause();

        // Pausing frees the running slot, so the manager is told to start the next pending task.
        BookDownloadManager.getInstance().startNextPending();
        APP.sendMessage(920024, mDownloadInfo.filePathName);
    }

    @Override
    public void waiting() {
        super.waiting();

        APP.sendMessage(920024, mDownloadInfo.filePathName);
    }

    @Override
    protected void onRecv() {
        Message msg = new Message();
        msg.what = 920021;
        Bundle bundle = new Bundle();
        bundle.putSerializable("downloadInfo", mDownloadInfo);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    @Override
    protected void onError() {
        // An error pauses the task, which also starts the next pending one, and then sends 920023
        // with the path.
        pause();
        APP.sendMessage(920024, mDownloadInfo.filePathName);
        APP.sendMessage(920023, mDownloadInfo.filePathName);
    }

    @Override
    protected void onFileTotalSize() {
        // The DB row is keyed by file path; without a row, the size is only logged.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book == null) {
            LOG.E("", "onFileTotalSize db error");
            return;
        }

        book.mDownTotalSize = mDownloadInfo.fileTotalSize;
        LOG.E("onFileTotalSize:", "onFileTotalSize:" + book.mDownTotalSize);
        DBAdapter.getInstance().updateBook(book);
    }

    @Override
    public void cancel() {
        super.cancel();

        // Cancelling removes the book row, so BookDownloadManager.initialize no longer finds it on
        // restore.
        DBAdapter.getInstance().deleteBook(mDownloadInfo.filePathName);
    }

    @Override
    public void onFinish() {
        // 将下载完成文件重命名
        FILE.rename(mDownloadInfo.filePathName, mDownloadInfo.filePathName + ENCRYPTED_SUFFIX);
        // 标识这是一个下载完成的文件
        markDownloadComplete();

        // Decryption and unzipping begin only if the task is still at status 1 when the download
        // ends.
        if (mDownloadInfo.downloadStatus == 1) {
            processDownloadedFile();
        }

    }

    /**
     * 处理下载完成的文件，如解密和解压
     */
    public void processDownloadedFile() {

        // The zip path doubles as a resume check: if it already exists, decryption is skipped and
        // extraction starts directly.
        final String zipFile = mDownloadInfo.filePathName + ZIP_SUFFIX;
        File file = new File(zipFile);
        // 第一步 - 首先解密文件
        if (!file.exists()) {

            if (mDownloadInfo.downloadStatus != 1)
                return;

            // Decryption writes to a .part file that is renamed only on success, so a stopped or
            // failed run never leaves a file at the zip path.
            if (!decryptFile(mDownloadInfo.filePathName + ENCRYPTED_SUFFIX, zipFile + PART_SUFFIX)) {
                // 解密失败
                if (mDownloadInfo.downloadStatus == 1) {
                    APP.sendMessage(920023, mDownloadInfo.filePathName);
                }
                return;
            }

            FILE.rename(zipFile + PART_SUFFIX, zipFile);
        }

        // 标识文件已经解密成功
        this.completedFlags |= FLAG_DECRYPTED;

        // 第二步 - 解压文件
        if (mDownloadInfo.downloadStatus == 1) {
            // 如果是人工停止下载，则不进行后续的解压缩动作
            if (!unzip(new File(zipFile))) {
                // 解压失败
                if (mDownloadInfo.downloadStatus == 1)
                    APP.sendMessage(920023, mDownloadInfo.filePathName);
                return;
            }

            // 删除.aes 和 .zip, 只保留解压之后的文件
            FILE.deleteFileSafe(mDownloadInfo.filePathName + ".aes");
            // Only the extracted files remain beside the download.
            FILE.deleteFileSafe(zipFile);

            this.completedFlags |= FLAG_UNZIPPED;

            finishIfComplete();
        }
    }


    private synchronized void finishIfComplete() {
        // The flag bits are 1, 2 and 4, so requiredFlags is 7. After download and decryption,
        // completedFlags is 3, and 3 & 7 is not 7, so nothing finishes until unzip adds 4.
        if ((this.completedFlags & this.requiredFlags) == this.requiredFlags) {
            // 已经完成下载，解密，解压缩等操作
            super.onFinish();
            BookDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);


            // With no row found, the task has already finished and been removed, but 920023 is
            // sent and the next task is not started.
            BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
            if (book == null) {
                APP.sendMessage(920023, mDownloadInfo.filePathName);
                return;
            }

            // Setting the download status to 0 takes the row out of the manager's restore query.
            book.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(book);
            APP.sendMessage(920022, mDownloadInfo.filePathName);
            APP.sendMessage(920026, mDownloadInfo.filePathName);

            // 启动下一个任务
            BookDownloadManager.getInstance().startNextPending();
        }
    }

    /**
     * 解密文件
     */
    public boolean decryptFile(String src, String dest) {
        try {
            AesFileCipher cipher = new AesFileCipher() {
                @Override
                protected boolean isCancelled() {
                    // Lets the cipher loop stop as soon as the task leaves status 1.
                    return mDownloadInfo.downloadStatus != 1;
                }
            };
            cipher.setPassword(EMPTY_KEY_BYTES);
            cipher.processFile(new File(src), new File(dest), Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Returns false if the status changed during decryption, even without an exception, since
        // the output is then incomplete.
        return mDownloadInfo.downloadStatus == 1;
    }

    /**
     * 解压文件
     */
    public final boolean unzip(File file) {

        ZipFile zp = null;
        try {
            zp = new ZipFile(file);
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        boolean unzipStatus = true;
        // Entries are extracted into the folder that holds the zip file.
        String folderPath = file.getParent();

        String str;
        Enumeration<?> entries = zp.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            try {
                InputStream ips = zp.getInputStream(entry);
                str = folderPath + File.separator + entry.getName();
                // The containment check appends a separator, so /a/bc does not pass as inside
                // /a/b. Entries that resolve outside the folder are skipped rather than treated as
                // a failure.
                File desFile = new File(str);
                // 跳过会写到解压目录之外的条目
                if (!desFile.getCanonicalPath().startsWith(new File(folderPath).getCanonicalPath() + File.separator)) {
                    FILE.close(ips);
                    continue;
                }
                // Only the parent folders are created here; a directory entry gets nothing more.
                if (!desFile.exists()) {
                    File fileParentDir = desFile.getParentFile();
                    if (!fileParentDir.exists()) {
                        fileParentDir.mkdirs();
                    }

                }
                // 是文件
                if (!entry.isDirectory()) {
                    desFile.createNewFile();
                    OutputStream ops = new BufferedOutputStream(new FileOutputStream(desFile));
                    int realLength;
                    byte[] buffer = new byte[1024 * 4];
                    // Once status leaves 1, copying stops mid-entry and the partial file is kept.
                    // Later entries are still created but left empty.
                    while ((realLength = ips.read(buffer)) > 0) {
                        if (mDownloadInfo.downloadStatus == 1)
                            ops.write(buffer, 0, realLength);
                        else
                            break;
                    }
                    FILE.close(ips);
                    FILE.close(ops);
                }
            } catch (IOException e) {
                // Any I/O error ends extraction and marks it failed.
                e.printStackTrace();
                unzipStatus = false;
                break;
            }
        }

        // 解压失败时删除整个目录
        if (!unzipStatus) {
            // A failure deletes the whole folder holding the zip, including the downloaded files
            // beside it.
            FILE.deleteDirectorySafe(new File(folderPath));
        }

        if (zp != null) {
            try {
                zp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 解压中被暂停或取消时未解压完，不算成功
        return unzipStatus && mDownloadInfo.downloadStatus == 1;
    }

    public void putHeader(String k, String v) {
        headers.put(k, v);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The live map is returned, so later putHeader calls show up in it.
        return headers;
    }

    @Override
    public void save() {
        String downloadFilePath = mDownloadInfo.filePathName;
        // Rows are keyed by file path. A missing row leads to a new one, which is inserted into
        // the current shelf class.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        boolean isUpdate = true;
        if (book == null) {
            book = new BookItem();
            isUpdate = false;
            book.mFile = mDownloadInfo.filePathName;
        } else {
            // 库中路径与下载路径不同时，按新路径重新登记任务
            if (!TextUtils.isEmpty(book.mFile) && !book.mFile.startsWith(StorageUtil.getStorageDir())) {
                // This runs only when the stored path is non-empty and outside
                // StorageUtil.getStorageDir(). The task is then re-added under its path and
                // started again.
                if (!book.mFile.equals(downloadFilePath)) {
                    BookDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                    book.mFile = mDownloadInfo.filePathName;
                    BookDownloadManager.getInstance().addTask(this);
                    BookDownloadManager.getInstance().startTask(mDownloadInfo.filePathName);
                }
            }
        }

        // Bookid 0, type 29 and a nonzero status are exactly what BookDownloadManager.initialize
        // filters on when restoring rows.
        book.mBookID = 0;
        book.mISBN = bookId;
        book.mName = FILE.getNameNoPostfix(mDownloadInfo.filePathName);
        book.mType = 29;

        // The token, update time and URL are stored as JSON in mDownUrl, under the same keys the
        // manager parses back.
        JSONObject json = new JSONObject();
        json.put(BookDownloadTask.KEY_TOKEN, headers.get("X-TOKEN"));
        json.put(BookDownloadTask.KEY_UPDATE_TIME, getParamByKey(KEY_UPDATE_TIME));
        json.put(BookDownloadTask.KEY_URL, mDownloadInfo.mDownloadURL);
        book.mDownUrl = json.toJSONString();
        book.mDownStatus = 3;
        book.mDownTotalSize = 0;
        book.mReadTime = System.currentTimeMillis();
        long ret;
        if (isUpdate) {
            ret = DBAdapter.getInstance().updateBook(book);
        } else {
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            ret = DBAdapter.getInstance().insertBook(book);
        }
        // The toast and 920025 are sent only when the insert or update returns a non-negative
        // result.
        if (ret >= 0) {
            APP.showToast(FILE.getNameNoPostfix(mDownloadInfo.filePathName) + AppStrings.bookAddedTip);
            APP.sendMessage(920025, mDownloadInfo.filePathName);
        }
    }

    /**
     * 标识成一个下载完成文件
     */
    private void markDownloadComplete() {
        this.completedFlags |= FLAG_DOWNLOAD_COMPLETE;
    }
}
