/*
 * Keeps one process-wide registry of download tasks keyed by file path, filled from a
 * FileDownloadStore when the singleton is first built and written back to it when tasks are added,
 * saved or removed. Callers register a FileDownloadInfor with add, then start, pause, cancel or
 * remove the task by that path, while the query methods filter the same map by type code and
 * status code. Tasks report back through notifyStopped, notifyWaiting and onChangeStatus, which
 * forward the change to the current DownloadStateListener; notifyStopped always persists the task
 * first, and onChangeStatus does so only when a listener is set. Type 6 tasks are held to three at
 * status 1; start parks any extra one through waiting(), and startAPKWaitingTask later starts
 * status-3 type 6 tasks while the count is below three.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FileDownloadManager
{
    public static final String BOOK_ID = "bookId";

    private static FileDownloadManager instance;
    /**
     * Keyed by the task's filePathName. LinkedHashMap keeps insertion order, so every listing and
     * the waiting-task scan in startAPKWaitingTask visit tasks oldest first. Most accessors lock
     * the manager instance before touching it.
     */
    private LinkedHashMap<String, FileDownload> tasks = new LinkedHashMap<String, FileDownload>();

    /**
     * Backing store: loadTasks fills the map at construction, and writeTask, saveTask and
     * removeTask mirror later changes.
     */
    private FileDownloadStore taskStore = new FileDownloadStore();

    /**
     * Receives status codes for tasks. It can be replaced or set to null through
     * setDownloadListener, so every use checks for null.
     */
    private DownloadStateListener listener;

    /**
     * Limit on type 6 tasks at status 1, enforced by waitIfApkLimitReached and
     * startAPKWaitingTask.
     */
    private static final int MAX_RUNNING_APK_TASKS = 3;

    /**
     * Runs once, from getInstance; the map is filled from the store before any caller can see the
     * instance, and the default listener is installed afterwards.
     */
    private FileDownloadManager()
    {
        taskStore.loadTasks(tasks);
        setDefaultDownloadListener();
    }

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * threads that both saw null from building two managers.
     */
    public static FileDownloadManager getInstance()
    {
        if (instance == null)
        {
            synchronized (FileDownloadManager.class)
            {
                if (instance == null)
                {
                    instance = new FileDownloadManager();
                }
            }

        }
        return instance;
    }

    /**
     * Closes the store, then stops the service whose intent DownloadCompleteHandler builds. Any
     * exception is swallowed, so a failure while closing the store also skips stopping the
     * service.
     */
    public synchronized void onQuit(Context ctx)
    {
        try
        {
            taskStore.close();
            final Intent intent = DownloadCompleteHandler.createServiceIntent(ctx);
            ctx.stopService(intent);
        } catch (Exception e)
        {
        }
    }

    /**
     * Returns null rather than an empty list when no tasks are registered at all.
     */
    public synchronized ArrayList<FileDownload> getTasks(int taskStatus)
    {
        return filterTasksByStatus(taskStatus);
    }

    /**
     * Returns a new list of every task in insertion order, or null when the map is empty, so
     * callers must handle both null and empty.
     */
    public synchronized ArrayList<FileDownload> getTasks()
    {
        if (tasks.isEmpty())
        {
            return null;
        } else
        {
            ArrayList<FileDownload> items = new ArrayList<FileDownload>();
            Iterator it = tasks.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                FileDownload task = (FileDownload) pairs.getValue();
                items.add(task);
            }
            return items;
        }
    }

    /**
     * Collects the property of each task whose mType matches: an empty map gives null, a non-empty
     * map with no match gives an empty list.
     */
    public synchronized ArrayList<FileDownloadInfor> getFilePropertys(int type)
    {
        if (tasks.isEmpty())
        {
            return null;
        } else
        {
            Iterator it = tasks.entrySet().iterator();
            ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                FileDownload task = (FileDownload) pairs.getValue();

                if (task.mFileProperty.mType == type)
                {
                    items.add(task.mFileProperty);
                }
            }
            return items;
        }
    }

    /**
     * Both type and status must match; unlike the other getTasks overloads this one returns
     * property objects rather than tasks.
     */
    public synchronized ArrayList<FileDownloadInfor> getTasks(
            int taskStatus, int type)
    {
        if (tasks.isEmpty())
        {
            return null;
        } else
        {
            Iterator it = tasks.entrySet().iterator();
            ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                FileDownload task = (FileDownload) pairs.getValue();

                if (task.mFileProperty.mType == type
                        && task.mFileProperty.mDownload_INFO.downloadStatus == taskStatus)
                {
                    items.add(task.mFileProperty);
                }
            }
            return items;
        }
    }

    /**
     * Matching-type properties whose mAutoDownload flag is false; together with
     * getFileAutoDownloadPropertys it splits every task of a type in two.
     */
    public synchronized ArrayList<FileDownloadInfor> getFileNoneAutoDownloadPropertys(int type)
    {
        if (tasks.isEmpty())
        {
            return null;
        } else
        {
            Iterator it = tasks.entrySet().iterator();
            ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                FileDownload task = (FileDownload) pairs.getValue();
                if (task.mFileProperty.mType == type)
                {
                    if (!task.mFileProperty.mAutoDownload) {
                        items.add(task.mFileProperty);
                    }
                }
            }
            return items;
        }
    }

    /**
     * Matching-type properties whose mAutoDownload flag is true; null when the map is empty.
     */
    public synchronized ArrayList<FileDownloadInfor> getFileAutoDownloadPropertys(int type)
    {
        if (tasks.isEmpty())
        {
            return null;
        } else
        {
            Iterator it = tasks.entrySet().iterator();
            ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                FileDownload task = (FileDownload) pairs.getValue();
                if (task.mFileProperty.mType == type){
                    if (task.mFileProperty.mAutoDownload) {
                        items.add(task.mFileProperty);
                    }
                }
            }
            return items;
        }
    }

    /**
     * Finds the first task of the given type whose mShowName equals the font family in the current
     * read config; returns null when none matches.
     */
    public synchronized FileDownloadInfor getCurrentFontInfo(int type)
    {
        if (tasks.isEmpty())
        {
            return null;
        } else
        {
            Iterator it = tasks.entrySet().iterator();
            FileDownloadInfor item = null;

            while (it.hasNext())
            {

                Map.Entry pairs = (Map.Entry) it.next();
                FileDownload task = (FileDownload) pairs.getValue();
                if (task.mFileProperty.mType == type && task.mFileProperty.mShowName.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily))
                {
                    item = task.mFileProperty;
                    break;
                }
            }
            return item;
        }
    }

    /**
     * An empty path or a path with no registered task gives null.
     */
    public synchronized FileDownload getTask(String filePath)
    {
        if (!StringUtil.isEmpty(filePath) && !tasks.isEmpty()
                && tasks.containsKey(filePath))
        {
            return tasks.get(filePath);
        }
        return null;
    }

    public synchronized FileDownloadInfor getProperty(String filePath)
    {
        if (!StringUtil.isEmpty(filePath) && !tasks.isEmpty()
                && tasks.containsKey(filePath))
        {
            FileDownload task = tasks.get(filePath);
            return task.mFileProperty;
        }
        return null;
    }

    /**
     * Delegates to the task's own onChangeStatus; an unknown path is ignored.
     */
    public synchronized void changeStatus(String filePath)
    {
        if (!StringUtil.isEmpty(filePath) && !tasks.isEmpty()
                && tasks.containsKey(filePath))
        {
            FileDownload task = tasks.get(filePath);
            task.onChangeStatus();
        }
    }

    /**
     * Uses isBlank instead of isEmpty, so a whitespace-only path is also rejected, and only a task
     * at status 1 is paused.
     */
    public synchronized void pause(String filePath)
    {
        if (!StringUtil.isBlank(filePath) && !tasks.isEmpty()
                && tasks.containsKey(filePath))
        {
            FileDownload task = tasks.get(filePath);
            if (task.mFileProperty.mDownload_INFO.downloadStatus == 1)
            {
                task.pause();
            }
        }
    }

    /**
     * When a task already exists for the path, the new values are merged into its existing
     * property through switchValue, so the same FileDownload object stays registered; otherwise a
     * new task is created. The result is stored under mDownload_INFO.filePathName and written to
     * the store.
     */
    public synchronized FileDownload add(FileDownloadInfor property)
    {

        if (property == null)
        {
            return null;
        }
        FileDownload task = null;
        if (tasks.containsKey(property.getFilePath()))
        {
            task = tasks.get(property.getFilePath());
            task.mFileProperty.switchValue(property);
        } else
        {
            task = new FileDownload(property);
        }

        if (task == null)
        {
            return null;
        }
        tasks.put(property.mDownload_INFO.filePathName, task);
        taskStore.writeTask(task);
        return task;
    }

    /**
     * Same as add(property), but sets the given status before the map entry and store record are
     * written, so the persisted record already carries it.
     */
    public synchronized FileDownload add(FileDownloadInfor property, int status)
    {
        if (property == null)
        {
            return null;
        }
        FileDownload task = null;
        if (tasks.containsKey(property.getFilePath()))
        {
            task = tasks.get(property.getFilePath());
            task.mFileProperty.switchValue(property);
        } else
        {
            task = new FileDownload(property);
        }
        if (task == null)
        {
            return null;
        }
        task.setDownloadStatus(status);
        tasks.put(property.mDownload_INFO.filePathName, task);
        taskStore.writeTask(task);
        return task;
    }

    /**
     * Returns null for an empty or unknown path, and also when the type 6 limit parks the task as
     * waiting. A task already at status 1 is returned without calling start again.
     */
    public synchronized FileDownload start(String filePath)
    {
        if (StringUtil.isEmpty(filePath))
        {
            return null;
        } else if (tasks.isEmpty() || !tasks.containsKey(filePath))
        {
            return null;
        }
        FileDownload task = tasks.get(filePath);

        if (waitIfApkLimitReached(task)) {
            return null;
        }

        if (task.mDownloadInfo.downloadStatus != 1) {
            task.start();
        }
        return task;
    }

    /**
     * Only type 6 tasks are limited. Other type 6 tasks at status 1 are counted, excluding the
     * task itself; for example with A, B and C at status 1, starting D reaches a count of 3 at C,
     * so D.waiting() is called and true is returned.
     */
    private boolean waitIfApkLimitReached(FileDownload task) {
        if (task.mFileProperty == null || task.mFileProperty.mType != 6){
            return false;
        }

        Iterator it = tasks.entrySet().iterator();
        int count = 0;
        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry) it.next();
            FileDownload v = (FileDownload) pairs.getValue();
            if (v != task && v.mFileProperty.mType == 6)
            {
                if (v.mFileProperty.mDownload_INFO.downloadStatus == 1) {
                    count ++;
                    if (count >= MAX_RUNNING_APK_TASKS) {
                        task.waiting();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //获取当前正在下载的apk任务数
    public synchronized int getRunAPKTaskCount() {
        // Counts every type 6 task at status 1. getTask re-enters the same monitor, which Java
        // allows for the thread already holding it.
        int runCount = 0;
        if (tasks == null) {
            return runCount;
        }
        Set<String> keySet = tasks.keySet();
        for (String path : keySet) {
            FileDownload task = getTask(path);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null && task.mFileProperty.mType == 6
                    && task.mDownloadInfo.downloadStatus == 1) {
                runCount += 1;
            }
        }
        return runCount;
    }

    //正在下载的apk任务数未达上限时，启动等待中的apk下载任务
    public synchronized void startAPKWaitingTask() {
        // Calls task.start directly, bypassing waitIfApkLimitReached, so the local counter alone
        // enforces the limit. Example: one running and waiting tasks W1, W2, W3 in order starts W1
        // and W2, then returns once the count reaches three.
        int runApkTaskCount = getRunAPKTaskCount();
        if (runApkTaskCount >= MAX_RUNNING_APK_TASKS) {
            return;
        }
        if (tasks == null) {
            return;
        }
        Set<String> keySet = tasks.keySet();
        for (String path : keySet) {
            FileDownload task = getTask(path);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null && task.mFileProperty.mType == 6
                    && task.mDownloadInfo.downloadStatus == 3) {
                task.start();
                runApkTaskCount += 1;
                if (runApkTaskCount >= MAX_RUNNING_APK_TASKS) {
                    return;
                }
            }
        }
    }

    /**
     * Starts each type 6 task flagged mAutoDownload whose target file is absent. It goes through
     * start, so once three are at status 1 the rest are set waiting.
     */
    public synchronized void startAutoApk() {
        if (tasks.isEmpty())
        {
            return;
        }
        Iterator it = tasks.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry) it.next();
            FileDownload task = (FileDownload) pairs.getValue();

            if (task.mFileProperty.mType == 6)
            {
                if (!FILE.isExist(task.mFileProperty.getFilePath()))
                {
                    if (task.mFileProperty.mAutoDownload) {
                        start(task.mFileProperty.mDownload_INFO.filePathName);
                    }
                }
            }
        }
    }


    /**
     * Cancels with listener notification on; the task stays registered.
     */
    public synchronized FileDownload cancel(String filePath)
    {

        return cancel(true, filePath);
    }

    /**
     * true 通知消息 false 不通知消息
     * @param bNotify true 通知消息  false 不通知消息
     * @param filePath 绝对路径，通过该路径来获取下载实体
     */
    public synchronized FileDownload cancel(boolean bNotify, String filePath)
    {
        FileDownload task = null;
        if (!StringUtil.isEmpty(filePath) && !tasks.isEmpty()
                && tasks.containsKey(filePath))
        {
            task = tasks.get(filePath);
            // Cancels the task and deletes its temporary file, but leaves the map entry and store
            // record in place. When notifying, the listener gets code 5 followed by code 4.
            task.cancel();
            FILE.delete(task.mFileProperty.mDownload_INFO.mTmpFilePath);
            if (bNotify) {
                notifyCancelUi(task.mFileProperty);
            }
        }
        return task;
    }

    /**
     * 取消该下载,同时删除该记录
     */
    public synchronized FileDownload cancel(String filePath, boolean bDelete)
    {
        return cancel(filePath,bDelete,true);
    }

    /**
     * 取消该下载,同时删除该记录
     * @param bNotify true发送通知消息   false不发送通知消息
     */
    public synchronized FileDownload cancel(String filePath, boolean bDelete,boolean bNotify)
    {
        if (StringUtil.isEmpty(filePath))
        {
            return null;
        }
        FileDownload task = null;
        try
        {
            task = cancel(bNotify,filePath);
            if (bDelete)
            {
                taskStore.removeTask(filePath);
                tasks.remove(filePath);
            }
        } catch (NullPointerException e)
        {
            task = null;
        }
        return task;
    }

    /**
     * Replaces the default DownloadCompleteHandler; passing null silences every status callback.
     */
    public synchronized void setDownloadListener(DownloadStateListener listener)
    {
        this.listener = listener;
    }

    public synchronized void setDefaultDownloadListener()
    {
        listener = new DownloadCompleteHandler();
    }

    /**
     * True when at least one task is at status 1; getTasks(1) gives null or an empty list
     * otherwise.
     */
    public synchronized boolean hasRunTask()
    {
        ArrayList<FileDownload> runTasks = getTasks(1);

        if (runTasks == null || runTasks.isEmpty())
        {
            return false;
        } else
        {
            return true;
        }
    }

    //通知改变状态
    public void onChangeStatus(String filePath)
    {
        // Broadcasts action_plugin_download with the task's mFileName as pluginId and its
        // progress, sizes and status. Then, only when a listener is set, saves the task and
        // reports code 4. An unknown path does nothing.
        FileDownload task = tasks.get(filePath);
        if (task != null)
        {
            if (task.mDownloadInfo != null && task.mFileProperty != null) {
                Intent dIntent = new Intent("action_plugin_download");

                dIntent.putExtra("pluginId", task.mFileProperty.mFileName);
                if (task.mDownloadInfo != null) {
                    dIntent.putExtra("downloadProgress", task.mDownloadInfo.mPercentage);
                    dIntent.putExtra("downloadSize", task.mDownloadInfo.fileCurrSize);
                    dIntent.putExtra("totalSize", task.mDownloadInfo.fileTotalSize);
                    dIntent.putExtra("status", task.mDownloadInfo.downloadStatus);
                }
                ActionManager.sendBroadcast(dIntent);
            }
            if (listener != null) {
                taskStore.saveTask(task);
                //发送改变状态消息
                listener.onStatusChanged(task.mFileProperty, 4);
            }
        }
    }

    protected void notifyStopped(String filePath)
    {
        // Saves the task whether or not a listener is set, then reports code 1.
        FileDownload t = tasks.get(filePath);
        if (t != null) {
            taskStore.saveTask(t);
            if (listener != null) {
                listener.onStatusChanged(t.mFileProperty, 1);
            }
        }
    }

    protected void notifyWaiting(String filePath)
    {
        // Reports the waiting state without persisting the task.
        if (listener != null) {
            FileDownload t = tasks.get(filePath);
            if (t != null) {
                listener.onStatusChanged(t.mFileProperty, DownloadStateListener.STATUS_WAITING);
            }
        }
    }

    protected void persistTask(String filePath)
    {
        // Writes the task's current state through writeTask; an unknown path is ignored.
        FileDownload task = tasks.get(filePath);
        if (task != null && taskStore != null)
        {
            taskStore.writeTask(task);
        }
    }

    public void saveTask(String filePath)
    {
        // Same store write as persistTask, but public.
        FileDownload task = tasks.get(filePath);
        if (task != null && taskStore != null)
        {
            taskStore.writeTask(task);
        }
    }

    /**
     * 通知取消成功
     */
    private void notifyCancelUi(FileDownloadInfor downloadInfo) {
        // Sends code 5 and then code 4 for the same property, in that order.
        if (listener != null && downloadInfo != null) {
            listener.onStatusChanged(downloadInfo, 5);
            listener.onStatusChanged(downloadInfo, 4);
        }
    }

    /**
     * Matches on task.mDownloadInfo.downloadStatus; returns null when the map is empty and an
     * empty list when nothing matches.
     */
    private ArrayList<FileDownload> filterTasksByStatus(int downloadStatus)
    {
        if (tasks.isEmpty())
        {
            return null;
        } else
        {
            ArrayList<FileDownload> items = new ArrayList<FileDownload>();
            Iterator it = tasks.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                FileDownload task = (FileDownload) pairs.getValue();

                if (task.mDownloadInfo.downloadStatus == downloadStatus)
                {
                    items.add(task);
                }
            }
            return items;
        }
    }

    /**
     * Gathers every type 9 task, auto and non-auto alike, and inserts into the shelf database each
     * one whose downloaded file exists. Records are not removed here.
     */
    public synchronized void checkBookAndDeleteRecord(){
        ArrayList<FileDownloadInfor> mischian_AutoList = getFileAutoDownloadPropertys(9);
        ArrayList<FileDownloadInfor> mischian_NoAutoList = getFileNoneAutoDownloadPropertys(9);
        ArrayList<FileDownloadInfor> mischian_List = new ArrayList<FileDownloadInfor>();
        if (mischian_AutoList != null && !mischian_AutoList.isEmpty()){
            mischian_List.addAll(mischian_AutoList);
        }
        if (mischian_NoAutoList != null && !mischian_NoAutoList.isEmpty()){
            mischian_List.addAll(mischian_NoAutoList);
        }

        int len = mischian_List == null ? 0 : mischian_List.size();
        final Context ctx = APP.getAppContext();
        if (ctx == null) {
            return;
        }
        for (int i = 0; i < len; i += 1){
            FileDownloadInfor child  = mischian_List.get(i);
            String filePath = child.getFilePath();
            if (FILE.isExist(filePath)) {
                insertBookToShelf(child);
            }
        }
    }

    private boolean removeTaskAndRecord(String path){
        boolean success = true;
        // Returns true only when the path was registered; only then is the store record removed as
        // well.
        if (tasks.remove(path) != null) {
            taskStore.removeTask(path);
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public synchronized void removeTask(String path) {
        removeTaskAndRecord(path);
    }

    /**
     * Uses the book's uuid as the task key, then drops the recommendation preference built from
     * its type and id.
     */
    public synchronized void removeRecommedData(final ShelfBook book) {
        if (null==book) {
            return;
        }
        String path = book.uuid;
        removeTaskAndRecord(path);
        TmpBookPrefs.getInstance().remove(getRecommendSpKey(book.bookType,book.bookId));
    }

    /**
     * 写入推出下载推荐列表
     */
    public synchronized void removeRecommedDb(String path,int type,int bookID){
        // Only when a task was actually removed does the current time get stored under the
        // recommendation key.
        if (removeTaskAndRecord(path)){
            TmpBookPrefs.getInstance().putLong(getRecommendSpKey(type,bookID),System.currentTimeMillis());
        }
    }

    /**
     * Types 26 and 27 include the type in the key: type 26 with id 100 gives
     * sp_bkshelf_recommend_bk_26_100, while type 9 with id 100 gives sp_bkshelf_recommend_bk100.
     */
    public static String getRecommendSpKey(int bookType,int bookId){
        String spKey;
        if (26 == bookType || 27 == bookType){
            spKey= "sp_bkshelf_recommend_bk"+"_"+bookType+"_"+bookId;
        }else {
            spKey="sp_bkshelf_recommend_bk"+bookId;
        }
        return spKey;
    }

    /**
     * Only types 26 and 27 with a non-empty id get a path: the voice provider's base dir, then
     * fils/, then the id. Every other case returns an empty string.
     */
    public static String getFilePath(int bookType,String bookId){
        String fileDownloadPath;
        if (26 == bookType || 27 == bookType){
            if (StringUtil.isEmpty(bookId)){
                fileDownloadPath = "";
            }else{
                fileDownloadPath = VoiceDownloadManager.getInstance().getPathProvider(bookType).getBaseDir() + "fils/" + bookId;
            }
        }else {
            fileDownloadPath="";
        }
        return fileDownloadPath;
    }

    /**
     * Reads the map without locking the manager; an empty path gives false.
     */
    public boolean isContainBook(String filePath){
        boolean isContain = false;
        if (!TextUtils.isEmpty(filePath)){
            try {
                isContain = tasks.containsKey(filePath);
            }catch (Exception e){
                isContain = false;
            }
        }
        return isContain;
    }

    /**
     * Adds a downloaded file to the shelf database. Any exception is printed and swallowed, so a
     * failure simply leaves no shelf entry.
     */
    private void insertBookToShelf(FileDownloadInfor fileItem) {
        if (fileItem == null) {
            return;
        }
        try {
            String filePathName = fileItem.mDownload_INFO.filePathName;
            String coverPathName = PATH.getCoverPathName(filePathName);
            // Extension picks the book type: ebk3 gives 9, zyepub gives 24, and any other
            // extension keeps the default 9.
            int type = 9;
            String ext = FILE.getExt(filePathName);
            if ("ebk3".equalsIgnoreCase(ext)) {
                type = 9;
            } else if ("zyepub".equalsIgnoreCase(ext)) {
                type = 24;
            }
            BookItem ebk = new BookItem(filePathName);
            File f = new File(PATH.getCoverPathByOld(filePathName));
            File f2 = new File(coverPathName);
            // A cover file at the old path is renamed to the new cover path before the book
            // records it.
            if (f.exists()) f.renameTo(f2);
            ebk.mCoverPath = coverPathName;
            if (ebk != null) {
                ebk.mType = type;
                FileInforExt info = fileItem.mFileInforExt;
                if (info != null) {
                    try {
                        // The book id comes from the extra stored under bookId; a missing or
                        // non-numeric value leaves the BookItem's own default id.
                        int bookID = Integer.parseInt(info.getValue(BOOK_ID));
                        ebk.mBookID = bookID;
                    } catch (Exception e) {
                    }
                }
                ebk.mReadTime = System.currentTimeMillis();
                ebk.mClass = "书架";
                // Source is 2 for type 9 tasks and 0 otherwise; checkBookAndDeleteRecord passes
                // only type 9 items, so it is 2 on that path.
                ebk.mBookSrc = fileItem.mType == 9 ? 2 : 0;
                DBAdapter.getInstance().insertBook(ebk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
