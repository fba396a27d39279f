/*
 * Runs two actions on a bookshelf item. download queues a cloud download for the ShelfBook and
 * starts it by the book's uuid. removeBook starts a BookDownloadManager task when that manager
 * returns a file path. When it returns none, removeBook asks the user to confirm in a dialog and
 * then deletes the book's note bitmaps and its database row.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.download3.BookDownloadManager;
import notebook.NotePageBitmapUtils;

public class BookShelfItemActions {

    public void download(ShelfBook holder) {
        CloudDownload d = new CloudDownload(holder);
        DownloadManager.getInstance().addTask(d);
        // startTask receives only the uuid, so the task must be added first or there is nothing to
        // start.
        DownloadManager.getInstance().startTask(holder.getUuid());
    }

    public void removeBook(ShelfBook holder) {
        final String filePathName = BookDownloadManager.getInstance().startDownloadFromItem(holder);
        if (!TextUtils.isEmpty(filePathName)) {
            BookDownloadManager.getInstance().startTask(filePathName);
        } else {
            APP.showDialog(APP.getString(R.string.remove_book), APP.getString(R.string.bookshelf_sync_unfound_book), R.array.alert_btn_d, new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object obj) {
                    // Only event 11 from the dialog deletes anything; any other event leaves the
                    // book in place.
                    if (what == 11) {
                        // Note bitmaps and the database row are keyed by the book's own path,
                        // as filePathName is empty here.
                        NotePageBitmapUtils.deleteAsync(holder.uuid);
                        DBAdapter.getInstance().deleteBook(holder.uuid);
                        // Message 920024 goes out right after both deletions are issued, while the
                        // asynchronous bitmap deletion may still be running.
                        APP.sendEmptyMessage(920024);
                    }
                }
            }, null);
        }
    }

}
