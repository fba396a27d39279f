/*
 * Keeps a single download manager for book files of type 29, creating and queuing BookDownloadTask
 * instances that carry a URL, an X-TOKEN header and an update time. When the singleton is first
 * built, initialize reads pending rows back from the database and re-queues them, so downloads
 * recorded by BookDownloadTask.save are picked up again. New downloads enter through addDownload,
 * which also starts the task, or through startDownloadFromItem, which rebuilds a task from a shelf
 * entry's stored download JSON. Both go through createAndStart, which gives each task the status
 * value 2.
 */
package app.download3;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.core.download.BaseDownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDownloadManager extends BaseDownloadManager {
    private static BookDownloadManager instance = null;
    private static final int BOOK_TYPE = 1;

    private BookDownloadManager() {
        initialize();
    }

    /**
     * Creation runs under the class lock, so concurrent first calls build one instance. The
     * constructor runs initialize, which may already queue tasks.
     */
    public static BookDownloadManager getInstance() {
        synchronized (BookDownloadManager.class) {
            if (instance != null)
                return instance;

            instance = new BookDownloadManager();
        }

        return instance;
    }

    @Override
    public int getDownloadType() {
        return BOOK_TYPE;
    }

    @Override
    public void initialize() {
        super.initialize();

        // Matches rows written by BookDownloadTask.save, which stores bookid 0 and a nonzero
        // downstatus. finishIfComplete later sets downstatus to 0, which drops finished books from
        // this query.
        String query = "bookid = 0 and downstatus <> 0 ";

        Cursor cr = DBAdapter.getInstance().queryBooks(query,
                "readlasttime desc", null);

        // A null or empty cursor is closed, and the restore ends with no tasks added.
        if (cr == null || cr.getCount() <= 0) {
            Util.close(cr);
            return;
        }

        // One map is shared by every restored row, and each row overwrites updateTime before its
        // task is created.
        HashMap<String, Object> params = new HashMap<>();

        if (cr.moveToFirst()) {
            do {
                int type = cr.getInt(cr
                        .getColumnIndex("type"));

                if (type != 29) {
                    continue;
                }

                String bookID = cr.getString(cr
                        .getColumnIndex(""));
                String downloadInfo = cr.getString(cr
                        .getColumnIndex("downurl"));
                String filePathName = cr.getString(cr
                        .getColumnIndex("path"));
                int fileTotalSize = cr.getInt(cr
                        .getColumnIndex("downtotalsize"));
                int downloadStatus = 2;

                // Rows with empty download info, or whose JSON fails to parse, are skipped, and
                // the loop goes on with the next row.
                if (!TextUtils.isEmpty(downloadInfo)) {
                    try {
                        JSONObject json = new JSONObject(downloadInfo);
                        String downloadURL = json
                                .optString(BookDownloadTask.KEY_URL);
                        String token = json.optString(BookDownloadTask.KEY_TOKEN);
                        String updateTime = json.optString(BookDownloadTask.KEY_UPDATE_TIME);

                        params.put("updateTime", updateTime);

                        createAndStart(bookID, downloadURL, token, filePathName, fileTotalSize,
                                downloadStatus, params);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } while (cr.moveToNext());
        }

        Util.close(cr);
    }

    /**
     * 通常会被主动调用创建下载任务
     */
    public synchronized String addDownload(
            String bookID, String url, String token, String filePathName, long fileTotalSize, long updateTime) {
        // The file path is the task key, so a path already queued returns at once without a second
        // task. The path is returned in every case, so the result does not show whether the checks
        // below passed.
        if (containsTask(filePathName)) {
            return filePathName;
        }

        // 检测目标文件路径是否创建成功
        File file = new File(filePathName);
        File fileParent = file.getParentFile();

        boolean isCreateSucc = fileParent.exists();
        if (!isCreateSucc) {
            isCreateSucc = fileParent.mkdirs();
        }

        // If the parent folder is missing and mkdirs fails, no task is created.
        if (!isCreateSucc) {
            return filePathName;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("updateTime", updateTime);
        // Unlike startDownloadFromItem, this path moves the task to the front of the queue and
        // starts it right away.
        createAndStart(bookID, url, token, filePathName, fileTotalSize, 2, params);
        moveToFront(filePathName);
        startTask(filePathName);

        return filePathName;
    }

    /**
     * 通过书架条目对应的BookItem信息启动下载任务
     */
    public String startDownloadFromItem(ShelfBook holder) {

        String ret = "";
        // Every rejection returns the empty string; only a task that was actually built returns
        // its file path.
        if (holder == null || holder.bookType != 29) {
            // 非合法的item
            return ret;
        }

        if (TextUtils.isEmpty(holder.getUuid())) {
            return ret;
        }

        BookItem bookItem = DBAdapter.getInstance().queryBook(holder.getUuid());
        // A notebook written on this device has no download info.
        if (bookItem == null || TextUtils.isEmpty(bookItem.mDownUrl))
            return ret;

        String downloadInfo = bookItem.mDownUrl;

        HashMap<String, Object> params = new HashMap<>();

        try {
            JSONObject json = new JSONObject(downloadInfo);
            String downloadURL = json.optString(BookDownloadTask.KEY_URL);
            String token = json.optString(BookDownloadTask.KEY_TOKEN);
            String updateTime = json.optString(BookDownloadTask.KEY_UPDATE_TIME);

            params.put("updateTime", updateTime);

            // URL, token and update time must all be non-empty, or no task is made and the empty
            // string is returned.
            if (TextUtils.isEmpty(downloadURL)
                    || TextUtils.isEmpty(token)
                    || TextUtils.isEmpty(updateTime)) {
                return ret;
            }

            String bookID = bookItem.mISBN;
            String filePathName = bookItem.mFile;
            ret = filePathName;
            int fileTotalSize = bookItem.mDownTotalSize;
            int downloadStatus = 2;

            createAndStart(bookID, downloadURL, token, filePathName, fileTotalSize, downloadStatus, params);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 创建下载任务并加入队列
     */
    private String createAndStart(String bookID,
                                  String url, String token, String filePathName, long fileTotalSize,
                                  int downloadStatus, HashMap<String, Object> params) {

        // The token becomes the X-TOKEN request header, and callers ignore the returned path.
        BookDownloadTask task = new BookDownloadTask();
        task.initForBook(bookID, url, filePathName, fileTotalSize, params);
        task.mDownloadInfo.downloadStatus = downloadStatus;
        task.putHeader("X-TOKEN", token);

        addTask(task);
        return filePathName;
    }
}
