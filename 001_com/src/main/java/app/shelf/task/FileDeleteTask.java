/*
 * Deletes the selected, importable files of a list on the task's own thread, removes each deleted
 * book from the database and from the list, and reports progress to the handler. A start message
 * carrying a string resource is sent first, then one message per deleted file. A final completion
 * message follows whether or not anything was deleted.
 */
package app.shelf.task;

import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;

import app.bookshelf.FileUtils;

import java.util.ArrayList;

public class FileDeleteTask extends FileLoadTask {

    private FileUtils deleter;

    public FileDeleteTask(FileItem item, Handler handle) {
        super(handle);
        // The single-item constructor wraps the item in a new list. The list constructor keeps the
        // caller's own list, which run then shrinks as files are deleted.
        fileItems = new ArrayList<FileItem>();
        fileItems.add(item);
        deleter = new FileUtils();
    }

    public FileDeleteTask(ArrayList<FileItem> items, Handler handle) {
        super(handle);
        this.fileItems = items;
        deleter = new FileUtils();
    }

    @Override
    public void run() {
        if (fileItems != null && fileItems.size() > 0) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 5;
            msg.obj = APP.getResources().getString(R.string.tip_hint_book_del);
            msg.what = 809;
            handler.sendMessage(msg);
            FileItem fItem = null;
            DBAdapter dbAdapter = DBAdapter.getInstance();
            int i = 0;
            while (i < fileItems.size()) {
                fItem = fileItems.get(i);
                if (stopped) {
                    break;
                }
                // Items that are unselected or not importable, or whose deletion failed, stay in
                // the list and advance the index.
                if (fItem.canImport() && fItem.mSelected) {
                    // Any queued progress message is dropped, so only the latest one is pending.
                    handler.removeMessages(810);
                    boolean fileDeleteStata = deleter.deleteContents(fItem.mFile);
                    if (fileDeleteStata) {
                        dbAdapter.deleteBook(fItem.getFullPath());
                        // 删除后下一项移到当前位置，不递增下标
                        fileItems.remove(i);
                        importCount++;
                        handler.sendEmptyMessage(810);
                        continue;
                    }
                }
                i++;
            }
        }
        // Sent even when the list was null or empty, or the task was cancelled.
        handler.sendEmptyMessage(806);
    }

}
