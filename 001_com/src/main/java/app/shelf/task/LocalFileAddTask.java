/*
 * Adds the selected files of a list to the shelf on the task's own thread. Each selected item is
 * passed to BookAnalyzer.analyBook; on success it is marked imported, deselected and counted. The
 * handler receives a start message and then a completion message with the count in arg1, and an
 * application-wide message follows when the recommend flag was given.
 */
package app.shelf.task;

import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import app.bookshelf.BookAnalyzer;

import java.util.ArrayList;

public class LocalFileAddTask extends FileLoadTask {

    private boolean recommend = false;

    public LocalFileAddTask(ArrayList<FileItem> items, Handler handle) {
        super(handle);
        this.fileItems = items;
    }

    public LocalFileAddTask(ArrayList<FileItem> items, Handler handle, boolean recommend) {
        super(handle);
        this.fileItems = items;
        this.recommend = recommend;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();

        LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");
        Message msg = handler.obtainMessage();
        msg.arg1 = 5;
        msg.obj = APP.getString(R.string.tip_add_book);
        msg.what = 809;
        handler.sendMessage(msg);

        BookAnalyzer parser = new BookAnalyzer();
        int count = 0;
        FileItem fItem = null;
        if (fileItems != null && fileItems.size() > 0) {
            count = fileItems.size();
            // count is fixed before the loop, so the list must not change size while the task
            // runs. Cancelling stops the loop at the next item, and the partial count is still
            // reported.
            for (int i = 0; i < count && !stopped; i++) {
                fItem = fileItems.get(i);
                if (fItem != null && fItem.mSelected) {
                    // Items whose analysis fails stay selected and are not counted.
                    if (parser.analyBook(fItem, false, false)) {
                        fItem.mSelected = false;
                        fItem.mImport = true;
                        importCount++;
                    }
                }
            }
        }

        LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --" + (System.currentTimeMillis() - start));
        msg = handler.obtainMessage();
        msg.what = 805;
        msg.arg1 = importCount;
        handler.sendMessage(msg);

        // Sent through APP after the handler's completion message, with 0 as its payload.
        if (recommend){
            Message msgTemp = new Message();
            msgTemp.what = 3002;
            msgTemp.obj = 0;
            APP.sendMessage(msgTemp);
        }
    }
}
