/*
 * Fetches what one chapter of a serialized EPUB book needs before it can be read. That is either
 * one prepackaged zip, or else the header, the shared resource pack and the chapter list, plus a
 * DRM token when the chapter's files are absent. start() calls prepareDownloads(), which enqueues
 * child tasks and counts them in pendingCount. Each child's observer either decrements that count
 * through onChildFinished() or fails the parent, and reaching zero reports completion. pause(),
 * finish() and resume() forward to the children and then reset the list and counter, so resume
 * rebuilds the work from the files currently on disk.
 */
package app.syvetia;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import task.TaskObservable;
import task.TaskObserver;

import java.util.ArrayList;

/**
 * Parent task whose own completion waits on the child tasks collected in subTasks.
 */
final class ChapterDownloadTask extends ReadOrderTask {
    private String preResPath;// 前置资源包名
    private String resPath;//资源包名
    private String bookDirPath;//书籍
    private DownloadInfo downloadInfo;
    private BookCatalog bookCatalog;
    /**
     * Number of enqueued children not yet finished; it is incremented once per enqueue and reset
     * to zero by clearTasks().
     */
    private int pendingCount;
    /**
     * Set through setOnlineRead; it suppresses the token child in prepareDownloads and triggers a
     * background token fetch after completion.
     */
    private boolean onlineRead;
    /**
     * When true, at most the book header is downloaded, and linking to the catalog is skipped.
     */
    private boolean onlyDownloadHead;
    private ArrayList<ReadOrderTask> subTasks;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy2, which builds a fresh task from the same catalog and info objects, so
        // children, counters and onlineRead are not carried over.
        return copy2();
    }

    @Override
    public ReadOrderTask copy() throws CloneNotSupportedException {
        return copy2();
    }

    public ChapterDownloadTask(BookCatalog bookCatalog, DownloadInfo downloadInfo) {
        this(false, bookCatalog, downloadInfo);
    }

    public ChapterDownloadTask(boolean onlyDownloadHead, BookCatalog bookCatalog, DownloadInfo downloadInfo) {
        this.onlyDownloadHead = onlyDownloadHead;
        this.bookCatalog = bookCatalog;
        this.downloadInfo = downloadInfo;
        // The book name is normalized in place on the passed DownloadInfo before bookDirPath is
        // built from it.
        this.downloadInfo.bookName = PATH.getRealSerializedepubBookName(this.downloadInfo.bookName);
        bookDirPath = PATH.getSerializedEpubBookDir(this.downloadInfo.bookId) + this.downloadInfo.bookName;
        // The resource pack is first written under the version 0 name and renamed once its real
        // version is read after download.
        resPath = PATH.getSerializedEpubResPathName(this.downloadInfo.bookId, 0);
        preResPath = PATH.getSerializedEpubPreResPathName(this.downloadInfo.bookId);
    }

    /**
     * 准备需要下载的子任务：预先包、header、通用资源包、章节列表以及token
     */
    private void prepareDownloads() {
        String drmPathName = DrmPaths.getSerializedChapterNextPath(downloadInfo.bookId, downloadInfo.chapterId);
        String chapPathName = PATH.getSerializedEpubChapPathName(downloadInfo.bookId, downloadInfo.chapterId);
        String chapListPathName = PATH.getChapListPathName_New(downloadInfo.bookId);
        // When the prepackaged zip is fetched, the header, resource pack and chapter list requests
        // below are all skipped.
        boolean haveDownloadPreZip = false;
        if (!onlyDownloadHead) {
            // 先下载预先包
            if (SerializedEpubHelper.canStartDownload(downloadInfo.bookName, downloadInfo.bookId)) {
                haveDownloadPreZip = true;
                pendingCount++;
                enqueueDownload(URL.appendURLParam(URL.URL_EPUB_ZIP_DOWNLOAD + downloadInfo.bookId), preResPath);
            }
        }
        // Example: with onlyDownloadHead true, haveDownloadPreZip stays false, so only the header
        // is enqueued, and only if the book directory is missing.
        if (!haveDownloadPreZip) {
            if (!FILE.isExist(bookDirPath)) {
                pendingCount++;
                enqueueDownload(URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + downloadInfo.bookId), bookDirPath);
            }
        }
        if (!onlyDownloadHead) {
            if (!SerializedEpubHelper.hasSerializedResources(downloadInfo.bookId)) {
                // 下载通用资源包
                if (!haveDownloadPreZip) {
                    pendingCount++;
                    enqueueDownload(URL.appendURLParam(URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + downloadInfo.bookId), resPath);
                }
            }
            if (!haveDownloadPreZip) {
                if (!SerializedEpubHelper.hasChapList(downloadInfo.bookId)) {
                    pendingCount++;
                    // The initial chapter list request always asks with sid=1 and vs=0.
                    String initURL = URL.URL_CHAP_LIST_NEW + "&bid=" + downloadInfo.bookId + "&sid=" + 1 + "&vs=" + 0;
                    enqueueDownload(URL.appendURLParam(initURL), chapListPathName);
                }
            }
        }

        if (!onlineRead && !onlyDownloadHead) {
            // 在线阅读时，不需要处理token
            if (!FILE.isExist(drmPathName) || !FILE.isExist(chapPathName)) {
                pendingCount++;
                enqueueDrmToken();
            }
        }
    }

    @Override
    public String getTaskKey() {
        // Key combines book and chapter, e.g. book 12 chapter 3 gives "ChapDownloadTask_12_3".
        return "ChapDownloadTask_" + downloadInfo.bookId + "_" + downloadInfo.chapterId;
    }

    @Override
    protected int getBookId() {
        return downloadInfo.bookId;
    }

    /**
     * 下载包数据
     */
    private void enqueueDownload(String url, String filePathName) {
        final EpubDownloadTask downloadTask;
        // The target path is compared with preResPath to choose the zip-specific constructor for
        // the prepackaged bundle.
        if (TextUtils.equals(preResPath, filePathName)) {
            downloadTask = new EpubDownloadTask(downloadInfo.bookId, url, filePathName, true, "zip");
        } else {
            downloadTask = new EpubDownloadTask(downloadInfo.bookId, url, filePathName);
        }
        downloadTask.addObserver(new TaskObserver() {
            @Override
            public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                // On success, the follow-up work depends on which path this child wrote; any
                // failure fails the whole parent with the child's data.
                if (taskFinish) {
                    // 当前下载包为通用包时，重命名包
                    if (resPath != null && resPath.equals(filePathName)) {
                        // 获取版本号后重命名
                        int resVersion = core.getSerialEpubPubResVersion(resPath);
                        // Example: a reported version of 5 moves the file from the version 0 name
                        // to the version 5 name.
                        String newResPath = PATH.getSerializedEpubResPathName(downloadInfo.bookId, resVersion);
                        FILE.rename(resPath, newResPath);
                    }
                    // A finished header download links the book to the catalog unless only the
                    // header was requested.
                    if (bookCatalog != null && bookDirPath != null && bookDirPath.equals(filePathName)) {
                        if (!onlyDownloadHead) {
                            SerializedEpubHelper.linkRelatedBook(bookCatalog, downloadInfo, null); // 最后一步建立关系
                        }
                    }
                    //预先包整包下载
                    if (preResPath != null && preResPath.equals(filePathName)) {
                        //解压预先包
                        boolean isUnZipSuccess = SerializedEpubHelper.unzipBookPack(downloadInfo.bookId, preResPath, bookDirPath);

                        // A failed unzip fails the parent and returns before onChildFinished, so
                        // pendingCount is not decremented.
                        if (!isUnZipSuccess) {
                            fail("unZipSuccess=false,preZipResPathName=" + preResPath);
                            return;
                        }
                        // After unzipping, the resource pack is renamed by its version, the same
                        // way as a standalone resource download.
                        if (resPath != null) {
                            // 获取版本号后重命名
                            int resVersion = core.getSerialEpubPubResVersion(resPath);
                            String newResPath = PATH.getSerializedEpubResPathName(downloadInfo.bookId, resVersion);
                            FILE.rename(resPath, newResPath);
                        }
                        //清理缓存中已完成或状态无效的相关书籍下载
                        if (bookDirPath != null) {
                            if (ReadOrderTaskManager.getInstance().getCache().containsTask(bookDirPath)) {
                                Download task = ReadOrderTaskManager.getInstance().getCache().getTask(bookDirPath);
                                // The cached entry and its database row are removed only when
                                // downloadStatus is 4 or -1; any other state leaves both in place.
                                if (task.mDownloadInfo != null && (task.mDownloadInfo.downloadStatus == 4 || task.mDownloadInfo.downloadStatus == -1)) {
                                    ReadOrderTaskManager.getInstance().getCache().removeTask(bookDirPath);
                                    DBAdapter.getInstance().deleteBook(bookDirPath);
                                }
                            }
                            if (bookCatalog != null) {
                                if (!onlyDownloadHead) {
                                    SerializedEpubHelper.linkRelatedBook(bookCatalog, downloadInfo, null); // 最后一步建立关系
                                }
                            }
                        }
                    }
                    // Every successful child, whichever branch ran, decrements the counter exactly
                    // once here.
                    onChildFinished();
                } else {
                    fail(data);
                }
            }
        });
        // The list is created lazily on the first enqueue.
        if (subTasks == null) {
            subTasks = new ArrayList<>();
        }
        subTasks.add(downloadTask);
    }

    /**
     * 当前章节没下好，下载token
     */
    private void enqueueDrmToken() {
        DrmTokenTask drmTokenTask = new DrmTokenTask(downloadInfo);
        drmTokenTask.addObserver(new TaskObserver() {
            @Override
            public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                if (taskFinish) {
                    onChildFinished();
                } else {
                    fail(data);
                }
            }
        });
        if (subTasks == null) {
            subTasks = new ArrayList<>();
        }
        subTasks.add(drmTokenTask);
    }

    @Override
    public void start() {
        super.start();
        prepareDownloads();
        // With nothing to fetch the task completes at once without checking the network; otherwise
        // a network type of -1 fails it before any child starts.
        if (subTasks == null || subTasks.isEmpty()) {
            notifyTaskFinished();
        } else if (Device.getNetType() == -1) {
            // 网络不可用
            fail("HTTP.NET_TYPE_INVALID");
        } else {
            // Children are started in enqueue order, and their results arrive through the
            // observers registered above.
            for (ReadOrderTask task : subTasks) {
                task.start();
            }
        }
    }


    @Override
    public void finish() {
        // Each non-null child is finished and logged before the list and counter are cleared.
        super.finish();
        if (subTasks != null) {
            for (ReadOrderTask task : subTasks) {
                if (task != null) {
                    LOG.e("cancel ChapDownload child ,index=" + subTasks.indexOf(task) + ", name=" + task.getClass().getSimpleName());
                    task.finish();
                }
            }
            clearTasks();
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Clearing before start() means prepareDownloads re-checks the disk, so only still-missing
        // items are enqueued and counted afresh.
        clearTasks();
        start();
    }

    @Override
    public void pause() {
        // Paused children are dropped from the list, so a later resume creates new child tasks
        // rather than resuming these.
        super.pause();
        if (subTasks != null) {
            for (ReadOrderTask task : subTasks) {
                if (task != null) {
                    task.pause();
                }
            }
            clearTasks();
        }
    }

    private void clearTasks() {
        if (subTasks != null) {
            subTasks.clear();
        }
        // The counter is reset together with the list so that the next prepareDownloads counts
        // from zero.
        pendingCount = 0;
    }

    private void onChildFinished() {
        // Completions are ignored while status is 3; otherwise, e.g. with three children, the
        // third completion brings the count to zero and reports finish.
        if (status != 3) {
            pendingCount--;
            if (pendingCount == 0) {
                notifyTaskFinished();
            }
        }
    }

    @Override
    protected void notifyTaskFinished() {
        super.notifyTaskFinished();
        // In online-read mode, a separate token task runs in the background after completion;
        // success sends 90073 with the chapter id, failure sends 90072 with book and chapter ids.
        if (onlineRead) {
            DrmTokenTask drmTokenTask = new DrmTokenTask(downloadInfo);
            drmTokenTask.addObserver(new TaskObserver() {
                @Override
                public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                    if (taskFinish) {
                        APP.sendMessage(90073, Integer.valueOf(downloadInfo.chapterId));
                    } else {
                        APP.sendMessage(90072, downloadInfo.bookId, downloadInfo.chapterId);
                    }
                }
            });
            ReadOrderTaskManager.getInstance().startBackgroundTask(drmTokenTask);
        }
    }

    /**
     * Returns the header's target path, built from the book directory and the normalized book
     * name.
     */
    public String getBookPath() {
        return bookDirPath;
    }

    public ChapterDownloadTask copy2() throws CloneNotSupportedException {
        // Reuses the same catalog and info objects; the constructor re-normalizes bookName, and
        // onlineRead starts false on the copy.
        return new ChapterDownloadTask(onlyDownloadHead, bookCatalog, downloadInfo);
    }

    public void setOnlineRead(boolean onlineRead) {
        // This affects token enqueueing only when set before start(), since prepareDownloads reads
        // it there.
        this.onlineRead = onlineRead;
    }
}
