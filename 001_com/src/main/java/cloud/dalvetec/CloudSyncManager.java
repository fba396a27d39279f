/*
 * Starts cloud sync network tasks for the logged-in account and keeps per-key lists of pending
 * unique ids. Each start method builds a CloudSyncTask subclass with the account's user name and
 * rgt value plus a URL from URL.appendURLParam. It then attaches an optional callback and calls
 * execute, which runs the task on its own thread. Several entry points do nothing unless automatic
 * cloud sync is enabled in the read config. The pendingUniques map is changed only through
 * synchronized methods, so those calls are serialized on the manager.
 */
package cloud.dalvetec;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.DataLoadCallback;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CloudSyncManager {

    private static CloudSyncManager instance;
    /**
     * Maps a key to unique ids waiting to be processed; the key is a user name, or a book name
     * when filled from deleteBookUniques. LinkedHashMap keeps the keys in insertion order.
     */
    private LinkedHashMap<String, ArrayList<String>> pendingUniques = new LinkedHashMap<String, ArrayList<String>>();

    private CloudSyncManager() {
    }

    public static CloudSyncManager getInstance() {
        if (instance == null) {
            synchronized (CloudSyncManager.class) {
                instance = new CloudSyncManager();
            }
        }
        return instance;
    }

    /**
     * Skipped when auto cloud is off or itemId is 0; otherwise sends a one-element id list to the
     * backup URL.
     */
    public void backupItem(long itemId, String devicename) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud || itemId == 0) {
            return;
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(itemId);
        BookNoteSyncTask task = new BookNoteSyncTask(ids, URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getRgt(), devicename);
        task.execute();
    }


    /**
     * Runs whatever the auto cloud setting, unlike backupItem.
     */
    public void backupNote(NoteBook noteBook, LocalIdeaBean ideaBean, String devicename) {
        UploadNoteBookTask task = new UploadNoteBookTask(noteBook, ideaBean, URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getRgt(), devicename);
        task.execute();
    }

    /**
     * On the early return the listener is never called, so callers should not wait for it when
     * auto cloud is off or bookId is 0.
     */
    public void restoreBook(LayoutCore layoutCore, long bookId, ResultCallback listener) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud || bookId == 0) {
            return;
        }
        CloudSyncTask task = new RestoreBookTask(layoutCore, bookId, URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(), Account.getInstance().getRgt());
        task.setListener(listener);
        task.execute();
    }

    /**
     * Returns the started task so the caller can cancel it. Starting it also makes every earlier
     * CloudSyncTask report isCancelled, because execute moves the shared start time.
     */
    public CloudSyncTask restoreByUnique(String unique, ResultCallback ic) {
        CloudSyncTask task = new NoteVersionTask(unique, URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(), Account.getInstance().getRgt());
        task.setListener(ic);
        task.execute();
        return task;
    }


    /**
     * Only queues the uniques under the key unique when auto cloud is on. No request is sent here;
     * deleteCloud does the sending.
     */
    public void deleteUniques(int type, String unique, ArrayList<String> uniques) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        addUniques(unique, uniques);
    }

    public CloudSyncTask deleteCloud(int type, String unique, ArrayList<String> uniques, ResultCallback listener) {
        CloudSyncTask task = new DeleteCloudTask(type, unique, uniques, Account.getInstance().getUserName(), Account.getInstance().getRgt(), URL.appendURLParam(URL.URL_CLOUD_DEL));
        task.setListener(listener);
        task.execute();
        return task;
    }

    public void deleteBookUniques(String bookName, int bookId, ArrayList<String> uniques) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        addUniques(bookName, uniques);
    }

    /**
     * The task is not returned, so the caller cannot cancel it.
     */
    public void fetchBookList(DataLoadCallback iCloudList, int PageIndex) {

        new AlreBexListTask(iCloudList, 1, Account.getInstance().getUserName(), Account.getInstance().getRgt(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST + "?cloudType=1&pageIndex=" + PageIndex)).execute();
    }

    //全部拉下来
    public CloudSyncTask fetchAllBooks(DataLoadCallback iCloudList, long lastesUupdateTime) {
        // Requests every cloud book changed since lastesUupdateTime, which is placed directly into
        // the query string.
        CloudSyncTask task = new AlreBexSimpleListTask(iCloudList, 1, Account.getInstance().getUserName(), Account.getInstance().getRgt(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL + "?cloudType=1&updateTime=" + lastesUupdateTime));
        task.execute();
        return task;
    }

    public CloudSyncTask fetchNotebooks(ResultCallback ic) {

        String url = URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK);
        String queryType = "&queryType=2";
        url += queryType;
        CloudSyncTask task = new FetchNoteBooksTask(url, Account.getInstance().getUserName(), Account.getInstance().getRgt());
        task.setListener(ic);
        task.execute();
        return task;
    }

    /**
     * Ignores empty ids and ids already queued. A new list is stored only when an id is actually
     * added, so no empty list is put in the map.
     */
    public synchronized void addUnique(String userName, String unquie) {
        if (StringUtil.isEmpty(unquie) || null == pendingUniques) {
            return;
        }
        ArrayList<String> arr = pendingUniques.get(userName);
        if (null == arr) {
            arr = new ArrayList<String>();
        }
        if (!arr.contains(unquie)) {
            arr.add(unquie);
            pendingUniques.put(userName, arr);
        }
    }

    /**
     * Unlike addUnique, duplicates are not filtered: ids already queued for the key are appended
     * again.
     */
    public synchronized void addUniques(String userName, ArrayList<String> list) {
        if (StringUtil.isEmpty(userName) || list == null || list.isEmpty() || null == pendingUniques) {
            return;
        }
        ArrayList<String> arr = pendingUniques.get(userName);
        if (null == arr) {
            arr = new ArrayList<String>();
        }
        arr.addAll(list);
        pendingUniques.put(userName, arr);
    }

    /**
     * Drops the whole queue for the key.
     */
    public synchronized void removeUniques(String userName) {
        if (StringUtil.isEmpty(userName)) {
            return;
        }
        pendingUniques.remove(userName);
    }

    /**
     * Returns the list held in the map, not a copy, so changes to it alter the queue without the
     * lock. Returns null for an empty or unknown key.
     */
    public synchronized ArrayList<String> getUniques(String userName) {
        return StringUtil.isEmpty(userName) ? null : pendingUniques.get(userName);
    }
}
