/*
 * Singleton queue that downloads a book's chapters as packages and follows one package task at a
 * time in currentTask. startPackageDownload turns 1-based chapter IDs into a 0-based range and
 * clears any fee entry and single-chapter task for the first chapter. It then starts the package
 * task directly or passes a fee URL to FeeManager. continueNextPackage replaces currentTask with a
 * task for the next chunk of the same range. finishPackage posts a message or opens the book once
 * the package file exists, then drops currentTask.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.BaseDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

public final class ChapDownloadQueue extends BaseDownloadManager {

    public static final int TYPE_PACKAGE = 3; // Package数据类型下载
    private static ChapDownloadQueue instance;

    /**
     * Records whether ChapDownloadManager was in the foreground when the package was requested;
     * finishPackage uses it to choose between posting a message and opening the book directly.
     */
    private boolean wasRunning;
    private boolean paused = false;
    /**
     * When false, startPackageDownload calls downloadClose on each new task before queuing it.
     */
    private boolean keepOpen = true;

    /**
     * The single package task this queue follows; the chapter counts and the progress dialog read
     * it, and finishPackage clears it.
     */
    private PackageDownload currentTask;

    private ChapDownloadQueue() {
        super();
        initialize();
    }

    /**
     * Lazily creates the shared instance on first use; the constructor also runs initialize().
     */
    public static ChapDownloadQueue getInstance() {

        if (instance == null) {
            synchronized (ChapDownloadQueue.class) {
                instance = new ChapDownloadQueue();
            }
        }
        return instance;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /*
     * 添加下载Package
     * param ：openBookChapID 现在阅读章节ID downLoadChapID 下载章节ID
     */
    public synchronized String startPackageDownload(int bookID, String price, int openBookChapID, int downLoadChapID,
            String downLoadFeeURL, String downLoadURL, String bookPathName) {

        // Sampled before any other work so finishPackage later knows how to announce the result; a
        // new request also clears the paused flag.
        wasRunning = ChapDownloadManager.getInstance().isForeground();
        paused = false;

        String pathName = "";
        // Chapter IDs arrive 1-based and packages use 0-based indices, e.g. reading chapter 5 and
        // downloading up to chapter 9 gives the range 4..8.
        int from = openBookChapID - 1;
        int to = downLoadChapID - 1;

        // An invalid or reversed range returns the empty path and queues nothing.
        if (from < 0 || to < 0 || from > to) return pathName;

        pathName = PATH.getPACKPathName(bookID, from);
        String strFullPathName = PATH.getChapPathName(bookID, from);
        // Removes any fee entry and single-chapter task keyed by the first chapter's path before a
        // package for the same range is queued.
        FeeManager.getInstance().removeEntry(strFullPathName);
        ChapDownloadManager.getInstance().removeTask(strFullPathName);

       
        // A package already queued under this path is left alone, and its path is still returned.
        if (!containsTask(pathName)) {
            currentTask = new PackageDownload();
            // The open chapter and the start chapter both begin at from; continueNextPackage
            // builds later tasks with a higher start and the same open chapter, which is the gap
            // getDownloadedChapterCount measures.
            currentTask.init(bookID, from, from, to, downLoadURL, bookPathName, pathName);

            if (!keepOpen){
                
                currentTask.downloadClose();
            }
            
            addTask(currentTask);
            
            // Appends price and bookId as query parameters, joined with & when the fee URL already
            // has a query, e.g. base?x=1 becomes base?x=1&price=P&bookId=B.
            StringBuffer strUrl = new StringBuffer();
            strUrl.append("price=" + price);
            strUrl.append("&bookId=" + bookID);

            if (downLoadFeeURL.indexOf("?") > 0) {
                downLoadFeeURL += "&" + strUrl.toString();
            } else {
                downLoadFeeURL += "?" + strUrl.toString();
            }

            if (TextUtils.isEmpty(downLoadFeeURL)) {
                
                currentTask.start();    
            } else {
                // The fee request is keyed by the package path, so the package task added above is
                // the one it refers to.
                FeeManager.getInstance().startTask(downLoadFeeURL, pathName, 6);
               
            }
        }
        return pathName;
    }

    /**
     * Queues the package that follows currPackageDownload in the same range. It keeps that task's
     * open and end chapters, starts at getNextStartChapId, inherits its closed state, and starts
     * at once with no fee step.
     */
    public synchronized void continueNextPackage(PackageDownload currPackageDownload) {
        int nextStartChapID = currPackageDownload.getNextStartChapId();
        String newPackPathName = PATH.getPACKPathName(currPackageDownload.getBookID(), nextStartChapID);
        String chapFullPathName = PATH.getChapPathName(currPackageDownload.getBookID(), nextStartChapID);
        // As in startPackageDownload, any single-chapter task for the new first chapter is
        // removed.
        ChapDownloadManager.getInstance().removeTask(chapFullPathName);
        currentTask = null;      
        // 新包包装成current,再次下载
        currentTask = new PackageDownload();
        
        
        if (!currPackageDownload.isOpen()){
              currentTask.downloadClose();
        }
      
        currentTask.init(currPackageDownload.getBookID(), currPackageDownload.getOpenBookChapID(), nextStartChapID,
                currPackageDownload.getEndChapID(), currPackageDownload.getDownURLSite(),
                currPackageDownload.getBookFullPath(), newPackPathName);
        addTask(currentTask);
        if ( currentTask != null)  currentTask.start();
    }

    public synchronized void restartCurrent() {
        if (currentTask != null) {
            // Restarts the current package through the base manager, keyed by its file path.
            startTask(currentTask.mDownloadInfo.filePathName);
        }
    }

    /**
     * 返回已经下载完成的章节数量
     * 
     * @return 如果{@link #currentTask} == null就返回0， 否则正常计算已下载章节数量并返回
     */
    public synchronized int getDownloadedChapterCount() {
        // E.g. open chapter 4 with the current package starting at 7 gives 3 chapters downloaded.
        return currentTask == null ? 0 : currentTask.getStartChapID() - currentTask.getOpenBookChapID();
    }

    public int getTotalChapterCount() {

        // Measures the whole range from the open chapter, e.g. open chapter 4 and end chapter 8
        // give 4.
        return currentTask == null ? 0 : currentTask.getEndChapID() - currentTask.getOpenBookChapID();
    }

    public void showDownloadProgress(String desc, final String downloadPathName) {
        // The dialog is skipped only for a closed current task; with no current task it still
        // appears.
        if (null != currentTask &&  !currentTask.isOpen()) return;
        
        APP.showProgressDialog(desc, new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object obj) {
                // Cancelling drops the task keyed by the dialog's path. If the book file already
                // exists, it then goes through finishPackage so the book is opened at the open
                // chapter.
                ChapDownloadQueue.getInstance().cancelTask((String) obj);
                if (currentTask != null) {
                    if (FILE.isExist(currentTask.getBookFullPath())) {
                        int bookID = currentTask.getBookID();
                        finishPackage(currentTask.getBookFullPath(),
                                                                      PATH.getChapPathName(  bookID,  currentTask
                                                                                                          .getOpenBookChapID()),
                                                                      bookID,
                                                                      currentTask.getOpenBookChapID());
                    }
                }
            }
        }, downloadPathName);
    }

    /**
     * Closed tasks return early and leave currentTask set. Otherwise, if the source file exists, a
     * message carrying the chapter path is posted when ChapDownloadManager was in the foreground,
     * or else ChapDownloadManager is asked to open the book at startChapID. currentTask is cleared
     * whether or not the file exists.
     */
    public void finishPackage(String fromFilePathName, String toFilePathName, int bookID, int startChapID) {

        if (currentTask != null && !currentTask.isOpen()){
            return;
        } 
        if (FILE.isExist(fromFilePathName)) {

            if (wasRunning) {

                Message msg = new Message();
                msg.what = 111;
                msg.obj = toFilePathName;
                APP.sendMessage(msg);
            } else {

                ChapDownloadManager.sendOpenBookMessage(fromFilePathName, startChapID, true);
            }
        }

        currentTask = null;
    }

    public void setKeepOpen(boolean keep) {

        keepOpen = keep;
    }

  

    /**
     * Cancels the current package by its file path when it has a non-empty one; currentTask itself
     * is kept.
     */
    public void deleteInvalidPackage() {

        if (currentTask != null) {
            String pathName = currentTask.mDownloadInfo.filePathName;
            if (!StringUtil.isEmpty(pathName)) {
                cancelTask(pathName);
            }

        }
    }

}
