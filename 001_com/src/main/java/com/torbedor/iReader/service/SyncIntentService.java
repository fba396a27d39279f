/*
 * Runs a fixed sequence of maintenance steps on the IntentService worker thread each time an
 * intent arrives, without reading the intent. The sequence is an old-font step, a check of any
 * saved PDF plugin download record, SlideManager's PDF version check, and a sync of extra book
 * information. The sync runs at most once per calendar day and only when a network is present and
 * the user is logged in. For the sync, shelf book ids are compared with ids already in the "extra"
 * table, and the resulting ids are sent to APP.getBooksExtraInfo as one comma-separated string.
 */
package com.torbedor.iReader.service;

import android.app.IntentService;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.ListDiffHelper;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SyncIntentService extends IntentService {
    // 存取书额外信息的field
    private static final String bookExtraTimeKey = "book_extra_time";
    private int lastSyncCount = 0;
    private static final int defaultSyncId = 2;

    public static final String deletePdfAction = "deletePDF";

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public SyncIntentService() {
        super("ExtraSync");
    }

    /**
     * Each step runs in order on the worker thread. A failure inside the PDF step is caught there,
     * so the later steps still run.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        deleteOldFont();
        resumeOrCancelPdfDownload();
        SlideManager.getInstance().checkPdfVersion();
        syncExtraBooksIfDue();
    }

    private void deleteOldFont() {

    }

    /**
     * Returns early when getNetType reports -1 or no account is logged in. Today's date is saved
     * right after each fetch, so a second intent on the same day hits the compare result of 0 and
     * stops. Any non-zero compare result triggers a new fetch.
     */
    private void syncExtraBooksIfDue() {
        if (Device.getNetType() == -1 || !Account.getInstance().isLoggedIn())
            return;
        String recordTime = SPHelper.getInstance().getString(bookExtraTimeKey, "");
        if (StringUtil.isEmpty(recordTime)) {// 首次进来
            fetchExtraBooksInfo();
            SPHelper.getInstance().setString(bookExtraTimeKey, DATE.getDateYMD());
        } else {
            int compareResult = DATE.compareYMD(DATE.getDateYMD(), recordTime);
            if (compareResult == 0)// 避免同一天重复做同步的操作
                return;
            else {
                fetchExtraBooksInfo();
                SPHelper.getInstance().setString(bookExtraTimeKey, DATE.getDateYMD());
            }
        }
    }

    // 获取书籍额外信息
    private void fetchExtraBooksInfo() {
        // Stays null when the "extra" table has just been created, so in that case diff receives
        // null as its second list.
        ArrayList<Integer> allBooksInExtra = null;
        // Creates the table on first use so that later runs can read the stored ids.
        boolean hasExtraBookidTable = DBAdapter.getInstance().tableIsExist(
                "extra");
        if (!hasExtraBookidTable) {
            DBAdapter.getInstance().execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
        } else {
            allBooksInExtra = DBAdapter.getInstance().getAllExtraBookid();
        }

        ArrayList<Integer> allBooksInShelf = DBAdapter.getInstance().getAllBookid();
        // The ids to send come from ListDiffHelper.diff, given the shelf ids and the stored extra
        // ids.
        List<Integer> booksNeedSync = ListDiffHelper.diff(allBooksInShelf, allBooksInExtra);
        if (booksNeedSync != null && booksNeedSync.size() > 0) {
            StringBuilder bookIds = new StringBuilder();
            // Non-positive ids are skipped, and a comma is added after every element except the
            // last. For example, [3, -1, 7] yields "3," then nothing for -1, then "7", giving
            // "3,7".
            for (int i = 0; i < booksNeedSync.size(); i++) {
                int currentId = booksNeedSync.get(i);
                if (currentId > 0) {
                    if (i == booksNeedSync.size() - 1) {
                        bookIds.append(currentId);
                    } else {
                        bookIds.append(currentId).append(",");
                    }
                }
            }
            APP.getBooksExtraInfo(bookIds.toString());
        }
    }

    /**
     * Looks up the saved download record for the plugin_pdf path. For a record of type 17,
     * statuses 0 to 3 cancel the download task with the flag true, and status 4 uninstalls the
     * plugin. Other types and statuses are left as they are. Any Throwable is caught and printed
     * so that onHandleIntent can continue.
     */
    private void resumeOrCancelPdfDownload() {
        try {
            String filePath = FileDownloadConfig
                    .getDownloadFullPath("plugin_pdf");
            FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(filePath);
            if (info != null) {
                // Created before the switch but only used in the status 4 branch.
                AbsPlugin file = PluginFactory.createPlugin("plugin_pdf");
                switch (info.mType) {
                    case 17:
                        switch (info.mDownload_INFO.downloadStatus) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                // cancel task here
                                FileDownloadManager.getInstance().cancel(info.getFilePath(), true);
                                break;
                            case 4:
                                PluginInstallManager.getInstance().uninstall(file, info, false);
                                break;
                        }
                        break;
                }
            }
        } catch (Throwable e) {
            if (e != null)
                e.printStackTrace();
        }
    }

}
