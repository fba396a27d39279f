/*
 * Downloads a serialized book's chapters in batches. start() asks the server for a batch beginning
 * at nextChapterId, and the JSON reply lists the chapters to fetch. downloadChapters either
 * fetches the first chapter alone, for the pay-dialog, resume and cloud-sync actions, or queues
 * every chapter of the batch together with DRM token requests on a TaskExecutor. When the queue
 * finishes, the next start point becomes the last chapter id plus one, and start() runs again
 * until the server marks the end or the end index is passed. pause() and finish() stop both the
 * request and the queue, and resume() calls start() again from nextChapterId.
 */
package app.syvetia;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo.ChapDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import app.apkdownload.DownloadCommandHandler;
import task.TaskExecutor;
import task.TaskObservable;
import task.TaskObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 章自动包下载task
 */
public final class ChapPackDownloadTask extends ReadOrderTask {
    /**
     * Action codes passed to the constructor; they decide whether progress is tracked, how the
     * first chapter is handled and whether the book is added to the shelf first.
     */
    public static final int ACTION_DOWNLOAD_BATCH = 1;
    public static final int ACTION_DOWNLOAD_RESUME = 2;
    public static final int ACTION_DOWNLOAD_PAY_DIALOG = 3;
    public static final int ACTION_CLOUD_SYNC = 4;
    public static final int ACTION_CLOUD_SYNC_PAUSE = 5;
    public static final int ACTION_CLOUD_SYNC_RETRY = 6;
    /**
     * Combined with the book id and action in getTaskKey, so each book and action pair gets its
     * own key.
     */
    public static final String TASK_PREFIX = "ChapPackDownloadTask_";
    private final ChapPackFeeInfo feeInfo;
    /**
     * 可读订单task
     */
    private FeeTask feeTask;
    /**
     * 下载队列
     */
    private TaskExecutor taskQueue;

    /**
     * 下一批下载起点
     */
    private int nextChapterId;

    /**
     * 下载行为
     */
    private final int action;
    /**
     * Id of the last chapter in the current batch, recorded while queuing, and used in onFinish to
     * compute the next batch start.
     */
    private int lastChapterId;
    private ProgressListener progressListener;
    /**
     * 本次是否是下载最后一批
     */
    private boolean downloadEnd = false;
    /**
     * Set once the first-chapter task reports back, so the first-chapter branch and the shelf
     * registration in start() run only once per task object.
     */
    private boolean firstChapterDone = false;
    /**
     * Recomputed from action on each start(); it is true for both ACTION_CLOUD_SYNC and
     * ACTION_CLOUD_SYNC_PAUSE.
     */
    private boolean cloudSync = false;
    private final BookCatalog bookCatalog;
    /**
     * Created lazily in start() only for the batch and resume actions; for other actions it stays
     * null and no progress callbacks are made.
     */
    private Progress progress;

    /**
     * @param action 下载行为, 见 ACTION_* 常量
     */
    public ChapPackDownloadTask(BookCatalog bookCatalog, ChapPackFeeInfo chapPackFeeInfo, int action) {
        // A null fee info is rejected at once because every method below reads it.
        if (chapPackFeeInfo == null) {
            throw new IllegalArgumentException("chapPackInfo can not be null");
        }
        this.bookCatalog = bookCatalog;
        this.action = action;
        feeInfo = chapPackFeeInfo;
        // A non-positive end index becomes -1, which onFinish reads as having no upper bound.
        if (feeInfo.endIndex <= 0) {
            feeInfo.endIndex = -1;
        }
        // startChapID is cut out of the stored URL because start() appends its own startChapID on
        // every request. For example, "...?bookId=7&startChapID=12" matches the first case,
        // leaving "...?bookId=7" with startIndex 12.
        try {
            Uri tempUri = Uri.parse(feeInfo.downloadURL);
            String startChapIDStr = tempUri.getQueryParameter("startChapID");
            String endChapIDStr = tempUri.getQueryParameter("endChapID");
            if (!StringUtil.isEmpty(startChapIDStr)) {
                int startChapID = Integer.parseInt(startChapIDStr);
                if (startChapID >= 1) {
                    String replaceStr = null;
                    if (feeInfo.downloadURL.contains("&startChapID=")) {
                        replaceStr = "&startChapID=" + startChapID;
                    } else if (feeInfo.downloadURL.contains("?startChapID=" + startChapID + "&")) {
                        replaceStr = "startChapID=" + startChapID + "&";
                    } else if (feeInfo.downloadURL.contains("?startChapID=")) {
                        replaceStr = "?startChapID=" + startChapID;
                    }
                    if (!StringUtil.isEmpty(replaceStr)) {
                        feeInfo.downloadURL = feeInfo.downloadURL.replace(replaceStr, "");
                        feeInfo.startIndex = startChapID;
                    }
                }
            }
            // endChapID only sets the end index and stays in the URL.
            if (!StringUtil.isEmpty(endChapIDStr)) {
                int endChapID = Integer.parseInt(endChapIDStr);
                if (endChapID >= 1) {
                    feeInfo.endIndex = endChapID;
                }
            }
        } catch (Exception e) {
            if (e != null) {
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
        }
        // The first batch request starts at the (possibly replaced) start index.
        nextChapterId = feeInfo.startIndex;
    }

    public void setProgressListener(ProgressListener chapPackDownloadProgressListener) {
        progressListener = chapPackDownloadProgressListener;
    }

    @Override
    public String getTaskKey() {
        // For example, book 7 with action 1 gives "ChapPackDownloadTask_7_1".
        return TASK_PREFIX + feeInfo.bookId + "_" + action;
    }

    @Override
    protected int getBookId() {
        return feeInfo.bookId;
    }

    @Override
    public void start() {
        super.start();

        // start() runs again for each new batch and on resume, so any earlier request is finished
        // before a new one replaces it.
        if (feeTask != null) {
            feeTask.finish();
        }
        // A net type of -1 is handled as having no connection: failure is reported and no request
        // is made.
        if (Device.getNetType() == -1) {
            notifyTaskProgress();
            DownloadCommandHandler.sendDownloadResult(feeInfo.bookId, false);
        } else {
            // The progress object is kept across later start() calls, so its start and end stay
            // those of the first request.
            if ((action == ACTION_DOWNLOAD_BATCH || action == ACTION_DOWNLOAD_RESUME) && progress == null) {
                progress = new Progress();
                progress.endIndex = feeInfo.endIndex;
                progress.startIndex = feeInfo.startIndex;
                progress.currentIndex = nextChapterId;
            }
            cloudSync = action == ACTION_CLOUD_SYNC || action == ACTION_CLOUD_SYNC_PAUSE;
            // For cloud sync the book goes on the shelf before any chapter is fetched; only
            // ACTION_CLOUD_SYNC passes showToast as true.
            if (cloudSync && !firstChapterDone) {
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.bookId = feeInfo.bookId;
                downloadInfo.chapterId = feeInfo.startIndex;
                downloadInfo.bookName = feeInfo.bookName;

                addBookToShelf(downloadInfo, bookCatalog.relBookId, action == ACTION_CLOUD_SYNC);
            }
            // Each batch request carries the current nextChapterId as its startChapID.
            String feeUrl = URL.appendURLParam(feeInfo.downloadURL) + "&startChapID=" + nextChapterId;
            feeTask = new FeeTask(feeUrl);
            feeTask.addObserver(new TaskObserver() {

                @Override
                public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                    // Every failure path, whether an unfinished request, an empty reply or a parse
                    // error, removes the cached whole-book task and reports progress instead of
                    // finishing.
                    if (taskFinish) {
                        String jsonData = (String) data;
                        if (!StringUtil.isEmpty(jsonData)) {
                            try {
                                ChapPackDownloadInfo mPackDownload = JSON.parseObject((String) data, ChapPackDownloadInfo.class);
                                if (mPackDownload.code != 0
                                        && (mPackDownload == null || mPackDownload.downloadInfos == null
                                        || mPackDownload.downloadInfos.chapDownInfoList == null
                                        || mPackDownload.downloadInfos.chapDownInfoList
                                        .isEmpty())) {
                                    removeAlreBex();
                                    notifyTaskProgress();
                                } else {
                                    // The server's end flag is stored before queuing, so the
                                    // completion handlers know whether another batch follows.
                                    downloadEnd = mPackDownload.downloadInfos.end;
                                    downloadChapters(mPackDownload.downloadInfos.chapDownInfoList, mPackDownload.downloadInfos.bookId);
                                }
                            } catch (Exception e) {
                                removeAlreBex();
                                e.printStackTrace();
                                notifyTaskProgress();
                            }
                        } else {
                            removeAlreBex();
                            notifyTaskProgress();
                        }
                    } else {
                        removeAlreBex();
                        notifyTaskProgress();
                    }
                }
            });
            feeTask.start();
        }
    }

    /**
     * 下载章节
     */
    private void downloadChapters(List<ChapDownloadInfo> chapDownloadInfoList, int bookId) {
        final ChapDownloadInfo firstDownloadInfo = chapDownloadInfoList.get(0);
        // The first-chapter branch is taken only for the pay-dialog, resume and cloud-sync
        // actions, on the first batch, when the server's first chapter equals the requested start,
        // and only before firstChapterDone is set; in every other case the whole list goes to the
        // queue.
        if (firstDownloadInfo == null) {
            notifyTaskProgress();
        } else if ((action == ACTION_DOWNLOAD_PAY_DIALOG || action == ACTION_DOWNLOAD_RESUME
                || action == ACTION_CLOUD_SYNC || action == ACTION_CLOUD_SYNC_PAUSE)
                && nextChapterId == feeInfo.startIndex && firstDownloadInfo.chapterId == feeInfo.startIndex && !firstChapterDone) {
            final DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.bookName = feeInfo.bookName;
            downloadInfo.bookId = bookId;
            downloadInfo.chapterId = firstDownloadInfo.chapterId;
            downloadInfo.downloadUrl = firstDownloadInfo.url;
            // 先下载第一章,再下载其它章
            ChapterDownloadTask firstChapDownloadTask = null;
            // Cloud sync uses the constructor with the extra true flag.
            if (cloudSync) {
                firstChapDownloadTask = new ChapterDownloadTask(true, bookCatalog, downloadInfo);
            } else {
                firstChapDownloadTask = new ChapterDownloadTask(bookCatalog, downloadInfo);
            }
            final ChapterDownloadTask downloadTask = firstChapDownloadTask;
            firstChapDownloadTask.addObserverFirst(new TaskObserver() {

                @Override
                public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                    // The progress dialog stays up only while cloud syncing with the TXT reader as
                    // the current activity.
                    if (!cloudSync || APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
                        APP.hideProgressDialog();
                    }
                    firstChapterDone = true;
                    if (taskFinish) {
                        // The next batch starts after this chapter; for example, first chapter 12
                        // gives nextChapterId 13.
                        nextChapterId = firstDownloadInfo.chapterId + 1;
                        if (progress != null) {
                            progress.currentIndex = firstDownloadInfo.chapterId + 1;
                            if (progressListener != null) {
                                progressListener.onEventProgress(progress, downloadEnd);
                            }
                        }
                        // Cloud sync resets the start to this same chapter, pauses, and hands the
                        // task to the manager's background start. Since firstChapterDone is now
                        // true, the next batch, which again begins at this chapter, takes the
                        // queue branch.
                        if (cloudSync) {
                            nextChapterId = firstDownloadInfo.chapterId;
                            pause();
                            ReadOrderTaskManager.getInstance().startBackgroundTask(ChapPackDownloadTask.this);
                        }
                        // The task is reported finished here for cloud sync, or when this single
                        // chapter was the whole final batch, because then no queue follows.
                        if (cloudSync || (downloadEnd && chapDownloadInfoList.size() == 1)) {
                            notifyTaskFinished();
                        }

                        // The pay-dialog action opens the book at the chapter just downloaded.
                        if (action == ACTION_DOWNLOAD_PAY_DIALOG) {
                            SerializedEpubHelper.openBook(downloadTask.getBookPath(), firstDownloadInfo.chapterId, true);
                        }
                    } else {
                        // When the first chapter fails, this task is taken out of the manager and
                        // only reports progress.
                        ReadOrderTaskManager.getInstance().removeTask(ChapPackDownloadTask.this);
                        notifyTaskProgress();
                    }
                    // Sent on both success and failure, with arg1 set to 1 or 0 and the book path
                    // as obj.
                    Message message = Message.obtain();
                    message.what = 920001;
                    String bookPathName = PATH.getSerializedEpubBookDir(downloadInfo.bookId) + downloadInfo.bookName;
                    message.obj = bookPathName;
                    message.arg1 = taskFinish ? 1 : 0;
                    APP.sendMessage(message);
                }
            });
            // The task is registered for background work only if more remains: cloud sync, further
            // batches, or more chapters in this batch.
            if(cloudSync || !downloadEnd || (downloadEnd && chapDownloadInfoList.size() > 1)) {
                ReadOrderTaskManager.getInstance().addBackgroundTask(ChapPackDownloadTask.this);
            }
            // Cloud sync runs the first-chapter task directly; the pay-dialog and resume actions
            // hand it to the manager instead, and pay-dialog first shows a cancelable progress
            // dialog.
            if(cloudSync) {
                firstChapDownloadTask.start();;
            }else if(action == ACTION_DOWNLOAD_PAY_DIALOG){
                APP.showProgressDialog(AppStrings.loadingTip, new APP.ProgressCancelListener() {

                    @Override
                    public void onCancel(Object param) {
                        APP.hideProgressDialog();
                        // Cancelling the dialog cancels the manager's front task.
                        ReadOrderTaskManager.getInstance().cancelFrontTask();
                    }
                }, null);
                ReadOrderTaskManager.getInstance().addTaskOnly(firstChapDownloadTask);
            }else if (action == ACTION_DOWNLOAD_RESUME) {
                // 自动包下载
                APP.sendEmptyMessage(920003);
                ReadOrderTaskManager.getInstance().addTaskOnly(firstChapDownloadTask);
            }
        } else {
            StringBuilder drmChapIdsBuilder = new StringBuilder();
            List<String> lstDrmChapIds = new ArrayList<String>();
            // One executor is reused for every batch of this task.
            if (taskQueue == null) {
                taskQueue = new TaskExecutor();
            }
            int index = 0;
            for (; index < chapDownloadInfoList.size(); index++) {
                final ChapDownloadInfo backgroundownloadInfo = chapDownloadInfoList.get(index);
                // Only the last entry's id is kept, so it should be the highest chapter id for the
                // next start to advance.
                if (index == chapDownloadInfoList.size() - 1) {
                    // 记录最后一个chapter,用于计算下一批的起点
                    lastChapterId = backgroundownloadInfo.chapterId;
                }
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.bookName = feeInfo.bookName;
                downloadInfo.bookId = bookId;
                downloadInfo.chapterId = backgroundownloadInfo.chapterId;
                downloadInfo.downloadUrl = backgroundownloadInfo.url;
                //章自动包下载不需要验证drm
                downloadInfo.skipDrm = true;
                ChapterDownloadTask task = new ChapterDownloadTask(bookCatalog, downloadInfo);
                task.addObserver(new TaskObserver() {

                    @Override
                    public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                        // currentIndex moves past each chapter even when that chapter fails, but
                        // the listener is only told on success, always with isEnd false.
                        if (progress != null) {
                            progress.currentIndex = backgroundownloadInfo.chapterId + 1;
                            if (progressListener != null && taskFinish) {
                                progressListener.onEventProgress(progress, false);
                            }
                        }
                    }
                });
                taskQueue.addTask(task);

                //按章节 生成 Drm的验证接口id列表
                if (index == 0) {
                    // Chapter ids are joined with commas in groups of ten for the DRM token
                    // requests; for example, ids 1 to 23 give "1,...,10", "11,...,20" and
                    // "21,22,23", which means three token tasks.
                    drmChapIdsBuilder.append(backgroundownloadInfo.chapterId);
                } else if (index % 10 == 0) {
                    lstDrmChapIds.add(drmChapIdsBuilder.toString());
                    drmChapIdsBuilder = new StringBuilder();
                    drmChapIdsBuilder.append(backgroundownloadInfo.chapterId);
                } else {
                    drmChapIdsBuilder.append(",").append(backgroundownloadInfo.chapterId);
                }

                // The final group is flushed after the last chapter, so a partial group is not
                // lost.
                if (index == chapDownloadInfoList.size() - 1) {
                    lstDrmChapIds.add(drmChapIdsBuilder.toString());
                }
            }

            //根据Drm列表依次提交验证接口
            final int drmTokenCount = lstDrmChapIds.size();
            // Token tasks are added after all chapter tasks of the batch.
            for (int i = 0; i < drmTokenCount; i++) {
                DrmPackTokenTask drmPackTokenTask = new DrmPackTokenTask(bookId, lstDrmChapIds.get(i));
                taskQueue.addTask(drmPackTokenTask);
            }

            taskQueue.start(false);
            taskQueue.setListener(new TaskExecutor.TaskExecutorListener() {

                @Override
                public void onFinish() {
                    // Example: lastChapterId 40 with endIndex 40 gives 41, which is past the end,
                    // so the task finishes; with endIndex -1, start() requests a batch from 41.
                    if (!downloadEnd) {
                        nextChapterId = lastChapterId + 1;
                        //下一批起点超过结束章节则结束,否则继续下载下一批
                        if (feeInfo.endIndex != -1 && nextChapterId > feeInfo.endIndex) {
                            downloadEnd = true;
                            notifyTaskFinished();
                        } else {
                            start();
                        }
                    } else {
                        // On the final batch, progress is moved past the last chapter and reported
                        // with isEnd true before finishing.
                        if (progress != null) {
                            progress.currentIndex = lastChapterId + 1;
                            if (progressListener != null) {
                                progressListener.onEventProgress(progress, true);
                            }
                        }
                        notifyTaskFinished();
                    }
                }

                // Cancelling does nothing here, so a queue stopped by pause() or finish()
                // schedules no further batch.
                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Resuming issues a fresh batch request from nextChapterId rather than continuing the
        // cancelled queue.
        start();
    }

    @Override
    public void pause() {
        super.pause();
        // Stopping both the request and the queue keeps their observers from starting another
        // batch after the pause.
        if (feeTask != null) {
            feeTask.finish();
        }
        if (taskQueue != null) {
            taskQueue.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (feeTask != null) {
            feeTask.finish();
        }
        if (taskQueue != null) {
            taskQueue.cancel();
        }
    }

    @Override
    protected void notifyTaskProgress() {
        super.notifyTaskProgress();
    }


    /**
     * Adds the book to the shelf database, and starts the whole-book download when the file is
     * absent. An existing record outside cloud sync only produces a toast and a success result.
     */
    private void addBookToShelf(DownloadInfo downloadInfo, int relBookId, boolean showToast) {
        if(showToast){
            APP.hideProgressDialog();
        }
        if (downloadInfo != null) {
            String bookName = PATH.getRealSerializedepubBookName(downloadInfo.bookName);
            String bookPathName = PATH.getSerializedEpubBookDir(downloadInfo.bookId) + bookName;
            BookItem book = DBAdapter.getInstance().queryBook(bookPathName);
            String booNameNoPostfix = FILE.getNameNoPostfix(bookPathName);
            if (book != null && !bookCatalog.isCloudSync && !bookCatalog.notToast) {
                APP.showToast(booNameNoPostfix + AppStrings.shelfAddedTip);
                DownloadCommandHandler.sendDownloadResult(feeInfo.bookId, true);
            } else {
                // The status is 0 when the book file already exists and 3 when it does not; only a
                // non-zero status starts a download below.
                int downloadStatus = FILE.isExist(bookPathName) ? 0 : 3;
                // 添加到db数据库
                if (book == null || TextUtils.isEmpty(book.mDownUrl)) {
                    book = new BookItem();
                    book.mFile = bookPathName;
                    book.mName = booNameNoPostfix;
                    book.mName = PATH.getBookNameNoQuotation(book.mName);
                    book.mBookID = downloadInfo.bookId;
                    book.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + downloadInfo.bookId);
                    book.mReadTime = System.currentTimeMillis();
                    book.mType = 24;
                    book.mDownStatus = downloadStatus;
                    book.mDownTotalSize = 0;
                    // The read position is set one chapter before the requested one, clamped at 0:
                    // chapter 12 gives 11, and chapter 1 gives 0.
                    book.mReadPosition = core.createPosition(downloadInfo.chapterId - 1 > 0 ? (downloadInfo.chapterId - 1) : 0, 0, false);
                    book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                }

                // The insert or update below runs while mID is still -2 after the cover step.
                book.mID = -2;
                // Cloud-synced books use the cached cover when that file exists, or else a path
                // derived from the cover URL; other books get a cover path from the book path and
                // are linked to their related book.
                if (bookCatalog != null && bookCatalog.isCloudSync) {
                    // 线上书籍，使用缓存的封面
                    if (FILE.isExist(bookCatalog.curCoverPath)) {
                        book.mCoverPath = bookCatalog.curCoverPath;
                    } else {
                        book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(book.mType, book.mBookID));
                    }
                } else {
                    book.mCoverPath = PATH.getCoverPathName(bookPathName);
                    SerializedEpubHelper.linkRelatedBook(bookCatalog, downloadInfo, book);
                }

                if (book.mID == -2) {
                    book.mID = DBAdapter.getInstance().insertUpdateBook(book, bookCatalog.relBookId);
                }
                // A negative id from the database is reported as a failed download.
                if (book.mID < 0) {
                    DownloadCommandHandler.sendDownloadResult(feeInfo.bookId, false);
                } else {
                    if (showToast && !bookCatalog.isCloudSync && !bookCatalog.notToast) {
                        APP.showToast(booNameNoPostfix + AppStrings.shelfAddedTip);
                    }
                    DownloadCommandHandler.sendDownloadResult(feeInfo.bookId, true);

                    if (!bookCatalog.isCloudSync) {
                        APP.sendEmptyMessage(10110);
                    }
                    // For sync books the download is added to the cache and started at once with
                    // status 1; other books are only added, with status 2.
                    if (downloadStatus != 0 && downloadStatus != 4) {
                        SerializedEpubDownload task = new SerializedEpubDownload(showToast || bookCatalog.isCloudSync);
                        task.mIsDownloadSyncBook = bookCatalog.isCloudSync;
                        task.mCloudTmpPath = bookCatalog.alreBexPathTmp;
                        task.init(URL.appendURLParam(book.mDownUrl), book.mFile, 0, true);
                        if (task.mIsDownloadSyncBook) {
                            task.mDownloadInfo.downloadStatus = 1;
                            ReadOrderTaskManager.getInstance().getCache().addTask(task);
                            ReadOrderTaskManager.getInstance().getCache().startTask(task.mDownloadInfo.filePathName);
                        } else {
                            task.mDownloadInfo.downloadStatus = 2;
                            ReadOrderTaskManager.getInstance().getCache().addTask(task);
                        }
                    } else {
                        // When the file already exists during cloud sync, the synced shelf entry
                        // is updated, and messages carrying the file path and temporary path are
                        // sent.
                        if (bookCatalog.isCloudSync) {
                            BookshelfSyncManager.getInstance().updateBookFile(book);
                            Bundle bundle = new Bundle();
                            bundle.putString("alreBexPathTmp", bookCatalog.alreBexPathTmp);
                            APP.sendMessage(122, book.mFile, bundle);
                            APP.sendMessage(123, book.mFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used only when cloud syncing: it drops the cached whole-book download for the same path that
     * addBookToShelf builds and sends two messages with that path.
     */
    private void removeAlreBex() {
        if (cloudSync && feeInfo != null) {
            String bookName = PATH.getRealSerializedepubBookName(feeInfo.bookName);
            String bookPathName = PATH.getSerializedEpubBookDir(feeInfo.bookId) + bookName;
            if (ReadOrderTaskManager.getInstance().getCache().hasTask(bookPathName)) {
                ReadOrderTaskManager.getInstance().getCache().removeTask(bookPathName);
                APP.sendMessage(124, bookPathName);
                APP.sendMessage(120, bookPathName);
            }
        }
    }

    /**
     * Receives the task's shared Progress object; isEnd is true only from the final queue, or from
     * the first chapter when downloadEnd was set.
     */
    public static interface ProgressListener {

        public void onEventProgress(Progress progress, boolean isEnd);
    }

    /**
     * Chapter ids, where currentIndex is the next chapter expected to download.
     */
    public static class Progress {

        public int endIndex;
        public int currentIndex;
        public int startIndex;
    }
}
