/*
 * Copies the reader's database and three preference XML files between app storage and a backup
 * folder on its own thread, backing up when isBackup is true and restoring otherwise. Each step
 * copies one file, and a failed required copy shows a failure toast and stops, leaving any files
 * already copied in place. After a restore it re-creates tables, resets configs the backup lacks,
 * and migrates shelf items if the restored database has no shelfitem table. It then notifies the
 * current handler and may resume voice playback on the main thread. The type string only picks
 * which toast text is shown.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TableInitializer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.ShelfItemMigrator;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import java.io.File;

import app.bookshelf.FileUtils;

/**
 * 备份与恢复任务
 */
public class DataBackupTask extends Thread {
    private String backupPath;

    /**
     * Bound to the main looper in the constructor, so the playback runnable posted at the end of a
     * restore runs on the UI thread rather than this worker.
     */
    private Handler handler;

    private boolean isBackup;

    private String type;  //bak或者restore，分别代表备份和恢复

    public DataBackupTask(boolean isBackup, String path, String type) {
        this.isBackup = isBackup;
        backupPath = path;
        this.type = type;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        FileUtils fileUtil = new FileUtils();
        File backupFile;
        File restoreFile;

        // Paths are joined by plain concatenation, so backupPath must end with a separator.
        // dbFilePath names the backup copy of the database, which hasShelfItemTable inspects after
        // the restore.
        String dbFilePath = backupPath + "iReader.db";
        if (isBackup) {
            // 备份数据库文件
            File fileDB = new File(PATH.getDataBaseDir() + "iReader.db");
            backupFile = new File(backupPath + "iReader.db");
            // The database copy is required. This path shows the backup-fail text directly rather
            // than through showFailToast, so it does not depend on type.
            if (!fileUtil.copyFile(fileDB, backupFile)) {
                APP.showToast(APP.getAppContext().getResources()
                        .getString(R.string.backup_data_fail));
                return;
            }

            File fileRead = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            backupFile = new File(backupPath + "ReadSetting.xml");
            // A setting file that exists must copy successfully. A missing one is not a failure:
            // the copy is skipped and deleteContents is applied to the backup-side file instead.
            if (fileRead.exists() && !fileUtil.copyFile(fileRead, backupFile)) {
                showFailToast();

                return;
            } else if (!fileRead.exists()) {
                // 把原始路径中的文件删除了
                fileUtil.deleteContents(backupFile);
            }
            File fileTheme = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            backupFile = new File(backupPath + "theme_user.xml");
            if (fileTheme.exists() && !fileUtil.copyFile(fileTheme, backupFile)) {
                showFailToast();

                return;
            } else if (!fileTheme.exists()) {
                // 把原始路径中的文件删除了
                fileUtil.deleteContents(backupFile);
            }
            File fileGeneral = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            backupFile = new File(backupPath + "GeneralSetting.xml");
            if (fileGeneral.exists() && !fileUtil.copyFile(fileGeneral, backupFile)) {
                showFailToast();

                return;
            } else if (!fileGeneral.exists()) {
                // 把原始路径中的文件删除了
                fileUtil.deleteContents(backupFile);
            }

            // Bookmarks are copied only when the PDF plugin is installed, and the copy result is
            // ignored, so this step never fails the backup.
            if (PluginManager.isInstall("pluginwebdiff_pdf")) { // PDF书签数据
                File filePdfBookmarks = new File(PATH.getDataBaseDir() + "db_local_bookmarks");
                backupFile = new File(backupPath + "db_local_bookmarks");
                fileUtil.copyFile(filePdfBookmarks, backupFile);
            }

            // This local handler shadows the main-looper field; message 2005 goes to whatever
            // handler APP currently returns, if any.
            Handler handler = APP.getCurrHandler();
            if (handler != null) {
                handler.sendEmptyMessage(2005);
            }

            showSuccessToast();
        } else {
            // 恢复数据库文件
            restoreFile = new File(PATH.getDataBaseDir() + "iReader.db");
            backupFile = new File(backupPath + "iReader.db");
            // The live database is overwritten first. Only on success are the table-created flags
            // reset and the sign, idea and percent-idea tables ensured, because the flags
            // described the file that was just replaced. Cached open modes are cleared for the
            // same reason.
            if (!fileUtil.copyFile(backupFile, restoreFile)) {
                showFailToast();

                return;
            } else {
                TableInitializer.resetCreatedFlags();
                TableInitializer.ensureSignTable();
                TableInitializer.ensureIdeaTable();
                TableInitializer.ensurePercentIdeaTable();

                OpenModeManager.getInstance().clearOpenModes();
            }

            File fileRead = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            backupFile = new File(backupPath + "ReadSetting.xml");
            // Restore mirrors backup: a backup file that exists must copy back, while a missing
            // one resets the in-memory read config to defaults instead.
            if (backupFile.exists() && !fileUtil.copyFile(backupFile, fileRead)) {
                showFailToast();

                return;
            } else if (!backupFile.exists()) {
                // 备份中没有该文件，恢复默认设置
                ConfigMgr.getInstance().getReadConfig().reset();
            }
            File fileTheme = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            backupFile = new File(backupPath + "theme_user.xml");
            if (backupFile.exists() && !fileUtil.copyFile(backupFile, fileTheme)) {
                showFailToast();

                return;
            } else if (!backupFile.exists()) {
                // 备份中没有该文件，恢复默认设置
                ConfigMgr.getInstance().getGeneralConfig().reset();

            }
            File fileGeneral = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            backupFile = new File(backupPath + "GeneralSetting.xml");
            // When GeneralSetting.xml is absent from the backup, nothing is reset and the current
            // file stays as it is.
            if (backupFile.exists() && !fileUtil.copyFile(backupFile, fileGeneral)) {
                showFailToast();

                return;
            }

            if (PluginManager.isInstall("pluginwebdiff_pdf")) { // PDF书签数据
                File filePdfBookmarks = new File(backupPath + "db_local_bookmarks");
                restoreFile = new File(PATH.getDataBaseDir() + "db_local_bookmarks");
                fileUtil.copyFile(filePdfBookmarks, restoreFile);
            }
            BookshelfSyncManager.getInstance().markDataStale();

            // The query runs against the backup copy, whose content matches the database just
            // restored. A count of 0, or a failed query, triggers ShelfItemMigrator.
            boolean isShelfItemTableExist = hasShelfItemTable(dbFilePath);

            if (!isShelfItemTableExist) {// shelfitem书架路径表不存在，则迁移，反之，则说明无需迁移
                ShelfItemMigrator itemMigrate = new ShelfItemMigrator();
                itemMigrate.migrateShelfItems();
            }

            Handler handler = APP.getCurrHandler();
            if (handler != null) {
                handler.sendEmptyMessage(2004);
            }
            showSuccessToast();

            // Playback resumes only if a chapter is loaded and its book still exists in the
            // restored database. playPrevious is posted through the main-looper field handler.
            ChapterBean currentChapter = VoicePlayManager.getInstance().currentChapter;
            if (currentChapter != null
                    && DBAdapter.getInstance().queryBookID(currentChapter.mBookId,
                    currentChapter.mType) != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoicePlayManager.getInstance().playPrevious();
                    }
                });
            }
        }
    }

    /**
     * 恢复或者备份失败后展示弹窗
     */
    private void showFailToast() {
        // Any type other than "bak" or "restore" shows nothing, and a null type throws here.
        if (type.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources()
                    .getString(R.string.backup_data_fail));

        } else if (type.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources()
                    .getString(R.string.restore_data_fail));
        }
    }

    /**
     * 恢复或者备份成功后展示弹窗
     */
    private void showSuccessToast() {
        if (type.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources()
                    .getString(R.string.backup_data_succ));
        } else if (type.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources()
                    .getString(R.string.restore_data_succ));
            // After a successful restore it also adds magazine records and closes the settings
            // screen if it is the current activity. It then broadcasts message 910037.
            DBAdapter.getInstance().addOtherMagazine();
            Activity mActivity = APP.getCurrActivity();
            if (mActivity != null && mActivity instanceof ActivityMySetting) {
                mActivity.finish();
                Util.overridePendingTransition(mActivity, R.anim.push_right_in, R.anim.push_right_out);
            }
            Message msg = Message.obtain();
            msg.what = 910037;
            APP.sendMessage(msg);
        }
    }

    /**
     * 判断书架条目表是否存在，若不存在则迁移数据，反之，无需迁移
     *
     * @param dbFilePath 数据库文件的路径
     * @return 是否需要迁移数据的标志位，true不需要，false需要
     */
    private synchronized boolean hasShelfItemTable(String dbFilePath) {

        // Stays -1 if anything below throws, so an unreadable file counts as having no shelfitem
        // table.
        Cursor cursor = null;

        // 返回数据库中存在shelfItem的表的数目，若是0则表示不存在该表存在，否则，存在该表
        int result = -1;

        // 查询数据库，判断条目表是否存在
        String sql1 = "select count(*) from sqlite_master where type == ? and name == ?";
        try {
            // The database is opened read-only so the check cannot change it. sqlite_master lists
            // each table once, so the count is 1 when shelfitem exists and 0 when it does not.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery(sql1, new String[]{"table", "shelfitem"});
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            // Closes the cursor on the exception path, where the close call inside try was
            // skipped.
            Util.close(cursor);
        }

        // For example, a count of 1 returns true (no migration), while 0 or the error value -1
        // returns false.
        if (result > 0) { // 不需要迁移数据
            return true;
        } else {
            return false;
        }
    }
}
