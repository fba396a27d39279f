/*
 * Singleton manager for whole-book downloads that lets only one task run at a time. On creation it
 * restores each book row with a non-zero book ID and download status. Type 24 rows go to the
 * ReadOrderTaskManager cache and all other rows become EbkDownloadTask entries. New downloads
 * enter through addTask, addDownload or addDownloadSync: paid ones go to FeeManager first, and
 * free ones are saved and started. startTask makes a task wait when the single slot is taken, and
 * lookups and status changes are mirrored into the ReadOrderTaskManager cache.
 */
package com.torbedor.iReader.core.ebk3;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.BaseDownloadManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.torbedor.iReader.tools.Util;

import app.syvetia.ReadOrderTaskManager;

import java.util.HashMap;

public class DownloadManager extends BaseDownloadManager {

    public static final int STATUS_IDLE = 0;

    private static final int STATUS_ACTIVE = 1;

    private static DownloadManager instance = null;

    /**
     * Backing field for isNeedExit and setNeedExit.
     */
    private boolean syncMode;

    private DownloadManager() {
        super();
        initialize();
    }

    /**
     * Creates the instance under the class lock on the first call.
     */
    public static DownloadManager getInstance() {
        synchronized (DownloadManager.class) {
            if (instance == null) {
                instance = new DownloadManager();
            } else {
                return instance;
            }
        }

        return instance;
    }

    @Override
    public int getMaxRunning() {
        // Caps running downloads at one; updateUrlAndStart compares getRunningCount against this.
        return 1;
    }

    @Override
    public void initialize() {
        super.initialize();

        // Orders rows by most recent reading, so restored tasks are added in that order.
        String where = "bookid != 0 and downstatus <> 0 ";
        Cursor cursor = DBAdapter.getInstance().queryBooks(where, "readlasttime desc", null);
        int count = (cursor == null) ? 0 : cursor.getCount();
        // A missing or empty result restores nothing.
        if (count <= 0) {
            Util.close(cursor);
        } else {
            cursor.moveToFirst();

            for (int i = 0; i < count; ++i) {
                int bookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String downloadURL = cursor.getString(cursor.getColumnIndex("downurl"));
                String filePathName = cursor.getString(cursor.getColumnIndex("path"));
                int fileTotalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
                HashMap<String, Object> paramsMap = new HashMap<>();
                // Restored tasks carry getDRMAuth false and no bookVersion, so
                // EbkDownloadTask.setup leaves DRM off for them.
                paramsMap.put("getDRMAuth", false);

                Cursor mCursor = null;
                try {
                    // Resource fields come from the catalog row matching the book's _id; a failed
                    // lookup is printed and the task is restored without them.
                    mCursor = DBAdapter.getInstance().queryCatalogItemById(cursor.getLong(cursor.getColumnIndex("_id")));
                    if (mCursor != null && mCursor.moveToFirst()) {
                        paramsMap.put("resourceName", mCursor.getString(mCursor.getColumnIndex("resource_name")));
                        paramsMap.put("resourceId", mCursor.getInt(mCursor.getColumnIndex("resource_id")));
                        paramsMap.put("resourceType", mCursor.getInt(mCursor.getColumnIndex("resource_type")));
                        paramsMap.put("resourceVersion", mCursor.getInt(mCursor.getColumnIndex("resource_version")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Util.close(mCursor);
                }

                Download download;
                // Type 24 rows get a SerializedEpubDownload kept in the ReadOrderTaskManager cache
                // rather than in this manager; other rows become EbkDownloadTask entries with
                // status 2.
                if (type == 24) {
                    download = new SerializedEpubDownload(false);
                    download.init(com.torbedor.iReader.app.URL.appendURLParam(downloadURL), filePathName, fileTotalSize, true);
                    download.mDownloadInfo.downloadStatus = 2;
                    ReadOrderTaskManager.getInstance().getCache().addTask(download);
                } else {
                    addTaskWithStatus(bookID, downloadURL, filePathName, fileTotalSize, 2,
                            paramsMap);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    @Override
    public DOWNLOAD_INFO getDownloadInfo(String filePathName) {
        // Prefers the base manager's info. It falls back to the ReadOrderTaskManager cache when
        // this manager has none, or when the cache holds a task for the path with status 1.
        DOWNLOAD_INFO downloadInfo = super.getDownloadInfo(filePathName);

        Download download = ReadOrderTaskManager.getInstance().getCache()
                .getTask(filePathName);

        // 说明正在下载
        if (downloadInfo == null
                || (download != null && download.mDownloadInfo.downloadStatus == 1)) {
            downloadInfo = ReadOrderTaskManager.getInstance().getCache()
                    .getDownloadInfo(filePathName);
        }
        return downloadInfo;
    }

    @Override
    public void startTask(String filePathName) {
        updateUrlAndStart(filePathName, null);
    }

    @Override
    public void updateUrlAndStart(String filePathName, String url) {
        // With the single slot taken, any new URL is recorded and the task waits instead of
        // starting; EbkDownloadTask.pause and markFinished later call startNextPending.
        if (getRunningCount() >= getMaxRunning()) {
            if (url != null && url.length() > 0) {
                updateUrl(filePathName, url);
            }
            waitTask(filePathName);
        } else {
            super.updateUrlAndStart(filePathName, url);
        }
    }

    /**
     * Adds a book download once per path. With a fee URL the request goes to FeeManager, and the
     * task is neither saved nor started here. Without one the task is saved and started, or set
     * waiting. The path is returned even if a task for it already existed.
     */
    public String addTask(int bookID, String filePathName, int fileTotalSize, String feeURL, String downloadURL,
            HashMap<String, Object> paramsMap) {
        if (!containsTask(filePathName)) {
            addTask(bookID, downloadURL, filePathName, fileTotalSize, paramsMap);
            if (feeURL != null && feeURL.length() > 0) {
                FeeManager.getInstance().startTask(URL.appendURLParam(feeURL), filePathName,
                        1);
            } else {
                saveTask(filePathName);
                startTask(filePathName);
            }
        }

        return filePathName;
    }

    public String addDownload(int bookID, String filePathName, int fileTotalSize, String downloadURL, boolean isStartNow,
            HashMap<String, Object> paramsMap) {
        // Same as addDownloadSync for an ordinary book with no cloud temp path.
        return  addDownloadSync(bookID , filePathName , fileTotalSize , downloadURL , isStartNow , paramsMap , false ,  null) ;
    }

    public String addDownloadSync(int bookID, String filePathName, int fileTotalSize, String downloadURL,
                              boolean isStartNow, HashMap<String, Object> paramsMap , boolean isDownloadSyncBook , String cloudTmpPath) {
        if (!containsTask(filePathName)) {
            // Creates the task with status 2 and saves it. Sync-book downloads then call the base
            // startTask, which skips the one-slot check above. Other tasks start only when
            // isStartNow is set, and they go through that check.
            createAndAddTask(bookID, downloadURL, filePathName, fileTotalSize, 2, paramsMap , isDownloadSyncBook , cloudTmpPath);
            saveTask(filePathName);
            if(isDownloadSyncBook){ //如果是下载同步书籍就直接调用启动任务。
                super.startTask(filePathName);
            }else if (isStartNow) {
                startTask(filePathName);
            }
        }

        return filePathName;
    }

    public String getChapFeeUrl(int bookID) {
        // Appends the book ID and rt=3 to the chapter fee base URL, then passes the result through
        // URL.appendURLParam.
        String url = URL.URL_CHAP_FEE + bookID + "&rt=3";
        return URL.appendURLParam(url);
    }

    public static void showDownloadProgress(String text, final String filePathName) {
        APP.showProgressDialog(AppStrings.DOWNLOAD_PROGRESS_TIP, new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object obj) {
                // Cancelling the dialog cancels the task keyed by the path the dialog was shown
                // for.
                DownloadManager.getInstance().cancelTask((String) obj);
            }
        }, filePathName);
    }

    public boolean isNeedExit() {
        return syncMode;
    }

    public void setNeedExit(boolean syncMode) {
        this.syncMode = syncMode;
    }

    /**
     * Replaces a task: the entry at oldAddress is removed and download is added in its place under
     * its own path.
     */
    protected void replaceTask(String oldAddress, String newAddress, Download download) {
        removeTask(oldAddress);
        addTask(download);
    }


    private String addTask(int bookID, String downloadURL, String filePathName, int fileTotalSize,
                           HashMap<String, Object> paramsMap) {
        // Queues a new task with status 0, the status used for downloads that wait for a fee
        // result.
        return addTaskWithStatus(bookID, downloadURL, filePathName, fileTotalSize, 0,
                paramsMap);
    }

    private String addTaskWithStatus(int bookID, String downloadURL, String filePathName, int fileTotalSize,
            int status, HashMap<String, Object> paramsMap) {

        return createAndAddTask(bookID, downloadURL, filePathName, fileTotalSize, status, paramsMap, false, null);
    }

    /**
     * Every EbkDownloadTask in this manager is built here. The sync-book flag and cloud temp path
     * are set before setup, and the given status overrides whatever setup leaves.
     */
    private String createAndAddTask(int bookID, String downloadURL, String filePathName, int fileTotalSize,
            int status, HashMap<String, Object> paramsMap , boolean isDownloadSyncBook , String cloudTmpPath) {

        EbkDownloadTask download = new EbkDownloadTask();
        download.mIsDownloadSyncBook = isDownloadSyncBook;
        download.mCloudTmpPath = cloudTmpPath;
        download.setup(bookID, downloadURL, filePathName, fileTotalSize, paramsMap);
        download.mDownloadInfo.downloadStatus = status;

        addTask(download);
        return filePathName;
    }

    @Override
    public void changeTaskStatus(String filePathAndName) {
        // Status changes go to both this manager and the ReadOrderTaskManager cache, the two
        // places getDownloadInfo may read from.
        super.changeTaskStatus(filePathAndName);
        ReadOrderTaskManager.getInstance().getCache().changeTaskStatus(filePathAndName);
    }

}
